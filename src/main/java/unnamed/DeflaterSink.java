package unnamed;

import java.util.zip.Deflater;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.RealBufferedSink;
import okio.Segment;
import okio.SegmentPool;
import okio.Sink;
import okio.Timeout;

/**
 * Compresses written bytes into a buffered sink. close() finishes the compressed stream once and
 * later calls do nothing.
 */
public final class DeflaterSink implements Sink {
    public boolean finished;
    public final RealBufferedSink bufferedSink;
    public final Deflater deflater;

    public DeflaterSink(Buffer buffer2, Deflater deflater) {
        RealBufferedSink bufferingSink = new RealBufferedSink(buffer2);
        this.bufferedSink = bufferingSink;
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
    public final void write(Buffer buffer2, long j) {
        Util.checkOffsetAndCount(buffer2.size(), 0L, j);
        while (j > 0) {
            Segment bufferSegment = buffer2.head;
            bufferSegment.getClass();
            // Feeds at most one segment per pass, never more than the j bytes still owed.
            int min = (int) Math.min(j, bufferSegment.limit - bufferSegment.pos);
            this.deflater.setInput(bufferSegment.data, bufferSegment.pos, min);
            // Compression runs before pos advances and the segment is recycled, since the Deflater
            // reads from this segment's array.
            deflate(false);
            long j2 = min;
            buffer2.setSize$okio(buffer2.size() - j2);
            int i = bufferSegment.pos + min;
            bufferSegment.pos = i;
            if (i == bufferSegment.limit) {
                buffer2.head = bufferSegment.pop();
                SegmentPool.recycle(bufferSegment);
            }
            j -= j2;
        }
    }

    @Override
    public final void close() {
        try {
            Throwable th;
            Deflater deflater = this.deflater;
            if (this.finished) {
                return;
            }
            // Finish, end and close each run even if an earlier step failed; the first failure is
            // thrown after all three.
            try {
                deflater.finish();
                deflate(false);
                th = null;
            } catch (Throwable th2) {
                th = th2;
            }
            try {
                deflater.end();
            } catch (Throwable th3) {
                if (th == null) {
                    th = th3;
                }
            }
            try {
                this.bufferedSink.close();
            } catch (Throwable th4) {
                if (th == null) {
                    th = th4;
                }
            }
            // Set before rethrowing, so a repeated close does not touch the ended Deflater.
            this.finished = true;
            if (th != null) {
                throw th;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void deflate(boolean z) {
        RealBufferedSink bufferingSink = this.bufferedSink;
        Buffer buffer2 = bufferingSink.bufferField;
        while (true) {
            Segment tail = buffer2.writableSegment$okio(1);
            byte[] bArr = tail.data;
            int i = tail.limit;
            Deflater deflater = this.deflater;
            // With z set, Deflater.SYNC_FLUSH is passed so output still held in the deflater is
            // pushed out on flush.
            int deflate = z ? deflater.deflate(bArr, i, 8192 - i, 2) : deflater.deflate(bArr, i, 8192 - i);
            if (deflate > 0) {
                tail.limit += deflate;
                buffer2.setSize$okio(buffer2.size() + deflate);
                bufferingSink.emitCompleteSegments();
            } else if (deflater.needsInput()) {
                // A tail segment that stayed empty is unlinked and recycled so the buffer holds no
                // empty segment.
                if (tail.pos == tail.limit) {
                    buffer2.head = tail.pop();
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
