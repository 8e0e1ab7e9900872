/*
 * Orders byte arrays shorter first, then by the first differing byte compared as a signed value,
 * so 0x80 (-128) sorts before 0x7F.
 */
package unnamed;

import java.util.Comparator;

public final class ByteArrayComparator implements Comparator<byte[]> {
  @Override
  public int compare(byte[] left, byte[] right) {
    if (left.length != right.length) {
      return left.length - right.length;
    }
    for (int i = 0; i < left.length; i++) {
      int l = left[i];
      int r = right[i];
      if (l != r) {
        return l - r;
      }
    }
    return 0;
  }
}
