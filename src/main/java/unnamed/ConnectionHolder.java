/*
 * Holds a single ByteString in a public final field that cannot be reassigned.
 */
package unnamed;

import okio.ByteString;

public final class ConnectionHolder {
    public final ByteString delegate;

    public ConnectionHolder(ByteString delegate) {
        this.delegate = delegate;
    }
}
