/*
 * Counts increment calls under the object's lock and latches done once count reaches limit, after
 * which further calls leave count unchanged.
 */
package unnamed;

public final class CountLatch {

    public final int limit;

    public int count;

    public boolean done;

    public CountLatch(int limit) {
        this.limit = limit;
    }

    public final synchronized void increment(boolean fromSuccessResponse) {
        if (this.done) {
            return;
        }

        if (++this.count >= this.limit) {
            this.done = true;
        }
    }
}
