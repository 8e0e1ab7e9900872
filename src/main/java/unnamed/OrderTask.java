/*
 * Runs order requests on the API client and turns each outcome into a follow-up task posted on
 * owner.handler, so network calls stay off the main thread while DispatchController changes run on
 * it. Each background kind posts exactly one task: an OrderTask with the server answer on success,
 * or an ErrorTask (1 publish, 2 claim, 3 cancel) on any Throwable. A successful cancel goes to
 * LoadHallTask kind 1 with the order id.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The hall's order calls. Kinds 2 (publish, payload = order body), 3 (claim) and 5 (cancel,
 * payload = order id) run on a background thread and post their outcome to the main thread:
 * kind 0 shows a fetched list, 1 ends a publish, 4 ends a claim; failures go to ErrorTask.
 */
public final class OrderTask implements Runnable {
    public final DispatchController owner;
    public final Object payload;
    public final int kind;

    public OrderTask(DispatchController owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.renderOrders(((JSONObject) payload).optJSONArray("orders"), true);
                return;
            case 1:
                // submitting is reset here on success; the refresh then reloads the list so it
                // includes the new order.
                owner.submitting = false;
                owner.toast("运单已发布，附近司机将实时收到");
                owner.refreshOrders();
                return;
            case 2:
                try {
                    JSONObject response = owner.apiClient.requestAuthed("POST", "/api/load/orders", (JSONObject) payload);
                    owner.handler.post(new OrderTask(owner, response, 1));
                } catch (Throwable error) {
                    owner.handler.post(new ErrorTask(owner, error, 1));
                }
                return;
            case 3:
                try {
                    JSONObject response = owner.apiClient.requestAuthed("POST", "/api/load/claim", idBody());
                    owner.handler.post(new OrderTask(owner, response, 4));
                } catch (Throwable error) {
                    owner.handler.post(new ErrorTask(owner, error, 2));
                }
                return;
            case 4: {
                owner.toast("接单成功");
                // The claim answer may carry the updated order; if so it is merged and redrawn at
                // once, and the list is refreshed from the server either way.
                JSONObject order = ((JSONObject) payload).optJSONObject("order");
                if (order != null) {
                    owner.upsertOrder(order);
                    owner.renderOrders(null, false);
                }
                owner.refreshOrders();
                return;
            }
            // Every other kind, 5 included, is treated as a cancel, with payload as the order id.
            default:
                try {
                    owner.apiClient.requestAuthed("POST", "/api/load/cancel", idBody());
                    owner.handler.post(new LoadHallTask(owner, (String) payload, 1));
                } catch (Throwable error) {
                    owner.handler.post(new ErrorTask(owner, error, 3));
                }
                return;
        }
    }

    private JSONObject idBody() throws Exception {
        // Payload is the order id for both claim and cancel; e.g. id "a1" gives the body
        // {"id":"a1"}.
        return new JSONObject().put("id", payload);
    }
}
