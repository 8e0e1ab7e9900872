/*
 * Tests ChatPanel inside MainActivity against the server, with a second user connected on a raw
 * OkHttp WebSocket. That socket sends frames built like the app's. Each frame carries type "send",
 * content sealed with AesGcmEncryptor, a kind, and a fresh cid. The socket stores every frame it
 * receives, so the test can decrypt the other client's copies with open(). The panel is opened by
 * clicking the activity's 论坛 and then 聊天 buttons. waitFor moves the main looper's clock forward
 * between real sleeps, so both posted delayed work and network threads make progress.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.elveren.alert.MainActivity;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import keystore.FakeAndroidKeyStore;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.Accounts;
import server.ReplacementServer;

/** The chat hall panel against the replacement server, with a second client on a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatHallTest {
    private ReplacementServer server;
    private Accounts.User other;
    private WebSocket otherSocket;
    /**
     * Copy-on-write because the socket's listener thread adds frames while the test thread
     * iterates them.
     */
    private final List<JSONObject> otherReceived = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private ChatPanel panel;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        // The app's own user, registered through its client so MainActivity starts with a session.
        new ElverenApiClient(RuntimeEnvironment.getApplication())
                .authenticate("/api/auth/register", "13800000001", "secret1", "Android", "");
        // The second user is created on the server and given tokens directly, without the app's
        // client.
        other = server.accounts.addUser("13900000002", "secret1", "member");
        String token = server.accounts.issueTokens(other).getString("accessToken");
        Request request = new Request.Builder().url(server.url() + "/api/forum/chat/ws?token=" + token + "&nickname=老王").build();
        otherSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    // Frames that are not JSON are dropped.
                    otherReceived.add(new JSONObject(text));
                } catch (Exception ignored) {
                }
            }
        });
        // Waits for the first frame from the server, so the socket is open before a test sends
        // anything.
        waitFor(() -> !otherReceived.isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        otherSocket.close(1000, null);
        // Torn down only when a test built the activity.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void historyOnOpenAndTextBothWays() throws Exception {
        sendAsOther("开会前的消息");
        // Sent before the panel opens, so it can reach the panel only through history.
        waitFor(() -> server.chat.messages.size() == 1);
        openChat();
        waitFor(() -> texts(panel.messageList).contains("开会前的消息"));
        waitFor(() -> "已连接".contentEquals(panel.connectionText.getText()));

        panel.inputEdit.setText("大家好");
        panel.sendButton.performClick();
        waitFor(() -> received("大家好") != null);
        // optBoolean defaults to true, so a copy without the "mine" field fails as well.
        assertFalse("the other client's copy is not its own", received("大家好").optBoolean("mine", true));
        assertEquals("e2e", received("大家好").getString("kind"));

        sendAsOther("欢迎");
        waitFor(() -> texts(panel.messageList).contains("欢迎"));
        // The server also echoes the message back to its sender, and the panel still shows it only
        // once.
        assertEquals("shown once despite the server's echo", 1, count(texts(panel.messageList), "大家好"));

        // Left and opened again: a message sent meanwhile shows, each message once and in order.
        click(panel, "返回");
        sendAsOther("离开后的消息");
        // Four stored messages: the two sent before, the panel's own, and this one.
        waitFor(() -> server.chat.messages.size() == 4);
        openChat();
        waitFor(() -> texts(panel.messageList).contains("离开后的消息"));
        List<String> sent = List.of("开会前的消息", "大家好", "欢迎", "离开后的消息");
        List<String> shown = new ArrayList<>(texts(panel.messageList));
        // retainAll keeps list order and drops every other label, so the equality checks both
        // order and duplicates.
        shown.retainAll(sent);
        assertEquals(sent, shown);
    }

    @Test
    public void imageAndVoiceMessagesArriveDecrypted() throws Exception {
        openChat();
        waitFor(() -> "已连接".contentEquals(panel.connectionText.getText()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 24 PNG; its width is checked after decryption.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        sendAsOther(new JSONObject().put("t", "img").put("d", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)), "e2e-media");
        // 600 zero bytes sent as audio; "s" is 3, and the label the panel shows is built from that
        // same value.
        sendAsOther(new JSONObject().put("t", "aud").put("d", Base64.encodeToString(new byte[600], Base64.NO_WRAP)).put("s", 3), "e2e-media");

        waitFor(() -> texts(panel.messageList).contains(ChatPanel.audioLabel(3)));
        // The decoded image is stored as the ImageView's tag.
        waitFor(() -> imageTag(panel.messageList) instanceof Bitmap);
        assertEquals(32, ((Bitmap) imageTag(panel.messageList)).getWidth());
    }

    @Test
    public void loadMorePagesBackAboveShownMessages() throws Exception {
        for (int i = 1; i <= 60; i++) sendAsOther("第" + i + "条");
        waitFor(() -> server.chat.messages.size() == 60);
        openChat();
        // 60 messages with pages of 50: the first page holds 第11条 to 第60条, so 第10条 is absent until
        // one more page is loaded.
        waitFor(() -> texts(panel.messageList).contains("第60条"));
        assertFalse(texts(panel.messageList).contains("第10条"));
        assertTrue(panel.loadMoreText.isShown());

        panel.loadMoreText.performClick();
        waitFor(() -> texts(panel.messageList).contains("第10条"));
        List<String> bubbles = new ArrayList<>();
        for (String text : texts(panel.messageList)) if (text.startsWith("第")) bubbles.add(text);
        assertEquals(60, bubbles.size());
        assertEquals("第1条", bubbles.get(0));
        assertEquals("第60条", bubbles.get(59));
        // The second page brought 第1条 to 第10条, and with nothing older left the load-more link is
        // hidden.
        assertFalse("no older page left", panel.loadMoreText.isShown());
    }

    @Test
    public void olderPagesPastTheRowCapStayShown() throws Exception {
        for (int i = 1; i <= 401; i++) sendAsOther("第" + i + "条");
        waitFor(() -> server.chat.messages.size() == 401);
        openChat();
        // 401 messages: the first page holds 第352条 to 第401条.
        waitFor(() -> texts(panel.messageList).contains("第352条"));
        // Seven pages of 50 fill the 400 rows; the eighth brings the first message.
        for (int page = 1; page < 8; page++) {
            panel.loadMoreText.performClick();
            // Each page reaches back 50 further: page 1 ends at 第302条 and page 7 at 第2条.
            String oldest = "第" + (352 - 50 * page) + "条";
            waitFor(() -> texts(panel.messageList).contains(oldest));
        }
        panel.loadMoreText.performClick();
        // The eighth load brings only 第1条; the hidden link marks that no older page is left.
        waitFor(() -> !panel.loadMoreText.isShown());
        assertTrue("the page just loaded is kept", texts(panel.messageList).contains("第1条"));
    }

    @Test
    public void handshake401RefreshesTokenAndReconnectsAtOnce() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity's startup profile call completes before the tokens expire, so the expired
        // token is met first at the chat handshake.
        waitFor(() -> server.calls.contains("GET /api/me"));
        server.accounts.expireAccessTokens();
        // Robolectric's uptime clock, moved by the looper idling in waitFor, so the bound below
        // counts looper time, not wall time.
        long opened = SystemClock.uptimeMillis();
        openChat();
        waitFor(() -> "已连接".contentEquals(panel.connectionText.getText()));
        assertTrue(server.calls.contains("POST /api/auth/refresh"));
        // At least two handshakes: the refused one and the retry after the refresh.
        assertTrue("the handshake was tried again", server.calls.stream().filter(c -> c.equals("GET /api/forum/chat/ws")).count() >= 2);
        assertTrue("retried after 400 ms, not after the 4 s backoff", SystemClock.uptimeMillis() - opened < 2000);
    }

    @Test
    public void peerChannelCarriesMultiChunkMessageWithoutServer() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ChatPanel a = new ChatPanel(main, main.getRepository(), new MainActivityTask2(main, 1));
        ChatPanel b = new ChatPanel(main, main.getRepository(), new MainActivityTask2(main, 1));
        for (ChatPanel p : new ChatPanel[]{a, b}) {
            // Set before the loop threads start; each loop stores its bound port in localPort,
            // which the next line waits on.
            p.peerDiscovery.running = true;
            new Thread(new P2pSocketLoop(p.peerDiscovery, 0)).start();
        }
        waitFor(() -> a.peerDiscovery.localPort > 0 && b.peerDiscovery.localPort > 0);
        PeerAddresses toB = new PeerAddresses("b");
        toB.hosts.add("127.0.0.1");
        toB.port = b.peerDiscovery.localPort;
        // Taken under a's lock, since a's loop thread reads the peer map.
        synchronized (a.peerDiscovery.lock) {
            a.peerDiscovery.peers.put("b", toB);
        }
        // 500 characters, 1500 bytes in UTF-8.
        String text = "长".repeat(500);
        a.inputEdit.setText(text);
        a.sendText();

        waitFor(() -> texts(b.messageList).contains(text));
        // Empty once b has acknowledged everything a sent.
        waitFor(() -> a.peerDiscovery.pendingAcks.isEmpty());
        // Neither panel ever opened a server socket, so the text can only have gone over the peer
        // channel.
        assertTrue("no server socket was used", a.session == null && b.session == null);
        a.disconnect();
        b.disconnect();
    }

    /**
     * Reuses the activity when a test has already built one.
     */
    private void openChat() {
        if (controller == null) controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main.getWindow().getDecorView(), "论坛");
        click(main.getWindow().getDecorView(), "聊天");
        panel = main.chatPanel;
    }

    private void sendAsOther(String text) throws Exception {
        sendAsOther(new JSONObject().put("v", 1).put("t", "text").put("m", text), "e2e");
    }

    private void sendAsOther(JSONObject plain, String kind) throws Exception {
        // The content is sealed with the app's key; a new cid is generated for each send.
        otherSocket.send(new JSONObject().put("type", "send").put("content", AesGcmEncryptor.encrypt(plain.toString()))
                .put("kind", kind).put("cid", PeerDiscovery.generateId()).toString());
    }

    /**
     * Returns the first non-null tag of any ImageView, depth-first.
     */
    private static Object imageTag(View view) {
        if (view instanceof ImageView) return view.getTag();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Object tag = imageTag(((ViewGroup) view).getChildAt(i));
                if (tag != null) return tag;
            }
        }
        return null;
    }

    // The other client's copy of a message whose decrypted text is the given one.
    private JSONObject received(String text) {
        for (JSONObject frame : otherReceived) {
            JSONObject message = frame.optJSONObject("message");
            // open yields null on failure, and equals(null) is false, so frames that cannot be
            // decrypted never match.
            if (message != null && text.equals(open(message.optString("content")))) return message;
        }
        return null;
    }

    /**
     * The envelope is base64 of a 12-byte nonce followed by the ciphertext and a 128-bit tag. The
     * decrypted JSON's "m" field is returned. Any failure returns null, and a payload without "m"
     * gives an empty string.
     */
    private static String open(String envelope) {
        try {
            byte[] sealed = Base64.decode(envelope, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesGcmEncryptor.getKey(), "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            return new JSONObject(new String(cipher.doFinal(sealed, 12, sealed.length - 12), "UTF-8")).optString("m");
        } catch (Exception e) {
            return null;
        }
    }

    private static int count(List<String> texts, String text) {
        int n = 0;
        for (String t : texts) if (t.equals(text)) n++;
        return n;
    }

    /**
     * Throws when no shown view has the text, then drains the main looper so the click's posted
     * work runs.
     */
    private static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Only shown views match, so a hidden view with the same text is passed over.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, not that of its parents.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    // The panel's delayed work (history 600 ms after open) runs as the looper's clock moves on.
    private static void waitFor(BooleanSupplier condition) {
        // At least 20 ms of real sleep per round allows at most 500 rounds in the 10 s, which
        // moves the looper clock forward by up to 25 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
