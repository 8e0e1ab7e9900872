/*
 * Acts when an okio AsyncTimeout fires, choosing what to abort by kind. Kind 0 cancels an HTTP/2
 * stream and asks its connection for a degraded ping, kind 1 cancels an OkHttp call, and any other
 * kind closes a socket. throwIfTimedOut and createTimeoutException turn an elapsed timeout into a
 * SocketTimeoutException for the caller.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import okhttp3.Call;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Stream;
import okio.AsyncTimeout;

/** Timeout body: dispatches on kind, acting on the object held in target. */
public final class TimeoutTask extends AsyncTimeout {
    public final int kind;
    public final Object target;
    public TimeoutTask(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final void timedOut() {
        switch (kind) {
            case 0:
                ((Http2Stream) target).closeLater(ErrorCode.CANCEL);
                ((Http2Stream) target).getConnection().sendDegradedPingLater$okhttp();

                break;

            case 1:
                ((Call) target).cancel();
                break;

            default:
                // Closing the socket makes any thread blocked reading or writing on it fail; a
                // failed close is only logged.
                final Socket socket = (Socket) target;
                try {
                  socket.close();
                } catch (Exception e) {
                  LogHolder.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
                } catch (AssertionError e) {
                  // An AssertionError is tolerated only when AppHelper recognises it as a
                  // getsockname error; any other AssertionError is rethrown.
                  if (AppHelper.isGetsockNameError(e)) {
                    LogHolder.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
                  } else {
                    throw e;
                  }
                }
                break;

        }
    }

      public void throwIfTimedOut() {
        // exit() reports whether the timeout elapsed; if it did, the checked IOException is thrown
        // without being declared.
        if (exit()) throw sneakyThrow(createTimeoutException(null));
      }

      public IOException createTimeoutException(IOException cause) {
        // Both branches build the same exception; a non-null cause is attached as its cause.
        switch (kind) {
            case 0: {
                SocketTimeoutException timeout = new SocketTimeoutException("timeout");
                if (cause != null) {
                    timeout.initCause(cause);
                }
                return timeout;
            }
            default: {
                SocketTimeoutException timeout = new SocketTimeoutException("timeout");
                if (cause != null) {
                    timeout.initCause(cause);
                }
                return timeout;
            }
        }
      }

      /** Throws a checked exception without declaring it. */
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
}
