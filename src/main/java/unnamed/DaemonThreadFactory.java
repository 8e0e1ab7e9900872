package unnamed;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final int variant;

    public DaemonThreadFactory(int i) {
        variant = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Variant 0 names threads for image decoding; any other value gives heartbeat threads.
        switch (variant) {
            case 0:
                Thread thread = new Thread(runnable, "forum-chat-image-decode");
                // Daemon threads never keep the JVM alive by themselves.
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(runnable, "elveren-heartbeat");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
