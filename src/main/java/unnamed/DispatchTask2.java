package unnamed;

import android.os.Handler;

public final class DispatchTask2 implements Runnable {
    public final int mode;
    public final LoadOrderView owner;
    public final String value;

    public DispatchTask2(LoadOrderView owner, String value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String value = this.value;
        LoadOrderView owner = this.owner;
        switch (mode) {
            case 0:
                // The cache and selection are reset before rendering, so the new role never shows
                // the old role's orders.
                owner.role = value;
                owner.prefs.edit().putString("load_role_cache", value).apply();
                owner.loadedOrders.clear();
                owner.selectedOrder = null;
                owner.renderRole();
                owner.showOrderDetail(null, false);
                owner.showMessage("driver".equals(value) ? "已切换为司机 · 接单" : "已切换为车商 · 发单");
                owner.refreshOrders();
                return;
            case 1:
                owner.showMessage("\u8fd0\u5355\u5df2\u53d6\u6d88");
                // Here value is the order id of the cancelled order.
                owner.removeOrder(value);
                owner.selectedOrder = null;
                owner.showOrderDetail(null, false);
                owner.refreshOrders();
                return;
            default: {
                Handler handler = owner.mainHandler;
                try {
                    // Here value is the request path. The request runs on the current thread, and
                    // only the result or error is posted to mainHandler.
                    handler.post(new OrderTask(owner, owner.api.requestJson("GET", value, null), 0));
                    return;
                } catch (Throwable th) {
                    handler.post(new ErrorTask(owner, th, 0));
                    return;
                }
            }
        }
    }
}
