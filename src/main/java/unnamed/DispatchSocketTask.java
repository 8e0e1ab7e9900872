/*
 * Carries a load hall socket event from the socket callback onto the main thread and applies it to
 * the DispatchController held as the callback's host.
 */
package unnamed;

import okhttp3.WebSocket;

/** The load hall socket's open (kind 1) and closed (kind 0) events, on the main thread. */
public final class DispatchSocketTask implements Runnable {
    public final MainThreadCallback callback;
    public final WebSocket socket;
    public final int kind;

    public DispatchSocketTask(MainThreadCallback callback, WebSocket socket, int kind) {
        this.callback = callback;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The host must be a DispatchController; otherwise this cast throws.
        DispatchController controller = (DispatchController) callback.host;
        switch (kind) {
            case 1:
                // Connected: the backoff starts over and the server learns where the driver is.
                controller.connecting = false;
                controller.retryDelayMs = 2000;
                controller.sendLocation();
                return;
            default:
                // A close passes the socket and a null error to the controller's shared close
                // handling.
                DispatchController.onSocketClosed(controller, socket, null);
                return;
        }
    }
}
