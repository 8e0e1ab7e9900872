package unnamed;

import java.net.InetSocketAddress;

public final class TcpPeer {
	public String label;
	public InetSocketAddress address;
	public final int allocationLimit;
	public final byte[][] buffers;
	public final long createdAtMillis;
	public long idleSince;
	public String version;
	public String name;
	public boolean noNewStreams;
	public int streamCount;
	public int failureCount;

	/**
	 * buffers gets one slot per stream. The same second argument also sets the starting
	 * streamCount.
	 */
	public TcpPeer(int i, int i2) {
		label = "";
		version = "";
		name = "";
		createdAtMillis = System.currentTimeMillis();
		allocationLimit = i;
		streamCount = i2;
		buffers = new byte[i2][];
	}
}
