/*
 * Reads 16-bit values from a window of a ByteBuffer starting at offset.
 */
package unnamed;

import java.nio.ByteBuffer;

import androidx.emoji2.text.flatbuffer.Utf8;

public abstract class BufferTable {
   public int offset;
   public int length;
   public int position;
   public ByteBuffer buffer;

   public BufferTable() {
      Utf8.getDefault();

   }

   /**
    * Indexes at or past length give 0 instead of reading.
    */
   public final int readShort(int index) {
      return index < this.length ? this.buffer.getShort(this.offset + index) : 0;
   }
}
