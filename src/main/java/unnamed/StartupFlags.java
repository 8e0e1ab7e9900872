/*
 * Holds a process-wide atomic flag, initially false, shared across threads.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StartupFlags {
    public static final AtomicBoolean started = new AtomicBoolean(false);
}
