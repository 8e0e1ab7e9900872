package unnamed;

import java.net.InetSocketAddress;

public final class IncomingMessage {
	public String cid;
	public InetSocketAddress address;
	public final int chunkCount;
	public final byte[][] chunks;
	public final long createdAtMillis;
	public long idleSince;
	public String kind;
	public String nickname;
	public boolean noNewStreams;
	public int missing;
	public int failureCount;

	/**
	 * chunks gets one slot per chunk. The same second argument also sets the starting
	 * missing count.
	 */
	public IncomingMessage(int count, int slots) {
		cid = "";
		kind = "";
		nickname = "";
		createdAtMillis = System.currentTimeMillis();
		chunkCount = count;
		missing = slots;
		chunks = new byte[slots][];
	}
}
