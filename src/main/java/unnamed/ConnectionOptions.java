package unnamed;

/**
 * Mutable settings holder; fields keep Java defaults (0, false) until assigned.
 */
public final class ConnectionOptions {
   public int orientation;
   public boolean reverseLayout;
   public int spanCount;
   public boolean stackFromEnd;
}
