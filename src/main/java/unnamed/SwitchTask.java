/*
 * Runs one of three one-shot actions picked by kind, casting target to the type that kind needs. A
 * target of the wrong type fails with ClassCastException when run. Every kind other than 0 and 1
 * takes the socket-reconnect branch.
 */
package unnamed;

import android.app.Dialog;

/**
 * Kind 0 closes the image viewer dialog (its single-tap action), kind 1 ends a cancel on the order
 * detail screen, kind 2 reconnects the load hall's socket.
 */
public final class SwitchTask implements Runnable {
    public final int kind;
    public final Object target;

    public SwitchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Dialog) target).dismiss();
                return;
            case 1: {
                // The activity is reached through the LoadOrderTask passed as target, not held
                // directly.
                com.elveren.alert.LoadOrderDetailActivity activity = ((LoadOrderTask) target).activity;
                activity.pending = false;
                activity.showToast("运单已取消");
                activity.loadDetail();
                return;
            }
            default:
                ((DispatchController) target).connectSocket();
                return;
        }
    }
}
