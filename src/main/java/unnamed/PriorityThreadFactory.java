package unnamed;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
    public final String threadName;

    public PriorityThreadFactory(String str) {
        this.threadName = str;
    }

    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.threadName);
        // 10 is Thread.MAX_PRIORITY. Every thread from this factory gets the same name.
        thread.setPriority(10);
        return thread;
    }
}
