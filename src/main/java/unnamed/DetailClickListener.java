/*
 * Handles clicks on an order-detail screen or a dialog, with kind choosing the action: 0 closes
 * the activity, 1 starts a background cancel or claim of the shown order, and any other kind
 * dismisses the Dialog held in target.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.elveren.alert.LoadOrderDetailActivity;


public final class DetailClickListener implements View.OnClickListener {
	public final int kind;
	/**
	 * Its type depends on kind: a LoadOrderDetailActivity for 0 and 1, a Dialog otherwise; a
	 * mismatch throws ClassCastException on click.
	 */
	public final Object target;

	public DetailClickListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
		case 0:
			((LoadOrderDetailActivity) this.target).finish();
			break;
		case 1:
			// cancels an order the user already holds, otherwise claims it
			LoadOrderDetailActivity activity = (LoadOrderDetailActivity) this.target;
			if (activity.order.optBoolean("mine", false)) {
				String orderId = activity.order.optString("id", "");
				// The pending flag blocks a second request while one is running; a missing id or a
				// null orderApi makes the click do nothing.
				if (!activity.pending && !orderId.isEmpty() && activity.orderApi != null) {
					activity.pending = true;
					// Mode 2 is passed for the cancel path and mode 1 for the claim path below.
					new Thread(new LoadOrderTask(activity, orderId, 2), "load-detail-cancel").start();
				}
			} else {
				String orderId = activity.order.optString("id", "");
				if (!activity.pending && !orderId.isEmpty() && activity.orderApi != null) {
					activity.pending = true;
					activity.showToast("正在接单…");
					new Thread(new LoadOrderTask(activity, orderId, 1), "load-detail-claim").start();
				}
			}
			break;
		default:
			((Dialog) this.target).dismiss();
			break;
		}
	}
}
