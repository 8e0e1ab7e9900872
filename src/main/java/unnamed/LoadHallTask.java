package unnamed;

import android.os.Handler;

public final class LoadHallTask implements Runnable {
    public final int mode;
    public final DispatchController owner;
    public final String value;

    public LoadHallTask(DispatchController owner, String value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The cache and selection are reset before rendering, so the new role never shows
                // the old role's orders.
                owner.role = value;
                owner.prefs.edit().putString("load_role_cache", value).apply();
                owner.orders.clear();
                owner.lastSignature = null;
                owner.refreshRoleViews();
                owner.renderOrders(null, false);
                owner.toast("driver".equals(value) ? "已切换为司机 · 接单" : "已切换为车商 · 发单");
                owner.refreshOrders();
                return;
            case 1:
                owner.toast("\u8fd0\u5355\u5df2\u53d6\u6d88");
                // Here value is the order id of the cancelled order.
                owner.markCancelled(value);
                owner.lastSignature = null;
                owner.renderOrders(null, false);
                owner.refreshOrders();
                return;
            default: {
                Handler handler = owner.handler;
                try {
                    // Here value is the request path. The request runs on the current thread, and
                    // only the result or error is posted to handler.
                    handler.post(new OrderTask(owner, owner.apiClient.requestAuthed("GET", value, null), 0));
                    return;
                } catch (Throwable error) {
                    handler.post(new ErrorTask(owner, error, 0));
                    return;
                }
            }
        }
    }
}
