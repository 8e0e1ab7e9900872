/*
 * Supplies a list. Mode 0 returns the held list; any other mode asks a wrapped ValueSupplier and
 * casts its result. Only an SSLPeerUnverifiedException from that call becomes an empty list.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class ListSupplier extends AbstractResult implements ValueSupplier {
    public final int mode;

    public final Object source;

    public ListSupplier(int mode, Object source) {
        super(2);
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0:
                // The source must already be a List, or the cast throws.
                return (List) source;
            default:
                List list;
                try {
                    list = (List) ((ValueSupplier) source).get();
                } catch (Exception e) {
                    // An unverified peer yields an empty list; anything else propagates
                    if (!(e instanceof SSLPeerUnverifiedException)) {
                        throw e;
                    }
                    list = kotlin.collections.EmptyList.INSTANCE;
                }
                return list;
        }
    }
}
