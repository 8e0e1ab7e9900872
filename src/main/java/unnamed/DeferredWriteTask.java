package unnamed;

import java.io.IOException;

/**
 * One connection write per task. Kind 0 removes a stream entry, kind 1 sends a window update, and
 * any other kind sends a reset.
 */
public final class DeferredWriteTask extends QueuedTask {
	public final int kind;
	public final Object owner;
	public final int streamId;
	public final int value;

	public DeferredWriteTask(String str, Object obj, int i, int i2, int i3) {
		super(str, true);
		this.kind = i3;
		this.owner = obj;
		this.streamId = i;
		this.value = i2;
	}

	@Override
	public final long runTask() {
		switch (this.kind) {
		case 0: {
			ConnectionManager conn = (ConnectionManager) this.owner;
			PlatformInfo platformInfo = conn.platform;
			int i = this.value;
			platformInfo.getClass();
			if (i == 0) {
				throw null;
			}
			// The stream is removed while holding the connection's monitor.
			synchronized ((ConnectionManager) this.owner) {
				((ConnectionManager) this.owner).streams.remove(this.streamId);
			}
			return -1L;
		}
		case 1: {
			ConnectionManager conn = (ConnectionManager) this.owner;
			try {
				if (false) {
					throw (IOException) null;
				}
				int streamId = this.streamId;
				int SVG = this.value;
				if (SVG == 0) {
					throw null;
				}
				conn.writer.sendWindowUpdate(streamId, SVG);
			} catch (IOException e) {
				// A failed write goes to the connection's error handling and does not leave the
				// task.
				conn.handleError(2, 2, e);
			}
			return -1L;
		}
		default: {
			Callback callback = (Callback) this.owner;
			// For the reset kind, owner is a Callback whose value holds the connection.
			ConnectionManager conn = (ConnectionManager) callback.value;
			int streamId = this.streamId;
			int SVG = this.value;
			try {
				if (false) {
					throw (IOException) null;
				}
				conn.writer.sendReset(streamId, SVG, true);
			} catch (IOException e) {
				conn.handleError(2, 2, e);
			}
			return -1L;
		}
		}
	}
}
