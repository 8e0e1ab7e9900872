package unnamed;

import android.widget.LinearLayout;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Forwards socket events to a ChatPanel host when kind is 0, otherwise to a DispatchController,
 * posting each onto the host's view.
 */
public final class MainThreadCallback extends WebSocketListener {

    public final int kind;

    public final LinearLayout host;

    public MainThreadCallback(LinearLayout host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onFailure(WebSocket socket, Throwable t, Response response) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).handler.post(new UiTask(this, socket, response, 3));
                return;
            default:
                ((DispatchController) host).handler.post(new UiTask(this, socket, response, 4));
                return;
        }
    }

    @Override
    public final void onMessage(WebSocket socket, String message) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).handler.post(new MessageDispatchTask(this, message, 3));
                return;
            default:
                ((DispatchController) host).handler.post(new MessageDispatchTask(this, message, 4));
                return;
        }
    }

    @Override
    public final void onOpen(WebSocket socket, Response response) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).handler.post(new SocketSendTask(this, socket, 0));
                return;
            default:
                ((DispatchController) host).handler.post(new DispatchSocketTask(this, socket, 1));
                return;
        }
    }

    @Override
    public final void onClosed(WebSocket socket, int code, String reason) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).handler.post(new SocketSendTask(this, socket, 1));
                return;
            default:
                ((DispatchController) host).handler.post(new DispatchSocketTask(this, socket, 0));
                return;
        }
    }

    @Override
    public final void onClosing(WebSocket socket, int code, String reason) {
        switch (kind) {
            case 0:
                // Closes right away with 1000, the WebSocket normal-closure code, without posting
                // to the view.
                socket.close(1000, null);
                return;
            default:
                socket.close(1000, null);
                return;
        }
    }
}
