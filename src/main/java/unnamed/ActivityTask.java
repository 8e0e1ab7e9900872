/*
 * Runs deferred screen and network work for the admin and main activities as one Runnable whose
 * behaviour is chosen by two integers: group selects the family and variant the case within it.
 * Group 0 reports admin failures, group 1 rebuilds the admin users, audit-log or orders list from
 * a JSON response, group 2 goes through runPaymentTasks, and any other group shows a toast for a
 * main-screen failure. Some payment variants call the API and then post a new ActivityTask through
 * runOnUiThread, so one task can chain into a result or error task on the UI thread. The list
 * builders read the activity's lateinit view fields and throw UninitializedPropertyAccessException
 * when one is still unset.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;
import com.elveren.alert.MainActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond four final fields, so a task can be built on any thread and run later. The
 * casts of owner and payload inside each branch are the only type check: a task built with the
 * wrong pairing of group, variant and objects fails with ClassCastException when it runs, not when
 * it is constructed.
 */
public final class ActivityTask implements Runnable {
    // group picks the family of tasks, variant the task within that family.
    public final int group;
    public final int variant;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement that interface, so one
     * field can hold an AdminActivity, a MainActivity, a Switch or a LinearLayout. Each branch
     * casts it to the type that branch expects.
     */
    public final KeyEvent.Callback owner;
    /**
     * Carries the branch's data (a Pair, JSONObject, List, Function0, Throwable or MainActivity),
     * and is cast per branch the same way owner is.
     */
    public final Object payload;

    /**
     * The argument order is owner, payload, variant, group, which is not the order the fields are
     * declared in; new ActivityTask(main, error, 3, 3) therefore means variant 3 of group 3.
     */
    public ActivityTask(KeyEvent.Callback owner, Object payload, int variant, int group) {
        this.group = group;
        this.variant = variant;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Handles every group 2 task, one variant per case. Any Exception thrown in the body,
     * including the UninitializedPropertyAccessException raised when paymentView is unset, is
     * caught at the end and rethrown wrapped in a RuntimeException.
     */
    private final void runPaymentTasks() {
        try {
            // Variants 0 to 4 have their own cases; variant 5, which case 4 posts after a
            // successful order, and any other value reach the default case that opens a payment
            // entry.
            switch (variant) {
                case 0: {
                    // Expects the admin activity as owner and a Pair of the payment settings
                    // object and the plan data object as payload; each checkNotNullParameter
                    // throws before any view is touched if either is null.
                    AdminActivity admin = (AdminActivity) owner;
                    Pair pair = (Pair) payload;
                    Intrinsics.checkNotNullParameter(admin, "this$0");
                    Intrinsics.checkNotNullParameter(pair, "$pair");
                    JSONObject settings = (JSONObject) pair.getFirst();
                    JSONObject planData = (JSONObject) pair.getSecond();
                    ViewGroup paymentView = admin.paymentView;
                    if (paymentView != null) {
                        // Clearing first means a repeated render replaces the previous cards
                        // instead of stacking a second set below them.
                        paymentView.removeAllViews();
                        // The same 16 dp padding is passed to all three cards built below, so they
                        // line up.
                        int padding = admin.dp(16);
                        ViewGroup configParent = admin.paymentView;
                        if (configParent != null) {
                            ViewGroup configCard = admin.createCard(padding);
                            TextView title = new TextView(admin);
                            title.setText("易支付配置");
                            title.setTextSize(16.0f);
                            title.setTextColor(admin.colorText);
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                            configCard.addView(title);
                            TextView subtitle = new TextView(admin);
                            subtitle.setText("填写 pay.rliyun.cn 的商户参数");
                            subtitle.setTextSize(13.0f);
                            subtitle.setTextColor(admin.colorTextSecondary);
                            subtitle.setPadding(0, admin.dp(4), 0, admin.dp(12));
                            configCard.addView(subtitle);
                            Switch enabledSwitch = new Switch(admin);
                            enabledSwitch.setText("启用支付");
                            // optBoolean without a fallback gives false when "enabled" is missing,
                            // so payments show as off until the settings say otherwise.
                            enabledSwitch.setChecked(settings.optBoolean("enabled"));
                            enabledSwitch.setTextColor(admin.colorText);
                            configCard.addView(enabledSwitch);
                            // The array order is also the spinner's item order, so the index found
                            // below is the position to select.
                            String[] providers = {"epay", "rliyun", "manual"};
                            Spinner spinner = new Spinner(admin);
                            spinner.setAdapter(new ArrayAdapter(admin, android.R.layout.simple_spinner_dropdown_item, providers));
                            String provider = settings.optString("provider");
                            // Starting at 0 means a missing, empty or unknown provider selects the
                            // first entry; for example provider "manual" matches index 2, while
                            // "other" leaves the selection at 0.
                            int selected = 0;
                            if (provider != null) {
                                for (int index = 0; index < 3; index++) {
                                    if (provider.equals(providers[index])) {
                                        selected = index;
                                        break;
                                    }
                                }
                            }
                            spinner.setSelection(selected);
                            spinner.setBackgroundDrawable(admin.createInputBackground());
                            configCard.addView(admin.createSectionTitle("支付渠道"));
                            configCard.addView(spinner);
                            configCard.addView(admin.createSectionTitle("网关地址"));
                            // The second argument is returned only when "gatewayUrl" is absent; a
                            // stored empty string is shown as empty.
                            String gatewayUrl = settings.optString("gatewayUrl", "https://pay.rliyun.cn");
                            Intrinsics.checkNotNullExpressionValue(gatewayUrl, "optString(...)");
                            configCard.addView(admin.createInputField(gatewayUrl, "gatewayUrl"));
                            configCard.addView(admin.createSectionTitle("商户 PID"));
                            // "pid" wins when present; otherwise the inner call supplies
                            // "merchantId", and an empty string when neither key exists.
                            String merchantId = settings.optString("pid", settings.optString("merchantId"));
                            Intrinsics.checkNotNullExpressionValue(merchantId, "optString(...)");
                            configCard.addView(admin.createInputField(merchantId, "merchantId"));
                            configCard.addView(admin.createSectionTitle("商户密钥"));
                            // The key field always starts empty and uses a password input type, so
                            // the stored key is never written into the form; the hint tells the
                            // user that an empty field keeps the saved value.
                            TextView keyField = admin.createInputField("", "key");
                            keyField.setHint("留空表示保留已保存密钥");
                            keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            configCard.addView(keyField);
                            configCard.addView(admin.createSectionTitle("支付方式"));
                            // The payment method is a fixed read-only label, not an input, so the
                            // form offers no way to pick another method.
                            TextView payType = new TextView(admin);
                            payType.setText("微信支付（wxpay）");
                            payType.setTextColor(admin.colorTextSecondary);
                            payType.setTextSize(14.0f);
                            payType.setPadding(0, admin.dp(4), 0, admin.dp(4));
                            configCard.addView(payType);
                            configCard.addView(admin.createSectionTitle("异步通知地址"));
                            // Missing notify and return URLs become empty fields rather than null,
                            // which keeps createInputField fed with a non-null string.
                            String notifyUrl = settings.optString("notifyUrl");
                            Intrinsics.checkNotNullExpressionValue(notifyUrl, "optString(...)");
                            configCard.addView(admin.createInputField(notifyUrl, "notifyUrl"));
                            configCard.addView(admin.createSectionTitle("同步跳转地址（可选）"));
                            String returnUrl = settings.optString("returnUrl");
                            Intrinsics.checkNotNullExpressionValue(returnUrl, "optString(...)");
                            configCard.addView(admin.createInputField(returnUrl, "returnUrl"));
                            configCard.addView(admin.createSectionTitle("网站名称"));
                            String siteName = settings.optString("sitename", "微信群提醒");
                            Intrinsics.checkNotNullExpressionValue(siteName, "optString(...)");
                            configCard.addView(admin.createInputField(siteName, "sitename"));
                            // The config card is attached before the plan card and the management
                            // card, and addView order is the on-screen order inside paymentView.
                            configParent.addView(configCard);
                            // Only the first plan in the array is edited; any later plans are not
                            // shown.
                            JSONArray plans = planData.optJSONArray("plans");
                            String price = "19.90";
                            JSONObject plan;
                            // A missing array or a missing or non-object first element is replaced
                            // by an in-memory monthly plan with 30 days, price 19.90 and enabled
                            // true, so the form always has values to show.
                            if (plans == null || (plan = plans.optJSONObject(0)) == null) {
                                plan = new JSONObject().put("id", "monthly").put("name", "月度会员").put("durationDays", 30).put("priceYuan", "19.90").put("enabled", true);
                            }
                            // The fallback applies only when "priceYuan" is absent; a present but
                            // blank value such as "  " fails the isBlank check below and the field
                            // keeps 19.90.
                            String planPrice = plan.optString("priceYuan", "19.90");
                            if (!StringsKt.isBlank(planPrice)) {
                                price = planPrice;
                            }
                            ViewGroup planParent = admin.paymentView;
                            if (planParent != null) {
                                LinearLayout planCard = admin.createCard(padding);
                                ViewGroup.LayoutParams planCardParams = planCard.getLayoutParams();
                                // The cast guards against a card whose layout params are null or
                                // of another type; in that case the 12 dp top margin is simply not
                                // applied.
                                LinearLayout.LayoutParams planLayoutParams = planCardParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) planCardParams : null;
                                if (planLayoutParams != null) {
                                    planLayoutParams.topMargin = admin.dp(12);
                                }
                                TextView planTitle = new TextView(admin);
                                planTitle.setText("月度会员套餐");
                                planTitle.setTextSize(16.0f);
                                planTitle.setTextColor(admin.colorText);
                                planTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                planCard.addView(planTitle);
                                planCard.addView(admin.createSectionTitle("名称"));
                                String planName = plan.optString("name");
                                Intrinsics.checkNotNullExpressionValue(planName, "optString(...)");
                                planCard.addView(admin.createInputField(planName, "planName"));
                                planCard.addView(admin.createSectionTitle("天数"));
                                // optInt returns 30 when "durationDays" is missing or not a
                                // number, and the field then accepts digits only.
                                TextView daysField = admin.createInputField(String.valueOf(plan.optInt("durationDays", 30)), "planDays");
                                daysField.setInputType(InputType.TYPE_CLASS_NUMBER);
                                planCard.addView(daysField);
                                planCard.addView(admin.createSectionTitle("价格（元）"));
                                TextView priceField = admin.createInputField(price, "planPrice");
                                // The decimal flag lets a price such as 19.90 be typed.
                                priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                planCard.addView(priceField);
                                Switch planSwitch = new Switch(admin);
                                planSwitch.setText("启用月会员");
                                // Unlike the config switch above, this one defaults to checked
                                // when the plan has no "enabled" key.
                                planSwitch.setChecked(plan.optBoolean("enabled", true));
                                planSwitch.setTextColor(admin.colorText);
                                planCard.addView(planSwitch);
                                planParent.addView(planCard);
                                ViewGroup manageParent = admin.paymentView;
                                if (manageParent != null) {
                                    LinearLayout manageCard = admin.createCard(padding);
                                    ViewGroup.LayoutParams manageCardParams = manageCard.getLayoutParams();
                                    LinearLayout.LayoutParams manageLayoutParams = manageCardParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) manageCardParams : null;
                                    if (manageLayoutParams != null) {
                                        manageLayoutParams.topMargin = admin.dp(12);
                                    }
                                    Switch webSwitch = new Switch(admin);
                                    webSwitch.setText("允许 Web 管理端");
                                    webSwitch.setTextColor(admin.colorText);
                                    manageCard.addView(webSwitch);
                                    // The switch starts unchecked; the card and the switch are
                                    // handed to an AdminTask on the activity's executor before the
                                    // card is attached, and variant 1 below is the step in this
                                    // method that sets such a switch from a settings object.
                                    admin.executor.execute(new AdminTask(manageCard, admin, webSwitch));
                                    manageParent.addView(manageCard);
                                    ViewGroup buttonParent = admin.paymentView;
                                    if (buttonParent != null) {
                                        // The save button is added straight to paymentView after
                                        // the three cards, not inside any card, and returning here
                                        // skips the unset-view throws that follow.
                                        buttonParent.addView(admin.createFilledButton("保存支付与管理设置", admin.colorPrimary, admin.dp(12), new ActivityAction(admin, 12, 0)));
                                        return;
                                    }
                                    // throwUninitializedPropertyAccessException never returns; the
                                    // throw null after it only satisfies the compiler, and the
                                    // pattern repeats for each re-read of paymentView.
                                    Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("paymentView");
                    throw null;
                }
                // Sets the web-management switch from a settings object; "webEnabled" defaults to
                // true when the key is absent.
                case 1: {
                    Switch webEnabled = (Switch) owner;
                    JSONObject settings = (JSONObject) payload;
                    Intrinsics.checkNotNullParameter(webEnabled, "$webEnabled");
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    webEnabled.setChecked(settings.optBoolean("webEnabled", true));
                    return;
                }
                // Shows a short success toast and then runs the supplied callback, in that order,
                // so the toast appears even if the callback later throws.
                case 2: {
                    AdminActivity admin = (AdminActivity) owner;
                    Function0 afterSuccess = (Function0) payload;
                    Intrinsics.checkNotNullParameter(admin, "this$0");
                    Intrinsics.checkNotNullParameter(afterSuccess, "$afterSuccess");
                    Toast.makeText(admin, "\u64cd\u4f5c\u6210\u529f", Toast.LENGTH_SHORT).show();
                    afterSuccess.invoke();
                    return;
                }
                // Sends the keyword list to the server with PUT; the list is wrapped in a
                // JSONArray under "keywords".
                case 3: {
                    MainActivity main = (MainActivity) owner;
                    List keywords = (List) payload;
                    Intrinsics.checkNotNullParameter(main, "this$0");
                    Intrinsics.checkNotNullParameter(keywords, "$values");
                    Object result;
                    // The request runs on whichever thread runs this task. Any Throwable,
                    // including an Error, is turned into a Failure instead of escaping.
                    try {
                        ElverenApiClient api = main.getRepository();
                        result = api.requestAuthed("PUT", "/api/me/keywords",
                                new JSONObject().put("keywords", new JSONArray(keywords)));
                    } catch (Throwable e) {
                        result = new Failure(e);
                    }
                    // A success produces no follow-up at all; only an error leads to a task being
                    // posted.
                    Throwable error = AbstractResult.exceptionOrNull(result);
                    if (error != null) {
                        // Posted to the UI thread as group 3 variant 3, which selects the
                        // keyword-sync failure toast in run.
                        main.runOnUiThread(new ActivityTask(main, error, 3, 3));
                    }
                    return;
                }
                // Creates a monthly wxpay order with POST; the LinearLayout owner is only
                // null-checked and otherwise unused.
                case 4: {
                    MainActivity main = (MainActivity) payload;
                    Intrinsics.checkNotNullParameter((LinearLayout) owner, "$this_apply");
                    Intrinsics.checkNotNullParameter(main, "this$0");
                    Object result;
                    try {
                        ElverenApiClient api = main.getRepository();
                        result = api.requestAuthed("POST", "/api/payments/orders",
                                new JSONObject().put("planId", "monthly").put("type", "wxpay"));
                    } catch (Throwable e) {
                        result = new Failure(e);
                    }
                    // A successful response is cast to JSONObject and posted as group 2 variant 5,
                    // which lands in the default case of this method on the UI thread.
                    if (!(result instanceof Failure)) {
                        main.runOnUiThread(new ActivityTask(main, (JSONObject) result, 5, 2));
                    }
                    // A failure is posted as group 3 variant 4, which falls past variants 0 to 3
                    // in run to the last toast branch.
                    Throwable error = AbstractResult.exceptionOrNull(result);
                    if (error != null) {
                        main.runOnUiThread(new ActivityTask(main, error, 4, 3));
                    }
                    return;
                }
                // Expects the main activity as owner and the order-creation response as payload.
                default: {
                    MainActivity main = (MainActivity) owner;
                    JSONObject result = (JSONObject) payload;
                    Intrinsics.checkNotNullParameter(main, "this$0");
                    Intrinsics.checkNotNullParameter(result, "$result");
                    JSONObject order = result.optJSONObject("order");
                    String payUrl = result.optString("payUrl");
                    // When the response has no nested "order" object, its three entries become
                    // empty strings in the candidate array and are skipped.
                    String orderPayUrl = order != null ? order.optString("payUrl") : null;
                    String urlScheme = result.optString("urlscheme");
                    String orderUrlScheme = order != null ? order.optString("urlscheme") : null;
                    String qrcode = result.optString("qrcode");
                    String orderQrcode = order != null ? order.optString("qrcode") : null;
                    // The first non-blank entry wins, the response's own fields before the nested order's.
                    String[] candidates = {payUrl, orderPayUrl == null ? "" : orderPayUrl, urlScheme,
                            orderUrlScheme == null ? "" : orderUrlScheme, qrcode, orderQrcode != null ? orderQrcode : ""};
                    String entry = null;
                    for (String candidate : candidates) {
                        String trimmed = StringsKt.trim(candidate).toString();
                        if (!StringsKt.isBlank(trimmed)) {
                            entry = trimmed;
                            break;
                        }
                    }
                    // When every candidate is blank, a long toast reports the order as created but
                    // without a payment entry, and nothing is opened.
                    if (entry == null) {
                        Toast.makeText(main,
                                "\u8ba2\u5355\u5df2\u521b\u5efa\uff0c\u4f46\u652f\u4ed8\u5e73\u53f0\u6ca1\u6709\u8fd4\u56de\u7f51\u9875\u652f\u4ed8\u5165\u53e3\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The scheme is lower-cased with Locale.ROOT so "HTTPS" and "https" compare
                    // equal in any device locale; text without a scheme yields null and is
                    // rejected below.
                    String scheme = Uri.parse(entry).getScheme();
                    String lowerScheme;
                    if (scheme != null) {
                        lowerScheme = scheme.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
                    } else {
                        lowerScheme = null;
                    }
                    // Anything other than http or https, including a custom scheme or a bare code
                    // string, shows a toast and returns without starting an activity.
                    if (!Intrinsics.areEqual(lowerScheme, "http") && !Intrinsics.areEqual(lowerScheme, "https")) {
                        Toast.makeText(main,
                                "\u652f\u4ed8\u5165\u53e3\u4e0d\u662f\u7f51\u9875\u5730\u5740\uff0c\u8bf7\u91cd\u65b0\u4e0b\u5355",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The entry is handed to whatever app handles ACTION_VIEW for a web URL; an
                    // exception from startActivity is caught below and rethrown wrapped.
                    main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry)));
                    return;
                }
            }
        } catch (Exception e) {
            // Wrapping lets checked exceptions from org.json escape run(), which cannot declare
            // them.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void run() {
        switch (this.group) {
            case 0: {
                // Group 0 expects the admin activity as owner and a Throwable as payload, and
                // turns it into text through ErrorMessages.describe.
                Throwable error = (Throwable) payload;
                AdminActivity admin = (AdminActivity) owner;
                // Variant 0 reports a login failure as a long toast; any other variant writes an
                // operation-failure line into the header text instead, which stays until something
                // overwrites it.
                if (variant != 0) {
                    Intrinsics.checkNotNullParameter(admin, "this$0");
                    TextView message = admin.headerText;
                    if (message != null) {
                        message.setText("\u64cd\u4f5c\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)));
                        return;
                    }
                    // Thrown when headerText is unset; the property name reported is "message",
                    // not the field's own name.
                    Intrinsics.throwUninitializedPropertyAccessException("message");
                    throw null;
                }
                Intrinsics.checkNotNullParameter(admin, "this$0");
                Toast.makeText(admin, "\u767b\u5f55\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
                return;
            }
            // Group 1 expects the admin activity and a JSON response: variant 0 builds the users
            // list, variant 1 the audit log, and any other variant the orders list.
            case 1: {
                JSONObject response = (JSONObject) payload;
                AdminActivity admin = (AdminActivity) owner;
                if (variant != 0) {
                    if (variant != 1) {
                        // Orders list: a summary card with counts and amounts, then one card per
                        // order or a single empty-state card.
                        Intrinsics.checkNotNullParameter(admin, "this$0");
                        ViewGroup ordersView = admin.ordersView;
                        if (ordersView != null) {
                            ordersView.removeAllViews();
                            int padding = admin.dp(16);
                            // A missing "orders" array becomes an empty one, so the length checks
                            // below still work and the empty-state card is shown.
                            JSONArray orders = response.optJSONArray("orders");
                            if (orders == null) {
                                orders = new JSONArray();
                            }
                            JSONObject stats = response.optJSONObject("stats");
                            ViewGroup summaryCard = admin.createCard(padding);
                            TextView title = new TextView(admin);
                            title.setText("\u8ba2\u5355\u5217\u8868");
                            title.setTextSize(16.0f);
                            title.setTextColor(admin.colorText);
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                            summaryCard.addView(title);
                            TextView totalText = new TextView(admin);
                            // The count shown falls back to the array length: a response with no
                            // "total" and 3 orders reads 3.
                            totalText.setText("\u5171 " + response.optInt("total", orders.length()) + " \u7b14\u8ba2\u5355");
                            totalText.setTextSize(13.0f);
                            totalText.setTextColor(admin.colorTextSecondary);
                            totalText.setPadding(0, admin.dp(4), 0, admin.dp(10));
                            summaryCard.addView(totalText);
                            TextView statsText = new TextView(admin);
                            // The stats line also starts from the array length and is replaced by
                            // stats.total only when a stats object exists.
                            int orderCount = orders.length();
                            if (stats != null) {
                                orderCount = stats.optInt("total", orderCount);
                            }
                            // Without a stats object the paid, pending and failed counts all show
                            // 0 and both amounts show 0.00.
                            int paidCount = stats != null ? stats.optInt("paid", 0) : 0;
                            int pendingCount = stats != null ? stats.optInt("pending", 0) : 0;
                            int failedCount = stats != null ? stats.optInt("failed", 0) : 0;
                            String totalAmount = stats != null ? stats.optString("totalAmountYuan", "0.00") : null;
                            if (totalAmount == null) {
                                totalAmount = "0.00";
                            }
                            String paidAmount = stats != null ? stats.optString("paidAmountYuan", "0.00") : null;
                            statsText.setText("\u5df2\u652f\u4ed8 " + paidCount + " \u7b14  \u00b7  \u5f85\u652f\u4ed8 " + pendingCount
                                    + " \u7b14  \u00b7  \u5931\u8d25 " + failedCount + " \u7b14\n\u8ba2\u5355\u603b\u8ba1 "
                                    + orderCount + " \u7b14  \u00b7  \u8ba2\u5355\u91d1\u989d \u00a5" + totalAmount
                                    + "\n\u5df2\u652f\u4ed8\u91d1\u989d \u00a5" + (paidAmount == null ? "0.00" : paidAmount));
                            statsText.setTextSize(13.0f);
                            statsText.setTextColor(admin.colorText);
                            statsText.setLineSpacing(0.0f, 1.25f);
                            statsText.setPadding(0, 0, 0, admin.dp(10));
                            summaryCard.addView(statsText);
                            // The refresh button uses ActivityAction variant 13 and sits inside
                            // the summary card.
                            summaryCard.addView(admin.createStrokeButton("\u5237\u65b0\u8ba2\u5355", admin.colorBorder, admin.colorTextSecondary, admin.dp(10), new ActivityAction(admin, 13, 0)));
                            ViewGroup summaryParent = admin.ordersView;
                            if (summaryParent != null) {
                                summaryParent.addView(summaryCard);
                                // With no orders, one centred empty-state card follows the summary
                                // and the method returns without entering the loop.
                                if (orders.length() == 0) {
                                    ViewGroup emptyParent = admin.ordersView;
                                    if (emptyParent != null) {
                                        ViewGroup emptyCard = admin.createCard(padding);
                                        TextView emptyText = new TextView(admin);
                                        emptyText.setText("\u6682\u65e0\u8ba2\u5355");
                                        emptyText.setTextColor(admin.colorTextSecondary);
                                        emptyText.setGravity(Gravity.CENTER);
                                        emptyText.setPadding(0, admin.dp(24), 0, admin.dp(24));
                                        emptyCard.addView(emptyText);
                                        emptyParent.addView(emptyCard);
                                        return;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                                    throw null;
                                }
                                // Walks the array from its last element to its first, so the last
                                // order in the response gets the topmost card.
                                for (int index = orders.length() - 1; -1 < index; index--) {
                                    JSONObject order = orders.optJSONObject(index);
                                    // Entries that are not JSON objects are skipped without a
                                    // card.
                                    if (order != null) {
                                        String orderId = order.optString("id");
                                        String rawStatus = order.optString("status");
                                        Intrinsics.checkNotNullExpressionValue(rawStatus, "optString(...)");
                                        // Status is lower-cased with Locale.ROOT, so "PAID" and
                                        // "paid" match the same branch.
                                        String status = rawStatus.toLowerCase(Locale.ROOT);
                                        Intrinsics.checkNotNullExpressionValue(status, "toLowerCase(...)");
                                        // Only "paid" and "failed" have their own text and colour;
                                        // every other status, including an empty one, is shown
                                        // with the pending text and the warning colour.
                                        String statusText = status.equals("paid") ? "已支付" : status.equals("failed") ? "失败" : "待支付";
                                        int statusColor = status.equals("paid") ? admin.colorAccent : status.equals("failed") ? admin.colorDanger : admin.colorWarning;
                                        String money = order.optString("moneyYuan");
                                        // A blank or missing amount is shown as 0.00.
                                        if (StringsKt.isBlank(money)) {
                                            money = "0.00";
                                        }
                                        // The phone number is preferred; when it is blank the user
                                        // id is shown, which may itself be empty.
                                        String user = order.optString("phone");
                                        if (StringsKt.isBlank(user)) {
                                            user = order.optString("userId");
                                        }
                                        // Order cards use 12 dp padding and a 10 dp bottom margin,
                                        // tighter than the 16 dp summary card.
                                        LinearLayout orderCard = admin.createCard(admin.dp(12));
                                        ViewGroup.LayoutParams cardParams = orderCard.getLayoutParams();
                                        LinearLayout.LayoutParams cardLayoutParams = cardParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) cardParams : null;
                                        if (cardLayoutParams != null) {
                                            cardLayoutParams.bottomMargin = admin.dp(10);
                                        }
                                        LinearLayout headerRow = new LinearLayout(admin);
                                        headerRow.setOrientation(LinearLayout.HORIZONTAL);
                                        TextView moneyText = new TextView(admin);
                                        moneyText.setText("\u00a5".concat(money));
                                        moneyText.setTextSize(18.0f);
                                        moneyText.setTextColor(admin.colorText);
                                        moneyText.setTypeface(Typeface.DEFAULT_BOLD);
                                        // Zero width with weight 1 lets the amount take all spare
                                        // width, which pushes the status badge to the right edge
                                        // of the row.
                                        moneyText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                        headerRow.addView(moneyText);
                                        TextView statusBadge = AdminActivity.createBadge(admin, statusText, status.equals("failed"), 12);
                                        statusBadge.setTextColor(statusColor);
                                        headerRow.addView(statusBadge);
                                        orderCard.addView(headerRow);
                                        Intrinsics.checkNotNull(user);
                                        orderCard.addView(admin.createInfoView("\u7528\u6237", user));
                                        String planId = order.optString("planId");
                                        Intrinsics.checkNotNullExpressionValue(planId, "optString(...)");
                                        orderCard.addView(admin.createInfoView("\u65b9\u6848", AdminActivity.planLabel(planId)));
                                        String payType;
                                        // The wxpay type gets a readable label; any other type is
                                        // shown as its raw value.
                                        if (Intrinsics.areEqual(order.optString("type"), "wxpay")) {
                                            payType = "\u5fae\u4fe1\u7f51\u9875\u652f\u4ed8";
                                        } else {
                                            payType = order.optString("type");
                                        }
                                        Intrinsics.checkNotNull(payType);
                                        orderCard.addView(admin.createInfoView("\u652f\u4ed8", payType));
                                        String createdAt = order.optString("createdAt");
                                        Intrinsics.checkNotNullExpressionValue(createdAt, "optString(...)");
                                        orderCard.addView(admin.createInfoView("\u4e0b\u5355", admin.formatTime(createdAt)));
                                        String outTradeNo = order.optString("outTradeNo");
                                        Intrinsics.checkNotNullExpressionValue(outTradeNo, "optString(...)");
                                        orderCard.addView(admin.createInfoView("\u8ba2\u5355\u53f7", outTradeNo));
                                        String tradeNo = order.optString("tradeNo");
                                        Intrinsics.checkNotNull(tradeNo);
                                        // The trade number row appears only when the value is
                                        // non-blank.
                                        if (!StringsKt.isBlank(tradeNo)) {
                                            orderCard.addView(admin.createInfoView("\u6d41\u6c34\u53f7", tradeNo));
                                        }
                                        // Unpaid orders, including failed ones, get a button that
                                        // passes the order id to AdminActionTask2 variant 2; paid
                                        // orders get none.
                                        if (!status.equals("paid")) {
                                            orderCard.addView(admin.createOutlineButton("\u67e5\u8be2\u652f\u4ed8\u72b6\u6001", admin.colorPrimary, new AdminActionTask2(admin, orderId, 2, 0)));
                                        }
                                        // ordersView is re-read for each card, and an unset view
                                        // throws in the middle of the loop after earlier cards
                                        // were added.
                                        ViewGroup orderParent = admin.ordersView;
                                        if (orderParent != null) {
                                            orderParent.addView(orderCard);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                                            throw null;
                                        }
                                    }
                                }
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("ordersView");
                        throw null;
                    }
                    // Audit log: a summary card and then one card per log entry, in array order.
                    Intrinsics.checkNotNullParameter(admin, "this$0");
                    ViewGroup auditView = admin.auditView;
                    if (auditView != null) {
                        auditView.removeAllViews();
                        int padding = admin.dp(16);
                        // A missing "logs" array becomes an empty one so the empty-state path is
                        // taken.
                        JSONArray logs = response.optJSONArray("logs");
                        if (logs == null) {
                            logs = new JSONArray();
                        }
                        ViewGroup summaryParent = admin.auditView;
                        if (summaryParent != null) {
                            ViewGroup summaryCard = admin.createCard(padding);
                            TextView title = new TextView(admin);
                            title.setText("\u64cd\u4f5c\u65e5\u5fd7");
                            title.setTextSize(16.0f);
                            title.setTextColor(admin.colorText);
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                            summaryCard.addView(title);
                            TextView totalText = new TextView(admin);
                            // Falls back to the array length when "total" is missing, as the
                            // orders list does.
                            totalText.setText("\u5171 " + response.optInt("total", logs.length())
                                    + " \u6761\u8bb0\u5f55\uff0c\u4ec5\u652f\u6301\u67e5\u770b\uff0c\u65e5\u5fd7\u4e0d\u80fd\u5220\u9664");
                            totalText.setTextSize(13.0f);
                            totalText.setTextColor(admin.colorTextSecondary);
                            totalText.setPadding(0, admin.dp(4), 0, admin.dp(10));
                            summaryCard.addView(totalText);
                            // The refresh button for this list uses ActivityAction variant 11.
                            summaryCard.addView(admin.createStrokeButton("\u5237\u65b0\u65e5\u5fd7", admin.colorBorder, admin.colorTextSecondary, admin.dp(10), new ActivityAction(admin, 11, 0)));
                            summaryParent.addView(summaryCard);
                            if (logs.length() == 0) {
                                ViewGroup emptyParent = admin.auditView;
                                if (emptyParent != null) {
                                    ViewGroup emptyCard = admin.createCard(padding);
                                    TextView emptyText = new TextView(admin);
                                    emptyText.setText("\u6682\u65e0\u64cd\u4f5c\u65e5\u5fd7");
                                    emptyText.setTextColor(admin.colorTextSecondary);
                                    emptyText.setGravity(Gravity.CENTER);
                                    emptyText.setPadding(0, admin.dp(24), 0, admin.dp(24));
                                    emptyCard.addView(emptyText);
                                    emptyParent.addView(emptyCard);
                                    return;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("auditView");
                                throw null;
                            }
                            // Unlike the orders list, logs are shown from the first element to the
                            // last.
                            int length = logs.length();
                            int index = 0;
                            while (index < length) {
                                JSONObject log = logs.optJSONObject(index);
                                if (log != null) {
                                    // Falls back from the actor's phone to the actor id, as the
                                    // orders list does for users.
                                    String actor = log.optString("actorPhone");
                                    if (StringsKt.isBlank(actor)) {
                                        actor = log.optString("actorId");
                                    }
                                    String action = log.optString("action");
                                    // Blank parts are dropped before joining: targetType "user"
                                    // with targetId "42" reads "user / 42", a blank id leaves just
                                    // "user", and two blank parts leave an empty string, which
                                    // hides the target row.
                                    List targetParts = CollectionsKt.listOf(log.optString("targetType"), log.optString("targetId"));
                                    ArrayList presentParts = new ArrayList();
                                    for (Object part : targetParts) {
                                        if (!StringsKt.isBlank((String) part)) {
                                            presentParts.add(part);
                                        }
                                    }
                                    String target = CollectionsKt.joinToString(presentParts, " / ", "", "", -1, "...", null);
                                    String detail = log.optString("detail");
                                    String client = log.optString("client");
                                    // A blank client is shown as "web".
                                    if (StringsKt.isBlank(client)) {
                                        client = "web";
                                    }
                                    String ip = log.optString("ip");
                                    String createdAt = log.optString("createdAt");
                                    Intrinsics.checkNotNullExpressionValue(createdAt, "optString(...)");
                                    String time = admin.formatTime(createdAt);
                                    ViewGroup logParent = admin.auditView;
                                    // The view is checked before this entry's card is built, so an
                                    // unset view throws without building a card for it.
                                    if (logParent == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("auditView");
                                        throw null;
                                    }
                                    LinearLayout logCard = admin.createCard(admin.dp(12));
                                    ViewGroup.LayoutParams cardParams = logCard.getLayoutParams();
                                    LinearLayout.LayoutParams cardLayoutParams = cardParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) cardParams : null;
                                    if (cardLayoutParams != null) {
                                        cardLayoutParams.bottomMargin = admin.dp(10);
                                    }
                                    TextView actionText = new TextView(admin);
                                    actionText.setText(action);
                                    actionText.setTextSize(15.0f);
                                    actionText.setTextColor(admin.colorText);
                                    actionText.setTypeface(Typeface.DEFAULT_BOLD);
                                    logCard.addView(actionText);
                                    Intrinsics.checkNotNull(actor);
                                    logCard.addView(admin.createInfoView("\u7ba1\u7406\u5458", actor));
                                    if (!StringsKt.isBlank(target)) {
                                        logCard.addView(admin.createInfoView("\u76ee\u6807", target));
                                    }
                                    Intrinsics.checkNotNull(detail);
                                    // The detail row is added only when the detail text is
                                    // non-blank; the time row always appears.
                                    if (!StringsKt.isBlank(detail)) {
                                        logCard.addView(admin.createInfoView("\u8be6\u60c5", detail));
                                    }
                                    logCard.addView(admin.createInfoView("\u65f6\u95f4", time));
                                    Intrinsics.checkNotNull(ip);
                                    // The source reads "client / ip" when an ip is present and
                                    // just the client when it is blank, for example "web" alone.
                                    logCard.addView(admin.createInfoView("\u6765\u6e90", client.concat(!StringsKt.isBlank(ip) ? " / ".concat(ip) : "")));
                                    logParent.addView(logCard);
                                }
                                index++;
                            }
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("auditView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("auditView");
                    throw null;
                }
                // Users list: a summary card with counts and a search row, then one card per user
                // with badges, details and action buttons.
                Intrinsics.checkNotNullParameter(admin, "this$0");
                ViewGroup usersView = admin.usersView;
                if (usersView != null) {
                    usersView.removeAllViews();
                    int padding = admin.dp(16);
                    // Unlike the other two lists, the total here defaults to 0 rather than to the
                    // array length.
                    int total = response.optInt("total", 0);
                    ViewGroup summaryCard = admin.createCard(padding);
                    TextView title = new TextView(admin);
                    title.setText("\u7528\u6237\u5217\u8868");
                    title.setTextSize(16.0f);
                    title.setTextColor(admin.colorText);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    summaryCard.addView(title);
                    TextView totalText = new TextView(admin);
                    totalText.setText("\u5171 " + total + " \u4e2a\u8d26\u53f7 \u00b7 \u5728\u7ebf "
                            + response.optInt("onlineCount", 0) + " \u4eba");
                    totalText.setTextSize(13.0f);
                    totalText.setTextColor(admin.colorTextSecondary);
                    totalText.setPadding(0, admin.dp(4), 0, admin.dp(12));
                    summaryCard.addView(totalText);
                    LinearLayout searchRow = new LinearLayout(admin);
                    searchRow.setOrientation(LinearLayout.HORIZONTAL);
                    // The search field is created once and kept on the activity, so the same
                    // EditText and its typed text survive each re-render.
                    EditText searchInput = admin.searchInput;
                    if (searchInput == null) {
                        searchInput = new EditText(admin);
                        searchInput.setHint("\u624b\u673a\u53f7\u6216\u7528\u6237 ID");
                        searchInput.setHintTextColor(admin.colorHint);
                        searchInput.setTextColor(admin.colorText);
                        searchInput.setBackgroundDrawable(admin.createInputBackground());
                        searchInput.setPadding(admin.dp(12), admin.dp(10), admin.dp(12), admin.dp(10));
                        admin.searchInput = searchInput;
                    }
                    EditText currentSearch = admin.searchInput;
                    if (currentSearch != null) {
                        // A view can have only one parent, so the kept field is detached from the
                        // previous render's row before being added to the new one; adding it while
                        // still attached would throw IllegalStateException.
                        ViewParent parent = currentSearch.getParent();
                        ViewGroup oldParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                        if (oldParent != null) {
                            EditText detachedSearch = admin.searchInput;
                            if (detachedSearch != null) {
                                oldParent.removeView(detachedSearch);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("search");
                                throw null;
                            }
                        }
                        EditText attachedSearch = admin.searchInput;
                        if (attachedSearch != null) {
                            // Weight 1 with zero width lets the search field fill the row left
                            // over by the two buttons.
                            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            searchParams.rightMargin = admin.dp(8);
                            searchRow.addView(attachedSearch, searchParams);
                            // The query button wraps ActivityAction variant 14 in a ClickHandler;
                            // the refresh button below uses ActivityAction variant 15.
                            ActivityAction searchAction = new ActivityAction(admin, 14, 0);
                            Button button = new Button(admin);
                            button.setText("\u67e5\u8be2");
                            button.setAllCaps(false);
                            button.setTextColor(Color.WHITE);
                            button.setTextSize(13.0f);
                            GradientDrawable buttonBackground = new GradientDrawable();
                            buttonBackground.setColor(admin.colorPrimary);
                            buttonBackground.setCornerRadius(admin.dp(8));
                            button.setBackgroundDrawable(buttonBackground);
                            button.setPadding(admin.dp(16), 0, admin.dp(16), 0);
                            button.setOnClickListener(new ClickHandler(searchAction, 3, 1));
                            searchRow.addView(button);
                            // An 8 dp empty view separates the query button from the refresh
                            // button.
                            int spacerWidth = admin.dp(8);
                            View spacer = new View(admin);
                            spacer.setLayoutParams(new LinearLayout.LayoutParams(spacerWidth, 0));
                            searchRow.addView(spacer);
                            searchRow.addView(admin.createStrokeButton("\u5237\u65b0", admin.colorBorder, admin.colorTextSecondary, admin.dp(10), new ActivityAction(admin, 15, 0)));
                            summaryCard.addView(searchRow);
                            ViewGroup summaryParent = admin.usersView;
                            if (summaryParent != null) {
                                summaryParent.addView(summaryCard);
                                TextView message = admin.headerText;
                                if (message == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("message");
                                    throw null;
                                }
                                // Clearing the header here, after the summary card is attached,
                                // removes any failure text left by a group 0 task.
                                message.setText("");
                                JSONArray users = response.optJSONArray("users");
                                if (users == null) {
                                    users = new JSONArray();
                                }
                                int length = users.length();
                                int index = 0;
                                while (index < length) {
                                    JSONObject user = users.optJSONObject(index);
                                    if (user != null) {
                                        // Each user starts from "not opened", which an unparsable expiry keeps.
                                        String membershipLabel = "\u672a\u5f00\u901a";
                                        String userId = user.optString("id");
                                        JSONObject membership = user.optJSONObject("membership");
                                        // Both comparisons are exact and case-sensitive: only
                                        // "disabled" and "admin" count.
                                        boolean disabled = Intrinsics.areEqual(user.optString("status"), "disabled");
                                        boolean isAdmin = Intrinsics.areEqual(user.optString("role"), "admin");
                                        // A user without a membership object gets an empty plan
                                        // and an empty expiry, which leads to the not-opened label
                                        // below.
                                        String plan = membership != null ? membership.optString("plan") : null;
                                        if (plan == null) {
                                            plan = "";
                                        }
                                        String expiresAt = membership != null ? membership.optString("expiresAt") : null;
                                        if (expiresAt == null) {
                                            expiresAt = "";
                                        }
                                        // Both flags default to false when missing, so such a user
                                        // shows as unbound and offline.
                                        boolean deviceBound = user.optBoolean("deviceBound");
                                        boolean online = user.optBoolean("online");
                                        String lastHeartbeat = user.optString("lastHeartbeatAt");
                                        JSONArray keywords = user.optJSONArray("keywords");
                                        // A missing keywords array counts as 0 keywords.
                                        int keywordCount = keywords != null ? keywords.length() : 0;
                                        LinearLayout userCard = admin.createCard(admin.dp(12));
                                        ViewGroup.LayoutParams cardParams = userCard.getLayoutParams();
                                        LinearLayout.LayoutParams cardLayoutParams = cardParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) cardParams : null;
                                        if (cardLayoutParams != null) {
                                            cardLayoutParams.bottomMargin = admin.dp(10);
                                        }
                                        LinearLayout infoRow = new LinearLayout(admin);
                                        infoRow.setOrientation(LinearLayout.HORIZONTAL);
                                        LinearLayout infoColumn = new LinearLayout(admin);
                                        infoColumn.setOrientation(LinearLayout.VERTICAL);
                                        infoColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                        TextView phoneText = new TextView(admin);
                                        phoneText.setText(user.optString("phone"));
                                        phoneText.setTextSize(15.0f);
                                        phoneText.setTextColor(admin.colorText);
                                        phoneText.setTypeface(Typeface.DEFAULT_BOLD);
                                        infoColumn.addView(phoneText);
                                        TextView idText = new TextView(admin);
                                        Intrinsics.checkNotNull(userId);
                                        // The id is cut to its first 12 characters and "..." is
                                        // always appended, so a 5-character id still reads "ID: "
                                        // plus those 5 characters and "...".
                                        idText.setText("ID: " + StringsKt.take(userId, 12) + "...");
                                        idText.setTextSize(11.0f);
                                        idText.setTextColor(admin.colorHint);
                                        idText.setPadding(0, admin.dp(2), 0, 0);
                                        infoColumn.addView(idText);
                                        LinearLayout badgeRow = new LinearLayout(admin);
                                        badgeRow.setOrientation(LinearLayout.HORIZONTAL);
                                        ViewGroup.LayoutParams badgeParams = badgeRow.getLayoutParams();
                                        LinearLayout.LayoutParams badgeLayoutParams = badgeParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) badgeParams : null;
                                        if (badgeLayoutParams != null) {
                                            badgeLayoutParams.topMargin = admin.dp(8);
                                        }
                                        // The boolean passed to createBadge is true for disabled,
                                        // admin and offline users and for an expired membership.
                                        badgeRow.addView(AdminActivity.createBadge(admin, disabled ? "\u7981\u7528" : "\u542f\u7528", disabled, 12));
                                        badgeRow.addView(AdminActivity.createBadge(admin, isAdmin ? "\u7ba1\u7406\u5458" : "\u4f1a\u5458", isAdmin, 8));
                                        badgeRow.addView(AdminActivity.createBadge(admin, online ? "\u5728\u7ebf" : "\u79bb\u7ebf", !online, 12));
                                        // Label rules: a blank expiry keeps the not-opened label;
                                        // an expiry at or before now gets the expired label; a
                                        // future expiry gets one label when the plan is blank and
                                        // another when a plan is set.
                                        if (StringsKt.isBlank(expiresAt)) {
                                            membershipLabel = "\u672a\u5f00\u901a";
                                        } else {
                                            Object expiry;
                                            try {
                                                // Text that Instant.parse cannot read throws; the
                                                // Failure is then turned into null, which skips the
                                                // checks below and leaves the initial label.
                                                expiry = Instant.parse(expiresAt);
                                            } catch (Throwable th) {
                                                expiry = new Failure(th);
                                            }
                                            if (expiry instanceof Failure) {
                                                expiry = null;
                                            }
                                            if (expiry != null) {
                                                // isAfter is strict, so an expiry equal to the
                                                // current instant already counts as expired.
                                                if (!((Instant) expiry).isAfter(Instant.now())) {
                                                    membershipLabel = "\u5df2\u8fc7\u671f";
                                                } else if (StringsKt.isBlank(plan)) {
                                                    membershipLabel = "\u6709\u6548";
                                                } else {
                                                    membershipLabel = "\u751f\u6548\u4e2d";
                                                }
                                            }
                                        }
                                        // The badge flag is set only for the expired label,
                                        // matched by comparing the label text.
                                        badgeRow.addView(AdminActivity.createBadge(admin, membershipLabel, membershipLabel.equals("\u5df2\u8fc7\u671f"), 12));
                                        infoColumn.addView(badgeRow);
                                        LinearLayout detailRow = new LinearLayout(admin);
                                        detailRow.setOrientation(LinearLayout.HORIZONTAL);
                                        ViewGroup.LayoutParams detailParams = detailRow.getLayoutParams();
                                        LinearLayout.LayoutParams detailLayoutParams = detailParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) detailParams : null;
                                        if (detailLayoutParams != null) {
                                            detailLayoutParams.topMargin = admin.dp(8);
                                        }
                                        // planLabel receives an empty string when the user has no
                                        // membership.
                                        detailRow.addView(admin.createInfoView("\u4f1a\u5458", AdminActivity.planLabel(plan)));
                                        detailRow.addView(admin.createInfoView("\u8bbe\u5907", deviceBound ? "\u5df2\u7ed1\u5b9a" : "\u672a\u7ed1\u5b9a"));
                                        detailRow.addView(admin.createInfoView("\u5173\u952e\u8bcd", keywordCount + " \u6761"));
                                        infoColumn.addView(detailRow);
                                        LinearLayout timeRow = new LinearLayout(admin);
                                        timeRow.setOrientation(LinearLayout.HORIZONTAL);
                                        ViewGroup.LayoutParams timeParams = timeRow.getLayoutParams();
                                        LinearLayout.LayoutParams timeLayoutParams = timeParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) timeParams : null;
                                        if (timeLayoutParams != null) {
                                            timeLayoutParams.topMargin = admin.dp(4);
                                        }
                                        // The expiry row is always added, even when expiresAt is
                                        // empty; the last-heartbeat row only when that value is
                                        // non-blank.
                                        timeRow.addView(admin.createInfoView("\u5230\u671f", admin.formatTime(expiresAt)));
                                        Intrinsics.checkNotNull(lastHeartbeat);
                                        if (!StringsKt.isBlank(lastHeartbeat)) {
                                            timeRow.addView(admin.createInfoView("\u6700\u540e\u5fc3\u8df3", admin.formatTime(lastHeartbeat)));
                                        }
                                        infoColumn.addView(timeRow);
                                        infoRow.addView(infoColumn);
                                        userCard.addView(infoRow);
                                        LinearLayout actionRow = new LinearLayout(admin);
                                        actionRow.setOrientation(LinearLayout.HORIZONTAL);
                                        ViewGroup.LayoutParams actionParams = actionRow.getLayoutParams();
                                        LinearLayout.LayoutParams actionLayoutParams = actionParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) actionParams : null;
                                        if (actionLayoutParams != null) {
                                            actionLayoutParams.topMargin = admin.dp(10);
                                        }
                                        // Each action button gets the admin and the user id; the
                                        // membership button also gets the membership object, and
                                        // the role button the whole user object.
                                        actionRow.addView(admin.createOutlineButton("\u4f1a\u5458", admin.colorPrimary, new AdminAction(admin, userId, membership, 0, 0)));
                                        // The toggle reuses the badge's two labels in reverse: a
                                        // disabled user's button shows the text the badge shows
                                        // for active users, in the accent colour, and an active
                                        // user's button shows the disabled text in the warning
                                        // colour.
                                        String toggleLabel = disabled ? "\u542f\u7528" : "\u7981\u7528";
                                        int toggleColor;
                                        if (disabled) {
                                            toggleColor = admin.colorAccent;
                                        } else {
                                            toggleColor = admin.colorWarning;
                                        }
                                        actionRow.addView(admin.createOutlineButton(toggleLabel, toggleColor, new UserStatusAction(admin, userId, disabled, 0)));
                                        actionRow.addView(admin.createOutlineButton("\u89d2\u8272", admin.colorTextSecondary, new AdminAction(admin, userId, user, 1, 0)));
                                        // The last three buttons share AdminActionTask2 and differ
                                        // only in its variant, 3, 4 and 5.
                                        actionRow.addView(admin.createOutlineButton("\u5bc6\u7801", admin.colorTextSecondary, new AdminActionTask2(admin, userId, 3, 0)));
                                        actionRow.addView(admin.createOutlineButton("\u89e3\u7ed1", admin.colorTextSecondary, new AdminActionTask2(admin, userId, 4, 0)));
                                        actionRow.addView(admin.createOutlineButton("\u5220\u9664", admin.colorDanger, new AdminActionTask2(admin, userId, 5, 0)));
                                        userCard.addView(actionRow);
                                        // usersView is re-read for each card, so an unset view
                                        // throws in the middle of the loop after earlier cards
                                        // were added.
                                        ViewGroup userParent = admin.usersView;
                                        if (userParent != null) {
                                            userParent.addView(userCard);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("usersView");
                                            throw null;
                                        }
                                    }
                                    index++;
                                }
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("usersView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("search");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("search");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("usersView");
                throw null;
            }
            // Group 2 is handled in runPaymentTasks, which wraps any exception it throws.
            case 2:
                runPaymentTasks();
                return;
            // The default group expects the main activity and a Throwable, and shows a long toast
            // whose prefix depends on variant.
            default: {
                Throwable error = (Throwable) payload;
                MainActivity main = (MainActivity) owner;
                // Variant 0, 1, 2 and 3 each have their own prefix, and any other value gets the
                // order-creation prefix; runPaymentTasks posts variant 3 after a failed keyword
                // sync and variant 4 after a failed order, which falls to that last branch.
                if (variant != 0) {
                    if (variant != 1) {
                        if (variant != 2) {
                            if (variant != 3) {
                                Intrinsics.checkNotNullParameter(main, "this$0");
                                Toast.makeText(main, "\u521b\u5efa\u8ba2\u5355\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
                            } else {
                                Intrinsics.checkNotNullParameter(main, "this$0");
                                Toast.makeText(main, "\u5173\u952e\u8bcd\u540c\u6b65\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Intrinsics.checkNotNullParameter(main, "this$0");
                            Toast.makeText(main, "\u5237\u65b0\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intrinsics.checkNotNullParameter(main, "this$0");
                        Toast.makeText(main, "\u8ba4\u8bc1\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intrinsics.checkNotNullParameter(main, "this$0");
                    Toast.makeText(main, "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff1a".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
