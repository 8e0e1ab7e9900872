/*
 * Lists the lifecycle events and maps each one to the lifecycle state it leads into.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_ANY;

    public static final Lifecycle.Event.Companion Companion = Lifecycle.Event.Companion;

    /**
     * Paired events share a state: ON_CREATE and ON_STOP both give CREATED, and ON_START and
     * ON_PAUSE both give STARTED. ON_ANY has no state and throws IllegalArgumentException.
     */
    public final Lifecycle.State getTargetState() {
        switch (this) {
            case ON_CREATE:
            case ON_STOP:
                return Lifecycle.State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return Lifecycle.State.STARTED;
            case ON_RESUME:
                return Lifecycle.State.RESUMED;
            case ON_DESTROY:
                return Lifecycle.State.DESTROYED;
            default:
                throw new IllegalArgumentException(this + " has no target state");
        }
    }
}
