/*
 * Runs the load-order hall (MainActivity.loadHall) and LoadOrderDetailActivity against
 * ReplacementServer, which useAsAppServer makes the app's server. setUp registers the app's user
 * through ElverenApiClient, then adds a merchant and a driver on the server. Their actions are
 * direct HTTP calls made with server-issued tokens, while the app's side is driven by clicks on
 * its views. Results reach the screen through the hall's socket and background list fetches. So
 * tests poll with waitFor, which idles the main looper between checks, and they read the screen as
 * the texts of all its TextViews.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.elveren.alert.LoadOrderDetailActivity;
import com.elveren.alert.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import keystore.FakeAndroidKeyStore;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import server.Accounts;
import server.ReplacementServer;

/** The load-order hall and the order detail page against the replacement server; the app's user is one side. */
@RunWith(RobolectricTestRunner.class)
public class LoadHallTest {
    /**
     * The route line the hall shows for an order from publish; it is built from that order's
     * fromAddr and toAddr.
     */
    private static final String ROUTE = "上海嘉定 → 杭州萧山";
    private ReplacementServer server;
    private Accounts.User me;
    private Accounts.User merchant;
    private Accounts.User driver;
    private DispatchController hall;

    @Before
    public void setUp() throws Exception {
        // Must come before ElverenApiClient is built, because its session store encrypts tokens
        // through the Android keystore.
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        // Registering through the app's own client stores tokens, so MainActivity opens already
        // signed in as me.
        new ElverenApiClient(RuntimeEnvironment.getApplication())
                .authenticate("/api/auth/register", "13800000001", "secret1", "Android", "");
        me = server.accounts.user("13800000001");
        merchant = server.accounts.addUser("13900000002", "secret1", "member");
        driver = server.accounts.addUser("13700000003", "secret1", "member");
    }

    @After
    public void tearDown() throws Exception {
        // hall.active is cleared before the socket is closed with normal code 1000. Waiting for
        // socket to go null lets the hall finish its close handling before the server shuts down.
        if (hall != null && hall.socket != null) {
            hall.active = false;
            hall.socket.close(1000, null);
            waitFor(() -> hall.socket == null);
        }
        server.shutdown();
    }

    @Test
    public void publishedOrderReachesDriverListLive() throws Exception {
        openHall();
        // Drops the calls made while the hall was opening, so the assertion below sees only what
        // the publish caused.
        server.calls.clear();

        publish(merchant);

        waitFor(() -> texts(hall.listContainer).contains(ROUTE));
        assertTrue(texts(hall.listContainer).contains("立即接单"));
        // The order must have arrived over the socket, because no list fetch happened after the
        // publish.
        assertFalse("pushed, not fetched", server.calls.contains("GET /api/load/mine"));
    }

    @Test
    public void merchantPublishesAndIsAlertedWhenClaimed() throws Exception {
        // The claim alert appears as DialogHelper.overlayView, so the overlay permission is
        // needed.
        ShadowSettings.setCanDrawOverlays(true);
        openHall();
        // Switches the hall to the merchant role; the next line waits until hall.role shows the
        // switch.
        click(hall, "车商 · 发单");
        waitFor(() -> "merchant".equals(hall.role));
        hall.fromInput.setText("上海嘉定");
        hall.toInput.setText("杭州萧山");
        click(hall, "立即发布运单");
        waitFor(() -> server.loadHall.orders.size() == 1 && texts(hall.listContainer).contains(ROUTE));

        // The claim is made only once the server counts the app's user as listening; a claim made
        // earlier could be pushed before anyone listens.
        waitFor(() -> !hall.connecting && server.loadHall.listening(me));
        call(driver, "POST", "/api/load/claim", new JSONObject().put("id", server.loadHall.orders.get(0).id));

        // Both must show: the overlay banner and the list entry in its claimed state. The banner's
        // last text must end with the driver's phone.
        waitFor(() -> DialogHelper.overlayView != null && texts(hall.listContainer).contains("已被接单"));
        List<String> banner = texts(DialogHelper.overlayView);
        assertTrue(banner.toString(), banner.contains("运单已被接单 · 上海嘉定到杭州萧山"));
        assertTrue(banner.toString(), banner.get(banner.size() - 1).endsWith("电话：" + driver.phone));
    }

    @Test
    public void olderListAnswerDoesNotUndoClaim() throws Exception {
        openHall();
        click(hall, "车商 · 发单");
        waitFor(() -> "merchant".equals(hall.role));
        // The server holds its answer to the next list request (the one the publish triggers)
        // until this latch is counted down. holdNextList turning null shows the server took the
        // latch.
        CountDownLatch publishListAnswer = new CountDownLatch(1);
        server.loadHall.holdNextList.set(publishListAnswer);
        hall.fromInput.setText("上海嘉定");
        hall.toInput.setText("杭州萧山");
        click(hall, "立即发布运单");
        waitFor(() -> server.loadHall.holdNextList.get() == null);

        // The claim comes while the publish's list answer is still held, so the claim's newer list
        // can reach the hall first.
        call(driver, "POST", "/api/load/claim", new JSONObject().put("id", server.loadHall.orders.get(0).id));
        waitFor(() -> texts(hall.listContainer).contains("已被接单"));
        // The claim frame's list request may be answered first; the publish's older answer comes after it.
        long claimListAnswered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() >= claimListAnswered);
        // Releases the older list answer, made before the claim; the hall must not let it
        // overwrite the claimed state.
        publishListAnswer.countDown();
        long publishListAnswered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() >= publishListAnswered);

        waitFor(() -> texts(hall.listContainer).contains("已被接单"));
        // Seeing the waiting-for-driver status here would mean the older answer replaced the newer
        // one.
        assertFalse(texts(hall.listContainer).contains("等待司机接单"));
    }

    @Test
    public void secondClaimGetsOrderTaken() throws Exception {
        openHall();
        String id = publish(merchant);
        waitFor(() -> texts(hall.listContainer).contains(ROUTE));
        // The driver claims the order first, so the app user's click below loses the race and must
        // get the order-taken toast.
        call(driver, "POST", "/api/load/claim", new JSONObject().put("id", id));

        click(hall.listContainer, "立即接单");

        waitFor(() -> "手慢了，该运单已被接单".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelledOrderLeavesDriverList() throws Exception {
        openHall();
        String id = publish(merchant);
        waitFor(() -> texts(hall.listContainer).contains(ROUTE));

        // The merchant cancels the order over HTTP; the hall must drop it from the list without
        // being clicked.
        call(merchant, "POST", "/api/load/cancel", new JSONObject().put("id", id));

        waitFor(() -> !texts(hall.listContainer).contains(ROUTE));
        // With the only order gone, the list shows its empty-state text.
        assertTrue(texts(hall.listContainer).contains("暂无运单，保持在线，有新运单会立即提醒"));
    }

    @Test
    public void detailPageClaimsThenDialsAndCopiesWechat() throws Exception {
        // The merchant publishes the order, so the app's user sees it as a driver and can claim
        // it.
        LoadOrderDetailActivity detail = openDetail(publish(merchant));
        waitFor(() -> texts(root(detail)).contains("立即接单"));

        click(root(detail), "立即接单");

        // The merchant's contact details, including the wechat id from publish, appear only after
        // the claim succeeds.
        waitFor(() -> texts(root(detail)).contains("微信：wx_merchant"));
        assertEquals("接单成功", ShadowToast.getTextOfLatestToast());
        assertEquals(me, server.loadHall.orders.get(0).claimer);
        click(root(detail), "拨打电话");
        // The dial button starts ACTION_DIAL with a tel: URI for the merchant's phone; it is not
        // ACTION_CALL.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + merchant.phone, dial.getDataString());
        click(root(detail), "添加微信");
        // The wechat button copies the id to the clipboard as the first item of the primary clip.
        ClipboardManager clipboard = detail.getSystemService(ClipboardManager.class);
        assertEquals("wx_merchant", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void detailPageCancelsOwnOrder() throws Exception {
        // The order belongs to the app's own user, so the page offers the cancel button.
        LoadOrderDetailActivity detail = openDetail(publish(me));
        waitFor(() -> texts(root(detail)).contains("取消运单"));

        click(root(detail), "取消运单");

        waitFor(() -> texts(root(detail)).contains("已取消"));
        assertEquals("运单已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("cancelled", server.loadHall.orders.get(0).status);
    }

    private void openHall() throws Exception {
        // setup() takes the activity through create, start and resume, which opens the hall's
        // socket and its first list fetch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hall = activity.loadHall;
        // Ready means the socket is open and no longer connecting, the server has the user as a
        // listener, and the first list was requested.
        waitFor(() -> hall.socket != null && !hall.connecting && server.loadHall.listening(me)
                && server.calls.contains("GET /api/load/mine"));
        // The first list answer is shown before a test goes on, so it can't drop an order pushed after it was made.
        hall.listExecutor.submit(() -> { }).get();
        // Runs on the main thread what the list task posted, so the first list is on screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoadOrderDetailActivity openDetail(String id) throws Exception {
        // The extra carries only the order id, so the page must get the rest from the server; this
        // is why the tests wait for its buttons.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadOrderDetailActivity.class)
                .putExtra("load_order_json", new JSONObject().put("id", id).toString());
        return Robolectric.buildActivity(LoadOrderDetailActivity.class, intent).setup().get();
    }

    private String publish(Accounts.User user) throws Exception {
        JSONObject order = new JSONObject().put("fromAddr", "上海嘉定").put("toAddr", "杭州萧山")
                .put("tripKm", 180).put("priceYuan", 900).put("wechat", "wx_merchant");
        // Returns the new order's id from the server's answer, found under order.id.
        return call(user, "POST", "/api/load/orders", order).getJSONObject("order").getString("id");
    }

    private JSONObject call(Accounts.User user, String method, String path, JSONObject body) throws Exception {
        // The server issues a fresh access token for each call, so the merchant and the driver
        // never sign in.
        String token = server.accounts.issueTokens(user).getString("accessToken");
        Request request = new Request.Builder().url(server.url() + path).header("Authorization", "Bearer " + token)
                .method(method, RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        // The response is closed by try-with-resources; its body is parsed as JSON whatever the
        // status code.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    private static View root(LoadOrderDetailActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s. The main looper is idled before each check, so results
        // posted from background threads reach the views first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 10 s");
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Texts are collected depth first in child order; the claim test takes the banner's last
        // entry, so it relies on this order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void click(View view, String text) {
        // Clicks the first view, depth first, whose text equals text exactly, then idles so the
        // click's posted work runs.
        View found = find(view, text);
        if (found == null) throw new AssertionError("no view with text " + text);
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Matches whole text only: the search returns null for a substring match and for a view
        // that is not a TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
