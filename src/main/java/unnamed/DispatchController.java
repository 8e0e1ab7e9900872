/*
 * Builds and drives a freight order hall screen that lets the user act as a driver who claims
 * orders or as a merchant who publishes them. The constructor lays out the views, restores role,
 * radius and switch state from shared preferences, and renders from the local claimed-order cache;
 * onLoggedIn then starts location updates, opens the WebSocket and fetches the list. List fetches
 * run on a single worker thread, while socket closes schedule a retry on the main-looper handler
 * with a growing delay. Every list change goes through renderOrders, which merges server orders
 * with cached claimed orders and rebuilds the cards only when a status signature changes. Location
 * fixes update the coordinates that the next fetch and the next socket URL use, and are also
 * pushed over an open socket.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * Load-order hall: role selection, publish form and a realtime order list fed by a WebSocket.
 */
public final class DispatchController extends LinearLayout {
    /**
     * ARGB colours shared by every view this class builds; createRoundedBackground treats a stroke
     * colour of 0 as "no border", so none of these may be used as that argument to mean a real
     * colour.
     */
    private static final int ACCENT = 0xFF12707E;
    private static final int INK = 0xFF1B2B31;
    private static final int MUTED = 0xFF8A9AA0;
    private static final int BORDER = 0x3370C3C8;
    private static final int SCREEN = 0xFFF1F5F6;
    private static final int ACCENT_SOFT = 0xFFEAF4F3;
    private static final int CARD = 0xFFFFFFFF;
    private static final int WARN = 0xFFC97A16;
    private static final int WARN_SOFT = 0xFFFDF3E3;

    /**
     * Preference keys; the listen, voice, popup and location switches all default to true when the
     * key has never been written.
     */
    private static final String PREF_ROLE = "load_role_cache";
    private static final String PREF_ORDER_LISTEN = "load_order_listen";
    private static final String PREF_ORDER_VOICE = "load_order_voice";
    private static final String PREF_ORDER_POPUP = "load_order_popup";
    private static final String PREF_ORDER_LOCATION = "load_order_location";
    private static final String PREF_RADIUS = "load_radius_km";

    /**
     * Sorts the merged order list in renderOrders just before cards are built, so upsertOrder can
     * simply append.
     */
    public static final SortComparator COMPARATOR = new SortComparator(1);

    /**
     * Main-looper handler; it carries the reconnect retry task, so removeCallbacks and postDelayed
     * must be called on this same instance.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // List requests run one after another, so their answers reach the main thread in request order.
    public final ExecutorService listExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "load-order-list"));

    public final ElverenApiClient apiClient;

    public final SharedPreferences prefs;
    public final OkHttpClient socketClient;
    /**
     * Orders from the last full fetch or from upserts, keyed by their "id" field; the list has at
     * most one entry per id when upsertOrder is used.
     */
    public final ArrayList orders = new ArrayList();
    /**
     * Claimed orders restored from preferences; they are shown only in the driver role and only
     * when the server list lacks the same id.
     */
    public final ArrayList claimedOrders = new ArrayList();
    public final HashSet pendingIds = new HashSet();
    /**
     * Ids already announced by notifyClaimed; the linked set keeps insertion order, so removing
     * iterator().next() always evicts the oldest id.
     */
    public final HashSet alertedIds = new LinkedHashSet();

    public final ArrayList tabs = new ArrayList();
    public final Switch listenSwitch;
    public final LinearLayout driverSection;
    public final EditText fromInput;
    public final EditText toInput;
    public final EditText distanceInput;
    public final EditText priceInput;
    public final EditText carTypeInput;
    public final EditText phoneInput;
    public final EditText wechatInput;
    public final EditText remarkInput;
    public final TextView publishButton;
    public final LinearLayout merchantSection;
    public final TextView countText;
    public final TextView refreshButton;
    public final LinearLayout listContainer;

    public String role = "driver";
    /**
     * True from the moment a socket is requested until onSocketClosed runs; together with socket
     * != null it stops connectSocket from opening a second connection.
     */
    public boolean connecting;
    public boolean submitting;
    public boolean active;
    public int radiusKm = 30;
    /**
     * Fingerprint of the last rendered list; null forces the next renderOrders call to rebuild the
     * cards even when nothing changed.
     */
    public String lastSignature;
    /**
     * Guards the one-time load of alerted ids from preferences, so that load happens only on the
     * first notifyClaimed call that gets past its early returns.
     */
    public boolean claimAlertsLoaded;
    /**
     * Set by the first usable fix and never cleared here, so the last known coordinates keep being
     * sent after later providers stop reporting.
     */
    public boolean hasLocation;
    /**
     * Whether location updates are registered with the LocationManager; startLocation and
     * stopLocation check it so each call has effect only once.
     */
    public boolean locationActive;
    /**
     * Set when a 401 close starts a token refresh thread, so further 401 closes do not start
     * another refresh while this flag stays set.
     */
    public boolean refreshingToken;
    public boolean ready;
    public Runnable locationStatusListener;

    /**
     * Reconnect delay in milliseconds; each close that is not a 401 doubles it, capped at 30000.
     */
    public int retryDelayMs = 2000;

    public WebSocket socket;
    public final SwitchTask retryTask = new SwitchTask(2, this);
    public final LocationUpdateListener locationListener = new LocationUpdateListener(this);
    /**
     * Last accepted coordinates; they are meaningful only while hasLocation is true.
     */
    public double latitude;
    public double longitude;
    /**
     * The order of steps matters: inputs, sections and listContainer are assigned before
     * refreshRoleViews, notifyLocationStatus and renderOrders run at the end, since those read the
     * view fields.
     */
    public DispatchController(MainActivity context, ElverenApiClient apiClient) {
        super(context);
        this.apiClient = apiClient;

        // All persistent state, including role, switches, radius, claimed cache and alerted ids,
        // lives in this one private preferences file.
        prefs = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        // A read timeout of 0 disables OkHttp's read timeout, so a quiet but open WebSocket is not
        // dropped just because no message arrives.
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15L, TimeUnit.SECONDS);
        // OkHttp sends a ping every 25 s; a missing pong fails the socket, which then goes through
        // onSocketClosed and the retry path.
        builder.pingInterval(25L, TimeUnit.SECONDS);
        socketClient = builder.build();

        // Any stored value other than "merchant", including the empty default, falls back to the
        // driver role.
        String storedRole = prefs.getString(PREF_ROLE, "");
        role = "merchant".equals(storedRole) ? "merchant" : "driver";
        // A stored radius of 0 or less is replaced by 30 km, so the radiusKm query parameter is
        // always positive.
        radiusKm = prefs.getInt(PREF_RADIUS, 30);
        if (radiusKm <= 0) radiusKm = 30;

        setOrientation(VERTICAL);
        setBackgroundColor(SCREEN);

        LinearLayout topbar = new LinearLayout(context);
        topbar.setOrientation(HORIZONTAL);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        topbar.setPadding(dp(16), dp(12), dp(16), dp(12));
        topbar.setBackgroundColor(CARD);

        TextView title = new TextView(context);
        title.setText("运单大厅");
        title.setTextColor(ACCENT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        topbar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        listenSwitch = new Switch(context);
        listenSwitch.setText("听单");
        listenSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        listenSwitch.setTextColor(INK);
        // The switch starts from the saved preference, default on; onListenToggled compares
        // against this same key to skip calls that make no change.
        listenSwitch.setChecked(prefs.getBoolean(PREF_ORDER_LISTEN, true));
        listenSwitch.setThumbTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
                new int[] {ACCENT, 0xFFFFFFFF}
        ));
        listenSwitch.setTrackTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
                new int[] {0x6612707E, 0xFFD3DEE0}
        ));
        listenSwitch.setOnCheckedChangeListener(new ToggleListener(this, 0));
        LayoutParams listenParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        listenParams.leftMargin = dp(8);
        topbar.addView(listenSwitch, listenParams);
        addView(topbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(SCREEN);
        LinearLayout content = LayoutHelper.orientedLayout(context, VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(28));
        scrollView.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll area take all the space below the fixed top bar.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout roleCard = LayoutHelper.orientedLayout(context, VERTICAL);
        roleCard.setBackground(createRoundedBackground(CARD, 14, BORDER));
        roleCard.setPadding(dp(14), dp(14), dp(14), dp(14));
        TextView roleTitle = new TextView(context);
        roleTitle.setText("我的身份");
        roleTitle.setTextColor(MUTED);
        roleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        roleCard.addView(roleTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        roleCard.addView(tabRow, topMarginParams(10));

        // Tab order is fixed: index 0 is the driver tab and index 1 the merchant tab, and
        // refreshRoleViews styles the tabs by that index.
        TextView driverTab = createTabView("司机 · 接单");
        driverTab.setOnClickListener(new OrderFormClickListener(this, 2));
        LayoutParams driverTabParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        driverTabParams.rightMargin = dp(8);
        tabRow.addView(driverTab, driverTabParams);
        tabs.add(driverTab);

        TextView merchantTab = createTabView("车商 · 发单");
        merchantTab.setOnClickListener(new OrderFormClickListener(this, 3));
        tabRow.addView(merchantTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabs.add(merchantTab);

        content.addView(roleCard, bottomMarginParams());

        // Empty container whose visibility follows the driver role; refreshRoleViews shows it for
        // drivers and hides it for merchants.
        driverSection = LayoutHelper.orientedLayout(context, VERTICAL);
        content.addView(driverSection, bottomMarginParams());

        LinearLayout publishCard = new LinearLayout(context);
        publishCard.setOrientation(VERTICAL);
        publishCard.setBackground(createRoundedBackground(CARD, 14, BORDER));
        publishCard.setPadding(dp(14), dp(14), dp(14), dp(14));
        TextView publishTitle = new TextView(context);
        publishTitle.setText("发布运单");
        publishTitle.setTextColor(INK);
        publishTitle.setTypeface(Typeface.DEFAULT_BOLD);
        publishTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        publishCard.addView(publishTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        fromInput = createInput("出发地，例如 上海嘉定", InputType.TYPE_CLASS_TEXT);
        publishCard.addView(fromInput, topMarginParams(10));
        toInput = createInput("目的地，例如 杭州萧山", InputType.TYPE_CLASS_TEXT);
        publishCard.addView(toInput, topMarginParams(8));

        LinearLayout numberRow = new LinearLayout(context);
        numberRow.setOrientation(HORIZONTAL);
        publishCard.addView(numberRow, topMarginParams(8));
        distanceInput = createInput("公里数", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LayoutParams distanceParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        distanceParams.rightMargin = dp(8);
        numberRow.addView(distanceInput, distanceParams);
        priceInput = createInput("报价（元）", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        numberRow.addView(priceInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        carTypeInput = createInput("车型，例如 4.2米货车", InputType.TYPE_CLASS_TEXT);
        publishCard.addView(carTypeInput, topMarginParams(8));
        phoneInput = createInput("联系电话（留空则用账号手机号）", InputType.TYPE_CLASS_PHONE);
        publishCard.addView(phoneInput, topMarginParams(8));
        wechatInput = createInput("微信号（选填，接单后司机可见）", InputType.TYPE_CLASS_TEXT);
        publishCard.addView(wechatInput, topMarginParams(8));
        remarkInput = createInput("备注，例如 装卸货时间", InputType.TYPE_CLASS_TEXT);
        publishCard.addView(remarkInput, topMarginParams(8));

        publishButton = createActionButton("立即发布运单", true);
        publishButton.setOnClickListener(new OrderFormClickListener(this, 1));
        publishCard.addView(publishButton, topMarginParams(14));

        TextView publishHelp = new TextView(context);
        publishHelp.setText("发布后附近司机将实时收到推送，命中关键词会语音播报。");
        publishHelp.setTextColor(MUTED);
        publishHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        publishCard.addView(publishHelp, topMarginParams(10));
        // The publish card doubles as merchantSection, so hiding it for drivers hides the whole
        // publish form.
        merchantSection = publishCard;
        content.addView(merchantSection, bottomMarginParams());

        LinearLayout listHead = new LinearLayout(context);
        listHead.setOrientation(HORIZONTAL);
        listHead.setGravity(Gravity.CENTER_VERTICAL);
        listHead.setPadding(dp(4), dp(8), dp(4), dp(6));
        TextView listTitle = new TextView(context);
        listTitle.setText("实时运单");
        listTitle.setTextColor(INK);
        listTitle.setTypeface(Typeface.DEFAULT_BOLD);
        listTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        listHead.addView(listTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        countText = new TextView(context);
        countText.setTextColor(MUTED);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams countParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        countParams.leftMargin = dp(8);
        listHead.addView(countText, countParams);
        refreshButton = createActionButton("刷新", false);
        refreshButton.setOnClickListener(new OrderFormClickListener(this, 0));
        listHead.addView(refreshButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.addView(listHead, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(VERTICAL);
        content.addView(listContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Applies the role restored above, then tells any location listener the current state; no
        // listener can be set yet from inside the constructor, so that call does nothing here.
        refreshRoleViews();
        notifyLocationStatus();
        loadClaimedCache();
        // With no fetched data this renders only what is already local: cached claimed orders for
        // a driver, otherwise the empty-list placeholder.
        renderOrders(null, false);
    }

    /**
     * Whole numbers print without decimals and others with one decimal in a fixed locale, for
     * example 120.0 gives "120" and 3.25 gives "3.3"; values of 1e9 or more in size take the
     * decimal path even when whole.
     */
    public static String formatNumber(double value) {
        if (value == Math.floor(value) && Math.abs(value) < 1E09) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.CHINA, "%.1f", Double.valueOf(value));
    }

    /**
     * Replaces the list with a login-expired message only for an OrderApiException with code 401;
     * any other error leaves the list untouched.
     */
    public static void showSessionExpired(DispatchController controller, Throwable error) {
        if (error instanceof OrderApiException && ((OrderApiException) error).code == 401) {
            controller.showPlaceholder("登录已过期，请重新登录");
        }
    }

    // On 401 the token is refreshed once and the reconnect happens quickly; otherwise the delay doubles up to 30s.
    public static void onSocketClosed(DispatchController controller, WebSocket session, Response response) {
        // A close from an older session must not clear a newer socket, so the field is reset only
        // when it still holds this session.
        if (controller.socket == session) {
            controller.socket = null;
        }
        controller.connecting = false;
        // After the controller is deactivated the close only resets state, and no reconnect is
        // scheduled.
        if (!controller.active) {
            return;
        }
        // A missing response, as on a network failure, counts as not unauthorized and takes the
        // backoff path.
        boolean unauthorized = response != null && response.code() == 401;
        if (unauthorized) {
            if (!controller.refreshingToken && controller.apiClient != null) {
                controller.refreshingToken = true;
                new Thread(new TokenRefreshTask(controller, 0), "load-order-refresh").start();
            }
        } else {
            // Starting from 2000 ms, successive non-401 closes wait 4000, 8000, 16000 and then
            // 30000 ms, since 32000 is capped to 30000.
            controller.retryDelayMs = Math.min(controller.retryDelayMs * 2, 30000);
        }
        // Removing any pending retry first ensures that at most one retry is queued, however many
        // closes arrive.
        controller.handler.removeCallbacks(controller.retryTask);
        controller.handler.postDelayed(controller.retryTask, unauthorized ? 600L : controller.retryDelayMs);
    }

    // Ordinal of an order status: open, claimed, cancelled, anything else.
    public static int statusRank(JSONObject order) {
        // A missing status counts as "open", so such an order ranks 0 together with open ones.
        String status = order.optString("status", "open");
        if ("open".equals(status)) {
            return 0;
        }
        if ("claimed".equals(status)) {
            return 1;
        }
        if ("cancelled".equals(status)) {
            return 2;
        }
        return 3;
    }

    /**
     * A null or empty value is ignored; any other unknown value becomes "driver". Only a real
     * change is saved and triggers a reload.
     */
    public void setRole(String roleValue) {
        if (roleValue == null || roleValue.isEmpty()) {
            return;
        }
        String newRole = "merchant".equals(roleValue) ? "merchant" : "driver";
        if (newRole.equals(role)) {
            return;
        }
        role = newRole;
        prefs.edit().putString(PREF_ROLE, newRole).apply();
        // Old-role orders are dropped and the signature cleared, so the next render cannot be
        // skipped as unchanged and shows no stale cards.
        orders.clear();
        lastSignature = null;
        refreshRoleViews();
        renderOrders(null, false);
        // The immediate render above shows the cache or the placeholder, then this fetch replaces
        // it with the new role's list.
        refreshOrders();
    }

    /**
     * Reads the claimed-order cache; malformed JSON throws in the JSONArray constructor before
     * anything is added, so the list ends up either fully loaded or empty.
     */
    public final void loadClaimedCache() {
        claimedOrders.clear();
        String raw = prefs.getString("load_claimed_orders_cache", "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) claimedOrders.add(object);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Idempotent: a second call while active, or any call without a logged-in client, does
     * nothing.
     */
    public final void onLoggedIn() {
        if (active) {
            return;
        }
        if (apiClient == null || !apiClient.isLoggedIn()) {
            return;
        }
        active = true;
        // Location is started only when the user preference and an OS permission both allow it, so
        // the first fetch may go out without coordinates.
        if (isLocationEnabled() && hasLocationPermission() && !locationActive) {
            startLocation();
        }
        connectSocket();
        refreshOrders();
    }

    /**
     * Builds the fetch path from current state, for example
     * "/api/load/mine?limit=100&lat=1.5&lng=2.5&radiusKm=30"; without a fix it is just the limit
     * plus radiusKm.
     */
    public final void refreshOrders() {
        if (apiClient == null) {
            return;
        }
        // Without stored tokens the list shows a login prompt and no request is queued.
        if (apiClient.getSessionStore().loadTokens() == null) {
            showPlaceholder("请先登录后使用运单大厅");
            return;
        }
        StringBuilder path = new StringBuilder("/api/load/mine?limit=100");
        if (hasLocation && isLocationEnabled()) {
            path.append("&lat=").append(latitude).append("&lng=").append(longitude);
        }
        path.append("&radiusKm=").append(radiusKm);
        // The single-thread executor runs fetches strictly one after another, so a slow earlier
        // fetch cannot finish after a later one.
        listExecutor.execute(new LoadHallTask(this, path.toString(), 2));
    }

    public final void connectSocket() {
        // Prevents a parallel connection: nothing happens while inactive, while a connect is in
        // flight, or while a socket is still held.
        if (!active || connecting || socket != null) {
            return;
        }
        AuthTokens tokens = apiClient == null ? null : apiClient.getSessionStore().loadTokens();
        if (tokens == null) {
            showPlaceholder("请先登录后使用运单大厅");
            return;
        }
        // Set before the socket is created; onSocketClosed clears it again, which unblocks the
        // next connect.
        connecting = true;
        Request.Builder requestBuilder = new Request.Builder();
        String accessToken = tokens.accessToken;
        StringBuilder wsUrl = new StringBuilder(ElverenApiClient.serverUrl("wss://service.example/api/load/ws?token="));
        String encodedToken = "";
        try {
            // The access token is URL-encoded for the query string; if encoding throws, the URL
            // carries an empty token.
            encodedToken = URLEncoder.encode(accessToken, "UTF-8");
        } catch (Exception ignored) {
        }
        wsUrl.append(encodedToken);
        // Coordinates are added only with a fix and the location preference on; radiusKm is always
        // added, as in refreshOrders.
        if (hasLocation && isLocationEnabled()) {
            wsUrl.append("&lat=").append(latitude).append("&lng=").append(longitude);
        }
        wsUrl.append("&radiusKm=").append(radiusKm);
        requestBuilder.url(wsUrl.toString());
        Request request = requestBuilder.build();
        MainThreadCallback listener = new MainThreadCallback(this, 1);
        // The socket is stored as soon as it is created, before it is open, so the guard above
        // also blocks reconnects during the handshake.
        socket = socketClient.newWebSocket(request, listener);
    }

    /**
     * Maps known server error codes, read from the exception message, to user toasts; any other
     * error, or a non-API error, shows the caller's fallback text.
     */
    public final void showError(Throwable error, String fallback) {
        if (error instanceof OrderApiException) {
            OrderApiException apiError = (OrderApiException) error;
            if (apiError.code == 401) {
                toast("登录状态已失效，请重新登录");
                return;
            }
            String code = apiError.getMessage() == null ? "" : apiError.getMessage();
            if ("too_many_open_orders".equals(code)) {
                toast("进行中的运单已达 10 条，请先处理");
                return;
            }
            // For a taken or missing order, the signature is cleared before refetching, so the
            // list is rebuilt even if the new data matches the old fingerprint.
            if ("order_taken".equals(code)) {
                toast("手慢了，该运单已被接单");
                lastSignature = null;
                refreshOrders();
                return;
            }
            if ("order_not_found".equals(code)) {
                toast("运单不存在或已结束");
                lastSignature = null;
                refreshOrders();
                return;
            }
            if ("missing_address".equals(code)) {
                toast("请填写出发地和目的地");
                return;
            }
            if ("too_many_requests".equals(code)) {
                toast("操作太频繁，请稍后再试");
                return;
            }
        }
        toast(fallback);
    }

    /**
     * Does nothing when newRole equals the current role; the local role is not changed here, since
     * the body and target role are passed to RoleUpdateTask on its own thread.
     */
    public final void requestRole(String newRole) {
        if (apiClient != null && !newRole.equals(role)) {
            JSONObject body = new JSONObject();
            try {
                body.put("role", newRole);
            } catch (Exception ignored) {
            }
            new Thread(new RoleUpdateTask(this, body, newRole, 0), "load-order-role").start();
        }
    }

    /**
     * Comparing with the stored value stops a programmatic setChecked to the same state from
     * saving again and showing a toast.
     */
    public final void onListenToggled(boolean enabled) {
        if (enabled == prefs.getBoolean(PREF_ORDER_LISTEN, true)) {
            return;
        }
        prefs.edit().putBoolean(PREF_ORDER_LISTEN, enabled).apply();
        toast(enabled ? "已开启听单，附近新运单将语音播报"
                : "已关闭听单，暂停运单播报与弹窗");
    }

    /**
     * Edits the matching order object in place and stops at the first match; nothing is rendered
     * here, but the changed status alters the signature, so the next renderOrders redraws.
     */
    public final void markCancelled(String orderId) {
        if (orderId == null || orderId.isEmpty()) {
            return;
        }
        for (int i = 0; i < orders.size(); i++) {
            JSONObject object = (JSONObject) orders.get(i);
            if (orderId.equals(object.optString("id", ""))) {
                try {
                    object.put("status", "cancelled");
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }

    /**
     * Replaces an existing order with the same id, or appends a new one; an order without an id is
     * ignored so it cannot pile up as duplicates.
     */
    public final void upsertOrder(JSONObject incoming) {
        String id = incoming.optString("id", "");
        if (id.isEmpty()) {
            return;
        }
        for (int i = 0; i < orders.size(); i++) {
            JSONObject existing = (JSONObject) orders.get(i);
            if (id.equals(existing.optString("id", ""))) {
                orders.set(i, incoming);
                return;
            }
        }
        orders.add(incoming);
    }

    /**
     * With replace true and data given, claim alerts are raised first and orders is then replaced
     * wholesale; otherwise the current orders and claimed cache are just re-rendered.
     */
    public final void renderOrders(JSONArray fetchedOrders, boolean replace) {
        if (fetchedOrders != null && replace) {
            for (int i = 0; i < fetchedOrders.length(); i++) {
                JSONObject object = fetchedOrders.optJSONObject(i);
                if (object == null || !object.optBoolean("mine", false)) {
                    continue;
                }
                if (!"claimed".equals(object.optString("status", ""))) {
                    continue;
                }
                // A missing or unparseable claimedAt gives 0, and such orders are still passed to
                // notifyClaimed.
                long claimedAt = parseIsoMillis(object.optString("claimedAt", ""));
                // Only recent claims alert: a claim 5 minutes old is 300000 ms, within 600000, so
                // it alerts, while a claim 11 minutes old is skipped. notifyClaimed also drops ids
                // it has already announced.
                if (claimedAt <= 0L || (System.currentTimeMillis() - claimedAt) <= 600000L) {
                    notifyClaimed(object);
                }
            }
            // Null entries in the fetched array are dropped, so later code can cast every element
            // to JSONObject.
            orders.clear();
            for (int i = 0; i < fetchedOrders.length(); i++) {
                JSONObject object = fetchedOrders.optJSONObject(i);
                if (object != null) orders.add(object);
            }
        }

        // Each order adds "id|status|claimedBy|mine|taken;", for example "a1|open||0|0;". Fields
        // outside this set, such as price or remark, do not trigger a redraw.
        StringBuilder signatureBuilder = new StringBuilder();
        ArrayList merged = mergedOrders();
        for (int i = 0; i < merged.size(); i++) {
            JSONObject object = (JSONObject) merged.get(i);
            signatureBuilder.append(object.optString("id", ""))
                    .append('|').append(object.optString("status", ""))
                    .append('|').append(object.optString("claimedBy", ""))
                    .append('|').append(object.optBoolean("mine", false) ? '1' : '0')
                    .append('|').append(object.optBoolean("taken", false) ? '1' : '0')
                    .append(';');
        }
        String signature = signatureBuilder.toString();
        // An unchanged fingerprint skips the rebuild entirely, so the count text and cards stay as
        // they were.
        if (lastSignature != null && signature.equals(lastSignature)) {
            return;
        }
        lastSignature = signature;

        // A fresh merged copy is sorted, so sorting never reorders the orders field itself.
        ArrayList visible = mergedOrders();
        Collections.sort(visible, COMPARATOR);
        if (countText != null) countText.setText(visible.size() + " 条");

        // An empty list gets a placeholder, while the count still updates to show zero.
        if (visible.isEmpty()) {
            showPlaceholder("暂无运单，保持在线，有新运单会立即提醒");
            return;
        }
        listContainer.removeAllViews();
        for (int i = 0; i < visible.size(); i++) {
            JSONObject order = (JSONObject) visible.get(i);
            listContainer.addView(
                    createOrderView(order),
                    bottomMarginParams()
            );
        }
    }

    /**
     * A merchant sees only server orders; a driver also sees cached claimed orders whose id is not
     * already in the server list, so server data wins on an id clash.
     */
    public final ArrayList mergedOrders() {
        ArrayList merged = new ArrayList(orders);
        if (!"driver".equals(role)) {
            return merged;
        }
        // Duplicate check is a nested linear scan, costing orders times claimed entries, which
        // stays small at the fetch limit of 100.
        for (int i = 0; i < claimedOrders.size(); i++) {
            JSONObject object = (JSONObject) claimedOrders.get(i);
            String id = object.optString("id", "");
            boolean duplicate = false;
            for (int j = 0; j < merged.size(); j++) {
                if (id.equals(((JSONObject) merged.get(j)).optString("id", ""))) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                merged.add(object);
            }
        }
        return merged;
    }

    /**
     * Builds one card: a status badge and age, the route, a summary line, matched keywords, a
     * remark, contact details, and a claim or cancel button for open orders.
     */
    private LinearLayout createOrderView(JSONObject order) {
        Context context = getContext();
        boolean mine = order.optBoolean("mine", false);
        String status = order.optString("status", "open");
        // A server claimedByMe flag wins; without it, a claimed order that is not mine but carries
        // a phone is treated as claimed by this driver.
        boolean claimedByMe = order.optBoolean("claimedByMe",
                !mine && "claimed".equals(status)
                        && order.optString("phone", "").length() > 0);
        ArrayList hits = matchKeywords(order);
        String id = order.optString("id", "");

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setBackground(createRoundedBackground(CARD, 14, BORDER));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView statusBadge = new TextView(context);
        // 状态：待接单 / 已被接单(车商自己视角) / 我接的单(司机视角) / 已接单 / 已取消 / 已过期
        String statusText = "open".equals(status)
                ? (mine ? "我的运单" : "待接单")
                : ("claimed".equals(status)
                ? (mine ? "已被接单" : (claimedByMe ? "我接的单" : "已接单"))
                : ("cancelled".equals(status)
                ? "已取消"
                : ("expired".equals(status) ? "已过期" : status)));
        // The label comes from the nested choice above; an unknown status is shown as its raw
        // text.
        statusBadge.setText(statusText);
        statusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Open orders use the accent style, the merchant's own claimed orders use the warning
        // style, and everything else is muted.
        statusBadge.setTextColor("open".equals(status) ? ACCENT
                : ("claimed".equals(status) && mine ? WARN : MUTED));
        statusBadge.setBackground(createRoundedBackground("open".equals(status) ? ACCENT_SOFT
                : ("claimed".equals(status) && mine ? WARN_SOFT : SCREEN), 8, 0));
        statusBadge.setPadding(dp(8), dp(3), dp(8), dp(3));
        top.addView(statusBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView age = new TextView(context);
        long createdAt = parseIsoMillis(order.optString("createdAt", ""));
        String ageText;
        // A missing or unparseable createdAt leaves the age blank instead of showing an age
        // measured from the epoch.
        if (createdAt <= 0L) {
            ageText = "";
        } else {
            // Integer division truncates: 90 minutes is 5400000 ms, at least an hour but under a
            // day, so it shows 5400000 / 3600000 = 1 hour.
            long elapsedMillis = System.currentTimeMillis() - createdAt;
            if (elapsedMillis < 60000L) ageText = "刚刚";
            else if (elapsedMillis < 3600000L) ageText = (elapsedMillis / 60000L) + "分钟前";
            else if (elapsedMillis < 86400000L) ageText = (elapsedMillis / 3600000L) + "小时前";
            else ageText = (elapsedMillis / 86400000L) + "天前";
        }
        age.setText(ageText);
        age.setTextColor(MUTED);
        age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        age.setGravity(Gravity.END);
        top.addView(age, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        card.addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView route = new TextView(context);
        route.setText(order.optString("fromAddr", "未知")
                + " → " + order.optString("toAddr", "未知"));
        route.setTextColor(INK);
        route.setTypeface(Typeface.DEFAULT_BOLD);
        route.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        card.addView(route, topMarginParams(8));

        TextView tags = new TextView(context);
        tags.setText(buildSummary(order));
        tags.setTextColor(MUTED);
        tags.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        card.addView(tags, topMarginParams(6));

        // The keyword line is shown only when at least one configured keyword appears in the order
        // text.
        if (!hits.isEmpty()) {
            TextView alert = new TextView(context);
            alert.setText("命中关键词：" + TextUtils.join("、", hits));
            alert.setTextColor(WARN);
            alert.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            card.addView(alert, topMarginParams(6));
        }

        String remark = order.optString("remark", "");
        if (remark.length() > 0) {
            TextView remarkView = new TextView(context);
            remarkView.setText("备注：" + remark);
            remarkView.setTextColor(INK);
            remarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            remarkView.setMaxLines(2);
            card.addView(remarkView, topMarginParams(6));
        }

        TextView contact = new TextView(context);
        String contactText;
        String publisher = order.optString("publisherName", "");
        if (publisher.isEmpty()) publisher = "货主";
        // The contact line depends on the viewer: the publisher sees the claiming driver, the
        // claiming driver sees the publisher's phone and optional WeChat, and anyone else sees the
        // publisher and any public phone.
        if (mine) {
            String claimedByName = order.optString("claimedByName", "");
            String claimedPhone = order.optString("claimedPhone", "");
            contactText = "claimed".equals(order.optString("status", "open"))
                    ? ("接单司机："
                    + (claimedByName.isEmpty() ? "未知" : claimedByName)
                    + (claimedPhone.isEmpty() ? "" : " · 电话 " + claimedPhone))
                    : "等待司机接单";
        } else if (claimedByMe) {
            // 司机视角：已接单，显示货主联系方式
            String claimedPhone = order.optString("phone", "");
            String claimedWechat = order.optString("wechat", "");
            contactText = "货主：" + publisher
                    + " · 电话 " + claimedPhone
                    + (claimedWechat.isEmpty() ? "" : " · 微信 " + claimedWechat);
        } else {
            String pubPhone = order.optString("publisherPhone", "");
            contactText = "发布人：" + publisher
                    + (pubPhone.isEmpty() ? "" : " · " + pubPhone);
        }
        contact.setText(contactText);
        contact.setTextColor(INK);
        contact.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        card.addView(contact, topMarginParams(6));

        // The whole card is clickable with the order object passed to the listener, separate from
        // the action buttons added below.
        card.setOnClickListener(new ClickDispatcher(this, order, 1));

        // Only open orders get a button: the publisher's own gets cancel, with OrderActionListener
        // mode 1, and other users' get claim, with mode 0. Claimed, cancelled or expired orders
        // get none.
        if ("open".equals(status) && mine) {
            TextView cancel = createActionButton("取消运单", false);
            cancel.setOnClickListener(new OrderActionListener(this, id, 1));
            card.addView(cancel, topMarginParams(12));
        } else if ("open".equals(status) && !mine) {
            TextView claim = createActionButton("立即接单", true);
            claim.setOnClickListener(new OrderActionListener(this, id, 0));
            card.addView(claim, topMarginParams(12));
        }
        return card;
    }

    /**
     * Joins only the positive or non-empty parts with " · ", for example tripKm 120, priceYuan
     * 800.5, no car type and distanceKm 3.2 give "120公里 · 报价800.5元 · 距您3.2公里".
     */
    public static String buildSummary(JSONObject order) {
        StringBuilder summary = new StringBuilder();
        double tripKm = order.optDouble("tripKm", 0);
        if (tripKm > 0) summary.append(formatNumber(tripKm)).append("公里");
        double price = order.optDouble("priceYuan", 0);
        if (price > 0) {
            if (summary.length() > 0) summary.append(" · ");
            summary.append("报价").append(formatNumber(price)).append("元");
        }
        String carType = order.optString("carType", "");
        if (carType.length() > 0) {
            if (summary.length() > 0) summary.append(" · ");
            summary.append(carType);
        }
        double distanceKm = order.optDouble("distanceKm", 0);
        if (distanceKm > 0) {
            if (summary.length() > 0) summary.append(" · ");
            summary.append("距您").append(formatNumber(distanceKm)).append("公里");
        }
        return summary.toString();
    }

    /**
     * Returns epoch milliseconds for text that Instant.parse accepts; null, empty or invalid text
     * yields 0, which callers treat as unknown.
     */
    public static long parseIsoMillis(String value) {
        long millis = 0L;
        if (value != null && !value.isEmpty()) {
            try {
                millis = Instant.parse(value).toEpochMilli();
            } catch (Exception ignored) {
            }
        }
        return millis;
    }

    /**
     * Returns each configured keyword, trimmed, at most once and in keyword order, when it occurs
     * as a case-sensitive substring of the order's addresses, car type or remark.
     */
    public final ArrayList matchKeywords(JSONObject order) {
        ArrayList hits = new ArrayList();
        List keywords = KeywordStore.loadKeywords(getContext());
        if (keywords.isEmpty()) {
            return hits;
        }
        // Fields are joined with spaces, so a keyword without a space cannot match across two
        // fields.
        String haystack = order.optString("fromAddr", "")
                + " " + order.optString("toAddr", "")
                + " " + order.optString("carType", "")
                + " " + order.optString("remark", "");
        for (int i = 0; i < keywords.size(); i++) {
            String word = String.valueOf(keywords.get(i)).trim();
            if (word.length() > 0 && haystack.contains(word) && !hits.contains(word)) {
                hits.add(word);
            }
        }
        return hits;
    }

    /**
     * Alerts the publisher once per order id when their order is claimed, by voice and popup as
     * each preference allows; orders that are not mine or not claimed are ignored.
     */
    public final void notifyClaimed(JSONObject order) {
        if (!order.optBoolean("mine", false)) {
            return;
        }
        if (!"claimed".equals(order.optString("status", ""))) {
            return;
        }
        String orderId = order.optString("id", "");
        // The stored id list is parsed only once per controller, so alertedIds carries over
        // between app runs.
        if (!claimAlertsLoaded) {
            claimAlertsLoaded = true;
            String raw = prefs.getString("load_claim_alerted_ids", "");
            if (raw != null && !raw.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(raw);
                    for (int i = 0; i < array.length(); i++) {
                        String storedId = array.optString(i, "");
                        if (!storedId.isEmpty()) alertedIds.add(storedId);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // An order with an empty id bypasses this check and is never recorded, so it alerts on
        // every call.
        if (!orderId.isEmpty() && alertedIds.contains(orderId)) {
            return;
        }
        if (!orderId.isEmpty()) {
            alertedIds.add(orderId);
            // Caps memory at 120 ids by evicting the oldest; with 121 ids stored, the first one
            // inserted is removed.
            while (alertedIds.size() > 120) {
                alertedIds.remove(alertedIds.iterator().next());
            }
            // The whole set is written back on every new alert, so the stored copy matches memory
            // after each one.
            JSONArray array = new JSONArray();
            Iterator iterator = alertedIds.iterator();
            while (iterator.hasNext()) {
                array.put(String.valueOf(iterator.next()));
            }
            prefs.edit().putString("load_claim_alerted_ids", array.toString()).apply();
        }

        String driverName = order.optString("claimedByName", "");
        String driverPhone = order.optString("claimedPhone", "");
        String route = order.optString("fromAddr", "") + "到" + order.optString("toAddr", "");
        // Voice and popup are independent and both default to on; both use the same route text
        // built from the addresses.
        if (prefs.getBoolean(PREF_ORDER_VOICE, true)) {
            StringBuilder text = new StringBuilder();
            text.append("您发布的运单已被接单，").append(route)
                    .append("，接单司机").append(driverName.isEmpty() ? "未知" : driverName);
            if (!driverPhone.isEmpty()) text.append("，电话").append(driverPhone);
            VoiceGate.enqueue(getContext(), text.toString());
        }
        if (prefs.getBoolean(PREF_ORDER_POPUP, true)) {
            StringBuilder content = new StringBuilder();
            content.append("接单司机：").append(driverName.isEmpty() ? "未知" : driverName);
            if (!driverPhone.isEmpty()) content.append("\n电话：").append(driverPhone);
            DialogHelper.show(getContext(), "运单已被接单 · " + route, content.toString());
        }
    }

    /**
     * Pushes the current fix to the server as a {"type":"location","lat","lng","radiusKm"}
     * message, but only with an open socket, a fix and the location preference on.
     */
    public final void sendLocation() {
        // Reading the socket once into a local keeps the null check and the send on the same
        // object, even if the field is cleared meanwhile.
        WebSocket current = socket;
        if (current == null || !hasLocation || !isLocationEnabled()) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "location");
            message.put("lat", latitude);
            message.put("lng", longitude);
            message.put("radiusKm", radiusKm);
            // Send failures are ignored; the next fix or the next connect URL carries the location
            // again.
            current.send(message.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Registers every enabled provider among GPS, network and passive; each provider's last known
     * fix is applied in that order, so the one kept is from the last provider that had one.
     */
    public final void startLocation() {
        if (locationActive || !hasLocationPermission()) {
            return;
        }
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Marked active before any provider is tried, so a later call returns early even if every
        // registration below failed.
        locationActive = true;
        String[] providers = new String[] {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        };
        for (String provider : providers) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) onLocationChanged(last);
                // Updates come at most every 20 s and only after 200 m of movement, and are
                // delivered on the main looper.
                manager.requestLocationUpdates(
                        provider,
                        20000L,
                        200f,
                        locationListener,
                        Looper.getMainLooper()
                );
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears the flag before asking the manager to remove updates, so a later startLocation can
     * register again even if the removal throws.
     */
    public final void stopLocation() {
        if (!locationActive) {
            return;
        }
        locationActive = false;
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            manager.removeUpdates(locationListener);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Either fine or coarse location is enough to count as permitted.
     */
    public final boolean hasLocationPermission() {
        Context context = getContext();
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This is the user's in-app switch, default on, and is separate from the OS permission checked
     * above.
     */
    public final boolean isLocationEnabled() {
        return prefs.getBoolean(PREF_ORDER_LOCATION, true);
    }

    /**
     * Saves the switch, then starts or stops updates; when turned on with an existing fix, that
     * fix is sent at once without waiting for a new one.
     */
    public void setLocationEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_ORDER_LOCATION, enabled).apply();
        if (enabled) {
            startLocation();
            if (hasLocation) sendLocation();
        } else {
            stopLocation();
        }
        notifyLocationStatus();
    }

    public void setLocationStatusListener(Runnable listener) {
        locationStatusListener = listener;
    }

    public final void notifyLocationStatus() {
        if (locationStatusListener != null) locationStatusListener.run();
    }

    /**
     * A fix at exactly 0,0 is treated as no fix and dropped; an accepted fix updates the state,
     * notifies the listener and is pushed over the socket.
     */
    public final void onLocationChanged(Location location) {
        if (location == null) return;
        double nextLatitude = location.getLatitude();
        double nextLongitude = location.getLongitude();
        if (nextLatitude == 0.0 && nextLongitude == 0.0) {
            return;
        }
        latitude = nextLatitude;
        longitude = nextLongitude;
        hasLocation = true;
        notifyLocationStatus();
        sendLocation();
    }

    /**
     * Applies the role to the views: tab 0 is highlighted for a driver and tab 1 for a merchant,
     * and the driver section, publish form and refresh button are shown to match.
     */
    public final void refreshRoleViews() {
        boolean driver = "driver".equals(role);
        for (int i = 0; i < tabs.size(); i++) {
            styleTab((TextView) tabs.get(i), driver ? i == 0 : i == 1);
        }
        if (driverSection != null) {
            driverSection.setVisibility(driver ? VISIBLE : GONE);
        }
        if (merchantSection != null) {
            merchantSection.setVisibility(driver ? GONE : VISIBLE);
        }
        // Manual refresh is offered only to drivers.
        if (refreshButton != null) {
            refreshButton.setVisibility(driver ? VISIBLE : GONE);
        }
    }

    /**
     * Replaces the list with one centred message card; it does nothing while listContainer is
     * unset.
     */
    private void showPlaceholder(String text) {
        if (listContainer == null) {
            return;
        }
        listContainer.removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText(text);
        placeholder.setTextColor(MUTED);
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(dp(16), dp(28), dp(16), dp(28));
        placeholder.setBackground(createRoundedBackground(CARD, 14, BORDER));
        listContainer.addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The active parameter only selects the highlighted style and hides the controller's field of
     * the same name inside this method.
     */
    public final void styleTab(TextView tab, boolean active) {
        if (tab == null) {
            return;
        }
        tab.setTextColor(active ? ACCENT : MUTED);
        tab.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tab.setBackground(createRoundedBackground(active ? ACCENT_SOFT : CARD,
                12,
                active ? ACCENT : BORDER));
    }

    public final TextView createTabView(String text) {
        TextView tab = new TextView(getContext());
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tab.setPadding(dp(10), dp(9), dp(10), dp(9));
        styleTab(tab, false);
        return tab;
    }

    public final EditText createInput(String hint, int inputType) {
        EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setInputType(inputType);
        input.setSingleLine(true);
        input.setBackground(createRoundedBackground(0xFFF7F9FA, 10, BORDER));
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        return input;
    }

    public final TextView createActionButton(String text, boolean primary) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        button.setTextColor(primary ? CARD : ACCENT);
        button.setBackground(createRoundedBackground(primary ? ACCENT : ACCENT_SOFT,
                12,
                primary ? ACCENT : BORDER));
        return button;
    }

    /**
     * Rounded rectangle with the radius in dp; a strokeColor of 0 means no border, as used by the
     * status badge.
     */
    public final GradientDrawable createRoundedBackground(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    public final LinearLayout.LayoutParams topMarginParams(int topDp) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    public final LinearLayout.LayoutParams bottomMarginParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        return params;
    }

    /**
     * Converts dp to pixels and truncates, for example a density of 2.75 turns 10 dp into 27.5 and
     * then 27 px.
     */
    public final int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Any failure to show the toast is swallowed, so an error message can never crash the caller.
     */
    public final void toast(String text) {
        try {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

}
