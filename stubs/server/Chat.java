// Part of the replacement server (stand-in, see ReplacementServer): the chat hall. REST history
// and a WebSocket on the same port. The server relays what clients send (e2e content is opaque
// to it). The server's frames are not in the client's first commit and are named here:
//   {"type":"message","message":{id,cid,createdAt,mine,content,kind,nickname,authorLevel,authorLevelName}}
//   {"type":"online","count":N}
//   {"type":"peers","peers":[{uid,port,lan[],public?}]}   (the other members' p2p offers)
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Chat {
    static final int HISTORY = 500;

    private static final class Member {
        final Accounts.User user;
        final String nickname;
        volatile JSONObject p2p;

        Member(Accounts.User user, String nickname) {
            this.user = user;
            this.nickname = nickname;
        }
    }

    private final AtomicLong ids = new AtomicLong();
    /** Stored messages with the sender's user id under "authorId" (removed before sending). */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, Member> members = new ConcurrentHashMap<>();

    private final ReplacementServer server;

    Chat(ReplacementServer server) {
        this.server = server;
        server.route("GET", "/api/forum/chat/messages", e -> {
            Accounts.User viewer = e.user();
            // No "before", or 0 (the client's oldest id while it shows none), pages back from the newest.
            long before = e.query("before") == null ? 0 : Long.parseLong(e.query("before"));
            if (before <= 0) before = Long.MAX_VALUE;
            int limit = e.query("limit") == null ? 50 : Math.min(Integer.parseInt(e.query("limit")), 200);
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject message : messages) if (message.getLong("id") < before) older.add(message);
            List<JSONObject> page = older.subList(Math.max(0, older.size() - limit), older.size());
            JSONArray list = new JSONArray();
            for (JSONObject message : page) list.put(forViewer(message, viewer));
            return ReplacementServer.ok(new JSONObject().put("messages", list).put("hasMore", older.size() > page.size()));
        });
        server.route("GET", "/api/forum/chat/ws", e -> {
            Accounts.User user = e.user();
            String nickname = e.query("nickname") == null ? "" : e.query("nickname");
            return new MockResponse().withWebSocketUpgrade(listener(new Member(user, nickname.isBlank() ? masked(user.phone) : nickname)));
        });
    }

    private WebSocketListener listener(Member member) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                members.put(socket, member);
                broadcastOnline();
                send(socket, peersFor(socket));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    JSONObject frame = new JSONObject(text);
                    if ("send".equals(frame.optString("type"))) {
                        relay(member, frame);
                    } else if ("p2p".equals(frame.optString("type"))) {
                        member.p2p = new JSONObject().put("uid", member.user.id).put("port", frame.optInt("port"))
                                .put("lan", frame.optJSONArray("lan") == null ? new JSONArray() : frame.optJSONArray("lan"));
                        if (frame.has("public")) member.p2p.put("public", frame.optString("public"));
                        for (WebSocket other : members.keySet()) send(other, peersFor(other));
                    }
                } catch (Exception ignored) {
                    // A frame that isn't JSON is dropped.
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
                gone(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                gone(socket);
            }
        };
    }

    private void gone(WebSocket socket) {
        if (members.remove(socket) != null) {
            broadcastOnline();
            for (WebSocket other : members.keySet()) send(other, peersFor(other));
        }
    }

    private void relay(Member member, JSONObject frame) throws Exception {
        String content = frame.optString("content");
        if (content.isEmpty()) return;
        JSONObject profile = server.forum.profile(member.user);
        JSONObject message = new JSONObject().put("id", ids.incrementAndGet()).put("cid", frame.optString("cid"))
                .put("createdAt", Instant.now().toString()).put("content", content)
                .put("kind", frame.optString("kind", "text"))
                .put("nickname", frame.optString("nickname", member.nickname))
                .put("authorLevel", profile.getInt("level")).put("authorLevelName", profile.getString("levelName")).put("authorId", member.user.id);
        messages.add(message);
        while (messages.size() > HISTORY) messages.remove(0);
        for (Map.Entry<WebSocket, Member> other : members.entrySet()) {
            send(other.getKey(), new JSONObject().put("type", "message").put("message", forViewer(message, other.getValue().user)));
        }
    }

    private JSONObject forViewer(JSONObject message, Accounts.User viewer) throws Exception {
        JSONObject copy = new JSONObject(message.toString());
        copy.put("mine", viewer.id.equals(copy.remove("authorId")));
        return copy;
    }

    private JSONObject peersFor(WebSocket socket) {
        JSONArray peers = new JSONArray();
        for (Map.Entry<WebSocket, Member> other : members.entrySet()) {
            if (other.getKey() != socket && other.getValue().p2p != null) peers.put(other.getValue().p2p);
        }
        try {
            return new JSONObject().put("type", "peers").put("peers", peers);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void broadcastOnline() {
        for (WebSocket socket : members.keySet()) {
            try {
                send(socket, new JSONObject().put("type", "online").put("count", members.size()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void send(WebSocket socket, JSONObject frame) {
        socket.send(frame.toString());
    }

    static String masked(String phone) {
        return phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : phone;
    }
}
