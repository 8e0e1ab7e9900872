package unnamed;

/**
 * Mutable settings holder; fields keep Java defaults (0, false) until assigned.
 */
public final class LayoutOptions {
   public int orientation;
   public boolean reverseLayout;
   public int spanCount;
   public boolean stackFromEnd;
}
