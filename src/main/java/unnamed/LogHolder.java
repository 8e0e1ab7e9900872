package unnamed;

import java.util.logging.Logger;

/**
 * Holds the logger that the socket code reports close and getsockname failures to, under the
 * name Okio uses for it.
 */
public final class LogHolder {
    public static final Logger logger = Logger.getLogger("okio.Okio");
}
