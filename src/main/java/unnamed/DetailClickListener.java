package unnamed;

import android.app.Dialog;
import android.view.View;

import com.elveren.alert.LoadOrderDetailActivity;

import org.json.JSONObject;

/**
 * Kind 0 closes the detail screen, kind 1 claims or cancels the order, and any other kind
 * dismisses the target dialog.
 */
public final class DetailClickListener implements View.OnClickListener {
	public final int kind;
	public final Object target;

	public DetailClickListener(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
		case 0:
			((LoadOrderDetailActivity) this.target).finish();
			break;
		case 1:
			// cancels an order the user already holds, otherwise claims it
			LoadOrderDetailActivity act = (LoadOrderDetailActivity) this.target;
			if (act.order.optBoolean("mine", false)) {
				String orderId2 = act.order.optString("id", "");
				// pending is set before the thread starts, so repeated taps do nothing while a
				// request runs. An empty id or a missing orderApi also blocks the request.
				if (!act.pending && !orderId2.isEmpty() && act.orderApi != null) {
					act.pending = true;
					new Thread(new LoadOrderTask(act, orderId2, 2), "load-detail-cancel").start();
				}
			} else {
				String orderId1 = act.order.optString("id", "");
				if (!act.pending && !orderId1.isEmpty() && act.orderApi != null) {
					act.pending = true;
					act.showToast("正在接单…");
					new Thread(new LoadOrderTask(act, orderId1, 1), "load-detail-claim").start();
				}
			}
			break;
		default:
			((Dialog) this.target).dismiss();
			break;
		}
	}
}
