package unnamed;

import java.io.IOException;

/**
 * Skips skipBytes of a stream, resets the slot, then drops it from pendingRequests.
 */
public final class StreamSkipTask extends QueuedTask {

    public final ConnectionManager owner;

    public final int slot;

    public final Buffer2 stream;

    public final int skipBytes;

    public StreamSkipTask(String taskName, ConnectionManager owner,
                          int slot, Buffer2 stream, int skipBytes, boolean isDaemon) {
        super(taskName, true);
        this.owner  = owner;
        this.slot   = slot;
        this.stream = stream;
        this.skipBytes = skipBytes;
    }

    @Override
    public final long execute() {
        try {
            // discard the buffered bytes, then reset the slot and forget it
            stream.skip(skipBytes);
            owner.writer.resetStream(slot, 9);
            // Reached only when skip and reset both succeed; an IOException leaves the slot
            // registered.
            synchronized (owner) {
                owner.pendingRequests.remove(slot);
            }
        } catch (IOException ignored) {
        }
        return -1L;
    }
}
