/*
 * Implements a chat hall screen as a vertical Android layout with a header, a connection status
 * bar, a scrolling message list and a composer for text, voice and images. open() shows the panel,
 * starts the peer-to-peer socket loop thread if it is not already running, and opens a WebSocket.
 * handleClose() schedules reconnects with a doubling delay, or a token refresh after a 401.
 * sendText() encrypts the text with AES-GCM, shows it locally through appendMessage(), and hands
 * it to sendMessage(). sendMessage() sends over the socket, queues to an outbox when that fails,
 * and registers one pending entry per known peer. appendMessage() drops duplicates by server id or
 * client cid, decrypts "e2e" payloads, and tracks at most 400 server-backed rows; shared peer
 * tables are read and changed under peerDiscovery.lock.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import java.io.File;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

public final class ChatPanel extends LinearLayout {

    /**
     * Background colour of the panel, also reused by the header.
     */
    private static final int PAGE = 0xFFEDEDED;

    /**
     * Upper bound on the size of messageOrder; appendMessage evicts rows once this is exceeded.
     */
    private static final int MAX_RENDERED = 400;
    /**
     * Backoff bounds: open() resets the delay to 2000 ms, and each non-auth close doubles it
     * before posting. Retries therefore wait 4000, 8000, 16000 and then 30000 ms, since min(32000,
     * 30000) caps it.
     */
    private static final int RECONNECT_INITIAL_MS = 2000;
    private static final int RECONNECT_MAX_MS = 30000;
    /**
     * Applied as a LengthFilter on inputEdit, so typed or pasted text is cut at 500 characters.
     */
    private static final int MAX_TEXT_LENGTH = 500;
    /**
     * Upper clamp for the seconds value that stopRecording reports for a voice clip.
     */
    private static final int MAX_AUDIO_SECONDS = 60;
    /**
     * A message gets a time separator above it when it is more than 300000 ms newer than the
     * previous timed message.
     */
    private static final long TIME_SEPARATION_MS = 5 * 60 * 1000L;

    /**
     * Renders an ISO instant as month-day hour:minute in the device's current zone.
     */
    public static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());

    public final ElverenApiClient auth;
    public final OkHttpClient client;
    public final MainActivityTask2 task;
    public final PeerDiscovery peerDiscovery;
    /**
     * Main-looper handler for startTask, retryTask and recording ticks; disconnect() removes
     * everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final TextView onlineText;
    public final TextView statusText;
    public final TextView connectionText;
    public final ScrollView scrollView;
    public final LinearLayout messageList;
    public final TextView loadMoreText;
    public final TextView voiceButton;
    public final EditText inputEdit;
    public final TextView pushToTalkText;
    public final TextView sendButton;

    /**
     * Maps a server message id (autoboxed Long) to its row view. Every id in messageOrder is meant
     * to be a key here, and both are cleared together.
     */
    public final HashMap messageViews = new HashMap();
    /**
     * Server ids in display order: appended rows go to the tail and history rows to the head.
     * Eviction pops from one end.
     */
    public final ArrayDeque messageOrder = new ArrayDeque();

    /**
     * True between open() and disconnect(); connect() and handleClose() do nothing past their
     * guard while it is false.
     */
    public volatile boolean active;
    /**
     * Set by connect() and cleared in handleClose(), so a second connect cannot start while one is
     * pending.
     */
    public boolean connecting;
    public boolean voiceMode;
    public boolean followBottom = true;
    public boolean loadingHistory;

    public Runnable imagePicker;
    public WebSocket session;
    public boolean tokenRefreshing;
    public boolean offlineNoticeShown;
    /**
     * Current reconnect backoff in milliseconds, grown in handleClose and reset in open().
     */
    public int reconnectDelay = RECONNECT_INITIAL_MS;
    /**
     * Smallest server id rendered so far; 0 means none. updateLoadMoreText only offers older
     * history when this is positive.
     */
    public long oldestId;
    public boolean hasMoreHistory;
    /**
     * Child index where the next row is inserted, advanced after each insert so consecutive rows
     * keep their order; -1 appends at the bottom.
     */
    public int insertIndex = -1;
    /**
     * Epoch milliseconds of the last rendered timed message, compared against TIME_SEPARATION_MS.
     */
    public long lastMessageTime;
    /**
     * Notice shown in an empty list; appendMessage removes it when the first real row arrives.
     */
    public TextView placeholderView;
    public boolean sendDisabled;
    public int unreadCount;
    public String uid = "";
    public String nickname = "";
    public String connectionState = "";
    /**
     * JSON send payloads that could not go over the socket, de-duplicated by cid and capped at 24
     * entries.
     */
    public final ArrayList pendingOutbox = new ArrayList();

    /**
     * Client-generated ids already rendered, so a message shown locally is not drawn again when it
     * comes back.
     */
    public final HashSet seenCids = new HashSet();

    public MediaRecorder recorder;
    public File audioFile;
    public long recordStartTime;
    public ChatPollTask recordTask;
    public boolean releaseToCancel;
    public boolean audioSending;
    public boolean sendingImage;
    public int lastHeight;
    public MediaPlayer mediaPlayer;
    public TextView playingView;
    public int playingSeconds;
    public float touchStartY;

    /**
     * One daemon thread runs image tasks one at a time, off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(0));

    public ChatPanel(MainActivity activity, ElverenApiClient auth, MainActivityTask2 task) {
        super(activity);
        this.auth = auth;
        this.task = task;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        // A zero read timeout disables the read deadline for the long-lived WebSocket, while a
        // ping every 25 s detects dead connections.
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15L, TimeUnit.SECONDS);
        builder.pingInterval(25L, TimeUnit.SECONDS);
        this.client = builder.build();

        // The peer discovery object is created here, but its network thread only starts in open().
        peerDiscovery = new PeerDiscovery(
                getContext(),
                new SecureSessionStore(this));

        setOrientation(VERTICAL);
        setBackgroundColor(PAGE);
        // Hidden until open() is called.
        setVisibility(GONE);

        FrameLayout header = new FrameLayout(activity);
        header.setBackgroundColor(PAGE);
        header.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView back = new TextView(activity);
        back.setText("返回");
        back.setTextSize(15.5f);
        back.setTextColor(0xFF111111);
        back.setPadding(dp(2), dp(4), dp(14), dp(4));
        back.setClickable(true);
        // Every clickable control shares ClickListener and passes its own index: 0 back, 1
        // load-more, 2 voice, 3 image, 4 send.
        back.setOnClickListener(new ClickListener(this, 0));
        header.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
        TextView title = new TextView(activity);
        title.setText("聊天大厅");
        title.setTextSize(17);
        title.setTextColor(0xFF111111);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        onlineText = new TextView(activity);
        onlineText.setText("在线 0");
        onlineText.setTextSize(12.5f);
        onlineText.setTextColor(0xFF888888);
        onlineText.setGravity(Gravity.CENTER);
        header.addView(onlineText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout statusBar = new LinearLayout(activity);
        statusBar.setOrientation(HORIZONTAL);
        statusBar.setGravity(Gravity.CENTER_VERTICAL);
        statusBar.setBackgroundColor(0xFFEDEDED);
        statusBar.setPadding(dp(12), dp(6), dp(12), dp(6));
        statusText = new TextView(activity);
        statusText.setText("正在进入聊天大厅…");
        statusText.setTextSize(12);
        statusText.setTextColor(0xFF888888);
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the status text take the remaining width and be ellipsised
        // when too long.
        statusBar.addView(statusText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView encryptBadge = new TextView(activity);
        encryptBadge.setText("端到端加密");
        encryptBadge.setTextSize(11.5f);
        encryptBadge.setTextColor(0xFF07C160);
        LayoutParams encryptLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        encryptLp.leftMargin = dp(8);
        statusBar.addView(encryptBadge, encryptLp);
        connectionText = new TextView(activity);
        connectionText.setText("连接中");
        connectionText.setTextSize(11.5f);
        connectionText.setTextColor(0xFF8B9BA1);
        LayoutParams connectionLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        connectionLp.leftMargin = dp(8);
        statusBar.addView(connectionText, connectionLp);
        addView(statusBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        messageList = new LinearLayout(activity);
        messageList.setOrientation(VERTICAL);
        messageList.setPadding(dp(10), dp(10), dp(10), dp(10));

        loadMoreText = new TextView(activity);
        loadMoreText.setText("点击查看更早的消息");
        loadMoreText.setTextSize(12);
        loadMoreText.setTextColor(0xFF576B95);
        loadMoreText.setGravity(Gravity.CENTER);
        loadMoreText.setPadding(dp(10), dp(8), dp(10), dp(8));
        loadMoreText.setVisibility(GONE);
        loadMoreText.setClickable(true);
        loadMoreText.setOnClickListener(new ClickListener(this, 1));
        // The load-more line is added first and stays child 0; showPlaceholder and disconnect
        // depend on that position.
        messageList.addView(loadMoreText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scrollView.addView(messageList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll area fill the space between the status bar
        // and the composer.
        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        scrollView.setOnScrollChangeListener(new ScrollChangeListener(this));
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this));

        LinearLayout composer = new LinearLayout(activity);
        composer.setOrientation(HORIZONTAL);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setBackgroundColor(0xFFF7F7F7);
        composer.setPadding(dp(8), dp(7), dp(8), dp(7));

        voiceButton = new TextView(activity);
        voiceButton.setText("语音");
        voiceButton.setTextSize(14);
        voiceButton.setTextColor(0xFF111111);
        voiceButton.setGravity(Gravity.CENTER);
        voiceButton.setClickable(true);
        voiceButton.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0xFFE2E2E2));
        voiceButton.setPadding(dp(10), dp(9), dp(10), dp(9));
        voiceButton.setOnClickListener(new ClickListener(this, 2));
        LayoutParams voiceLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        voiceLp.rightMargin = dp(7);
        composer.addView(voiceButton, voiceLp);

        inputEdit = new EditText(activity);
        inputEdit.setHint("说点什么…");
        inputEdit.setHintTextColor(0xFF9BA9AD);
        inputEdit.setTextColor(0xFF111111);
        inputEdit.setTextSize(15);
        inputEdit.setMaxLines(4);
        inputEdit.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0xFFE2E2E2));
        // Hard cap on input length through the MAX_TEXT_LENGTH filter.
        inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TEXT_LENGTH)});
        inputEdit.setPadding(dp(10), dp(8), dp(10), dp(8));
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.addTextChangedListener(new TextChangeWatcher(this));
        inputEdit.setOnEditorActionListener(new SendActionListener(this));
        // The text field and the push-to-talk label share this weighted middle slot.
        composer.addView(inputEdit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        pushToTalkText = new TextView(activity);
        pushToTalkText.setText("按住 说话");
        pushToTalkText.setTextSize(15);
        pushToTalkText.setTextColor(0xFF111111);
        pushToTalkText.setGravity(Gravity.CENTER);
        pushToTalkText.setPadding(dp(10), dp(10), dp(10), dp(10));
        pushToTalkText.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0xFFE2E2E2));
        // Starts hidden, with the text field shown in the slot instead.
        pushToTalkText.setVisibility(GONE);
        pushToTalkText.setOnTouchListener(new VoiceRecordTouchListener(this));
        composer.addView(pushToTalkText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView imageButton = new TextView(activity);
        imageButton.setText("＋");
        imageButton.setTextSize(19);
        imageButton.setTextColor(0xFF111111);
        imageButton.setGravity(Gravity.CENTER);
        imageButton.setClickable(true);
        imageButton.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0xFFE2E2E2));
        imageButton.setPadding(dp(11), dp(3), dp(11), dp(7));
        imageButton.setOnClickListener(new ClickListener(this, 3));
        LayoutParams imageLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLp.leftMargin = dp(7);
        composer.addView(imageButton, imageLp);

        sendButton = new TextView(activity);
        sendButton.setText("发送");
        sendButton.setTextSize(15);
        sendButton.setTextColor(0xFFFFFFFF);
        sendButton.setTypeface(Typeface.DEFAULT_BOLD);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setBackground(roundedBackground(dp(6), 0xFF07C160, 0));
        sendButton.setPadding(dp(16), dp(9), dp(16), dp(9));
        // Hidden until updateSendButton sees non-blank text.
        sendButton.setVisibility(GONE);
        sendButton.setOnClickListener(new ClickListener(this, 4));
        LayoutParams sendLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sendLp.leftMargin = dp(7);
        composer.addView(sendButton, sendLp);

        addView(composer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImagePicker(Runnable imagePicker) {
        this.imagePicker = imagePicker;
    }

    /**
     * A null nickname becomes empty, and the value is trimmed before it is passed to peer
     * discovery with the current uid.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname == null ? "" : nickname.trim();
        if (peerDiscovery != null) {
            peerDiscovery.setIdentity(this.uid, this.nickname);
        }
    }

    /**
     * Idempotent: a second call while active returns at once. The order is reset backoff, show the
     * panel, start the peer loop, schedule startTask after 600 ms, then connect.
     */
    public final void open() {
        if (active) {
            return;
        }
        active = true;
        reconnectDelay = RECONNECT_INITIAL_MS;
        setVisibility(VISIBLE);
        setConnection("连接中…");
        scrollToBottom();
        if (peerDiscovery != null) {
            peerDiscovery.setIdentity(uid, nickname);
            boolean alreadyRunning;
            // Reading and setting running in one locked block ensures that only a caller who saw
            // it false starts a new socket loop thread.
            synchronized (peerDiscovery.lock) {
                alreadyRunning = peerDiscovery.running;
                peerDiscovery.running = true;
            }
            if (!alreadyRunning) {
                Thread t = new Thread(new P2pSocketLoop(peerDiscovery, 0), "forum-p2p-net");
                t.setDaemon(true);
                t.start();
            }
        }
        // Removing the callback first keeps repeated opens from stacking several pending startTask
        // runs.
        handler.removeCallbacks(startTask);
        handler.postDelayed(startTask, 600L);
        connect();
    }

    public final void disconnect() {
        // Clearing active before closing the socket makes the later handleClose call return before
        // it schedules any retry.
        active = false;
        setVisibility(GONE);
        handler.removeCallbacksAndMessages(null);
        stopRecording(false);
        stopPlayback();
        hideKeyboard();
        if (peerDiscovery != null) {
            DatagramSocket sock;
            synchronized (peerDiscovery.lock) {
                peerDiscovery.running = false;
                sock = peerDiscovery.socket;
                peerDiscovery.socket = null;
            }
            // The socket is detached under the lock but closed outside it; closing it ends any
            // blocking receive in the loop thread.
            if (sock != null) try {
                sock.close();
            } catch (Exception ignored) {}
            // Peer tables, pending acks, partial chunk buffers and seen ids are dropped, so a
            // later open() starts with empty peer state.
            synchronized (peerDiscovery.lock) {
                peerDiscovery.peers.clear();
                peerDiscovery.pendingAcks.clear();
                peerDiscovery.incomingChunks.clear();
                peerDiscovery.seenMessages.clear();
            }
        }
        seenCids.clear();
        // The next open loads the newest page again, so messages sent meanwhile show in order.
        messageList.removeViews(1, messageList.getChildCount() - 1);
        // The id map and order queue are cleared together with the rows so that both stay in step
        // with the emptied list.
        messageViews.clear();
        messageOrder.clear();
        placeholderView = null;
        // Zero oldestId hides the load-more line until a fresh page supplies ids again.
        oldestId = 0L;
        lastMessageTime = 0L;
        // session is set to null before close, so the resulting close callback no longer matches
        // the session in handleClose.
        WebSocket local = session;
        session = null;
        connecting = false;
        if (local != null) {
            try {
                local.close(1000, "bye");
            } catch (Throwable ignored) {
            }
        }
    }

    private void setConnection(String message) {
        // Null is stored as the empty string, so connectionState is never null.
        connectionState = message == null ? "" : message;
        connectionText.setText(connectionState);
    }

    /**
     * Only used when the list is empty. The view is kept in placeholderView so that appendMessage
     * can remove it later.
     */
    private void showPlaceholder(String text) {
        // The load-more line is always the first child, so only more children mean rows are shown.
        if (messageList.getChildCount() > 1) {
            return;
        }
        placeholderView = createPlaceholder(text);
    }

    /**
     * Single shared Runnables so that removeCallbacks can cancel exactly the pending start or
     * retry.
     */
    public final PollTask startTask = new PollTask(this, 0);
    public final PollTask retryTask = new PollTask(this, 1);

    public final void connect() {
        // Only one socket attempt at a time: it is skipped when inactive, mid-connect, or already
        // holding a session.
        if (!active || connecting || session != null) {
            return;
        }
        AuthTokens tokens = auth == null ? null : auth.getSessionStore().loadTokens();
        // Without stored tokens the panel shows a logged-out notice and schedules no retry.
        if (tokens == null) {
            setConnection("未登录");
            showPlaceholder("登录后可使用聊天大厅");
            return;
        }
        connecting = true;
        setConnection("连接中…");
        // The access token and, when set, the nickname go in the query string, URL-encoded by
        // encode().
        String url = ElverenApiClient.serverUrl("wss://forum-chat.example/api/forum/chat/ws?token=") + encode(tokens.accessToken);
        if (!nickname.isEmpty()) {
            url = url + "&nickname=" + encode(nickname);
        }
        Request.Builder request = new Request.Builder();
        request.url(url);
        // session is assigned at once, before the handshake finishes, so a second connect()
        // returns at its guard.
        this.session = client.newWebSocket(request.build(), new MainThreadCallback(this, 0));
    }

    /**
     * Runs on every socket close or failure. It clears session only when the closing socket is the
     * current one, so a late callback from an old socket cannot drop a newer one.
     */
    public static void handleClose(ChatPanel panel, WebSocket socket,
                                   Response response) {
        if (panel.session == socket) {
            panel.session = null;
        }
        panel.connecting = false;
        if (!panel.active) {
            return;
        }
        // A 401 is treated as an expired login: one refresh thread starts, guarded by
        // tokenRefreshing, and the retry follows after 400 ms without growing the backoff.
        final boolean authFailure = response != null && response.code() == 401;
        if (authFailure) {
            if (!panel.tokenRefreshing && panel.auth != null) {
                panel.tokenRefreshing = true;
                new Thread(new ChatPollTask(panel, 2), "forum-chat-refresh").start();
            }
            panel.setConnection("登录状态已更新，正在重连…");
        } else {
            panel.setConnection("连接断开，正在重连…");
            // Backoff doubles before use, so a delay of 2000 becomes a 4000 ms wait, and the value
            // is capped at 30000.
            panel.reconnectDelay = Math.min(panel.reconnectDelay * 2, RECONNECT_MAX_MS);
        }
        // Any earlier pending retry is cancelled, so only one retry is queued.
        panel.handler.removeCallbacks(panel.retryTask);
        panel.handler.postDelayed(panel.retryTask, authFailure ? 400L : panel.reconnectDelay);
    }

    public static void onConnected(ChatPanel panel) {
        panel.setConnection("已连接");
    }

    /**
     * Null encodes as empty, and an encoding error yields "" instead of throwing.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Relays through the server when possible and also fans out to reachable peers.
    public final void sendMessage(String kind, String content, String cid, long deliverTimeout) {
        // Null or empty content sends nothing on either path.
        if (content != null && !content.isEmpty()) {
            JSONObject payload = new JSONObject();
            boolean built = true;
            try {
                payload.put("type", "send");
                payload.put("content", content);
                payload.put("kind", kind);
                payload.put("cid", cid);
                if (!nickname.isEmpty()) {
                    payload.put("nickname", nickname);
                }
            } catch (Exception ignored) {
                built = false;
            }
            if (built) {
                // OkHttp's send returns false when the socket is closing or closed or its outgoing
                // buffer is full; those payloads go to the outbox.
                boolean queued = session != null && session.send(payload.toString());
                if (!queued) {
                    queueOutbox(payload);
                }
            }
            // The peer path runs whether or not the server accepted the message.
            sendViaP2p(kind, content, cid, deliverTimeout);
        }
    }

    /**
     * Only registers pending entries in peerDiscovery.pendingAcks; this method transmits nothing
     * itself. Content over 524288 characters or a stopped peer loop skips it entirely.
     */
    private void sendViaP2p(String kind, String content, String cid, long deliverTimeout) {
        if (content.length() > 524288) {
            return;
        }
        if (peerDiscovery == null || !peerDiscovery.running) {
            return;
        }
        String nick = nickname;
        if (content.isEmpty()) {
            return;
        }
        byte[] plain = content.getBytes(StandardCharsets.UTF_8);
        // Ceiling division into 1000-byte chunks: 2500 bytes gives (2500+999)/1000 = 3 chunks, and
        // each entry gets per-chunk arrays of that length.
        int total = (plain.length + 999) / 1000;
        if (total <= 0) {
            total = 1;
        }
        ArrayList targets = new ArrayList();
        int withoutAddr = 0;
        synchronized (peerDiscovery.lock) {
            for (PeerAddresses peer : (Collection<PeerAddresses>) peerDiscovery.peers.values()) {
                // Peers without a usable port are ignored; peers with a port but no address are
                // only counted.
                if (peer.port <= 0) {
                    continue;
                }
                String addr = peer.address();
                if (addr.isEmpty()) {
                    withoutAddr++;
                } else {
                    targets.add(peer);
                }
            }
        }
        // One shared latch counts every counted peer, and each address-less peer is marked as a
        // failed result up front.
        CountLatch gate = new CountLatch(targets.size() + withoutAddr);
        for (int i = 0; i < withoutAddr; i++) {
            gate.increment(false);
        }
        // With no addressable peer, no entry is registered.
        if (targets.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Delivery deadline is at least 1500 ms away; sendText passes 2600 ms.
        long deadlineTs = now + Math.max(1500L, deliverTimeout);
        for (Object target : targets) {
            PeerAddresses peer = (PeerAddresses) target;
            PeerEntry entry = new PeerEntry();
            entry.cid = "";
            entry.kind = "e2e";
            entry.nickname = "";
            int msgId;
            synchronized (peerDiscovery.lock) {
                // Message id mixes a rolling sequence with the local uid hash.
                peerDiscovery.sequence = (peerDiscovery.sequence + 1) & 0x3FFFFFFF;
                // The 30-bit sequence is XORed with the uid hash's low 16 bits shifted to bits 14
                // to 29, then masked positive. For example, sequence 5 and hash bits 0x0003 give 5
                // ^ 49152 = 49157; 0 becomes 1.
                msgId = ((peerDiscovery.sequence ^ ((peerDiscovery.uidHash & 0xFFFF) << 14)) & 0x7FFFFFFF);
                if (msgId == 0) {
                    msgId = 1;
                }
            }
            entry.id = msgId;
            entry.peer = peer;
            entry.cid = cid;
            entry.kind = kind;
            entry.nickname = nick == null ? "" : nick;
            // Every target's entry shares the same plaintext byte array and the same latch.
            entry.payload = plain;
            entry.chunkCount = total;
            entry.acked = new boolean[total];
            entry.chunkAttempts = new int[total];
            entry.sentAt = new long[total];
            entry.deadline = deadlineTs;
            entry.latch = gate;
            synchronized (peerDiscovery.lock) {
                peerDiscovery.pendingAcks.put(entry.id, entry);
            }
        }
    }

    /**
     * Skips a payload whose cid is already queued and keeps at most the 24 newest by dropping from
     * index 0. The first queued message also adds a one-time offline notice to the list.
     */
    private void queueOutbox(JSONObject payload) {
        String cid = payload.optString("cid", "");
        for (int i = 0; i < pendingOutbox.size(); i++) {
            JSONObject pending = (JSONObject) pendingOutbox.get(i);
            if (pending != null && pending.optString("cid", "").equals(cid)) {
                return;
            }
        }
        pendingOutbox.add(payload);
        while (pendingOutbox.size() > 24) {
            pendingOutbox.remove(0);
        }
        if (!offlineNoticeShown) {
            offlineNoticeShown = true;
            createPlaceholder("服务器未连接，消息将在连接后自动同步");
        }
    }

    /**
     * Announces this device's UDP port, LAN addresses and, when known, its public address to the
     * server. It returns false when there is no socket, the peer loop is stopped, or no local port
     * is bound.
     */
    public final boolean sendP2pInfo() {
        WebSocket local = session;
        PeerDiscovery p2p = peerDiscovery;
        if (local == null || p2p == null || !p2p.running || p2p.localPort <= 0) {
            return false;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "p2p");
            payload.put("port", p2p.localPort);
            JSONArray lan = new JSONArray();
            ArrayList addrs = PeerDiscovery.localAddresses();
            for (int i = 0; i < addrs.size(); i++) {
                lan.put((String) addrs.get(i));
            }
            payload.put("lan", lan);
            String publicAddr = p2p.publicAddress;
            if (publicAddr != null && !publicAddr.isEmpty()) {
                payload.put("public", publicAddr);
            }
        } catch (Exception ignored) {
        }
        // Returns OkHttp's send result, which is false when the socket cannot accept the frame.
        return local.send(payload.toString());
    }

    /**
     * Renders one message row from a server or local JSON item. Rows go at insertIndex when
     * history is being inserted, or at the bottom otherwise.
     */
    public final void appendMessage(JSONObject item) {
        long id = item.optLong("id", 0L);
        // An id of 0 marks a message the server has not stored, such as a local echo; only
        // non-zero ids are tracked and evicted.
        boolean serverBacked = id != 0L;
        if (serverBacked && messageViews.containsKey(id)) {
            return;
        }
        String cid = item.optString("cid", "").trim();
        // HashSet.add returns false for a repeat, so a server echo whose cid was already shown
        // locally stops here and its id is never tracked.
        if (!cid.isEmpty() && !seenCids.add(cid)) {
            return;
        }
        String createdAt = item.optString("createdAt", "");
        long messageTime = createdAt == null || createdAt.isEmpty() ? 0L : parseTime(createdAt);
        // A separator is added for the first timed message or after a gap; 10:00:00 followed by
        // 10:06:00 is 360000 ms, which exceeds 300000, so a separator appears.
        if (messageTime > 0L
                && (lastMessageTime == 0L
                || messageTime - lastMessageTime > TIME_SEPARATION_MS)) {
            String display = createdAt == null || createdAt.isEmpty() ? "" : formatTime(createdAt);
            if (!display.isEmpty()) {
                TextView timeView = new TextView(getContext());
                timeView.setText(display);
                timeView.setTextSize(11);
                timeView.setTextColor(0xFF9BA9AD);
                timeView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                timeLp.topMargin = dp(8);
                timeLp.bottomMargin = dp(2);
                addMessageView(timeView, timeLp);
            }
        }
        // Untimed messages leave lastMessageTime unchanged.
        if (messageTime > 0) {
            lastMessageTime = messageTime;
        }

        boolean mine = item.optBoolean("mine", false);
        String content = item.optString("content", "");
        // Kind is trimmed and lower-cased, and "e2e" and "e2e-media" are decrypted the same way.
        String rawKind = item.optString("kind", "text").trim().toLowerCase();
        boolean classicEncrypted = "e2e".equals(rawKind);
        boolean mediaEncrypted = "e2e-media".equals(rawKind);
        boolean encryptedMedia = classicEncrypted || mediaEncrypted;
        boolean image = "image".equals(rawKind);
        byte[] imageBytes = null;
        byte[] audioBytes = null;
        int audioSeconds = 0;
        if (encryptedMedia) {
            // Encrypted content: 12-byte IV followed by the AES-GCM ciphertext, Base64 encoded.
            byte[] plainBytes = null;
            if (content != null && !content.isEmpty()) {
                byte[] key = AesGcmEncryptor.getKey();
                // Without a key, the content stays undecrypted and the row shows the undecryptable
                // notice.
                if (key != null) {
                    try {
                        byte[] sealed = Base64.decode(content, Base64.DEFAULT);
                        // Anything of 12 bytes or fewer cannot hold an IV plus ciphertext and is
                        // left undecrypted.
                        if (sealed.length > 12) {
                            byte[] iv = new byte[12];
                            System.arraycopy(sealed, 0, iv, 0, 12);
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                            // GCM checks the 128-bit tag; a wrong key or altered data throws and
                            // is caught, leaving plainBytes null.
                            plainBytes = cipher.doFinal(sealed, 12, sealed.length - 12);
                        }
                    } catch (Exception ignored) {
                        plainBytes = null;
                    }
                }
            }
            String decrypted = plainBytes == null ? null : new String(plainBytes, StandardCharsets.UTF_8);
            JSONObject media = null;
            if (decrypted != null) try {
                media = new JSONObject(decrypted);
            } catch (Exception ignored) {
                media = null;
            }
            if (media == null) {
                content = "[无法解密的消息]";
            } else {
                // Decrypted JSON uses "t" for the type ("img", "aud" or anything else as text),
                // "d" for Base64 media, "s" for audio seconds and "m" for text.
                String mediaType = media.optString("t", "");
                if ("img".equals(mediaType)) {
                    imageBytes = decodeBase64(media.optString("d", ""));
                    image = true;
                    content = "";
                } else if ("aud".equals(mediaType)) {
                    audioBytes = decodeBase64(media.optString("d", ""));
                    audioSeconds = media.optInt("s", 0);
                    content = "";
                } else {
                    content = media.optString("m", "");
                }
            }
        } else if (image) {
            // Unencrypted image kinds carry no bytes here, so they fall through to a text bubble
            // showing a fixed image label.
            content = "[图片]";
        }

        String nickname = item.optString("nickname", "").trim();
        String levelName = item.optString("authorLevelName", "").trim();
        int level = item.optInt("authorLevel", 0);

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(4);
        row.setLayoutParams(rowLp);

        LinearLayout meta = new LinearLayout(getContext());
        meta.setOrientation(HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // Sender nickname is shown only on others' messages; a level badge needs both a positive
        // level and a name.
        if (!mine && !nickname.isEmpty()) {
            TextView nameText = new TextView(getContext());
            nameText.setText(nickname);
            nameText.setTextSize(11.5f);
            nameText.setTextColor(0xFF708294);
            meta.addView(nameText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (level > 0 && !levelName.isEmpty()) {
            TextView levelText = new TextView(getContext());
            levelText.setText(levelName);
            levelText.setTextSize(10);
            levelText.setTextColor(0xFFFFFFFF);
            levelText.setTypeface(Typeface.DEFAULT_BOLD);
            levelText.setGravity(Gravity.CENTER);
            levelText.setBackground(roundedBackground(dp(3), levelBadgeColor(level), 0));
            levelText.setPadding(dp(5), dp(1), dp(5), dp(1));
            LinearLayout.LayoutParams levelLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            levelLp.leftMargin = mine ? 0 : dp(6);
            meta.addView(levelText, levelLp);
        }
        if (meta.getChildCount() > 0) {
            LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            metaLp.leftMargin = dp(2);
            metaLp.rightMargin = dp(2);
            metaLp.bottomMargin = dp(3);
            row.addView(meta, metaLp);
        }

        if (audioBytes != null && audioBytes.length > 0) {
            // Clips shorter than 1 s still show 1 s.
            final int displaySeconds = Math.max(audioSeconds, 1);
            final TextView audioView = new TextView(getContext());
            audioView.setText(audioLabel(displaySeconds));
            audioView.setTextSize(15.5f);
            audioView.setPadding(dp(12), dp(8), dp(12), dp(8));
            audioView.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.62f));
            // Minimum bubble width grows 3 dp per second up to 48 s: 10 s gives 74+30 = 104 dp,
            // and 60 s stops at 74+144 = 218 dp.
            audioView.setMinWidth(dp(74 + Math.min(displaySeconds, 48) * 3));
            if (mine) {
                audioView.setTextColor(0xFF111111);
                audioView.setBackground(roundedBackground(dp(6), 0xFF95EC69, 0));
            } else {
                audioView.setTextColor(0xFF111111);
                audioView.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0));
            }
            audioView.setClickable(true);
            audioView.setOnClickListener(new AudioClickListener(this, audioView, audioBytes, displaySeconds));
            row.addView(audioView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else if (image && imageBytes != null && imageBytes.length > 0) {
            final byte[] finalImage = imageBytes;
            final ImageView imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.62f));
            imageView.setMinimumWidth(dp(140));
            imageView.setMinimumHeight(dp(105));
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0));
            row.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            imageView.setClickable(true);
            imageView.setOnClickListener(new ImageClickListener(this, imageView, finalImage));
            if (finalImage.length > 0) {
                // The tag is cleared before the executor task gets the bytes and view;
                // recycleImages later recycles any Bitmap it finds in the tag.
                imageView.setTag(null);
                executor.execute(new UiTask(this, finalImage, imageView, 2));
            }
        } else {
            TextView bubble = new TextView(getContext());
            bubble.setText(!image ? content : "[图片]");
            bubble.setTextSize(14.5f);
            bubble.setTextIsSelectable(true);
            bubble.setPadding(dp(10), dp(8), dp(10), dp(8));
            bubble.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72f));
            if (mine) {
                bubble.setTextColor(0xFF111111);
                bubble.setBackground(roundedBackground(dp(6), 0xFF95EC69, 0));
            } else {
                bubble.setTextColor(0xFF111111);
                bubble.setBackground(roundedBackground(dp(6), 0xFFFFFFFF, 0));
            }
            row.addView(bubble, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        // The empty-list notice is removed only if it is still a child of the list.
        if (placeholderView != null && placeholderView.getParent() == messageList) {
            messageList.removeView(placeholderView);
            placeholderView = null;
        }
        // An out-of-range insertIndex falls back to appending.
        if (insertIndex >= 0 && insertIndex <= messageList.getChildCount()) {
            messageList.addView(row, insertIndex);
            insertIndex++;
        } else {
            messageList.addView(row);
        }
        if (serverBacked) {
            // oldestId only ever decreases towards the smallest id seen.
            oldestId = oldestId == 0 ? id : Math.min(oldestId, id);
            messageViews.put(id, row);
            if (insertIndex >= 0) {
                messageOrder.addFirst(id);
            } else {
                messageOrder.addLast(id);
            }
        }

        // At most 400 tracked rows are kept. Rows are evicted from the end away from the insert:
        // the head for new rows, the tail (newest) while history is inserted above. Evicting a row
        // does not change oldestId.
        while (messageOrder.size() > MAX_RENDERED) {
            Long oldest = (Long) (insertIndex >= 0 ? messageOrder.pollLast() : messageOrder.pollFirst());
            if (oldest == null) {
                break;
            }
            // Only rows still attached to the list are removed and have their bitmaps recycled.
            View old = (View) messageViews.remove(oldest);
            if (old != null && old.getParent() == messageList) {
                messageList.removeView(old);
                recycleImages(old);
            }
        }
    }

    /**
     * Follows the same insertion rule as message rows and advances insertIndex, so a separator
     * stays directly above the row that follows it.
     */
    public final void addMessageView(TextView view, LinearLayout.LayoutParams params) {
        if (insertIndex >= 0 && insertIndex <= messageList.getChildCount()) {
            messageList.addView(view, insertIndex, params);
            insertIndex++;
        } else {
            messageList.addView(view, params);
        }
    }

    /**
     * A centred, rounded notice placed through addMessageView. The returned view lets callers
     * track it.
     */
    public final TextView createPlaceholder(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(11.5f);
        view.setTextColor(0xFF8B9BA1);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), dp(3), dp(10), dp(3));
        view.setBackground(roundedBackground(dp(9), 0x14000000, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(6);
        lp.bottomMargin = dp(2);
        addMessageView(view, lp);
        return view;
    }

    public final void updateSendButton() {
        // While sendDisabled is set, the button keeps whatever visibility it last had.
        if (sendButton == null || sendDisabled) {
            return;
        }
        boolean hasText = !inputEdit.getText().toString().trim().isEmpty();
        sendButton.setVisibility(hasText ? VISIBLE : GONE);
    }

    /**
     * Three states: a loading text while a page is loading, a tap prompt when more history exists
     * and an id is known, and hidden otherwise.
     */
    public final void updateLoadMoreText() {
        if (loadMoreText == null) {
            return;
        }
        if (loadingHistory) {
            loadMoreText.setText("正在加载更早的消息…");
            loadMoreText.setVisibility(VISIBLE);
            return;
        }
        if (hasMoreHistory && oldestId > 0L) {
            loadMoreText.setText("点击查看更早的消息");
            loadMoreText.setVisibility(VISIBLE);
            return;
        }
        loadMoreText.setVisibility(GONE);
    }

    /**
     * Needs either an open socket or a running peer loop, and warns otherwise. The text is wrapped
     * as JSON {v:1, t:"text", m} and encrypted, and the input is kept if encryption fails.
     */
    public final void sendText() {
        final String text = inputEdit.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        boolean transportReady = session != null
                || (peerDiscovery != null && peerDiscovery.running);
        if (!transportReady) {
            ToastUtils.show(this, "聊天未连接，请稍候", Toast.LENGTH_SHORT);
            return;
        }
        String plain = null;
        try {
            plain = new JSONObject().put("v", 1).put("t", "text").put("m", text).toString();
        } catch (Exception ignored) {
        }
        String envelope = AesGcmEncryptor.encrypt(plain);
        if (envelope == null) {
            ToastUtils.show(this, "消息加密失败，请重试", Toast.LENGTH_SHORT);
            return;
        }
        // A fresh cid lets the local echo and any server or peer copy be matched and
        // de-duplicated.
        final String cid = PeerDiscovery.generateId();
        // The local echo goes in before sending and uses the same encrypted envelope, so
        // appendMessage decrypts it just like a received message.
        addLocalMessage(cid, "e2e", envelope);
        inputEdit.setText("");
        sendMessage("e2e", envelope, cid, 2600L);
    }

    /**
     * Builds an item marked mine and stamped with the current instant, renders it, then scrolls
     * down. Empty content is ignored.
     */
    public final void addLocalMessage(String cid, String kind, String content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("cid", cid);
            object.put("content", content);
            object.put("kind", kind);
            object.put("mine", true);
            object.put("createdAt", Instant.now().toString());
        } catch (Exception ignored) {
            return;
        }
        appendMessage(object);
        if (!cid.isEmpty()) {
            seenCids.add(cid);
        }
        scrollToBottom();
    }

    public final void scrollToBottom() {
        followBottom = true;
        // Posting to the scroll view runs the scroll on a later main-thread turn, after just-added
        // rows have been laid out.
        scrollView.post(new ChatPollTask(this, 0));
    }

    /**
     * Any error from the input method service is swallowed, so teardown in disconnect() cannot
     * fail here.
     */
    public final void hideKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null && inputEdit != null) {
                manager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {
        }
    }

    public final int dp(int value) {
        // Converts dp to pixels with rounding: at density 3.0, dp(12) is 36 px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    public static GradientDrawable roundedBackground(float radius, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // A stroke colour of 0 means no border; otherwise the border is 1 px wide.
        if (stroke != 0) {
            drawable.setStroke(1, stroke);
        }
        return drawable;
    }

    /**
     * Missing or unparseable text yields 0, which appendMessage treats as having no timestamp.
     */
    private static long parseTime(String iso) {
        if (iso == null || iso.isEmpty()) {
            return 0;
        }
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns "" on failure, and appendMessage then skips the separator.
     */
    private static String formatTime(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        try {
            return TIME_FORMATTER.format(Instant.parse(iso));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for empty or invalid Base64; callers check for null or zero length before use.
     */
    private static byte[] decodeBase64(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Badge colour by level threshold; levels 7 and above share one colour, and level 1 or lower
     * gets the grey default.
     */
    private int levelBadgeColor(int level) {
        if (level >= 7) {
            return 0xFFD93A32;
        }
        if (level >= 6) {
            return 0xFFE27A3F;
        }
        if (level >= 5) {
            return 0xFFE09B00;
        }
        if (level >= 4) {
            return 0xFF2D9E6B;
        }
        if (level >= 3) {
            return 0xFF2D6FAE;
        }
        if (level >= 2) {
            return 0xFF5B7C99;
        }
        return 0xFF8B9BA1;
    }

    public static String audioLabel(int seconds) {
        return "▶ " + seconds + "″";
    }

    /**
     * Shows a cancel hint when releaseToCancel is set, or else elapsed m:ss; 75 gives 1:15, 5
     * gives 0:05, and negatives show 0:00.
     */
    public final void updateRecordingHint(int seconds) {
        if (pushToTalkText == null) {
            return;
        }
        if (releaseToCancel) {
            pushToTalkText.setText("松开手指，取消发送");
            pushToTalkText.setTextColor(0xFFD93A32);
        } else {
            int current = Math.max(seconds, 0);
            pushToTalkText.setText("松开发送 " + (current / 60) + ":" + (current % 60 < 10 ? "0" : "") + (current % 60));
            pushToTalkText.setTextColor(0xFF111111);
        }
    }

    /**
     * Fields are read and cleared first, so a repeated call, for example from disconnect(), finds
     * no recorder and only resets the hint.
     */
    public final void stopRecording(boolean send) {
        MediaRecorder currentRecorder = recorder;
        File file = audioFile;
        long start = recordStartTime;
        recorder = null;
        audioFile = null;
        recordStartTime = 0;
        if (recordTask != null) {
            handler.removeCallbacks(recordTask);
            recordTask = null;
        }
        releaseToCancel = false;
        if (pushToTalkText != null) {
            pushToTalkText.setText("按住 说话");
            pushToTalkText.setTextColor(0xFF111111);
        }
        if (currentRecorder == null) {
            return;
        }
        boolean stopped = false;
        try {
            // MediaRecorder.stop throws when no valid audio was captured; that counts as a failed
            // recording.
            currentRecorder.stop();
            stopped = true;
        } catch (Exception ignored) {
        }
        try {
            currentRecorder.release();
        } catch (Exception ignored) {
        }
        long duration = start == 0 ? 0 : System.currentTimeMillis() - start;
        if (send && stopped) {
            // A clip needs at least 512 bytes and 800 ms. The seconds value is rounded and clamped
            // to 1..60: 2400 ms gives 2, 800 ms gives 1, and 75000 ms gives 60.
            if (file != null && file.exists() && file.length() >= 512 && duration >= 800) {
                int seconds = (int) Math.max(1, Math.min(MAX_AUDIO_SECONDS, Math.round(duration / 1000.0)));
                audioSending = true;
                Toast.makeText(getContext(), "语音发送中…", Toast.LENGTH_SHORT).show();
                // The file is not deleted on this path; it is handed to the upload thread.
                new Thread(new AudioSendTask(this, file, seconds), "forum-chat-audio-send").start();
                return;
            }
            if (file != null) {
                file.delete();
            }
            ToastUtils.show(this, "录音太短了", Toast.LENGTH_SHORT);
            return;
        }
        if (file != null) {
            file.delete();
        }
        // Shows the failure notice only when a send was requested and the recorder failed to stop.
        if (send) {
            ToastUtils.show(this, "录音失败，请重试", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears fields before releasing the player so that callbacks see no active playback, then
     * restores the label of the playing bubble.
     */
    public final void stopPlayback() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        TextView view = playingView;
        playingView = null;
        int seconds = playingSeconds;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
        if (view != null) {
            view.setText(audioLabel(seconds));
        }
    }

    /**
     * Walks a row's view tree and, for each ImageView, clears its tag and drawable before
     * recycling a Bitmap tag, so the view never draws a recycled bitmap. An ImageView passed
     * directly is not handled, only those inside groups.
     */
    public static void recycleImages(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ImageView) {
                    Object bitmap = ((ImageView) child).getTag();
                    ((ImageView) child).setTag(null);
                    ((ImageView) child).setImageDrawable(null);
                    if (bitmap instanceof Bitmap && !((Bitmap) bitmap).isRecycled()) {
                        ((Bitmap) bitmap).recycle();
                    }
                } else if (child instanceof ViewGroup) {
                    recycleImages(child);
                }
            }
        }
    }
}
