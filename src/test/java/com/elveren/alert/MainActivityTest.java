package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import keystore.FakeAndroidKeyStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import server.ReplacementServer;
import unnamed.ElverenApiClient;
import unnamed.ExecutorHolder;

/** The launcher and the account: start, register, logout, and a session lost at profile refresh. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PHONE = "13812345678";
    private ReplacementServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private ElverenApiClient storedSession() {
        return new ElverenApiClient(RuntimeEnvironment.getApplication());
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsOnLoginView() {
        MainActivity main = launch();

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
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());

        main.passwordInput.setText("wrong");
        click(main.loginView, "登录");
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
        assertFalse(((ExecutorHolder) main.backgroundExecutor2.getValue()).running);
    }

    @Test
    public void sessionLostAtProfileRefreshForcesLoginView() throws Exception {
        storedSession().authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        // The server drops every token of the account: the refresh at start is refused.
        server.accounts.signOut(server.accounts.user(PHONE));

        MainActivity main = launch();

        await(() -> main.loginView.getVisibility() == View.VISIBLE);
        assertFalse(storedSession().isLoggedIn());
        assertTrue(server.calls.contains("POST /api/auth/refresh"));
    }
}
