/*
 * run dispatches on kind. Kind 0 publishes socket and localPort on the shared PeerDiscovery under
 * its lock and loops while running, waking at least every 100 ms through the receive timeout so
 * resends keep their pace. pendingAcks, incomingChunks and seenMessages are shared through
 * p2p.lock, and a finished send is reported through its entry's latch together with whether every
 * chunk was acked. On exit the loop clears the published socket only if it is still this one, so a
 * newer loop is left alone.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Kind 0 is the peer-to-peer network loop on thread "forum-p2p-net": it binds a UDP socket on a
 * free port, announces it (kind 1, on the panel's thread), sends each pending message's chunks and
 * resends the unacknowledged ones every 400 ms until all are acked or the deadline passes, acks
 * and reassembles incoming chunks and hands each complete message to the panel once.
 * Frame: 'E' 'P', type (1 data, 2 ack), int message id, short chunk index, short chunk count; a
 * data frame then carries cid, kind and nickname (modified UTF-8) and the chunk bytes.
 */
public final class P2pSocketLoop implements Runnable {
    /**
     * A message holds at most 600 chunks of 1000 bytes; incoming frames claiming more chunks are
     * dropped.
     */
    private static final int MAX_CHUNKS = 600;
    private static final long RESEND_MS = 400L;
    /**
     * Partial incoming messages older than 30 s are discarded during resend.
     */
    private static final long INCOMPLETE_MS = 30000L;

    public final PeerDiscovery p2p;
    public final int kind;

    public P2pSocketLoop(PeerDiscovery p2p, int kind) {
        this.p2p = p2p;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            p2p.panel().sendP2pInfo();
            return;
        }
        DatagramSocket sock;
        try {
            // Port 0 asks the system for any free port.
            sock = new DatagramSocket(0);
            // The 100 ms timeout is what keeps the resend pass running when nothing arrives.
            sock.setSoTimeout(100);
        } catch (Exception e) {
            // A failed bind turns running off, so the loop is not started.
            p2p.running = false;
            return;
        }
        synchronized (p2p.lock) {
            // running may have been turned off while binding; the socket is then closed without
            // being published.
            if (!p2p.running) {
                sock.close();
                return;
            }
            p2p.socket = sock;
            p2p.localPort = sock.getLocalPort();
        }
        // The announcement is posted only after socket and localPort are published.
        p2p.panel().handler.post(new P2pSocketLoop(p2p, 1));
        // One buffer is reused for every packet; receive copies the strings and chunk bytes it
        // keeps.
        byte[] buffer = new byte[2048];
        while (p2p.running && !sock.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sock.receive(packet);
                receive(sock, packet);
            } catch (SocketTimeoutException timeout) {
                // Nothing arrived; fall through to the resends.
            } catch (Exception e) {
                // Closing the socket from outside makes receive throw, which ends the loop; any
                // other error just goes on to the resends.
                if (sock.isClosed()) {
                    break;
                }
            }
            resend(sock);
        }
        synchronized (p2p.lock) {
            // The shared fields are cleared only if they still point at this socket.
            if (p2p.socket == sock) {
                p2p.socket = null;
                p2p.localPort = 0;
            }
        }
        sock.close();
    }

    private void receive(DatagramSocket sock, DatagramPacket packet) throws Exception {
        // Reads only this packet's own bytes out of the reused buffer.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
        if (in.readByte() != 'E' || in.readByte() != 'P') {
            return;
        }
        int type = in.readByte();
        int id = in.readInt();
        int index = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        // Counts of 0 or above MAX_CHUNKS and out-of-range indexes are rejected before any state
        // is touched; e.g. index 3 with count 3 is dropped.
        if (count <= 0 || count > MAX_CHUNKS || index >= count) {
            return;
        }
        // An ack only sets the flag of a known pending message; resend notices once all flags are
        // set.
        if (type == 2) {
            synchronized (p2p.lock) {
                PeerEntry entry = (PeerEntry) p2p.pendingAcks.get(id);
                if (entry != null && index < entry.chunkCount) {
                    entry.acked[index] = true;
                }
            }
            return;
        }
        String cid = in.readUTF();
        String messageKind = in.readUTF();
        String nickname = in.readUTF();
        // Whatever follows the three strings is the chunk.
        byte[] chunk = new byte[in.available()];
        in.readFully(chunk);
        // Every data chunk is acked, duplicates and chunks of already delivered messages included,
        // so the sender stops resending them.
        byte[] ack = header(2, id, index, count).toByteArray();
        sock.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
        // Messages are keyed by sender address plus id, so two peers using the same id do not mix.
        String key = packet.getSocketAddress() + "/" + id;
        byte[] whole = null;
        IncomingMessage message;
        synchronized (p2p.lock) {
            // A message already delivered is not rebuilt from late resends.
            if (p2p.seenMessages.containsKey(key)) {
                return;
            }
            message = (IncomingMessage) p2p.incomingChunks.get(key);
            if (message == null) {
                message = new IncomingMessage(count, count);
                message.cid = cid;
                message.kind = messageKind;
                message.nickname = nickname;
                message.address = (InetSocketAddress) packet.getSocketAddress();
                p2p.incomingChunks.put(key, message);
            }
            // A count that differs from the first frame's, or an index already filled, is ignored,
            // so a duplicate never lowers missing twice.
            if (message.chunkCount != count || message.chunks[index] != null) {
                return;
            }
            message.chunks[index] = chunk;
            message.missing--;
            if (message.missing == 0) {
                p2p.incomingChunks.remove(key);
                // The delivered set is cleared wholesale once it passes 1000 entries, which bounds
                // its size.
                if (p2p.seenMessages.size() > 1000) {
                    p2p.seenMessages.clear();
                }
                p2p.seenMessages.put(key, System.currentTimeMillis());
                // Chunks are joined in index order; every slot is filled because missing reached
                // 0.
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] part : message.chunks) {
                    joined.write(part);
                }
                whole = joined.toByteArray();
            }
        }
        // The item is built and posted outside the lock; it counts as someone else's message with
        // the receive time as createdAt, and kind 6 shows it on the panel's thread.
        if (whole != null) {
            JSONObject item = new JSONObject().put("cid", message.cid).put("kind", message.kind)
                    .put("nickname", message.nickname).put("mine", false)
                    .put("content", new String(whole, StandardCharsets.UTF_8))
                    .put("createdAt", Instant.now().toString());
            ChatPanel panel = p2p.panel();
            panel.handler.post(new MessageDispatchTask(panel, item, 6));
        }
    }

    private void resend(DatagramSocket sock) {
        long now = System.currentTimeMillis();
        ArrayList due = new ArrayList();
        synchronized (p2p.lock) {
            Iterator it = p2p.pendingAcks.values().iterator();
            while (it.hasNext()) {
                PeerEntry entry = (PeerEntry) it.next();
                // An entry ends when every chunk is acked, or when it passes its deadline with
                // some unacked; the latch is told which of the two happened.
                boolean all = true;
                for (boolean acked : entry.acked) {
                    all &= acked;
                }
                if (all || now > entry.deadline) {
                    it.remove();
                    entry.latch.increment(all);
                } else {
                    due.add(entry);
                }
            }
            // Stale partial incoming messages are dropped here too, judged by their
            // createdAtMillis.
            Iterator stale = p2p.incomingChunks.entrySet().iterator();
            while (stale.hasNext()) {
                if (now - ((IncomingMessage) ((Map.Entry) stale.next()).getValue()).createdAtMillis > INCOMPLETE_MS) {
                    stale.remove();
                }
            }
        }
        // Sending happens after the lock is released, so network calls never hold p2p.lock.
        for (Object item : due) {
            PeerEntry entry = (PeerEntry) item;
            ArrayList targets = entry.peer.resolveAddresses();
            for (int i = 0; i < entry.chunkCount; i++) {
                // An unacked chunk goes out again once 400 ms have passed since its last send;
                // e.g. one sent at t=1000 goes again on the first pass at or after t=1400.
                if (entry.acked[i] || now - entry.sentAt[i] < RESEND_MS) {
                    continue;
                }
                entry.sentAt[i] = now;
                entry.chunkAttempts[i]++;
                try {
                    ByteArrayOutputStream frame = header(1, entry.id, i, entry.chunkCount);
                    DataOutputStream out = new DataOutputStream(frame);
                    out.writeUTF(entry.cid);
                    out.writeUTF(entry.kind);
                    out.writeUTF(entry.nickname);
                    // Chunk i covers 1000 bytes from i*1000; e.g. a 2500-byte payload gives chunks
                    // of 1000, 1000 and 500 bytes, the last starting at 2000.
                    int start = i * 1000;
                    out.write(entry.payload, start, Math.min(1000, entry.payload.length - start));
                    byte[] bytes = frame.toByteArray();
                    // Each chunk goes to every address resolveAddresses returns; the receiver's
                    // per-index check drops copies that arrive twice.
                    for (Object target : targets) {
                        sock.send(new DatagramPacket(bytes, bytes.length, (InetSocketAddress) target));
                    }
                } catch (Exception ignored) {
                    // An unreachable candidate is tried again at the next resend.
                }
            }
        }
    }

    private static ByteArrayOutputStream header(int type, int id, int index, int count) throws java.io.IOException {
        // The header is 11 bytes: two magic bytes, the type, a four-byte id, then two bytes each
        // for index and count, which the receiver reads unsigned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('E');
        out.writeByte('P');
        out.writeByte(type);
        out.writeInt(id);
        out.writeShort(index);
        out.writeShort(count);
        return bytes;
    }
}
