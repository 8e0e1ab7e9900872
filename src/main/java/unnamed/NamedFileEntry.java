package unnamed;

import java.io.File;

/**
 * Adds a File alongside the name and path passed to Callback.
 */
public final class NamedFileEntry extends Callback {

    public final File file;

    public NamedFileEntry(String name, String path, File file) {
        super(name, path);
        this.file = file;
    }
}
