/*
 * Tests PricingActivity against the server from ReplacementServer, which is started and made the
 * app's server. Every test begins with a freshly registered account. Each test builds the activity
 * and then polls with await until the activity's server check has landed. It then asserts on
 * toasts, the price views, the intent the page starts, or the server's recorded calls and orders.
 * The user object held in user is the server's own record, so setting its plan and expiresAt
 * before building the page changes what the server reports to it.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;
import keystore.FakeAndroidKeyStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.Accounts;
import server.Payments;
import server.ReplacementServer;
import unnamed.ElverenApiClient;

/** The renewal page's membership gate: it is re-checked on the server before anything can be paid. */
@RunWith(RobolectricTestRunner.class)
public class PricingActivityTest {
    private static final String PHONE = "13812345678";
    private ReplacementServer server;
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        // Installed before any ElverenApiClient is created, in every setUp.
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        // Registers through the app's own client, so the page finds stored session tokens when a
        // test builds it; a new account starts on a trial plan.
        new ElverenApiClient(RuntimeEnvironment.getApplication()).authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        // The server-side record for PHONE; tests change its fields directly.
        user = server.accounts.user(PHONE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls at most 500 times, sleeping 20 ms and then draining the main looper, so work posted
     * back from background threads runs; that is about 10 s of sleep before the final assert fails
     * the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. A match whose performClick
     * returns false does not stop the search, so later siblings are still tried.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void trialMembershipClosesThePageAndPayIsRefused() throws Exception {
        PricingActivity page = Robolectric.buildActivity(PricingActivity.class).setup().get();

        // With the default trial plan the page closes itself once the server check answers, and
        // the latest toast reports the expired membership.
        await(page::isFinishing);
        assertEquals("会员已过期，价格页面已关闭", ShadowToast.getTextOfLatestToast());
        // The button is clicked after the page has finished; the toast asks to try again later,
        // and no order is ever posted to the server.
        click(page.getWindow().getDecorView(), "微信支付续费");
        assertEquals("正在校验会员状态，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("POST /api/payments/orders"));
    }

    @Test
    public void paidMembershipKeepsThePageWithPrices() throws Exception {
        user.plan = "monthly";
        // Twenty days ahead, so the server reports a paid, unexpired monthly plan.
        user.expiresAt = Instant.now().plus(Duration.ofDays(20));
        PricingActivity page = Robolectric.buildActivity(PricingActivity.class).setup().get();

        // Both the refresh flag and the monthly price prefix are waited for, since the price text
        // is set only after the server answers.
        await(() -> page.isRefreshing && page.priceText.getText().toString().startsWith("月会员 ¥"));
        assertFalse(page.isFinishing());
        assertEquals("月会员 ¥" + server.payments.price(user), page.priceText.getText().toString());
        // The expiry is shown as a local date in the system time zone, after the plan name.
        assertTrue(page.detailText.getText().toString().endsWith("当前套餐：月会员，"
                + user.expiresAt.atZone(ZoneId.systemDefault()).toLocalDate() + " 到期"));
    }

    @Test
    public void payButtonOpensTheUnpaidOrdersPayPage() throws Exception {
        user.plan = "monthly";
        Instant paidUntil = Instant.now().plus(Duration.ofDays(20));
        user.expiresAt = paidUntil;
        PricingActivity page = Robolectric.buildActivity(PricingActivity.class).setup().get();
        await(() -> page.isRefreshing);

        // Clicking the second pay option creates one order on the server, which the next lines
        // read from the order list.
        click(page.getWindow().getDecorView(), "支付宝续费");
        // Peek leaves the started intent in place, so getNextStartedActivity below still returns
        // it.
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Payments.Order order = server.payments.orders.get(0);
        assertEquals("alipay", order.type);
        assertEquals(server.payments.payUrl(order), shadowOf(page).getNextStartedActivity().getDataString());
        // Opening the pay URL does not complete the order: it stays pending and the membership
        // expiry is untouched.
        assertEquals("pending", order.status);
        assertEquals(paidUntil, user.expiresAt);
    }
}
