/*
 * Keeps the candidate addresses of one peer and turns them into an ordered list of socket
 * addresses with no duplicates. resolveAddresses reads hosts together with the shared port, then
 * the "host:port" string, then the cached fallback, and address() formats the first result. The
 * name hash comes from PeerDiscovery.fnvHash, so it matches the uidHash that PeerDiscovery
 * computes for the same uid. Every field is public and mutable and has no lock here. Only the two
 * cached addresses are volatile, so other threads see their latest writes.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Candidate socket addresses for one peer (named by its uid). nameHash is computed once from name at
 * construction, so it stays tied to the final name field.
 */
public final class PeerAddresses {
    public final String name;
    public final int nameHash;
    /**
     * Raw list of host strings. The cast in resolveAddresses throws ClassCastException if any
     * element is not a String.
     */
    public final ArrayList hosts = new ArrayList();
    public String defaultHost = "";
    public String hostWithPort = "";
    /**
     * One port shared by every entry in hosts. If it is zero or negative, resolveAddresses returns
     * nothing at all, not even hostWithPort or the fallback.
     */
    public int port;
    public long firstSeenTime;
    public long lastSeenTime;
    public int failureCount;
    public long lastCheckTime;
    public volatile InetSocketAddress cachedPrimary;
    public volatile InetSocketAddress cachedFallback;

    public PeerAddresses(String name) {
        this.name = name;
        this.nameHash = PeerDiscovery.fnvHash(name);
    }

    /**
     * Returns an empty list whenever port is not positive. Otherwise the order is: each host with
     * the shared port, then hostWithPort, then cachedFallback. Unresolvable or duplicate entries
     * are dropped silently.
     */
    public final ArrayList resolveAddresses() {
        ArrayList result = new ArrayList();
        if (port > 0) {
            for (Object entry : hosts) {
                String host = (String) entry;
                InetSocketAddress addr = null;
                if (host != null && !host.isEmpty()) {
                    try {
                        InetAddress inet = InetAddress.getByName(host);
                        addr = new InetSocketAddress(inet, port);
                    } catch (Exception e) {}
                }
                // InetSocketAddress equality compares address and port, so two host names that
                // resolve to the same IP are kept only once.
                if (addr != null && !result.contains(addr)) {
                    result.add(addr);
                }
            }

            // "host:port" entry, split at the last colon
            String host = this.hostWithPort;
            InetSocketAddress addr = null;
            if (host != null && !host.isEmpty()) {
                int colonIdx = host.lastIndexOf(':');
                // A colon at index 0 leaves no host part, so such an entry is skipped.
                if (colonIdx > 0) {
                    try {
                        InetAddress inet = InetAddress.getByName(host.substring(0, colonIdx));
                        int port = Integer.parseInt(host.substring(colonIdx + 1));
                        // A non-numeric port or one outside 1..65535 discards the entry; the
                        // exception is swallowed.
                        if (port > 0 && port <= 65535) {
                            addr = new InetSocketAddress(inet, port);
                        }
                    } catch (Exception e) {}
                }
            }
            if (addr != null && !result.contains(addr)) {
                result.add(addr);
            }

            // The volatile field is read once so the check and the add see the same value.
            InetSocketAddress fallback = this.cachedFallback;
            if (fallback != null && !result.contains(fallback)) {
                result.add(fallback);
            }
        }
        return result;
    }

    /**
     * The first candidate as "host:port", or "" when the peer has no usable address.
     */
    public final String address() {
        ArrayList candidates = resolveAddresses();
        if (candidates.isEmpty()) {
            return "";
        }
        InetSocketAddress first = (InetSocketAddress) candidates.get(0);
        // Uses the resolved IP text and not the host name, so "example.org" on port 80 comes back
        // as its numeric address plus ":80".
        return first.getAddress().getHostAddress() + ":" + first.getPort();
    }
}
