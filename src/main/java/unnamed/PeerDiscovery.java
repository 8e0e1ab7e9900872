/*
 * Holds the state of the chat's peer-to-peer side channel: identity, socket, known peers, pending
 * acknowledgements, incoming chunks and delivered messages. It also gives static helpers for the
 * local IPv4 list, random message ids and the FNV-1a hash that PeerAddresses uses too. setIdentity
 * updates uid, nickname and uidHash together under lock. The maps are plain HashMaps, so callers
 * have to hold lock while they touch them.
 */
package unnamed;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The chat's peer-to-peer side channel state: the UDP socket run by P2pSocketLoop, the peers the
 * server relayed (uid to PeerAddresses), outgoing messages waiting for acks (id to PeerEntry),
 * incoming messages being reassembled and the ones already delivered. The callback's target is
 * the ChatPanel that shows what arrives. Fields marked by the lock are read and written under it.
 */
public final class PeerDiscovery {
    /**
     * A single shared SecureRandom, used only by generateId.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Context context;
    public final SecureSessionStore callback;
    public final Object lock = new Object();
    public volatile boolean running;
    public DatagramSocket socket;
    public final HashMap peers = new HashMap();
    public final HashMap pendingAcks = new HashMap();
    public final HashMap incomingChunks = new HashMap();
    public final HashMap seenMessages = new HashMap();
    public int sequence;
    public int uidHash;
    public volatile int localPort;
    public volatile String publicAddress;
    public String uid = "";
    public String nickname = "";

    public PeerDiscovery(Context context, SecureSessionStore callback) {
        this.context = context;
        this.callback = callback;
        // Until setIdentity runs, uidHash is the hash of an empty uid, which is the same value a
        // null uid gives.
        this.uidHash = fnvHash("");
    }

    public final void setIdentity(String uid, String nickname) {
        // Under the lock, readers never see a new uid paired with the old uidHash.
        synchronized (lock) {
            this.uid = uid == null ? "" : uid;
            this.nickname = nickname == null ? "" : nickname;
            this.uidHash = fnvHash(this.uid);
        }
    }

    public final ChatPanel panel() {
        // Throws ClassCastException if the callback's target is not a ChatPanel.
        return (ChatPanel) callback.target;
    }

    /** The device's IPv4 addresses other than loopback, for the peer offer. */
    public static ArrayList localAddresses() {
        ArrayList result = new ArrayList();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Comparing the address text drops an IPv4 address reported by more than one
                    // interface. IPv6 addresses are skipped.
                    if (address instanceof Inet4Address && !result.contains(address.getHostAddress())) {
                        result.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /** A random client id (16 hex digits) for a message's cid. */
    public static String generateId() {
        // "%016x" zero-pads, so the id is always 16 characters. For example, 255 becomes
        // "00000000000000ff", and negative values print as their two's-complement bits.
        return String.format("%016x", RANDOM.nextLong());
    }

    /** 32-bit FNV-1a of the UTF-8 bytes. */
    public static int fnvHash(String value) {
        // These are the standard 32-bit FNV offset basis and prime. Null and "" both return the
        // basis unchanged.
        int hash = 0x811C9DC5;
        for (byte b : (value == null ? "" : value).getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF makes each byte unsigned, so the byte -1 is mixed in as 255.
            hash ^= b & 0xFF;
            // Int multiplication wraps modulo 2^32, which is what the 32-bit hash needs.
            hash *= 0x01000193;
        }
        return hash;
    }
}
