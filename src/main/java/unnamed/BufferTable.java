package unnamed;

import java.nio.ByteBuffer;

public abstract class BufferTable {
   public int offset;
   public int length;
   public int position;
   public ByteBuffer buffer;

   public BufferTable() {
      // The shared pool is created only on the first construction.
      if (PlatformInfo.pool == null) {
         PlatformInfo.pool = new PlatformInfo(28);
      }

   }

   public final int readShort(int index) {
      // Indices at or beyond length read as 0 instead of throwing.
      return index < this.length ? this.buffer.getShort(this.offset + index) : 0;
   }
}
