package unnamed;

/**
 * After the hall socket was refused with 401: kind 0 makes one authenticated call in the
 * background, which refreshes the stored tokens, then kind 1 clears refreshingToken on the main
 * thread whatever the outcome.
 */
public final class TokenRefreshTask implements Runnable {
    public final DispatchController controller;
    public final int kind;

    public TokenRefreshTask(DispatchController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 runs off the main thread. Kind 1 and every other kind run wherever they are
        // posted.
        switch (kind) {
            case 0:
                // Any Throwable is swallowed so that the kind 1 post below always happens; without
                // it, a failed call would leave refreshingToken set.
                try {
                    controller.apiClient.requestAuthed("GET", "/api/load/mine?limit=1", null);
                } catch (Throwable ignored) {
                }
                // Posting to the controller's handler moves the flag reset onto that handler's
                // thread.
                controller.handler.post(new TokenRefreshTask(controller, 1));
                return;
            default:
                controller.refreshingToken = false;
                return;
        }
    }
}
