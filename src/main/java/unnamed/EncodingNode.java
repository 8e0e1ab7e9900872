/*
 * Builds one link in a chain of encoding choices, where size is the running bit total from the
 * chain's start through this node. A node pays a header when it starts a new segment or changes
 * charset, then a per-type data cost. Byte data is measured by encoding its substring with the
 * selected charset encoder.
 */
package unnamed;

public final class EncodingNode {
   public final EncodingNode parent;
   public final int length;
   public final int size;
   public final ElementType type;
   public final int count;
   public final int offset;

   public EncodingNode(
      QrEncoder encoder,
      ElementType type,
      int offset,
      int count,
      int length,
      EncodingNode parent,
      BitList bitList) {
      this.type = type;
      this.offset = offset;
      // Only byte segments may switch the charset; others inherit it from the parent
      this.count = type != ElementType.BYTE && parent != null ? parent.count : count;
      this.length = length;
      this.parent = parent;
      // A charset change counts for a non-zero charset at the chain's start, or for any charset
      // that differs from the parent's.
      boolean charsetChanged =
         type == ElementType.BYTE && parent == null && this.count != 0 || parent != null && this.count != parent.count;

      int total = 0;
      if (parent != null) {
         total = parent.size;
      }

      if (parent == null || type != parent.type || charsetChanged) {
         total += type.bitLength(bitList) + 4;
      }

      // Cases are the ordinals of the segment type
      switch (type.ordinal()) {
         case 1:
            // Length 3 adds 10 bits, length 2 adds 7, and length 1 adds 4.
            total += length != 1 ? (length == 2 ? 7 : 10) : 4;
            break;
         case 2:
            total += length != 1 ? 11 : 6;
            break;
         case 4:
            total += encoder.text.substring(offset, length + offset)
               .getBytes(encoder.charsetEncoders.encoders[count].charset()).length * 8;
            if (charsetChanged) {
               total += 12;
            }
            break;
         case 6:
            total += 13;
            break;
         default:
            break;
      }

      this.size = total;
   }
}
