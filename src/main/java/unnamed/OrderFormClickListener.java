/*
 * Handles the order form's buttons. One button refreshes the order list and two switch the role.
 * One validates the form, builds a JSON order from its fields and submits it on a new thread. The
 * page's submitting flag is shared state: this listener sets it before starting the thread and
 * refuses another submit while it is set.
 */
package unnamed;

import android.view.View;

import org.json.JSONObject;

/** Click handler for the order form's buttons, chosen by action. */
public final class OrderFormClickListener implements View.OnClickListener {
    /**
     * 0 refreshes the list, 1 submits the order, 2 switches to driver, any other value to merchant.
     */
    public final int action;
    public final DispatchController page;

    public OrderFormClickListener(DispatchController page, int action) {
        this.action = action;
        this.page = page;
    }

    @Override public final void onClick(View v) {
        switch (action) {
            case 0: page.refreshOrders(); return;
            case 1:
                // Ignores the click while a submit is already running or no API client exists, so
                // a double tap cannot start a second submit thread.
                if (page.submitting || page.apiClient == null) return;
                String from = page.fromInput.getText().toString().trim();
                String to = page.toInput.getText().toString().trim();
                // Both addresses are required; the other text fields are sent as entered, trimmed
                // and possibly empty.
                if (from.isEmpty() || to.isEmpty()) {
                    page.toast("请填写出发地和目的地");
                    return;
                }
                JSONObject order = new JSONObject();
                try {
                    order.put("role", "merchant");
                    order.put("fromAddr", from);
                    order.put("toAddr", to);
                    String km = page.distanceInput.getText().toString();
                    double tripKm;
                    // Blank, unparsable or non-finite distance is sent as 0.0; price below follows
                    // the same rule.
                    try {
                        tripKm = Double.parseDouble(km.trim());
                        if (!Double.isFinite(tripKm)) tripKm = 0.0;
                    } catch (Exception e) {
                        tripKm = 0.0;
                    }
                    order.put("tripKm", tripKm);
                    String price = page.priceInput.getText().toString();
                    double priceYuan;
                    try {
                        priceYuan = Double.parseDouble(price.trim());
                        if (!Double.isFinite(priceYuan)) priceYuan = 0.0;
                    } catch (Exception e) {
                        priceYuan = 0.0;
                    }
                    order.put("priceYuan", priceYuan);
                    order.put("carType", page.carTypeInput.getText().toString().trim());
                    order.put("phone", page.phoneInput.getText().toString().trim());
                    order.put("wechat", page.wechatInput.getText().toString().trim());
                    order.put("remark", page.remarkInput.getText().toString().trim());
                    // Coordinates are added only when the page has a location; otherwise the order
                    // carries no fromLat or fromLng keys.
                    if (page.hasLocation) {
                        order.put("fromLat", page.latitude);
                        order.put("fromLng", page.longitude);
                    }
                } catch (Exception ignored) {}
                // Set before the thread starts, so a tap arriving before the worker runs is
                // already blocked by the check above.
                page.submitting = true;
                // OrderTask kind 2 receives the page and the finished order and runs on its own
                // named thread.
                new Thread(new OrderTask(page, order, 2), "load-order-release").start();
                return;
            case 2: page.requestRole("driver"); return;
            default: page.requestRole("merchant"); return;
        }
    }
}
