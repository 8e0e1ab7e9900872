/*
 * Runs one step of the admin screen's work as a Runnable, chosen by an action code. With an
 * AdminActivity, the network codes (0, 1, 2, 4, 5, 10) call the activity's authenticated session
 * and keep either the reply or a Failure. They then pass the JSON or the error back through
 * runOnUiThread as an ActivityTask. Codes 2 and 10 instead post a new AdminActionTask whose code
 * (7, 8, 9 or 11) only switches views. With a list, it copies the list and checks it.
 */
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
    /**
     * 0 for the list form and 1 for the activity form; run switches on this first.
     */
    public final int kind;
    /**
     * Either the copied list or the AdminActivity, cast back in run according to kind.
     */
    public final Object target;
    /**
     * Picks the case in the activity form's switch; codes without their own case, such as 11, fall
     * to the default logout-toast branch.
     */
    public final int action;

    public AdminActionTask(ArrayList logs, int action, Throwable extra) {
        this.kind = 0;
        // Copies the caller's list so later changes to it do not alter what run sees.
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
        switch (kind) {
            case 0: {
                ArrayList logs = (ArrayList) target;
                int size = logs.size();
                // Queued entries never have the expected type, so the first one fails the cast
                if (action != 1) {
                    if (size > 0) {
                        logs.get(0).getClass();
                        throw new ClassCastException();
                    }
                } else if (size > 0) {
                    logs.get(0).getClass();
                    throw new ClassCastException();
                }
                // Reached only when the list is empty.
                return;
            }
            default:
                AdminActivity activity = (AdminActivity) target;
                // Codes 3 and 6 to 9 touch only views and toasts, which Android requires on the
                // main thread; the others make requests and report back through runOnUiThread.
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
                        // A missing search box searches with an empty query, the same query the
                        // audit-log case always sends.
                        EditText searchInput = activity.searchInput;
                        Object usersResult;
                        try {
                            ElverenApiClient session = activity.getSession();
                            String query = searchInput != null ? searchInput.getText().toString() : "";
                            try {
                                // The query is URL-encoded, so a b becomes q=a%20b; this asks for
                                // page 1 with up to 50 results.
                                usersResult = session.requestAuthedSafe("GET", "/api/admin/users?page=1&pageSize=50&q=" + Uri.encode(query), null);
                            } catch (Exception e) {
                                // Checked exceptions are wrapped here and then caught below, so
                                // the Failure holds this wrapper with the original as its cause;
                                // an exception from getSession is stored unwrapped.
                                throw new RuntimeException(e);
                            }
                        } catch (Throwable e) {
                            usersResult = new Failure(e);
                        }
                        // Success posts the JSON as ActivityTask mode (0, 1); errors post the
                        // throwable as mode (1, 0), which cases 0, 1, 4 and 5 share.
                        if (!(usersResult instanceof Failure)) {
                            JSONObject json = (JSONObject) usersResult;
                            activity.runOnUiThread(new ActivityTask(activity, json, 0, 1));
                        }
                        Throwable usersError = AbstractResult.exceptionOrNull(usersResult);
                        if (usersError != null) {
                            activity.runOnUiThread(new ActivityTask(activity, usersError, 1, 0));
                        }
                        break;
                    case 4:
                        Object auditResult;
                        try {
                            ElverenApiClient session = activity.getSession();
                            String query = "";
                            try {
                                // Same request as the user search, but on the audit-log path with
                                // an empty q.
                                auditResult = session.requestAuthedSafe("GET", "/api/admin/audit-logs?page=1&pageSize=50&q=" + Uri.encode(query), null);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } catch (Throwable e) {
                            auditResult = new Failure(e);
                        }
                        if (!(auditResult instanceof Failure)) {
                            JSONObject json = (JSONObject) auditResult;
                            // Audit logs go back as ActivityTask mode (1, 1).
                            activity.runOnUiThread(new ActivityTask(activity, json, 1, 1));
                        }
                        Throwable auditError = AbstractResult.exceptionOrNull(auditResult);
                        if (auditError != null) {
                            activity.runOnUiThread(new ActivityTask(activity, auditError, 1, 0));
                        }
                        break;
                    case 3:
                        activity.showLogin();
                        Toast.makeText(activity, "与服务器的连接已中断，已自动退出管理端", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Object profileResult;
                        try {
                            profileResult = activity.getSession().requestAuthedSafe("GET", "/api/me", null);
                        } catch (Throwable e) {
                            profileResult = new Failure(e);
                        }
                        if (!(profileResult instanceof Failure)) {
                            // Only the exact role admin opens the manage view via code 7. Any
                            // other role, including a missing one that optString returns as empty,
                            // logs out and returns to login via code 8.
                            if (Intrinsics.areEqual(((JSONObject) profileResult).optString("role"), "admin")) {
                                activity.runOnUiThread(new AdminActionTask(activity, 7));
                            } else {
                                activity.getSession().logout();
                                activity.runOnUiThread(new AdminActionTask(activity, 8));
                            }
                        }
                        Throwable profileError = AbstractResult.exceptionOrNull(profileResult);
                        // Only errors that SessionTask.isAuthFailure accepts log out and post code
                        // 9; other errors post nothing.
                        if (profileError != null && SessionTask.isAuthFailure(profileError)) {
                            activity.getSession().logout();
                            activity.runOnUiThread(new AdminActionTask(activity, 9));
                        }
                        break;
                    case 1:
                        Object paymentResult;
                        try {
                            // Payment and plans are fetched one after the other; if either request
                            // throws, no pair is built and the whole result is one Failure.
                            paymentResult = new Pair(activity.getSession().requestAuthedSafe("GET", "/api/admin/payment", null), activity.getSession().requestAuthedSafe("GET", "/api/admin/plans", null));
                        } catch (Throwable e) {
                            paymentResult = new Failure(e);
                        }
                        if (!(paymentResult instanceof Failure)) {
                            Pair data = (Pair) paymentResult;
                            // The pair, with payment first and plans second, goes back as
                            // ActivityTask mode (0, 2).
                            activity.runOnUiThread(new ActivityTask(activity, data, 0, 2));
                        }
                        Throwable paymentError = AbstractResult.exceptionOrNull(paymentResult);
                        if (paymentError != null) {
                            activity.runOnUiThread(new ActivityTask(activity, paymentError, 1, 0));
                        }
                        break;
                    case 0:
                        Object ordersResult;
                        try {
                            ordersResult = activity.getSession().requestAuthedSafe("GET", "/api/admin/orders", null);
                        } catch (Throwable e) {
                            ordersResult = new Failure(e);
                        }
                        if (!(ordersResult instanceof Failure)) {
                            JSONObject json = (JSONObject) ordersResult;
                            // Orders go back as ActivityTask mode (2, 1).
                            activity.runOnUiThread(new ActivityTask(activity, json, 2, 1));
                        }
                        Throwable ordersError = AbstractResult.exceptionOrNull(ordersResult);
                        if (ordersError != null) {
                            activity.runOnUiThread(new ActivityTask(activity, ordersError, 1, 0));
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
