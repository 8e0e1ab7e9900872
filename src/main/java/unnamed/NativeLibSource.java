package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;

import java.io.File;

public final class NativeLibSource
    extends com.facebook.soloader.d {

  public NativeLibSource(Context context, File soDirectory, String entryPattern, int flags) {
    super(context, entryPattern);
    this.file = soDirectory;
    this.libPattern = "^lib/([^/]+)/([^/]+\\.so)$";
    this.flags = flags;
  }

  @Override
  public final byte[] g() {
    try {
      Context context = this.c;
      File path = this.file.getCanonicalFile();

      Parcel p = Parcel.obtain();
      try {
        p.writeByte((byte) 2);
        p.writeString(path.getPath());
        p.writeLong(path.lastModified());
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        if (pm != null) {
          try {
            // A missing package or a package manager failure leaves the version code as 0.
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
          } catch (PackageManager.NameNotFoundException | RuntimeException unused) {
          }
        }
        p.writeInt(versionCode);
        // A marker byte follows the version code and separates the three outcomes: flag bit clear,
        // no library directory, or an existing library directory.
        if ((this.flags & 1) == 0) {
          p.writeByte((byte) 0);
          return p.marshall();
        }

        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        if (nativeLibDir == null) {
          p.writeByte((byte) 1);
          return p.marshall();
        }

        File nativeLibDirFile = new File(nativeLibDir).getCanonicalFile();
        if (nativeLibDirFile.exists()) {
          p.writeByte((byte) 2);
          p.writeString(nativeLibDirFile.getPath());
          p.writeLong(nativeLibDirFile.lastModified());
          return p.marshall();
        }
        p.writeByte((byte) 1);
        return p.marshall();
      } finally {
        p.recycle();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public final StreamResource i() {
    return new com.facebook.soloader.a(this, this);
  }

  /** Rethrows checked I/O failures without declaring them. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The erased cast is unchecked, so checked exceptions pass through unwrapped. This method
    // never returns normally.
    throw (T) thrown;
  }

  public final File file;
  public final String libPattern;
  public final int flags;
}
