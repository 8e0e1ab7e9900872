package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Every call leaves this object unchanged and returns it, so no deadline or timeout is ever set.
 */
public final class NoOpTimeout extends Timeout {
    @Override
    public final Timeout timeout(long duration) {
        return this;
    }

    @Override
    public final void clearTimeout() {
    }

    @Override
    public final Timeout deadline(long duration, TimeUnit unit) {
        return this;
    }
}
