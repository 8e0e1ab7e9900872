/*
 * Owns a single-thread scheduler whose lifetime follows start and stop. Both methods are
 * synchronized, so concurrent calls cannot create two schedulers or leave one running after stop.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The heartbeat: while started it runs one SessionTask heartbeat tick at once and then every 60 s on
 * its own thread; a tick sends nothing when there is no session. failureCount is kept by the ticks.
 */
public final class ExecutorHolder {
    public final ElverenApiClient api;
    public volatile boolean running;
    public volatile int failureCount;
    private ScheduledExecutorService scheduler;

    public ExecutorHolder(ElverenApiClient api) {
        this.api = api;
    }

    public synchronized void start() {
        // A second start while running does nothing.
        if (running) {
            return;
        }
        running = true;
        scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "elveren-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // Any action SessionTask has no case for is a heartbeat tick.
        scheduler.scheduleWithFixedDelay(new SessionTask(7, this), 0L, 60L, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        running = false;
        if (scheduler != null) {
            // shutdownNow interrupts a running tick and drops the schedule; a later start builds a
            // fresh scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
