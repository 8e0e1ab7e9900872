/*
 * Adapts a buffered compressed source into an okio Source by running its bytes through a
 * java.util.zip Inflater. read keeps calling readInflated until it yields bytes or the stream
 * ends. Each readInflated call hands the inflater only the source's head segment and writes output
 * straight into the sink's tail segment. pendingInput records how many handed-over bytes the
 * inflater has not yet consumed, so the source can be skipped by the right amount.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okio.Buffer;
import okio.RealBufferedSource;
import okio.Segment;
import okio.SegmentPool;
import okio.Source;
import okio.Timeout;

public final class InflaterSource implements Source {
    public final RealBufferedSource source;
    public final Inflater inflater;
    public int pendingInput;
    public boolean closed;

    public InflaterSource(RealBufferedSource source, Inflater inflater) {
        this.source = source;
        this.inflater = inflater;
    }

    @Override public long read(Buffer sink, long byteCount) throws IOException {
        while (true) {
            // Asks for up to byteCount bytes. It loops while inflate yields nothing but more input
            // may still arrive.
            long bytesInflated = readInflated(sink, byteCount);
            if (bytesInflated > 0) {
                return bytesInflated;
            }

            // Zero output from a finished stream, or from one that needs a preset dictionary, is
            // reported as end of stream.
            if (inflater.finished() || inflater.needsDictionary()) {
                return -1;
            }
            // When the stream is unfinished and no input is left, the data was cut short.
            if (source.exhausted()) {
                throw new EOFException("source exhausted prematurely");
            }
        }
    }

    public long readInflated(Buffer sink, long byteCount) throws IOException {
        if (byteCount < 0)  throw new IllegalArgumentException("byteCount < 0: "+byteCount);
        if (closed)  throw new IllegalStateException("closed");
        if (byteCount == 0)  return (long) 0;
        try {
            Segment tail = sink.writableSegment$okio(1);
            // 8192 is the okio segment size, so the output is capped at the tail's free space. For
            // example, tail.limit 8000 and byteCount 1000 give 192.
            int maxToCopy = (int) Math.min(byteCount, 8192 - tail.limit);

            if (inflater.needsInput() && !source.exhausted()) {
                Segment head = source.bufferField.head;
                pendingInput = head.limit - head.pos;
                inflater.setInput(head.data, head.pos, pendingInput);
            }
            int bytesInflated = inflater.inflate(tail.data, tail.limit, maxToCopy);
            // The consumed input is skipped from the source so its buffer advances. For example,
            // pendingInput 100 and getRemaining 30 skip 70 and leave 30 pending.
            if (pendingInput != 0) {
                int bytesConsumed = pendingInput - inflater.getRemaining();
                pendingInput -= bytesConsumed;
                source.skip((long) bytesConsumed);
            }
            if (bytesInflated > 0) {
                tail.limit += bytesInflated;
                sink.setSize$okio(sink.size() + bytesInflated);
                return (long) bytesInflated;
            } else {
                // An empty tail segment that received no bytes is unlinked from the sink and
                // returned to the pool.
                if (tail.pos != tail.limit) {
                    return (long) 0;
                }
                sink.head = tail.pop();
                SegmentPool.recycle(tail);
                return (long) 0;
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
    }

    @Override public Timeout timeout() {
        return source.source.timeout();
    }

    @Override public void close() throws IOException {
        // Closing twice has no effect. The inflater is ended before the underlying source is
        // closed.
        if (closed) return;
        inflater.end();
        closed = true;
        source.close();
    }
}
