/*
 * Fixed-size byte chunk, 8192 bytes when built with no arguments, linked into a circular doubly
 * linked list through next and prev. Readable bytes lie in data from pos up to limit. shareCopy
 * lets two segments read one array. Only an owner segment may take new bytes through writeTo,
 * which moves bytes out of this segment into a sink and compacts the sink first when needed.
 */
package unnamed;

public final class BufferSegment {
   public final byte[] data;
   public int pos;
   public int limit;
   public boolean shared;
   public final boolean owner;
   public BufferSegment next;
   public BufferSegment prev;

   public BufferSegment() {
      this.data = new byte[8192];
      this.owner = true;
      this.shared = false;
   }

   public BufferSegment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
      this.data = data;
      this.pos = pos;
      this.limit = limit;
      this.shared = shared;
      this.owner = owner;
   }

   /**
    * Unlinks this segment from its ring and returns its successor, or null when it was the only
    * member, since a lone segment points to itself.
    */
   public final BufferSegment pop() {
      BufferSegment result = this.next;
      if (result == this) {
         result = null;
      }

      BufferSegment segment = this.prev;
      segment.next = this.next;
      segment = this.next;
      segment.prev = this.prev;
      this.next = null;
      this.prev = null;
      return result;
   }

   /**
    * Inserts segment right after this one; this.next must already be set, as it is in a ring.
    */
   public final void push(BufferSegment segment) {
      segment.prev = this;
      segment.next = this.next;
      BufferSegment following = this.next;
      following.prev = segment;
      this.next = segment;
   }

   public final BufferSegment shareCopy() {
      this.shared = true;
      return new BufferSegment(this.data, this.pos, this.limit, true, false);
   }

   public final void writeTo(BufferSegment sink, int byteCount) {
      byte[] sinkData = sink.data;
      int sinkLimit;
      if (!sink.owner) {
         Preconditions.throwIllegalState("only owner can write");
      } else {
         // Worked case: sink pos 5000, limit 8000, 1000 bytes gives 9000, over 8192, but the 4000
         // unread bytes fit, so 3000 bytes shift to index 0 and the copy lands at 3000.
         if ((sinkLimit = sink.limit) + byteCount > 8192) {
            if (sink.shared) {
               throw new IllegalArgumentException();
            }

            if (sinkLimit + byteCount - sink.pos > 8192) {
               throw new IllegalArgumentException();
            }

            // Shift the sink's bytes to the front to make room
            kotlin.collections.ArraysKt.copyInto(sinkData, sinkData, 0, sink.pos, sinkLimit);
            sink.limit -= sink.pos;
            sink.pos = 0;
         }

         kotlin.collections.ArraysKt.copyInto(this.data, sinkData, sink.limit, this.pos, this.pos + byteCount);
         sink.limit += byteCount;
         this.pos += byteCount;
      }
   }
}
