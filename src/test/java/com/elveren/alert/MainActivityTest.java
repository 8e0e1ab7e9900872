/*
 * Drives MainActivity through its own views against a ReplacementServer that the app uses as its
 * backend. Most tests first store a session by calling ElverenApiClient.authenticate directly, so
 * the activity starts logged in. Buttons are found and clicked by their visible text. Network work
 * finishes on other threads and comes back through the main looper, so await polls a condition
 * while idling that looper. Assertions check both the screen and the server's recorded state:
 * calls, accounts, orders and shared items. setUp prepares the keystore, server and FileProvider
 * cache, and tearDown destroys whatever activity the test left and shuts the server down.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.time.Instant;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import keystore.FakeAndroidKeyStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.Accounts;
import server.Payments;
import server.ReplacementServer;
import unnamed.AlertRecord;
import unnamed.ElverenApiClient;
import unnamed.ExecutorHolder;
import unnamed.KeywordStore;
import unnamed.SessionTask;

/**
 * The launcher and the account: start, register, logout, and a session lost at profile refresh; the
 * home page's alert history.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The account phone used for registration; the profile page later shows it masked, keeping the
     * first three and last four digits.
     */
    private static final String PHONE = "13812345678";
    private ReplacementServer server;
    /**
     * Kept in a field so tearDown can destroy the activity, including one rebuilt partway through
     * a test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Installed before any ElverenApiClient is built, since the stored session is read through
        // a client in every test.
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        // FileProvider caches its roots statically per authority; an earlier test's cache dir is gone.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so reflection has to make it accessible before the map
        // can be read and cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        // The controller is null when a test never launched an activity; otherwise the activity is
        // taken down through the normal lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and shown on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private ElverenApiClient storedSession() {
        // A fresh client reads the persisted session each time, so isLoggedIn reflects what is
        // stored rather than any in-memory state.
        return new ElverenApiClient(RuntimeEnvironment.getApplication());
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        // Failing with the missing text is clearer than a NullPointerException on performClick.
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first match. isShown requires the view and all its
        // ancestors to be visible, so a label on a hidden page is never matched.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // The app's network work runs on its executors and comes back through the main looper.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep, about 10 seconds: each sleep lets executor threads
        // finish and each idle runs the callbacks they posted. The final assertTrue reports a
        // timeout as a failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The group names of the cards on the home list. */
    private static List<String> homeCards(MainActivity main) {
        // The result follows this fixed array order, not the order on screen, so the expected
        // lists in assertions must use the same order.
        List<String> groups = new ArrayList<>();
        for (String group : new String[] {"物流一群", "建材群"}) {
            if (find(main.homeList, group) != null) groups.add(group);
        }
        return groups;
    }

    @Test
    public void homeAlertsFilterSearchMarkAndClear() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A session is stored before launch, so the activity opens on the home page.
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        // Record "b" has both boolean flags set and "a" has neither. That is why the first filter
        // leaves only a's group and the second leaves only b's.
        KeywordStore.addAlert(context, new AlertRecord("b", "建材群", "明天装货", List.of("装货"), Instant.now(), true, true, "王五", ""));
        KeywordStore.addAlert(context, new AlertRecord("a", "物流一群", "冷链到货", List.of("冷链"), Instant.now(), false, false, "张三", ""));
        MainActivity main = launch();
        View home = main.pages.get("home");
        assertEquals(List.of("物流一群", "建材群"), homeCards(main));

        click(home, "未读");
        assertEquals(List.of("物流一群"), homeCards(main));
        click(home, "收藏");
        assertEquals(List.of("建材群"), homeCards(main));
        click(home, "全部");
        // The search runs after the all filter is restored; "冷链" matches only record a, so one
        // card remains.
        main.homeSearchInput.setText("冷链");
        click(home, "搜索");
        assertEquals(List.of("物流一群"), homeCards(main));

        // After marking read, the unread filter shows nothing, so the mark reached a, the only
        // unread record.
        click(home, "标记已读");
        click(home, "未读");
        assertEquals(List.of(), homeCards(main));

        // Clearing empties the store itself as well as the list, and switching the filter back
        // does not reload any cards.
        click(home, "清空缓存");
        click(home, "全部");
        assertEquals(0, KeywordStore.loadAlerts(context).size());
        assertEquals(List.of(), homeCards(main));
    }

    @Test
    public void shareFeedShowsAnotherUsersMatchOnMyKeywords() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        // The keyword is set on the server side. The other user's shared item contains it, so it
        // should appear in this user's feed with a total of 1.
        server.accounts.user(PHONE).keywords = List.of("冷链");
        String other = server.accounts.addUser("13900000000", "secret2", "member").id;
        server.mainScreen.shared.add(new JSONObject().put("authorId", other).put("createdAt", Instant.now().toString())
                .put("groupName", "物流一群").put("content", "冷链车求货").put("senderName", "张三").put("senderPhone", ""));
        MainActivity main = launch();

        click(main.navBar, "共享");

        await(() -> find(main.sharedMessageList, "物流一群") != null);
        assertEquals("1", main.shareTotalText.getText().toString());
    }

    @Test
    public void keywordsSavedInSettingsReachTheServer() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        MainActivity main = launch();
        click(main.navBar, "设置");
        // Newline-separated input is saved as two keywords in their input order; the equals check
        // below depends on that order.
        main.keywordInput.setText("冷链\n装货");

        click(main.pages.get("settings"), "保存关键词");

        // Saving is asynchronous, so the server's copy of the user is polled until it matches.
        await(() -> List.of("冷链", "装货").equals(server.accounts.user(PHONE).keywords));
    }

    @Test
    public void shareSwitchTurnsSharingOnAtTheServer() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        MainActivity main = launch();
        click(main.navBar, "共享");

        // Turning the switch on opens a confirmation dialog. Only its positive button sends the
        // PUT and stores "share_enabled".
        main.shareSwitch.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> server.calls.contains("PUT /api/me/share"));
        assertTrue(main.getSharedPreferences("elveren_preferences", 0).getBoolean("share_enabled", false));
    }

    @Test
    public void startsOnLoginView() {
        MainActivity main = launch();

        // With no stored session the activity starts on the login view, with the navigation bar
        // and home page hidden.
        assertEquals(View.VISIBLE, main.loginView.getVisibility());
        assertEquals(View.GONE, main.navBar.getVisibility());
        assertEquals(View.GONE, main.pages.get("home").getVisibility());
    }

    @Test
    public void registerThroughLoginViewReachesHomeWithSessionStored() throws Exception {
        MainActivity main = launch();
        main.phoneInput.setText(PHONE);
        main.passwordInput.setText("secret1");

        click(main.loginView, "注册");

        await(() -> main.pages.get("home").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.loginView.getVisibility());
        assertTrue(storedSession().isLoggedIn());
        assertEquals(PHONE, server.accounts.user(PHONE).phone);
        // A heartbeat call follows login, so the logged-in session is in use right away.
        await(() -> server.calls.contains("POST /api/heartbeat"));
        click(main.navBar, "我的");
        await(() -> "138****5678".contentEquals(main.accountPhone.getText()));
    }

    @Test
    public void refusedLoginStaysOnLoginViewWithTheReason() throws Exception {
        server.accounts.addUser(PHONE, "secret1", "user");
        MainActivity main = launch();
        main.phoneInput.setText(PHONE);

        click(main.loginView, "登录");
        // An empty password is refused locally and the toast appears at once, so no await is
        // needed here.
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());

        main.passwordInput.setText("wrong");
        click(main.loginView, "登录");
        // A wrong password reaches the server; its refusal reason is shown as a toast, the login
        // view stays visible, and no session is stored.
        await(() -> "认证失败：手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.loginView.getVisibility());
        assertFalse(storedSession().isLoggedIn());
    }

    @Test
    public void logoutButtonReturnsToLoginView() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.pages.get("home").getVisibility());

        click(main.navBar, "我的");
        click(main.pages.get("mine"), "退出登录");

        await(() -> main.loginView.getVisibility() == View.VISIBLE);
        assertFalse(storedSession().isLoggedIn());
        assertEquals("未登录", main.accountPhone.getText().toString());
        // Logout also stops the heartbeat: the executor holder behind heartbeatHolder reports that
        // it is no longer running.
        assertFalse(((ExecutorHolder) main.heartbeatHolder.getValue()).running);
    }

    @Test
    public void sessionLostAtProfileRefreshForcesLoginView() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        // The server drops every token of the account: the refresh at start is refused.
        server.accounts.signOut(server.accounts.user(PHONE));

        MainActivity main = launch();

        await(() -> main.loginView.getVisibility() == View.VISIBLE);
        assertFalse(storedSession().isLoggedIn());
        // The refresh call was made and refused, and the stored session was cleared as a result.
        assertTrue(server.calls.contains("POST /api/auth/refresh"));
    }

    // ---- Membership, payments, after-sale group, invite and update check ----

    private MainActivity launchLoggedIn() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        MainActivity main = launch();
        // Waiting for the trial status means the start-up profile refresh has finished before the
        // test goes on.
        await(() -> main.membershipText.getText().toString().startsWith("会员状态：试用"));
        click(main.navBar, "我的");
        return main;
    }

    // The profile refresh run on the UI thread, so its answer is applied before it returns.
    private static void refreshProfile(MainActivity main) {
        new SessionTask(1, main).run();
    }

    private static boolean latestDialogTitled(String title) {
        // The isShowing check keeps an earlier, dismissed dialog with the same title from
        // counting; the latest dialog is null until one has been created.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
    }

    @Test
    public void buyingMembershipOpensThePayPageAndOnlyAPaidOrderExtendsIt() throws Exception {
        MainActivity main = launchLoggedIn();
        // A fresh account has no keywords, so the summary shows 0 of 5.
        assertTrue(main.settingsSummary.getText().toString().startsWith("关键词 0/5 个"));

        click(main.pages.get("mine"), "开通月会员");

        // Buying creates an order on the server and opens its pay URL in another activity; the
        // wait lasts until that activity start is recorded.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Payments.Order order = server.payments.orders.get(0);
        assertEquals("wxpay", order.type);
        assertEquals(server.payments.payUrl(order), shadowOf(main).getNextStartedActivity().getDataString());
        // A refresh while the order is unpaid leaves the membership on trial, so opening the pay
        // page alone extends nothing.
        refreshProfile(main);
        assertTrue(main.membershipText.getText().toString().startsWith("会员状态：试用"));
        // Paid while the app is away on the pay page; coming back fetches the profile again.
        controller.pause().stop();
        server.payments.markPaid(order.id);
        controller.restart().resume();
        await(() -> main.membershipText.getText().toString().startsWith("会员状态：月会员"));
        // Paying a monthly order moves the stored expiry more than 29 days past now.
        assertTrue(KeywordStore.loadMembership(main).expiresAt.isAfter(Instant.now().plus(Duration.ofDays(29))));
    }

    @Test
    public void afterSaleGroupNeedsAPaidUnexpiredMembership() throws Exception {
        MainActivity main = launchLoggedIn();
        Accounts.User user = server.accounts.user(PHONE);

        click(main.pages.get("mine"), "售后群");
        // A trial user is refused with a toast.
        assertEquals("开通月会员后可添加售后群", ShadowToast.getTextOfLatestToast());
        user.plan = "monthly";
        user.expiresAt = Instant.now().minus(Duration.ofDays(1));
        refreshProfile(main);
        // The toast is reset so the next assertion sees a newly shown toast rather than the
        // earlier one.
        ShadowToast.reset();
        click(main.pages.get("mine"), "售后群");
        assertEquals("开通月会员后可添加售后群", ShadowToast.getTextOfLatestToast());
        // An expired monthly plan is also refused, and the group is never requested from the
        // server, so the check uses the membership already on the device.
        assertFalse(server.calls.contains("GET /api/me/after-sale-group"));

        user.expiresAt = Instant.now().plus(Duration.ofDays(30));
        refreshProfile(main);
        click(main.pages.get("mine"), "售后群");
        await(() -> latestDialogTitled("售后群二维码"));
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the QR dialog's view opens another dialog, which must be a different dialog and
        // showing.
        shadowOf(qr).getView().performClick();
        assertTrue(ShadowDialog.getLatestDialog() != qr && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsItOnceInstallsAreAllowed() throws Exception {
        MainActivity main = launchLoggedIn();
        controller.windowFocusChanged(true);

        click(main.pages.get("mine"), "检查更新");
        // At the server's default version the check reports that the app is up to date. Raising
        // versionCode to 2 makes the next check offer version "2.0".
        await(() -> ShadowToast.showedToast("当前已是最新版本"));
        server.mainScreen.versionCode = 2;
        server.mainScreen.versionName = "2.0";
        click(main.pages.get("mine"), "检查更新");
        await(() -> latestDialogTitled("发现新版本 2.0"));
        Button update = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);

        // Without install permission, the first click opens the unknown-sources settings page and
        // enqueues no download.
        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(0, shadowOf(main.getSystemService(DownloadManager.class)).getRequestCount());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // The same button, clicked again once installs are allowed, enqueues one download whose
        // URL is built from the server URL and the version name.
        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager.Request download = shadowOf(main.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(server.url() + "/download/elveren-2.0.apk", shadowOf(download).getUri().toString());
        assertEquals("已开始下载，请在通知栏点击安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteLinkIsCopiedAndSharedAndItsCodeIsSentAtRegister() throws Exception {
        MainActivity main = launchLoggedIn();
        Accounts.User inviter = server.accounts.user(PHONE);
        String link = server.url() + "/invite/" + inviter.inviteCode;

        click(main.pages.get("mine"), "复制邀请链接");
        // The copied text contains the invite link made from the server URL and the user's invite
        // code.
        assertTrue(main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains(link));
        click(main.pages.get("mine"), "分享邀请海报");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started activity is a chooser that wraps the real share intent in EXTRA_INTENT: a
        // PNG poster whose text contains the link.
        Intent poster = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", poster.getType());
        assertTrue(poster.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        click(main.pages.get("mine"), "退出登录");
        await(() -> main.loginView.getVisibility() == View.VISIBLE);
        // The old activity is torn down before a new one is built from a VIEW intent carrying the
        // link; reassigning the field lets tearDown destroy the new one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        MainActivity invited = controller.get();
        invited.phoneInput.setText("13900000000");
        invited.passwordInput.setText("secret2");
        // Idling lets the new activity handle the incoming link before the register click.
        shadowOf(Looper.getMainLooper()).idle();
        click(invited.loginView, "注册");
        await(() -> invited.pages.get("home").getVisibility() == View.VISIBLE);
        // The server records the inviter on the new account and raises the inviter's count to 1.
        assertEquals(inviter.id, server.accounts.user("13900000000").invitedBy);
        assertEquals(1, inviter.inviteCount);
    }
}
