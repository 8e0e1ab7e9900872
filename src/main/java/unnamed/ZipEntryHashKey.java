package unnamed;

import java.util.zip.ZipEntry;

/**
 * Sorts by a key built from the entry's name, size, compressed size and CRC. index plays no part
 * in the order.
 */
public final class ZipEntryHashKey extends com.facebook.soloader.UnpackingSoSource.Dso implements Comparable {
	public final ZipEntry entry;
	public final int index;

	public ZipEntryHashKey(String str, ZipEntry zipEntry, int i) {
		super(str, "pseudo-zip-hash-1-" + zipEntry.getName() + "-" + zipEntry.getSize() + "-"
				+ zipEntry.getCompressedSize() + "-" + zipEntry.getCrc());
		this.entry = zipEntry;
		this.index = i;
	}

	@Override
	public final int compareTo(Object obj) {
		return ((String) this.hash).compareTo((String) ((ZipEntryHashKey) obj).hash);
	}
}
