package unnamed;

/**
 * Deferred value source; ListSupplier calls get() on the one it wraps.
 */
public interface ValueSupplier {
   Object get();
}
