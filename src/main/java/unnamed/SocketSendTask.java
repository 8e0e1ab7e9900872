/*
 * Handles the chat WebSocket's open and close events on the main thread. Kind 0 finishes an open
 * for the socket that is still current: it resets the backoff, flushes the offline outbox in
 * order, then announces the peer info. Every other kind passes the socket to
 * ChatPanel.handleClose.
 */
package unnamed;

import okhttp3.WebSocket;

/**
 * The chat socket's open (kind 0) and close (kind 1) on the main thread. On open the backoff is
 * reset, the messages queued while offline go out and the peer offer is announced.
 */
public final class SocketSendTask implements Runnable {
    public final MainThreadCallback callback;
    public final WebSocket socket;
    public final int kind;

    public SocketSendTask(MainThreadCallback callback, WebSocket socket, int kind) {
        this.callback = callback;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ChatPanel panel = (ChatPanel) callback.host;
        switch (kind) {
            case 0:
                // An open event from an older socket that has since been replaced is ignored.
                if (panel.session != socket) {
                    return;
                }
                panel.connecting = false;
                // The reconnect backoff goes back to its 2000 ms start after a successful open.
                panel.reconnectDelay = 2000;
                ChatPanel.onConnected(panel);
                while (!panel.pendingOutbox.isEmpty()) {
                    // OkHttp's send returns false when the socket is closing or its queue is full.
                    // The message then stays at the head, so order is kept for the next open.
                    if (!socket.send(panel.pendingOutbox.get(0).toString())) {
                        break;
                    }
                    // An entry is removed only after send accepted it, so nothing is lost when a
                    // send is refused.
                    panel.pendingOutbox.remove(0);
                }
                // The peer offer goes out after the queued messages.
                panel.sendP2pInfo();
                return;
            default:
                // No reason is passed for the close.
                ChatPanel.handleClose(panel, socket, null);
                return;
        }
    }
}
