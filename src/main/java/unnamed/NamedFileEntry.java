package unnamed;

import java.io.File;

/**
 * Adds a File alongside the name and path passed to Dso.
 */
public final class NamedFileEntry extends com.facebook.soloader.UnpackingSoSource.Dso {

    public final File file;

    public NamedFileEntry(String name, String path, File file) {
        super(name, path);
        this.file = file;
    }
}
