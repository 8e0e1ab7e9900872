package unnamed;

import java.io.IOException;
import java.util.List;

public final class RemoveEntryTask extends QueuedTask {

    public final ConnectionManager owner;

    public final int index;
    public final int variant;

    /**
     * This constructor selects variant 1. The five-argument constructor selects variant 0.
     */
    public RemoveEntryTask(String name, ConnectionManager connectionManager, int streamId, List requestHeaders) {
        super(name, true);
        this.variant = 1;
        this.owner = connectionManager;
        this.index = streamId;
    }

    @Override
    public final long runOnce() {
        // Both variants reset the stream with code 9 and then remove the pending request under the
        // manager's lock. If the reset throws, the removal is skipped. Both return -1 either way.
        switch (this.variant) {
            case 0:
                ConnectionManager connectionManager = this.owner;
                try {
                    connectionManager.writer.resetStream(this.index, 9);
                    synchronized (connectionManager) {
                        connectionManager.pendingRequests.remove(this.index);
                    }
                } catch (IOException iOException) {
                    return -1L;
                }

                return -1L;
            default:
                ConnectionManager manager = this.owner;
                try {
                    manager.writer.resetStream(this.index, 9);
                    synchronized (manager) {
                        manager.pendingRequests.remove(this.index);
                    }
                } catch (IOException iOException) {

                }

                return -1L;
        }
    }

    public RemoveEntryTask(String name, ConnectionManager connectionManager, int streamId, List requestHeaders, boolean finished) {
        super(name, true);
        this.variant = 0;
        this.owner = connectionManager;
        this.index = streamId;
    }
}
