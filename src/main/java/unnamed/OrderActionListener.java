/*
 * Turns an order card tap into a background OrderTask: a claim toasts first and runs kind 3, a
 * cancel runs kind 5, each on its own named thread so the network call stays off the UI thread.
 * Taps do nothing without an API client or with an empty order id.
 */
package unnamed;

import android.view.View;

/** An order card's button: action 0 claims the order, 1 cancels it. */
public final class OrderActionListener implements View.OnClickListener {
    public final DispatchController owner;
    public final String orderId;
    public final int action;

    public OrderActionListener(DispatchController owner, String orderId, int action) {
        this.owner = owner;
        this.orderId = orderId;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (owner.apiClient == null || orderId.isEmpty()) {
            return;
        }
        if (action == 0) {
            owner.toast("正在接单…");
            new Thread(new OrderTask(owner, orderId, 3), "load-order-claim").start();
        } else {
            new Thread(new OrderTask(owner, orderId, 5), "load-order-cancel").start();
        }
    }
}
