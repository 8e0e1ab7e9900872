/*
 * Compresses bytes with a java.util.zip.Deflater and writes the output into an okio
 * RealBufferedSink built over the given Buffer. write feeds the source buffer's segments to the
 * deflater one at a time, calls deflate to drain compressed output into the sink's buffer, and
 * consumes and recycles each segment it has fully read. flush drains with SYNC_FLUSH before
 * flushing the sink. close finishes the stream, ends the deflater and closes the sink, then throws
 * the first failure met.
 */
package unnamed;

import java.util.zip.Deflater;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.RealBufferedSink;
import okio.Segment;
import okio.SegmentPool;
import okio.Sink;
import okio.Timeout;

public final class DeflaterSink implements Sink {
    /**
     * Set at the end of close even when a step failed, so any later close returns at once.
     */
    public boolean finished;
    public final RealBufferedSink bufferedSink;
    public final Deflater deflater;

    public DeflaterSink(Buffer buffer, Deflater deflater) {
        this.bufferedSink = new RealBufferedSink(buffer);
        this.deflater = deflater;
    }

    @Override
    public final void flush() {
        deflate(true);
        this.bufferedSink.flush();
    }

    @Override
    public final Timeout timeout() {
        return this.bufferedSink.sink.timeout();
    }

    @Override
    public final void write(Buffer source, long byteCount) {
        // Throws if byteCount is negative or larger than the source currently holds.
        Util.checkOffsetAndCount(source.size(), 0L, byteCount);
        while (byteCount > 0) {
            Segment head = source.head;
            // Null check on head, which must exist because byteCount bytes remain in the source.
            head.getClass();
            // Feeds at most one segment per pass, never more than the byteCount bytes still owed.
            int toDeflate = (int) Math.min(byteCount, head.limit - head.pos);
            this.deflater.setInput(head.data, head.pos, toDeflate);
            deflate(false);
            long deflated = toDeflate;
            // The bytes are taken straight from the segment array, so the source's size is lowered
            // by hand.
            source.setSize$okio(source.size() - deflated);
            int newPos = head.pos + toDeflate;
            head.pos = newPos;
            // A fully consumed head is unlinked and returned to the pool; a partly consumed one
            // stays with pos advanced.
            if (newPos == head.limit) {
                source.head = head.pop();
                SegmentPool.recycle(head);
            }
            byteCount -= deflated;
        }
    }

    @Override
    public final void close() {
        try {
            // Each cleanup step below runs even if an earlier one threw; only the first failure is
            // kept and rethrown.
            Throwable failure;
            if (this.finished) {
                return;
            }
            try {
                // finish() followed by deflate(false) writes out the remaining compressed data and
                // ends the stream.
                deflater.finish();
                deflate(false);
                failure = null;
            } catch (Throwable e) {
                failure = e;
            }
            try {
                // end() releases the deflater's native memory, after which it cannot be used.
                deflater.end();
            } catch (Throwable e) {
                if (failure == null) {
                    failure = e;
                }
            }
            try {
                this.bufferedSink.close();
            } catch (Throwable e) {
                if (failure == null) {
                    failure = e;
                }
            }
            this.finished = true;
            if (failure != null) {
                throw failure;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deflates into the free space of the buffer's tail segment, where 8192 - limit bytes remain,
     * and after each output pushes complete segments downstream. The loop stops only when a pass
     * produces nothing and the deflater needs input; if the tail was left empty it is popped and
     * recycled.
     */
    public final void deflate(boolean syncFlush) {
        RealBufferedSink sink = this.bufferedSink;
        Buffer buffer = sink.bufferField;
        while (true) {
            // Returns a tail segment with at least one free byte, adding a fresh one when the
            // current tail is full.
            Segment tail = buffer.writableSegment$okio(1);
            byte[] data = tail.data;
            int limit = tail.limit;
            Deflater deflater = this.deflater;
            // With syncFlush, Deflater.SYNC_FLUSH is passed so output still held in the deflater is
            // pushed out on flush.
            int deflated = syncFlush ? deflater.deflate(data, limit, 8192 - limit, Deflater.SYNC_FLUSH) : deflater.deflate(data, limit, 8192 - limit);
            if (deflated > 0) {
                tail.limit += deflated;
                buffer.setSize$okio(buffer.size() + deflated);
                // Writes full segments to the underlying sink and keeps a partial tail buffered.
                sink.emitCompleteSegments();
            } else if (deflater.needsInput()) {
                if (tail.pos == tail.limit) {
                    buffer.head = tail.pop();
                    SegmentPool.recycle(tail);
                    return;
                }
                return;
            }
        }
    }

    public final String toString() {
        return "DeflaterSink(" + this.bufferedSink + ")";
    }

    // Rethrows checked exceptions that the overridden methods do not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
