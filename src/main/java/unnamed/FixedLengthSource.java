package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

/** An HTTP body with a fixed length specified in advance.  */
public final class FixedLengthSource extends WrappingSource {
  public final Http1Exchange exchange;
  public long bytesRemaining;

  public FixedLengthSource(Http1Exchange exchange, long length) {
    super(exchange);
    this.exchange = exchange;
    bytesRemaining = length;

    // A zero-length body is finished immediately, so the exchange is released without any read.
    if (bytesRemaining == 0) {
      finishBody();
    }
  }

  @Override public long read(Buffer2 sink, long byteCount) throws IOException {
    if (closed) {
      Preconditions.error("closed");
      return 0L;
    }
    // Once the declared length is consumed, reads report end of stream with -1.
    if (bytesRemaining == 0) return -1;

    // Reads are capped at 8192 bytes and never go past the declared length, so later bytes on the
    // connection are left unread.
    long read = super.read(sink, Math.min(bytesRemaining, 8192L));
    if (read == -1) {
      ((ConnectionHandle) exchange.connection).cancel(); // The server didn't supply the promised content length.
      ProtocolException e = new ProtocolException("unexpected end of stream");
      finishBody();
      throw e;
    }

    bytesRemaining -= read;
    if (bytesRemaining == 0) {
      finishBody();
    }
    return read;
  }

  @Override public void close() {
    if (closed) return;

    if (bytesRemaining != 0) {
      boolean discarded = false;
      try {
        // Draining the unread rest allows the connection to be reused. If draining fails or falls
        // short, the connection is cancelled instead.
        discarded = ByteUtil.discardAll(this, 100);
      } catch (IOException e) {
        // treated as not discarded
      }

      if (!discarded) {
        // Cancel the connection if we didn't exhaust the stream.
        ((ConnectionHandle) exchange.connection).cancel();
        finishBody();
      }
    }

    closed = true;
  }
}
