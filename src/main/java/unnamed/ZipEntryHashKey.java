/*
 * Gives the superclass a string built from a zip entry's name, size, compressed size and CRC, and
 * orders keys by the inherited hash field. compareTo throws ClassCastException for any other
 * argument type.
 */
package unnamed;

import java.util.zip.ZipEntry;

public final class ZipEntryHashKey extends com.facebook.soloader.UnpackingSoSource.Dso implements Comparable {
	public final ZipEntry entry;
	public final int index;

	public ZipEntryHashKey(String name, ZipEntry entry, int index) {
		super(name, "pseudo-zip-hash-1-" + entry.getName() + "-" + entry.getSize() + "-"
				+ entry.getCompressedSize() + "-" + entry.getCrc());
		this.entry = entry;
		this.index = index;
	}

	@Override
	public final int compareTo(Object obj) {
		return this.hash.compareTo(((ZipEntryHashKey) obj).hash);
	}
}
