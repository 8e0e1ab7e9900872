/*
 * A plain mutable record with no behavior. acked, chunkAttempts and sentAt are parallel arrays
 * indexed by chunk number, and latch is shared by every peer's entry of one send.
 */
package unnamed;

/**
 * One outgoing peer-to-peer message to one peer: its chunks, which of them were acknowledged, how
 * often and when each was sent, the deadline and the gate shared by all peers of the send.
 */
public final class PeerEntry {
    public String cid;
    public String kind;
    public String nickname;
    public int id;
    public PeerAddresses peer;
    public byte[] payload;
    public int chunkCount;
    public boolean[] acked;
    public int[] chunkAttempts;
    public long[] sentAt;
    public long deadline;
    public CountLatch latch;
}
