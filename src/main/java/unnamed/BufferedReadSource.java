package unnamed;

public final class BufferedReadSource extends AbstractSource {
    public boolean finished;

    public BufferedReadSource(Http1Exchange http1Exchange) {
        super(http1Exchange);
    }

    @Override
    public final long read(Buffer2 buffer2, long byteCount) {
        if (!closed) {
            if (this.finished) {
                return -1L;
            }
            // Each call reads at most 8192 bytes, whatever byteCount asks for.
            long read = super.read(buffer2, 8192L);
            if (read == -1) {
                // End of stream completes the body once. Later reads return -1 without reading.
                this.finished = true;
                responseBodyComplete();
                return -1L;
            }
            return read;
        }
        Preconditions.throwIllegalState("closed");
        return 0L;
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        // Closing before the end still completes the body. A second close does nothing.
        if (!this.finished) {
            responseBodyComplete();
        }
        closed = true;
    }
}
