/*
 * Builds each new thread with the same fixed name and marks it daemon before returning it, so
 * every thread from this factory shares that name.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Threads for the voice engines' single-thread executors: daemon threads, so speech never keeps
 * the process alive.
 */
public final class TtsThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ElverenTts");
        thread.setDaemon(true);
        return thread;
    }
}
