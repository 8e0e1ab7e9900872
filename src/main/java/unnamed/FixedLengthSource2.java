package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * A {@link Source} which wraps a delegate and tracks the bytes read against the expected length,
 * completing the exchange when the body ends, fails or is closed.
 */
public final class FixedLengthSource2 implements Source {
    public final ChoiceItem exchange;
    public final Source source;

    public final long expectedLength;

    public long bytesReceived;
    public boolean firstRead = true;

    public boolean closed;
    public boolean completed;

    public FixedLengthSource2(ChoiceItem exchange, Source source, long length) {
        this.exchange = exchange;
        this.source = source;

        this.expectedLength = length;

        // A zero-length body is complete before any read, so the exchange finishes at once.
        if (length == 0L) {
            finishExchange(null);
        }
    }

    /**
     * Completes the exchange once, passing on the given failure if there is one.
     */
    public IOException finishExchange(IOException e) {
        // Guard so bodyComplete runs at most once, even when end of stream, a length match and
        // close all occur.
        if (completed) return e;
        completed = true;

        if (e == null && firstRead) {
            firstRead = false;
            ((Call) exchange.call).getClass();
        }

        return exchange.bodyComplete(true, false, e);
    }

    public void closeSource() throws IOException {
        source.close();
    }

    @Override public long read(Buffer2 sink, long byteCount) {

        try {
            if (closed) {
                Checks.fail("closed");
                return 0L;
            }
            long read;
            try {
                // Always asks the delegate for up to 8192 bytes, whatever byteCount is.
                read = source.read(sink, 8192L);
            } catch (IOException e) {
                throw finishExchange(e);
            }

            try {
                if (firstRead) {
                    firstRead = false;
                    ((Call) exchange.call).getClass();
                }

                if (read == -1L) {
                    finishExchange(null);
                    return -1L;
                }

                long newBytesReceived = bytesReceived + read;

                // An expected length of -1 means unknown, so there is no overrun check. For
                // example, expecting 100 with 60 already received and 50 read gives 110, which
                // fails.
                if (expectedLength != -1L && newBytesReceived > expectedLength) {
                    throw new ProtocolException(
                            "expected " + expectedLength + " bytes but received " + newBytesReceived);
                }

                bytesReceived = newBytesReceived;

                // Reaching the length exactly completes the exchange without waiting for -1.
                if (newBytesReceived == expectedLength) {
                    finishExchange(null);
                }

                return read;
            } catch (IOException e) {
                throw finishExchange(e);
            }
        } catch (Throwable thrown) {
            // Lets the checked IOException escape a method that declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override public Timeout timeout() {
        return source.timeout();
    }

    @Override public void close() throws IOException {
        if (closed) return;
        // Set first so a second close, or a read after close, stops early.
        closed = true;
        try {
            closeSource();
            finishExchange(null);
        } catch (IOException e) {
            // A failure while closing is reported to the exchange and then rethrown.
            throw finishExchange(e);
        }
    }

    @Override public String toString() {
        return FixedLengthSource2.class.getSimpleName() + "(" + source + ")";
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
