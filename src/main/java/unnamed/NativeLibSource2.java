package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;

public final class NativeLibSource2 extends ThreadPolicyHook
{
	public Context context;
	public int flags;
	public com.facebook.soloader.b soSource;
	
	public NativeLibSource2(Context context)
	{
		// Keeping the application context avoids holding a short-lived context such as an
		// activity.
		this.context = context.getApplicationContext();
		if (this.context == null) {
			Log.w("SoLoader", "context.getApplicationContext returned null, holding reference to original context.");
			this.context = context;
		}
		flags = 0;
		soSource = new com.facebook.soloader.b(new File(this.context.getApplicationInfo().nativeLibraryDir), 0);
	}
	
	@Override
	public final int apply(String s, int n, StrictMode.ThreadPolicy threadPolicy) {
		com.facebook.soloader.b soSource = this.soSource;
		return soSource.c(s, n, soSource.a, threadPolicy);
	}
	
	@Override
	public final void onHook(int n) {
		// Nothing to do for the native library directory.
	}
	
	public final boolean updateNativeLibDir()
	{
		File currentDir = this.soSource.a;
		boolean updated = false;
		final Context packageContext;
		try {
			final String packageName = this.context.getPackageName();
			// A fresh package context re-reads ApplicationInfo, so the library directory reflects
			// the package as installed now.
			packageContext = this.context.createPackageContext(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException ex) {
			// Looking up our own package name is not expected to fail, so this is rethrown
			// unchecked.
			throw new RuntimeException((Throwable)ex);
		}
		final File newDir = new File(packageContext.getApplicationInfo().nativeLibraryDir);
		if (!currentDir.equals(newDir)) {
			Log.d("SoLoader", "Native library directory updated from " + currentDir + " to " + newDir);
			updated = true;
			// Bit 0x1 marks that the directory has changed once, and it stays set on later
			// updates.
			flags |= 0x1;
			soSource = new com.facebook.soloader.b(newDir, flags);
			// Later calls compare against this context's directory.
			this.context = packageContext;
		}
		return updated;
	}
	
	@Override
	public final String toString() {
		return this.soSource.toString();
	}
}
