/*
 * Network work for the order detail screen, picked by mode: 0 finds this order in the user's list,
 * 1 claims it, any other value cancels it. Each result or error is handed to the UI thread as a
 * DispatchTask or SwitchTask with a code telling which outcome it is.
 */
package unnamed;

import com.elveren.alert.LoadOrderDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoadOrderTask implements Runnable {
   public final int mode;
   public final String orderId;
   public final LoadOrderDetailActivity activity;

   public LoadOrderTask(LoadOrderDetailActivity activity, String orderId, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.orderId = orderId;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            try {
               // Only the first 100 orders are fetched, so an order beyond them is not found; when
               // no match is found, or the request throws, nothing is posted.
               JSONArray orders = this.activity.orderApi.requestAuthed("GET", "/api/load/mine?limit=100", null).optJSONArray("orders");
               if (orders != null) {
                  int index = 0;

                  for (int count = orders.length(); index < count; ++index) {
                     JSONObject order = orders.optJSONObject(index);
                     if (order != null) {
                        String id = order.optString("id", "");
                        // Missing ids read as the empty string.
                        if (this.orderId.equals(id)) {
                           this.activity.runOnUiThread(new DispatchTask(this, order, 4));
                           return;
                        }
                     }
                  }
               }

               return;
            } catch (Throwable e) {
               return;
            }
         case 1:
            try {
               JSONObject body = new JSONObject();
               body.put("id", this.orderId);
               JSONObject response = this.activity.orderApi.requestAuthed("POST", "/api/load/claim", body);
               // Code 5 carries the claim response, 6 the error.
               this.activity.runOnUiThread(new DispatchTask(this, response, 5));
               return;
            } catch (Throwable e) {
               this.activity.runOnUiThread(new DispatchTask(this, e, 6));
               return;
            }
         default:
            try {
               JSONObject body = new JSONObject();
               body.put("id", this.orderId);
               this.activity.orderApi.requestAuthed("POST", "/api/load/cancel", body);
               // A successful cancel posts SwitchTask 1 with no response body; a failure posts
               // code 7.
               this.activity.runOnUiThread(new SwitchTask(1, this));
            } catch (Throwable e) {
               this.activity.runOnUiThread(new DispatchTask(this, e, 7));
            }
      }
   }
}
