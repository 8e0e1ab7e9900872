/*
 * Holds a plan name and its end instant as an immutable pair; both are set once in the
 * constructor.
 */
package unnamed;

import java.time.Instant;

/** The stored membership: its plan ("trial", "monthly"...) and when it ends. */
public final class Membership {
    public final String plan;
    public final Instant expiresAt;

    public Membership(String plan, Instant expiresAt) {
        this.plan = plan;
        this.expiresAt = expiresAt;
    }
}
