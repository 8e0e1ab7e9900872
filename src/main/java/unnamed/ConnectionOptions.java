package unnamed;

/**
 * Mutable settings holder; fields keep Java defaults (0, false) until assigned.
 */
public final class ConnectionOptions {
   public int maxRetries;
   public boolean keepAlive;
   public int timeoutSeconds;
   public boolean useTls;
}
