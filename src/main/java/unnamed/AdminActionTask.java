package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class AdminActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int action;

    /**
     * Takes its own copy of logs, so later changes to the caller's list are not seen.
     */
    public AdminActionTask(ArrayList logs, int action, Throwable extra) {
        this.kind = 0;
        this.target = new ArrayList(logs);
        this.action = action;
    }

    public AdminActionTask(AdminActivity activity, int action) {
        this.kind = 1;
        this.action = action;
        this.target = activity;
    }

    @Override
    public final void run() {
        // Kind 1 posts every UI change through runOnUiThread, so its request cases can run on a
        // worker thread.
        switch (kind) {
            case 0: {
                ArrayList arrayList = (ArrayList) target;
                int size = arrayList.size();
                // Queued entries never have the expected type, so the first one fails the cast
                if (action != 1) {
                    if (size > 0) {
                        arrayList.get(0).getClass();
                        throw new ClassCastException();
                    }
                } else if (size > 0) {
                    arrayList.get(0).getClass();
                    throw new ClassCastException();
                }
                return;
            }
            default:
                AdminActivity activity = (AdminActivity) target;
                switch (action) {
                    case 9:
                        activity.showLogin();
                        return;
                    case 8:
                        activity.showLogin();
                        return;
                    case 7:
                        activity.showManage();
                        return;
                    case 6:
                        activity.showManage();
                        return;
                    case 5:
                        EditText searchInput = activity.searchInput;
                        Object requestAuthedSafe;
                        try {
                            ElverenApiClient session = activity.getSession();
                            // A missing search box searches with an empty query. Uri.encode
                            // escapes the text for the query string.
                            String query = searchInput != null ? searchInput.getText().toString() : "";
                            try {
                                requestAuthedSafe = session.requestAuthedSafe("GET", "/api/admin/users?page=1&pageSize=50&q=" + Uri.encode(query), null);
                            } catch (Exception e) {
                                // Checked exceptions are wrapped here and then caught by the outer
                                // block, so every error ends up as a Failure.
                                throw new RuntimeException(e);
                            }
                        } catch (Throwable e) {
                            requestAuthedSafe = new Failure(e);
                        }
                        if (!(requestAuthedSafe instanceof Failure)) {
                            JSONObject json = (JSONObject) requestAuthedSafe;
                            activity.runOnUiThread(new ActivityTask(activity, json, 0, 1));
                        }
                        Throwable exception = AbstractResult.exceptionOrNull(requestAuthedSafe);
                        if (exception != null) {
                            activity.runOnUiThread(new ActivityTask(activity, exception, 1, 0));
                        }
                        break;
                    case 4:
                        Object requestAuthedSafe2;
                        try {
                            ElverenApiClient session2 = activity.getSession();
                            String query2 = "";
                            try {
                                // The audit log query is always empty.
                                requestAuthedSafe2 = session2.requestAuthedSafe("GET", "/api/admin/audit-logs?page=1&pageSize=50&q=" + Uri.encode(query2), null);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } catch (Throwable e2) {
                            requestAuthedSafe2 = new Failure(e2);
                        }
                        if (!(requestAuthedSafe2 instanceof Failure)) {
                            JSONObject json2 = (JSONObject) requestAuthedSafe2;
                            activity.runOnUiThread(new ActivityTask(activity, json2, 1, 1));
                        }
                        Throwable exception2 = AbstractResult.exceptionOrNull(requestAuthedSafe2);
                        if (exception2 != null) {
                            activity.runOnUiThread(new ActivityTask(activity, exception2, 1, 0));
                        }
                        break;
                    case 3:
                        activity.showLogin();
                        // Action 3 returns to login and shows a long toast saying the server
                        // connection broke.
                        Toast.makeText(activity, "与服务器的连接已中断，已自动退出管理端", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Object requestAuthedSafe3;
                        try {
                            requestAuthedSafe3 = activity.getSession().requestAuthedSafe("GET", "/api/me", null);
                        } catch (Throwable e3) {
                            requestAuthedSafe3 = new Failure(e3);
                        }
                        if (!(requestAuthedSafe3 instanceof Failure)) {
                            // Only the "admin" role opens the management screen (action 7). Any
                            // other role is logged out and sent to login (action 8).
                            if (Intrinsics.areEqual(((JSONObject) requestAuthedSafe3).optString("role"), "admin")) {
                                activity.runOnUiThread(new AdminActionTask(activity, 7));
                            } else {
                                activity.getSession().logout();
                                activity.runOnUiThread(new AdminActionTask(activity, 8));
                            }
                        }
                        Throwable exception3 = AbstractResult.exceptionOrNull(requestAuthedSafe3);
                        // Only auth failures log out (action 9). Other errors leave the current
                        // screen as it is.
                        if (exception3 != null && SessionTask.isAuthFailure(exception3)) {
                            activity.getSession().logout();
                            activity.runOnUiThread(new AdminActionTask(activity, 9));
                        }
                        break;
                    case 1:
                        Object requestAuthedSafe4;
                        try {
                            // Payment is fetched before plans. If either request throws, the whole
                            // pair becomes a Failure and nothing is shown.
                            requestAuthedSafe4 = new Pair(activity.getSession().requestAuthedSafe("GET", "/api/admin/payment", null), activity.getSession().requestAuthedSafe("GET", "/api/admin/plans", null));
                        } catch (Throwable e4) {
                            requestAuthedSafe4 = new Failure(e4);
                        }
                        if (!(requestAuthedSafe4 instanceof Failure)) {
                            Pair data = (Pair) requestAuthedSafe4;
                            activity.runOnUiThread(new ActivityTask(activity, data, 0, 2));
                        }
                        Throwable exception4 = AbstractResult.exceptionOrNull(requestAuthedSafe4);
                        if (exception4 != null) {
                            activity.runOnUiThread(new ActivityTask(activity, exception4, 1, 0));
                        }
                        break;
                    case 0:
                        Object requestAuthedSafe5;
                        try {
                            requestAuthedSafe5 = activity.getSession().requestAuthedSafe("GET", "/api/admin/orders", null);
                        } catch (Throwable e5) {
                            requestAuthedSafe5 = new Failure(e5);
                        }
                        if (!(requestAuthedSafe5 instanceof Failure)) {
                            JSONObject json3 = (JSONObject) requestAuthedSafe5;
                            activity.runOnUiThread(new ActivityTask(activity, json3, 2, 1));
                        }
                        Throwable exception5 = AbstractResult.exceptionOrNull(requestAuthedSafe5);
                        if (exception5 != null) {
                            activity.runOnUiThread(new ActivityTask(activity, exception5, 1, 0));
                        }
                        break;
                    case 10:
                        ((ServerConnection) activity.serverConnection.getValue()).close();
                        activity.getSession().logout();
                        activity.runOnUiThread(new AdminActionTask(activity, 11));
                        break;
                    default:
                        activity.showLogin();
                        Toast.makeText(activity, "已退出登录", Toast.LENGTH_SHORT).show();
                        break;
                }
                return;
        }
    }
}
