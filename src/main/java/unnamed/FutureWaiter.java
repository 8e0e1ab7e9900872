package unnamed;

/**
 * A thread waiting for a FutureBase to complete. Waiters form a stack linked through next;
 * AtomicHelper writes both fields.
 */
public final class FutureWaiter {
    public volatile Thread thread;
    public volatile FutureWaiter next;
}
