package unnamed;

import java.io.IOException;

public final class WriterTask extends QueuedTask {
    public final int mode;
    public final WebSocketSession owner;

    /**
     * Mode 0 writes frames and takes the owner's name plus a " writer" suffix.
     */
    public WriterTask(WebSocketSession owner) {
        super(owner.name + " writer", true);
        mode = 0;
        this.owner = owner;
    }

    @Override
    public final long writeChunk() {
        int mode = this.mode;
        long result = -1L;
        WebSocketSession owner = this.owner;
        switch (mode) {
            case 0:
                try {
                    // Returns 0 only when writeOneFrame reports true; otherwise -1, including
                    // after an IOException handed to owner.fail.
                    if (owner.writeOneFrame()) {
                        result = 0L;
                    }
                } catch (IOException error) {
                    owner.fail(error, null);
                }
                return result;
            default:
                Call call = owner.call;
                call.cancel();
                return -1L;
        }
    }

    /**
     * Mode 1 only cancels the owner's call and always returns -1.
     */
    public WriterTask(String name, WebSocketSession owner) {
        super(name, true);
        mode = 1;
        this.owner = owner;
    }
}
