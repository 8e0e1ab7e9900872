package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Work handed to the main thread, chosen by kind. Kind 4: a frame from the load hall's socket
 * (first = its MainThreadCallback, second = the text):
 * {"type":"order","order":{...}} a new or changed order, {"type":"cancelled","id":"..."},
 * {"type":"claimed","order":{...}} one of the viewer's orders was claimed.
 */
public final class MessageDispatchTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public MessageDispatchTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
                onLoadHallFrame((DispatchController) ((MainThreadCallback) first).host, (String) second);
                return;
        }
    }

    private static void onLoadHallFrame(DispatchController controller, String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String type = frame.optString("type", "");
        JSONObject order = frame.optJSONObject("order");
        if ("cancelled".equals(type)) {
            controller.markCancelled(frame.optString("id", ""));
            controller.renderOrders(null, false);
            controller.refreshOrders();
        } else if ("claimed".equals(type) && order != null) {
            controller.upsertOrder(order);
            controller.renderOrders(null, false);
            controller.notifyClaimed(order);
        } else if ("order".equals(type) && order != null) {
            boolean known = false;
            for (Object existing : controller.orders) {
                known |= order.optString("id", "").equals(((JSONObject) existing).optString("id", ""));
            }
            controller.upsertOrder(order);
            controller.renderOrders(null, false);
            if (!known && "open".equals(order.optString("status", "open")) && !order.optBoolean("mine", false)) {
                announceNewOrder(controller, order);
            }
        }
    }

    // A new order near a listening driver is spoken and shown, naming the keywords it hits.
    private static void announceNewOrder(DispatchController controller, JSONObject order) {
        if (!controller.prefs.getBoolean("load_order_listen", true)) {
            return;
        }
        String route = order.optString("fromAddr", "") + "到" + order.optString("toAddr", "");
        ArrayList hits = controller.matchKeywords(order);
        String hitText = hits.isEmpty() ? "" : "，命中关键词" + TextUtils.join("、", hits);
        if (controller.prefs.getBoolean("load_order_voice", true)) {
            VoiceGate.enqueue(controller.getContext(), "新运单，" + route + hitText);
        }
        if (controller.prefs.getBoolean("load_order_popup", true)) {
            DialogHelper.show(controller.getContext(), "新运单 · " + route, DispatchController.buildSummary(order) + hitText);
        }
    }
}
