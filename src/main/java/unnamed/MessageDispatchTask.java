/*
 * Runs chat, load-hall and forum work by switching on kind, with first and second cast to the
 * types each kind expects, so a wrong pairing fails with a ClassCastException inside run. Socket
 * frames are parsed here and turned into calls on DispatchController or ChatPanel, so list
 * changes, redraws and refreshes happen where the task is run. Kind 0 differs: it runs off the
 * main thread, seals the image and posts a kind 2 task through the panel's handler, which clears
 * the sending flag and sends.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work handed to the main thread, chosen by kind. Kind 4: a frame from the load hall's socket
 * (first = its MainThreadCallback, second = the text):
 * {"type":"order","order":{...}} a new or changed order, {"type":"cancelled","id":"..."},
 * {"type":"claimed","order":{...}} one of the viewer's orders was claimed.
 * Chat hall (first = its ChatPanel unless said otherwise): kind 0 seals and sends a picked image
 * (on its own thread, second = the JPEG bytes); kind 1 applies a history page (second = the answer
 * of GET /api/forum/chat/messages or null); kind 2 echoes and sends a sealed voice or image
 * message (second = {"aud"|"img", envelope or null}); kind 3 is a frame of the chat socket
 * (first = its MainThreadCallback, second = the text): {"type":"message","message":{...}},
 * {"type":"online","count":N}, {"type":"peers","peers":[{uid,port,lan[],public?}]}; kind 6 shows
 * a message that came over the peer channel (second = the message).
 * Forum: kind 5 opens the publish dialog (first = MainActivity, second = the categories); kind 7
 * opens the share chooser for a prepared SEND intent (first = MainActivity, second = the intent).
 */
public final class MessageDispatchTask implements Runnable {
    /**
     * Both payload fields are untyped; their meaning is fixed only by kind.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public MessageDispatchTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind without a case, such as 8 or a negative value, does nothing.
        switch (kind) {
            case 4:
                // The socket callback carries its host; for kind 4 that host must be the
                // DispatchController.
                onLoadHallFrame((DispatchController) ((MainThreadCallback) first).host, (String) second);
                return;
            case 0:
                sealImage((ChatPanel) first, (byte[]) second);
                return;
            case 1:
                applyHistory((ChatPanel) first, (JSONObject) second);
                return;
            case 2:
                sendMedia((ChatPanel) first, (String[]) second);
                return;
            case 3:
                onChatFrame((ChatPanel) ((MainThreadCallback) first).host, (String) second);
                return;
            case 5:
                showPostDialog((MainActivity) first, (JSONArray) second);
                return;
            case 6:
                showChatMessage((ChatPanel) first, (JSONObject) second);
                return;
            case 7:
                ((MainActivity) first).startActivity(Intent.createChooser((Intent) second, "分享"));
                return;
        }
    }

    private static void onLoadHallFrame(DispatchController controller, String text) {
        JSONObject frame;
        try {
            // A frame that is not valid JSON is dropped silently; nothing is redrawn or refreshed.
            frame = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        // A missing type becomes an empty string, matches no branch, and the frame is ignored.
        String type = frame.optString("type", "");
        JSONObject order = frame.optJSONObject("order");
        if ("cancelled".equals(type)) {
            // Cancellation marks the order locally, redraws without passing a new list, then asks
            // the server for a fresh list to reconcile.
            controller.markCancelled(frame.optString("id", ""));
            controller.renderOrders(null, false);
            controller.refreshOrders();
        } else if ("claimed".equals(type) && order != null) {
            controller.upsertOrder(order);
            controller.renderOrders(null, false);
            // The claimed order is merged and redrawn before notifyClaimed, and the server list is
            // refreshed last.
            controller.notifyClaimed(order);
            controller.refreshOrders();
        } else if ("order".equals(type) && order != null) {
            // known must be worked out before upsertOrder adds the order, or every order would
            // look known and none would be announced. The loop ORs every comparison rather than
            // stopping at the first match.
            boolean known = false;
            for (Object existing : controller.orders) {
                known |= order.optString("id", "").equals(((JSONObject) existing).optString("id", ""));
            }
            controller.upsertOrder(order);
            controller.renderOrders(null, false);
            // Only first sightings that are open (a missing status counts as open) and not the
            // viewer's own are announced; an update to a known order just redraws.
            if (!known && "open".equals(order.optString("status", "open")) && !order.optBoolean("mine", false)) {
                announceNewOrder(controller, order);
            }
        }
    }

    // A new order near a listening driver is spoken and shown, naming the keywords it hits.
    private static void announceNewOrder(DispatchController controller, JSONObject order) {
        // The listen, voice and popup preferences all default to on when unset; the listen switch
        // gates both outputs.
        if (!controller.prefs.getBoolean("load_order_listen", true)) {
            return;
        }
        // With fromAddr A and toAddr B the route reads "A到B"; a missing address becomes an empty
        // string.
        String route = order.optString("fromAddr", "") + "到" + order.optString("toAddr", "");
        ArrayList hits = controller.matchKeywords(order);
        // With two hits x and y this appends "，命中关键词x、y"; with no hits nothing is appended, so
        // voice and popup carry the route alone.
        String hitText = hits.isEmpty() ? "" : "，命中关键词" + TextUtils.join("、", hits);
        if (controller.prefs.getBoolean("load_order_voice", true)) {
            VoiceGate.enqueue(controller.getContext(), "新运单，" + route + hitText);
        }
        if (controller.prefs.getBoolean("load_order_popup", true)) {
            DialogHelper.show(controller.getContext(), "新运单 · " + route, DispatchController.buildSummary(order) + hitText);
        }
    }

    private static void sealImage(ChatPanel panel, byte[] jpeg) {
        String envelope = null;
        try {
            // The JPEG is Base64 encoded inside a small JSON object {"t":"img","d":...}, and that
            // whole JSON string is what gets encrypted.
            envelope = AesGcmEncryptor.encrypt(new JSONObject().put("t", "img")
                    .put("d", Base64.encodeToString(jpeg, Base64.NO_WRAP)).toString());
        } catch (Exception ignored) {
        }
        // Posted even when sealing failed and envelope is null, so the kind 2 task always clears
        // the sending flag and can report the failure.
        panel.handler.post(new MessageDispatchTask(panel, new String[]{"img", envelope}, 2));
    }

    private static void sendMedia(ChatPanel panel, String[] sealed) {
        // Whichever upload finished has its flag cleared first, also on failure, so the user can
        // start another.
        if ("img".equals(sealed[0])) {
            panel.sendingImage = false;
        } else {
            panel.audioSending = false;
        }
        if (sealed[1] == null) {
            ToastUtils.show(panel, "消息加密失败，请重试", Toast.LENGTH_SHORT);
            return;
        }
        // One client id serves both the local echo and the send, so both refer to the same
        // message.
        String cid = PeerDiscovery.generateId();
        panel.addLocalMessage(cid, "e2e-media", sealed[1]);
        panel.sendMessage("e2e-media", sealed[1], cid, 6000L);
    }

    // Older messages go above the shown ones (below the load-more line), oldest first.
    private static void applyHistory(ChatPanel panel, JSONObject page) {
        // Cleared first, so a failed page (null) still allows another load to start.
        panel.loadingHistory = false;
        if (page != null) {
            JSONArray messages = page.optJSONArray("messages");
            // oldestId 0 means nothing has been loaded yet; only that first page scrolls to the
            // bottom, and later pages do not scroll.
            boolean firstPage = panel.oldestId == 0L;
            // insertIndex is set to 1 only for this batch and reset to -1 right after, so
            // appendMessage calls outside this page do not use the history position.
            panel.insertIndex = 1;
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null) {
                    panel.appendMessage(message);
                }
            }
            panel.insertIndex = -1;
            // A missing hasMore reads as false, which ends paging.
            panel.hasMoreHistory = page.optBoolean("hasMore", false);
            if (firstPage) {
                panel.scrollToBottom();
            }
        }
        // Runs on success and on a null page alike.
        panel.updateLoadMoreText();
    }

    private static void onChatFrame(ChatPanel panel, String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String type = frame.optString("type", "");
        if ("message".equals(type) && frame.optJSONObject("message") != null) {
            showChatMessage(panel, frame.optJSONObject("message"));
        } else if ("online".equals(type)) {
            // A missing count shows as 0.
            panel.onlineText.setText("在线 " + frame.optInt("count", 0));
        } else if ("peers".equals(type) && panel.peerDiscovery != null) {
            JSONArray peers = frame.optJSONArray("peers");
            // The peer table is rebuilt wholesale under the discovery lock, the same lock the
            // network loop takes for its shared tables; peers absent from this frame are dropped.
            synchronized (panel.peerDiscovery.lock) {
                panel.peerDiscovery.peers.clear();
                for (int i = 0; peers != null && i < peers.length(); i++) {
                    JSONObject peer = peers.optJSONObject(i);
                    // Entries that are not objects or have no uid are skipped.
                    if (peer == null || peer.optString("uid", "").isEmpty()) {
                        continue;
                    }
                    PeerAddresses addresses = new PeerAddresses(peer.optString("uid"));
                    // A missing port becomes 0 and a missing public address an empty string.
                    addresses.port = peer.optInt("port", 0);
                    JSONArray lan = peer.optJSONArray("lan");
                    for (int j = 0; lan != null && j < lan.length(); j++) {
                        addresses.hosts.add(lan.optString(j));
                    }
                    addresses.hostWithPort = peer.optString("public", "");
                    // Both timestamps start at now for every listed peer, including ones known
                    // before the clear.
                    addresses.firstSeenTime = addresses.lastSeenTime = System.currentTimeMillis();
                    // Keyed by addresses.name; a later entry with the same name replaces the
                    // earlier one.
                    panel.peerDiscovery.peers.put(addresses.name, addresses);
                }
            }
        }
    }

    private static void showChatMessage(ChatPanel panel, JSONObject message) {
        // followBottom is read before appending, so the choice reflects where the viewer was when
        // the message arrived: at the bottom they are kept there, otherwise only others' messages
        // count as unread.
        boolean follow = panel.followBottom;
        panel.appendMessage(message);
        if (follow) {
            panel.scrollToBottom();
        } else if (!message.optBoolean("mine", false)) {
            panel.unreadCount++;
        }
    }

    // Title, body, category and an optional image; the categories come from GET /api/forum/categories.
    private static void showPostDialog(MainActivity activity, JSONArray categories) {
        // ids and names are filled in step, so spinner position i maps to ids entry i on submit;
        // categories that are not objects are skipped in both lists.
        ArrayList ids = new ArrayList();
        ArrayList names = new ArrayList();
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                ids.add(category.optString("id", ""));
                names.add(category.optString("name", ""));
            }
        }
        // With no usable category there is nothing to post into, so the dialog is not shown.
        if (ids.isEmpty()) {
            Toast.makeText(activity, "暂无可发布的分类", Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0);
        EditText title = new EditText(activity);
        title.setHint("标题");
        title.setSingleLine(true);
        form.addView(title);
        EditText body = new EditText(activity);
        body.setHint("正文");
        body.setMinLines(4);
        form.addView(body);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, names));
        form.addView(spinner);
        TextView imageLabel = new TextView(activity);
        imageLabel.setPadding(0, activity.dp(8), 0, 0);
        activity.updateImageLabel(imageLabel);
        form.addView(imageLabel);
        Button pick = new Button(activity);
        pick.setText("选择图片");
        pick.setAllCaps(false);
        pick.setOnClickListener(new MainClickListener(activity, 5));
        form.addView(pick);
        // Kept on the activity so code outside this dialog can update the image label while it is
        // open.
        activity.postImageLabel = imageLabel;
        // The publish button receives the input views, the id list and the label, so it reads
        // title, body and the selected category only when pressed.
        new AlertDialog.Builder(activity).setTitle("发布帖子").setView(form)
                .setPositiveButton("发布", new PostSubmitListener(activity, title, body, spinner, ids, imageLabel))
                .setNegativeButton("取消", new MainDialogClickListener(activity, 3)).show();
    }
}
