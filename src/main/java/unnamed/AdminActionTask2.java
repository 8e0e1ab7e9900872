/*
 * Runs one admin or main-screen action as a no-argument function, chosen first by kind and then by
 * variant; what context and payload hold depends on that pair. Kind 0 either sends a user or order
 * request through the activity's session and returns its JSON reply, or shows a dialog whose
 * buttons start the real work. Kind 1 either runs a main-screen check (login or
 * notification-listener access) or saves payment, plan and web settings with three authenticated
 * PUTs in a fixed order. Any other kind updates or opens a saved alert record. Branches that show
 * dialogs or toasts need the UI thread.
 */
package unnamed;

import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import java.math.BigDecimal;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;
import com.elveren.alert.MainActivity;
import com.elveren.alert.WeChatNotificationListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminActionTask2 extends AbstractResult implements Function0 {
    /**
     * Selects the branch of invoke: 0 for user actions, 1 for main-screen checks and settings
     * saves, anything else for alert records.
     */
    public final int kind;
    /**
     * Second-level selector; each helper method switches on it again, so the same number picks
     * different actions under different kinds.
     */
    public final int variant;
    /**
     * An AdminActivity or MainActivity for most kinds, but for kind 1 the request body
     * (JSONObject) or a LinearLayout handed to a background task.
     */
    public final Object context;
    /**
     * A user or order id string, an AlertRecord, or, for kind 1, the activity itself.
     */
    public final Object payload;

    /**
     * Used for kind 0 and kinds above 1: the activity goes to context and the id or record to
     * payload.
     */
    public AdminActionTask2(Activity context, Object payload, int variant, int kind) {
        super(1);
        this.kind = kind;
        this.variant = variant;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                Object result = Unit.INSTANCE;
                // Variants 0, 1 and any unlisted value make a network call and return its reply;
                // variants 2 to 5 only open UI and return Unit.
                switch (variant) {
                    case 0:
                    case 1:
                    default:
                        result = callUserApi();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        showConfirmDialog();
                        break;
                }
                return result;
            }
            case 1: {
                try {
                    Object result = Unit.INSTANCE;
                    // Variants 0 and 1 both delegate to checkNotificationAccess, which tells them
                    // apart by variant itself; every other value saves settings.
                    switch (variant) {
                        case 0:
                            checkNotificationAccess();
                            break;
                        case 1:
                            checkNotificationAccess();
                            break;
                        default: {
                            // Here payload is the AdminActivity and context the payment body, as
                            // set by the three-argument constructor.
                            AdminActivity activity = (AdminActivity)payload;
                            ElverenApiClient api = activity.getSession();
                            JSONObject body = (JSONObject)context;
                            Intrinsics.checkNotNullExpressionValue(body, "$body");
                            // getClass() only forces a null check; a null session fails here with
                            // NullPointerException.
                            api.getClass();
                            // The payment body goes out first and its reply is ignored, so it has
                            // already been sent if parsing or a later request fails.
                            api.requestAuthedSafe("PUT", "/api/admin/payment", body);
                            ElverenApiClient planApi = activity.getSession();
                            JSONObject plansRequest = new JSONObject();
                            JSONArray plans = new JSONArray();
                            // Builds a single plan with the fixed id monthly; the plans array
                            // holds only this entry.
                            JSONObject plan = new JSONObject().put("id", "monthly").put("name",
                                    AdminActivity.findInputTextByTag(activity, "planName"));
                            String inputText = AdminActivity.findInputTextByTag(activity, "planDays");
                            Intrinsics.checkNotNullParameter(inputText, "<this>");
                            IntRange radixRange = new IntRange(2, 36);
                            if (10 > radixRange.getLast()) {
                                throw new IllegalArgumentException("radix 10 was not in valid range " + radixRange);
                            }
                            int length = inputText.length();
                            // The typed day count (Kotlin toIntOrNull); 30 when it is not a number.
                            int durationDays = 30;
                            if (length != 0) {
                                char firstChar = inputText.charAt(0);
                                int index = 0;
                                int limit = -2147483647;
                                // A leading sign is consumed only when the text is longer than one
                                // character; '-' moves the lower bound to Integer.MIN_VALUE so
                                // -2147483648 still fits.
                                if (firstChar < '0' && length != 1) {
                                    if (firstChar == '-') {
                                        index = 1;
                                        limit = Integer.MIN_VALUE;
                                    } else if (firstChar == '+') {
                                        index = 1;
                                    }
                                }
                                // Digits are accumulated as a negative number; this coarse bound
                                // is replaced by limit / 10 the first time parsed drops below it,
                                // and a second crossing stops parsing as overflow.
                                int limitBeforeMul = -59652323;
                                int parsed = 0;
                                while (index < length) {
                                    int digit = Character.digit((int) inputText.charAt(index), 10);
                                    if (digit < 0) {
                                        break;
                                    }
                                    if (parsed < limitBeforeMul) {
                                        if (limitBeforeMul != -59652323) {
                                            break;
                                        }
                                        limitBeforeMul = limit / 10;
                                        if (parsed < limitBeforeMul) {
                                            break;
                                        }
                                    }
                                    int multiplied = parsed * 10;
                                    // Stops when adding the next digit would pass the bound,
                                    // leaving index short of length so the default 30 is kept.
                                    if (multiplied < limit + digit) {
                                        break;
                                    }
                                    parsed = multiplied - digit;
                                    index++;
                                }
                                // Only a fully consumed string is accepted. Example: "45"
                                // accumulates 0, -4, -45 and becomes 45; "-5" keeps -5; "4a" stops
                                // at 'a' and stays 30.
                                if (index == length) {
                                    durationDays = limit == Integer.MIN_VALUE ? parsed : -parsed;
                                }
                            }
                            JSONObject timedPlan = plan.put("durationDays", durationDays);
                            // new BigDecimal throws NumberFormatException for empty or non-numeric
                            // price text, which the catch below rethrows wrapped; toString keeps
                            // the typed scale, so "9.90" is sent as "9.90".
                            JSONObject pricedPlan = timedPlan.put("priceYuan", new BigDecimal(AdminActivity.findInputTextByTag(activity, "planPrice")).toString());
                            ViewGroup planParent = activity.paymentView;
                            if (planParent != null) {
                                // Reads the plan's enabled switch by position, as the eighth child
                                // of the second card; if either view is missing or of another
                                // type, the plan is sent as enabled.
                                View planCardView = planParent.getChildAt(1);
                                LinearLayout planCard = planCardView instanceof LinearLayout ? (LinearLayout) planCardView : null;
                                View planSwitchView = planCard != null ? planCard.getChildAt(7) : null;
                                Switch planSwitch = planSwitchView instanceof Switch ? (Switch) planSwitchView : null;
                                JSONObject enabledPlan = pricedPlan.put("enabled", planSwitch != null ? planSwitch.isChecked() : true);
                                JSONObject plansBody = plansRequest.put("plans", plans.put(enabledPlan));
                                Intrinsics.checkNotNullExpressionValue(plansBody, "put(...)");
                                planApi.getClass();
                                // Second PUT, sent only after the switch lookup, with the one-plan
                                // array as body.
                                planApi.requestAuthedSafe("PUT", "/api/admin/plans", plansBody);
                                ViewGroup manageParent = activity.paymentView;
                                if (manageParent != null) {
                                    // The web switch is the first child of the third card and
                                    // defaults to true the same way.
                                    View manageCardView = manageParent.getChildAt(2);
                                    LinearLayout manageCard = manageCardView instanceof LinearLayout ? (LinearLayout) manageCardView : null;
                                    View webSwitchView = manageCard != null ? manageCard.getChildAt(0) : null;
                                    Switch webSwitch = webSwitchView instanceof Switch ? (Switch) webSwitchView : null;
                                    boolean webEnabled = webSwitch != null ? webSwitch.isChecked() : true;
                                    ElverenApiClient settingApi = activity.getSession();
                                    settingApi.getClass();
                                    settingApi.requestAuthedSafe("PUT", "/api/admin/settings", new JSONObject().put("webEnabled", webEnabled));
                                    // Reports saved: true once all three requests return, without
                                    // looking at their replies.
                                    result = new JSONObject().put("saved", true);
                                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                                } else {
                                    // An unset paymentView raises Kotlin's
                                    // UninitializedPropertyAccessException, which the catch also
                                    // wraps.
                                    Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                                throw null;
                            }
                            break;
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // Any exception, checked or not, leaves as RuntimeException with the original
                    // as its cause.
                    throw new RuntimeException(e);
                }
            }
            default: {
                Object result = Unit.INSTANCE;
                // Both branches call applyStatus, which does its own switch on variant.
                switch (variant) {
                    case 0:
                        applyStatus();
                        break;
                    default:
                        applyStatus();
                        break;
                }
                return result;
            }
        }
    }

    /**
     * For variant 0, requires a logged-in repository and then hands the LinearLayout in context to
     * an ActivityTask on the background executor; otherwise reports by toast whether
     * WeChatNotificationListener has been granted notification-listener access.
     */
    public void checkNotificationAccess(){
        Activity payloadActivity = (Activity)payload;
        switch(variant){
            case 0: {
                MainActivity activity = (MainActivity) payloadActivity;
                // A logged-out user gets a short toast and no task is queued.
                if (!activity.getRepository().isLoggedIn()) {
                    Toast.makeText(activity, "请先登录账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.backgroundExecutor.execute(new ActivityTask((LinearLayout) this.context, activity, 4, 2));
                return;
            }
            default:
                MainActivity activity = (MainActivity) payloadActivity;
                Object result;
                try {
                    // Any Throwable from the lookup, such as a null NotificationManager, is
                    // captured as Failure and then treated as not granted.
                    result = Boolean.valueOf(activity.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(new ComponentName(activity, WeChatNotificationListener.class)));
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                boolean granted = false;
                if (result instanceof Failure) {
                    result = false;
                }
                if (((Boolean) result).booleanValue()) {
                    granted = true;
                }
                Toast.makeText(activity, granted ? "通知读取权限已开启" : "尚未开启通知读取权限", Toast.LENGTH_LONG).show();
                return;
        }
    }

    /**
     * context is the MainActivity and payload the AlertRecord. Variant 0 flips the record's
     * favorite state, 2 opens its WeChat chat, and any other value calls applyFlag with a null
     * value and 8; only the two flag updates reload the home alerts.
     */
    public void applyStatus(){
        MainActivity activity = (MainActivity)context;
        AlertRecord record = (AlertRecord)payload;
        String recordId = record.recordId;
        switch(variant){
            case 0: {
                KeywordStore.applyFlag(activity, recordId, !record.favorite, 4);
                activity.refreshHomeAlerts();
                break;
            }
            case 2: {
                WeChatLauncher.openWeChatChat(activity, recordId, record.groupName);
                break;
            }
            default: {
                KeywordStore.applyFlag(activity, recordId, null, 8);
                activity.refreshHomeAlerts();
                break;
            }
        }
    }

    /**
     * Sends one authenticated request and returns its JSONObject reply: variant 0 deletes the
     * user, 1 asks the server to query an order, and any other value unbinds the user's device.
     */
    public JSONObject callUserApi(){
        String id = (String)payload;
        AdminActivity activity = (AdminActivity)context;
        switch(variant){
            case 0:
                //删除用户
                ElverenApiClient session = activity.getSession();
                session.getClass();
                Intrinsics.checkNotNullParameter(id, "id");
                return session.requestAuthedSafe("DELETE", "/api/admin/users/".concat(id), null);
            case 1: {
                //查单
                ElverenApiClient orderApi = activity.getSession();
                orderApi.getClass();
                Intrinsics.checkNotNullParameter(id, "id");
                // Only this path passes the id through Uri.encode, so characters such as '/' or
                // spaces are percent-escaped inside the path segment.
                return orderApi.requestAuthedSafe("POST", "/api/admin/orders/" + Uri.encode(id) + "/query", new JSONObject());
            }
        }
        ElverenApiClient session = activity.getSession();
        session.getClass();
        Intrinsics.checkNotNullParameter(id, "id");
        return session.requestAuthedSafe("POST", "/api/admin/users/" + id + "/unbind-device", new JSONObject());
    }

    /**
     * Builds views and shows dialogs, so it must run on the UI thread; the network work happens
     * later, through the executor or the positive-button listeners.
     */
    public void showConfirmDialog(){
        AdminActivity activity = (AdminActivity)context;
        String id = (String)payload;
        switch(variant){
            case 2: {
                Intrinsics.checkNotNullExpressionValue(id, "$id");
                activity.getClass();
                // Queues an order query in the background: the inner task is kind 0, variant 1,
                // which resolves to the POST .../query call in callUserApi.
                activity.executor.execute(new AdminTask(activity, new AdminActionTask2(activity, id, 1, 0), new ActivityAction(activity, 10, 0), 2));
                break;
            }
            case 3: {
                Intrinsics.checkNotNullExpressionValue(id, "$id");
                activity.getClass();
                // The password field is styled by the activity and read by DialogConfirmListener
                // when the positive button is pressed.
                EditText passwordInput = new EditText(activity);
                passwordInput.setHint("大于6位，包含字母和数字");
                passwordInput.setTextColor(activity.colorText);
                passwordInput.setBackgroundDrawable(activity.createInputBackground());
                passwordInput.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
                new AlertDialog.Builder(activity).setTitle("重置密码").setView(passwordInput).setNegativeButton("取消", null).setPositiveButton("保存", new DialogConfirmListener(activity, id, passwordInput, 0)).show();
                break;
            }
            // Variant 4 confirms unbinding and any other value confirms deletion; both use
            // MultiActionDialogListener, told apart by its third argument, 0 or 1.
            case 4: {
                Intrinsics.checkNotNullExpressionValue(id, "$id");
                activity.getClass();
                new AlertDialog.Builder(activity).setTitle("解绑设备").setMessage("解绑后用户可在新设备重新登录，旧会话会撤销。").setNegativeButton("取消", null).setPositiveButton("确定", new MultiActionDialogListener(activity, id, 0, 0)).show();
                break;
            }
            default: {
                Intrinsics.checkNotNullExpressionValue(id, "$id");
                activity.getClass();
                new AlertDialog.Builder(activity).setTitle("删除账号").setMessage("账号和全部会话将被删除，操作不可撤销。").setNegativeButton("取消", null).setPositiveButton("删除", new MultiActionDialogListener(activity, id, 1, 0)).show();
                break;
            }
        }
    }

    /**
     * Used for kind 1: kind is fixed to 1, the activity goes into payload and the second argument
     * (body or layout) into context, the reverse of the other constructor.
     */
    public AdminActionTask2(Activity activity, Object context, int variant) {
        super(1);
        kind = 1;
        this.variant = variant;
        payload = activity;
        this.context = context;
    }
}
