/*
 * Drives AdminActivity under Robolectric against an in-process replacement server, asserting both
 * on visible views and on the server's recorded state. Each test starts from fresh accounts and a
 * fake Android key store. It logs in through the real login button and advances the activity's
 * background executor and main looper together with settle(). UI lookups go by exact displayed
 * text, so the assertions depend on the screen's wording.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;
import server.ReplacementServer;
import unnamed.ElverenApiClient;

/** The administrator screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    /**
     * One account with role "admin" and one with role "user", both created in setUp.
     */
    private static final String ADMIN = "13800000000";
    private static final String MEMBER = "13900000001";
    private ReplacementServer server;
    private ActivityController<AdminActivity> controller;
    private AdminActivity admin;

    @Before
    public void setUp() throws Exception {
        // The key store fake is installed before any client or activity touches stored
        // credentials.
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        server.accounts.addUser(ADMIN, "admin123", "admin");
        server.accounts.addUser(MEMBER, "member123", "user");
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null when a test never reached start(), so only started activities are
        // torn down.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(AdminActivity.class).setup();
        admin = controller.get();
        settle();
    }

    /** Runs the executor's queued work and the UI posts it makes until both are quiet. */
    private void settle() throws Exception {
        // Each round blocks on an empty task submitted to admin.executor, then drains the main
        // looper. A background call plus the UI post it makes settle in one round, and six rounds
        // allow chains of about that depth.
        for (int i = 0; i < 6; i++) {
            admin.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void logIn(String phone, String password) throws Exception {
        start();
        admin.phoneInput.setText(phone);
        admin.passwordInput.setText(password);
        // Login is done through the on-screen button so the activity's own request and role check
        // run.
        click(find(admin.getWindow().getDecorView(), "登录"));
    }

    private void click(View view) throws Exception {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    private void confirm() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The first shown view under root whose text is exactly text. */
    private static View find(View root, String text) {
        // Invisible subtrees are skipped, so a hidden login form is not found after the panels
        // replace it.
        if (root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against any CharSequence, including the spanned text of a
        // TextView.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user card in the users panel that shows this phone. */
    private ViewGroup userCard(String phone) {
        for (int i = 0; i < admin.usersView.getChildCount(); i++) {
            View card = admin.usersView.getChildAt(i);
            // The first card in usersView that contains a view showing the phone wins; null when
            // no card shows it.
            if (find(card, phone) != null) return (ViewGroup) card;
        }
        return null;
    }

    private boolean loginShown() {
        // The login screen counts as shown while a visible view reads exactly "登录".
        return find(admin.getWindow().getDecorView(), "登录") != null;
    }

    @Test
    public void memberIsRefusedAtAdminLogin() throws Exception {
        logIn(MEMBER, "member123");

        // A user-role account gets a failure toast and stays on the login screen with no session.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败："));
        assertTrue(loginShown());
        assertFalse(admin.getSession().isLoggedIn());
    }

    @Test
    public void adminLogsInAndSeesTheUsers() throws Exception {
        logIn(ADMIN, "admin123");

        assertFalse(loginShown());
        assertEquals(View.VISIBLE, admin.usersView.getVisibility());
        assertNotNull(userCard(MEMBER));
        // The summary line counts both accounts created in setUp, with nobody online.
        assertNotNull(find(admin.usersView, "共 2 个账号 · 在线 0 人"));
    }

    @Test
    public void disablingUserReachesServerAndAuditLog() throws Exception {
        logIn(ADMIN, "admin123");

        // Clicking the member card's "禁用" sends the status change and refreshes the card, which
        // then offers "启用".
        click(find(userCard(MEMBER), "禁用"));

        assertEquals("disabled", server.accounts.user(MEMBER).status);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(userCard(MEMBER), "启用"));
        click(admin.auditTab);
        // The audit tab lists the change by its field name.
        assertNotNull(find(admin.auditView, "status"));
    }

    @Test
    public void storedMemberSessionIsLoggedOutAtStart() throws Exception {
        // A separate client on the same application stores a member session before the activity
        // starts. The activity must then reject it at start.
        ElverenApiClient client = new ElverenApiClient(RuntimeEnvironment.getApplication());
        client.authenticate("/api/auth/login", MEMBER, "member123", "Android", "");

        start();

        assertTrue(loginShown());
        assertFalse(admin.getSession().isLoggedIn());
    }

    @Test
    public void lostServerConnectionLogsTheAdminOut() throws Exception {
        logIn(ADMIN, "admin123");
        server.shutdown();
        // The new instance is started without useAsAppServer, and the test relies on the activity
        // no longer reaching a server.
        server = ReplacementServer.start();

        // Advancing the main looper clock 30 seconds runs any delayed checks posted within that
        // window. settle() then finishes the work they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();

        assertTrue(loginShown());
        assertEquals("与服务器的连接已中断，已自动退出管理端", ShadowToast.getTextOfLatestToast());
        assertFalse(admin.getSession().isLoggedIn());
    }

    @Test
    public void roleToggleMakesAnAdminAMember() throws Exception {
        // The member is made an admin directly on the server, so the role button has an admin to
        // demote.
        server.accounts.user(MEMBER).role = "admin";
        logIn(ADMIN, "admin123");

        click(find(userCard(MEMBER), "角色"));
        // The role change waits for the confirmation dialog's positive button.
        confirm();

        assertEquals("member", server.accounts.user(MEMBER).role);
    }

    @Test
    public void paymentSaveSendsTypedDaysAndPrice() throws Exception {
        logIn(ADMIN, "admin123");
        click(admin.paymentTab);

        ((EditText) admin.paymentView.findViewWithTag("planDays")).setText("31");
        ((EditText) admin.paymentView.findViewWithTag("planPrice")).setText("25.5");
        click(find(admin.paymentView, "保存支付与管理设置"));

        assertEquals(31, server.payments.monthlyPlan.getInt("durationDays"));
        // The typed price 25.5 reaches the server as the two-decimal string "25.50".
        assertEquals("25.50", server.payments.monthlyPlan.getString("priceYuan"));
        assertEquals("wxpay", server.payments.settings.getString("defaultType"));
        // Reopening the tab reloads the settings, proving the saved days come back from the
        // server.
        click(admin.paymentTab);
        assertEquals("31", ((EditText) admin.paymentView.findViewWithTag("planDays")).getText().toString());
    }

    @Test
    public void onlyUnpaidOrdersOfferThePaymentQuery() throws Exception {
        ElverenApiClient member = new ElverenApiClient(RuntimeEnvironment.getApplication());
        member.authenticate("/api/auth/login", MEMBER, "member123", "Android", "");
        // An order is created with a member client, then that client logs out. The admin screen
        // then has one unpaid order to list.
        String orderId = member.requestAuthedSafe("POST", "/api/payments/orders",
                new JSONObject().put("planId", "monthly").put("type", "wxpay")).getJSONObject("order").getString("id");
        member.logout();
        logIn(ADMIN, "admin123");
        click(admin.ordersTab);

        click(find(admin.ordersView, "查询支付状态"));
        // The query button issues a POST to the order's query path, and the order stays unpaid.
        assertTrue(server.calls.contains("POST /api/admin/orders/" + orderId + "/query"));
        assertNotNull(find(admin.ordersView, "待支付"));

        server.payments.markPaid(orderId);
        click(find(admin.ordersView, "刷新订单"));
        // After the server marks the order paid and the list is refreshed, the query button is
        // gone for that order.
        assertNotNull(find(admin.ordersView, "已支付"));
        assertNull(find(admin.ordersView, "查询支付状态"));
    }
}
