/*
 * Implements an okio Source in two modes chosen by kind. With kind 0, source is a TimeoutTask and
 * delegate another SourceWrapper; each read and close on the delegate is bracketed by enter and
 * exit, and a timeout that fired during the call becomes the exception from
 * createTimeoutException. With any other kind, source is an InputStream and delegate a Timeout,
 * and reads copy bytes directly into the sink's tail segment. Checked exceptions leave through
 * sneakyThrow because these Source methods declare none.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import okio.Buffer;
import okio.Segment;
import okio.SegmentPool;
import okio.Source;
import okio.Timeout;

public final class SourceWrapper implements Source {
    /**
     * 0 selects the timeout-wrapping mode; every other value selects the InputStream mode.
     */
    public final int kind;
    public final Object source;
    public final Object delegate;

    public SourceWrapper(Object source, Object delegate, int kind) {
        this.kind = kind;
        this.source = source;
        this.delegate = delegate;
    }

    @Override
    public final Timeout timeout() {
        switch (kind) {
            case 0:
                // In timeout mode the TimeoutTask itself is the Timeout reported to callers.
                return (TimeoutTask) source;
        }
        return (Timeout) delegate;
    }

    @Override
    public final void close() {
        try {
            int i = kind;
            Object obj = this.source;
            switch (i) {
                case 0: {
                    TimeoutTask timeoutTask = (TimeoutTask) obj;
                    // enter arms the timeout before the delegate call; exit returns true when it
                    // fired while armed.
                    timeoutTask.enter();
                    try {
                        try {
                            // keeps the IOException catch legal; the delegate may throw it undeclared
                            if (false) {
                                throw (IOException) null;
                            }
                            ((SourceWrapper) delegate).close();
                        } catch (IOException e) {
                            // A failed call becomes the timeout exception when the timeout had
                            // fired; otherwise the IOException is rethrown unchanged.
                            throw timeoutTask.exit() ? timeoutTask.createTimeoutException(e) : e;
                        }
                    } catch (Throwable th) {
                        // Any other throwable still disarms the timeout before it propagates.
                        timeoutTask.exit();
                        throw th;
                    }
                    // A call that returned normally still fails if the timeout fired while it ran.
                    if (timeoutTask.exit()) {
                        throw timeoutTask.createTimeoutException(null);
                    }
                    return;
                }
                default:
                    ((InputStream) obj).close();
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            int i = kind;
            Object obj = this.source;
            switch (i) {
                case 0: {
                    TimeoutTask timeoutTask = (TimeoutTask) obj;
                    Object upstream = this.delegate;
                    timeoutTask.enter();
                    long bytesRead;
                    try {
                        try {
                            // keeps the IOException catch legal; the delegate may throw it undeclared
                            if (false) {
                                throw (IOException) null;
                            }
                            bytesRead = ((SourceWrapper) upstream).read(sink, byteCount);
                        } catch (IOException e) {
                            throw timeoutTask.exit() ? timeoutTask.createTimeoutException(e) : e;
                        }
                    } catch (Throwable th) {
                        timeoutTask.exit();
                        throw th;
                    }
                    if (timeoutTask.exit()) {
                        throw timeoutTask.createTimeoutException(null);
                    }
                    // Returns the delegate's count, including -1 at end of stream, as given.
                    return bytesRead;
                }
                default:
                    Timeout timeout = (Timeout) this.delegate;
                    try {
                        // Throws before reading if the thread was interrupted or the deadline has
                        // passed.
                        timeout.throwIfReached();
                        Segment tail = sink.writableSegment$okio(1);
                        // Reads at most the byte count asked for and the free space in the tail
                        // segment, 8192 minus limit. With limit 8000 that is 192 bytes.
                        int read = ((InputStream) obj).read(tail.data, tail.limit, (int) Math.min(byteCount, 8192 - tail.limit));
                        // End of stream yields -1; a tail segment left empty is popped and
                        // recycled so the buffer keeps no empty segment.
                        if (read == -1) {
                            if (tail.pos == tail.limit) {
                                sink.head = tail.pop();
                                SegmentPool.recycle(tail);
                                return -1L;
                            }
                            return -1L;
                        }
                        // The bytes went straight into the segment array, so limit and the
                        // buffer's size are advanced by hand.
                        tail.limit += read;
                        long size = sink.size();
                        sink.setSize$okio(size + read);
                        return read;
                    } catch (AssertionError error) {
                        // An AssertionError matched by AppHelper.isGetsockNameError is turned into
                        // an IOException; any other AssertionError propagates unchanged.
                        if (AppHelper.isGetsockNameError(error)) {
                            throw new IOException(error);
                        }
                        throw error;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Names the wrapped delegate in timeout mode and the wrapped stream otherwise.
     */
    public final String toString() {
        int i = kind;
        Object upstream = this.delegate;
        Object stream = this.source;
        switch (i) {
            case 0:
                return "AsyncTimeout.source(" + ((SourceWrapper) upstream) + ")";
            default:
                return "source(" + ((InputStream) stream) + ")";
        }
    }

    // Rethrows checked exceptions that the overridden methods do not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
