/*
 * Performs the atomic field updates for FutureBase and FutureWaiter through
 * AtomicReferenceFieldUpdater instances supplied by the caller, implementing the compare-and-set
 * and store hooks declared in AppUtils. Each cas method retries compareAndSet while the field
 * still holds the expected value, and reports failure only once another value is seen there. The
 * two put methods use lazySet, an ordered store without a full memory fence, so other threads may
 * observe it later than a volatile write.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicHelper extends AppUtils {
    /**
     * The updaters must refer to the volatile fields of the named classes; the constructor stores
     * them unchecked.
     */
    public final AtomicReferenceFieldUpdater<FutureWaiter, Thread> threadUpdater;
    public final AtomicReferenceFieldUpdater<FutureBase, FutureListener> listenerUpdater;
    public final AtomicReferenceFieldUpdater<FutureBase, Object> valueUpdater;
    public final AtomicReferenceFieldUpdater<FutureWaiter, FutureWaiter> waiterNextUpdater;
    public final AtomicReferenceFieldUpdater<FutureBase, FutureWaiter> waiterUpdater;

    public AtomicHelper(AtomicReferenceFieldUpdater<FutureWaiter, Thread> threadUpdater, AtomicReferenceFieldUpdater<FutureWaiter, FutureWaiter> waiterNextUpdater, AtomicReferenceFieldUpdater<FutureBase, FutureWaiter> waiterUpdater, AtomicReferenceFieldUpdater<FutureBase, FutureListener> listenerUpdater, AtomicReferenceFieldUpdater<FutureBase, Object> valueUpdater) {
        super(0);
        this.threadUpdater = threadUpdater;
        this.waiterNextUpdater = waiterNextUpdater;
        this.waiterUpdater = waiterUpdater;
        this.listenerUpdater = listenerUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final boolean casListeners(FutureBase future, FutureListener expected) {
        while (!this.listenerUpdater.compareAndSet(future, expected, FutureListener.TOMBSTONE)) {
            // A failed attempt is retried only while the field still equals expected; any other
            // value means another thread won, so false is returned.
            if (this.listenerUpdater.get(future) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casValue(FutureBase future, Object expected, Object update) {
        while (!this.valueUpdater.compareAndSet(future, expected, update)) {
            if (this.valueUpdater.get(future) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casWaiters(FutureBase future, FutureWaiter expected, FutureWaiter update) {
        while (!this.waiterUpdater.compareAndSet(future, expected, update)) {
            if (this.waiterUpdater.get(future) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void putNext(FutureWaiter waiter, FutureWaiter next) {
        // lazySet is a cheaper ordered write that other threads may see late, unlike a plain
        // volatile store.
        this.waiterNextUpdater.lazySet(waiter, next);
    }

    @Override
    public final void putThread(FutureWaiter waiter, Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }
}
