package unnamed;

/**
 * Deferred value source; PoolTask calls get() for any kind other than 0 or 1.
 */
public interface ValueSupplier {
   Object get();
}
