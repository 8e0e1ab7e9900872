/*
 * Creates daemon threads for an executor, naming each one by the variant fixed at construction so
 * a thread dump shows which work it belongs to.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final int variant;

    public DaemonThreadFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Variant 0 names threads for image decoding; any other value gives heartbeat threads.
        switch (variant) {
            case 0:
                Thread decodeThread = new Thread(runnable, "forum-chat-image-decode");
                // Daemon threads never keep the JVM alive by themselves.
                decodeThread.setDaemon(true);
                return decodeThread;
            default:
                // Every call makes a new thread; nothing is pooled or counted here.
                Thread heartbeatThread = new Thread(runnable, "elveren-heartbeat");
                heartbeatThread.setDaemon(true);
                return heartbeatThread;
        }
    }
}
