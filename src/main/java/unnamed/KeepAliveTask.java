package unnamed;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class KeepAliveTask extends QueuedTask {
    public final int variant;
    public final long intervalMillis;
    public final Object target;

    public KeepAliveTask(String name, ConnectionManager manager, long j) {
        super(name, true);
        variant = 0;
        target = manager;
        intervalMillis = j;
    }

    @Override
    public final long runTask() {
        switch (variant) {
            case 0: {
                int disconnectOnTimeout;
                ConnectionManager manager = (ConnectionManager) target;
                // Reading both counters and incrementing pingsSent under one lock keeps the check
                // consistent with the pong count.
                synchronized (manager) {
                    long j = manager.pongsReceived;
                    long j2 = manager.pingsSent;
                    // Fewer pongs than pings means the previous ping went unanswered, so the
                    // connection fails instead of sending another ping.
                    if (j < j2) {
                        disconnectOnTimeout = 1;
                    } else {
                        manager.pingsSent = j2 + 1;
                        disconnectOnTimeout = 0;
                    }
                }
                if (disconnectOnTimeout != 0) {
                    manager.fail(2, 2, null);
                    // Only this path returns -1; every other path returns intervalMillis.
                    return -1L;
                }
                try {
                    // The ping is written outside the lock. A write failure fails the connection
                    // but still returns intervalMillis.
                    manager.writer.ping(1, 0, false);
                } catch (IOException e) {
                    manager.fail(2, 2, e);
                }
                return intervalMillis;
            }
            default: {
                WebSocketSession session = (WebSocketSession) target;
                FrameWriter writer;
                int failedPing;
                synchronized (session) {
                    // A failed session, or one with no writer, skips this tick but still returns
                    // intervalMillis.
                    if (session.failed) {
                        return intervalMillis;
                    }
                    writer = session.writer;
                    if (writer == null) {
                        return intervalMillis;
                    }
                    // A ping still awaiting its pong means the peer stopped answering.
                    if (session.awaitingPong) {
                        failedPing = session.sentPingCount;
                    } else {
                        failedPing = -1;
                    }
                    // The count rises even on a failing tick, so failedPing is the count before
                    // this tick.
                    session.sentPingCount++;
                    session.awaitingPong = true;
                }
                if (failedPing != -1) {
                    // With two pings sent and the second unanswered, failedPing is 2 and the
                    // message reports 1 successful ping/pong.
                    session.fail(new SocketTimeoutException("sent ping but didn't receive pong within "
                            + session.pingIntervalMillis + "ms (after " + (failedPing - 1)
                            + " successful ping/pongs)"), null);
                } else {
                    try {
                        // 9 is the ping control frame opcode.
                        writer.writeControlFrame(9, ImmutableBytes.EMPTY);
                    } catch (IOException e) {
                        session.fail(e, null);
                    }
                }
                return intervalMillis;
            }
        }
    }

    public KeepAliveTask(String name, long j, WebSocketSession session) {
        super(name, true);
        variant = 1;
        intervalMillis = j;
        target = session;
    }
}
