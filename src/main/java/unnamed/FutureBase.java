package unnamed;

/**
 * The three fields of a resolvable future that AtomicHelper swaps atomically: the result value,
 * the stack of listeners and the stack of waiting threads.
 */
public class FutureBase {
    public volatile Object value;
    public volatile FutureListener listeners;
    public volatile FutureWaiter waiters;
}
