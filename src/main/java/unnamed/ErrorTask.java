/*
 * Runs a failed hall call's reaction on the main thread, choosing by kind between the
 * session-expired handling and showError with a fallback text for the failed action.
 */
package unnamed;

/**
 * A failed hall call, on the main thread. Kind 0 is the list (only an expired login is shown),
 * 1 publish, 2 claim, 3 cancel, 4 role.
 */
public final class ErrorTask implements Runnable {
    public final DispatchController owner;
    public final Throwable error;
    public final int kind;

    public ErrorTask(DispatchController owner, Throwable error, int kind) {
        this.owner = owner;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DispatchController.showSessionExpired(owner, error);
                return;
            case 1:
                // Only the publish failure clears the submitting flag, before the error is shown.
                owner.submitting = false;
                owner.showError(error, "发布失败，请稍后再试");
                return;
            case 2:
                owner.showError(error, "接单失败，请稍后再试");
                return;
            case 3:
                owner.showError(error, "取消失败，请稍后再试");
                return;
            // Kind 4 and any other value report a failed role switch.
            default:
                owner.showError(error, "切换身份失败，请稍后再试");
                return;
        }
    }
}
