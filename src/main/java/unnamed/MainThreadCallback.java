package unnamed;

import android.widget.LinearLayout;

/**
 * Forwards socket events to a ChatPanel host when kind is 0, otherwise to a DispatchController,
 * posting each onto the host's view.
 */
public final class MainThreadCallback extends AppUtils {

    public final int kind;

    public final LinearLayout host;

    public MainThreadCallback(LinearLayout host, int kind) {
        super(0);
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onBind(WebSocketSession socket, Response response) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).hostView.post(new UiTask(this, socket, response, 3));
                return;
            default:
                ((DispatchController) host).hostView.post(new UiTask(this, socket, response, 4));
                return;
        }
    }

    @Override
    public final void onMessage(String message) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).hostView.post(new MessageDispatchTask(this, message, 3));
                return;
            default:
                ((DispatchController) host).hostView.post(new MessageDispatchTask(this, message, 4));
                return;
        }
    }

    @Override
    public final void onStart(WebSocketSession socket) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).hostView.post(new SocketSendTask(this, socket, 0));
                return;
            default:
                ((DispatchController) host).hostView.post(new DispatchSocketTask(this, socket, 1));
                return;
        }
    }

    @Override
    public final void onEnd(WebSocketSession socket) {
        switch (kind) {
            case 0:
                ((ChatPanel) host).hostView.post(new SocketSendTask(this, socket, 1));
                return;
            default:
                ((DispatchController) host).hostView.post(new DispatchSocketTask(this, socket, 0));
                return;
        }
    }

    @Override
    public final void onStop(WebSocketSession socket) {
        switch (kind) {
            case 0:
                // Closes right away with 1000, the WebSocket normal-closure code, without posting
                // to the view.
                socket.close(null, 1000);
                return;
            default:
                socket.close(null, 1000);
                return;
        }
    }
}
