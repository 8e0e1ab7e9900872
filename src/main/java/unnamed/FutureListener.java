package unnamed;

import java.util.concurrent.Executor;

/**
 * A task to run on its executor once a FutureBase completes. Listeners form a stack linked
 * through next; TOMBSTONE replaces the stack when the future completes.
 */
public final class FutureListener {
    public static final FutureListener TOMBSTONE = new FutureListener(null, null);

    public final Runnable task;
    public final Executor executor;
    public FutureListener next;

    public FutureListener(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
