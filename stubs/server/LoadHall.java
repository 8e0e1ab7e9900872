// Part of the replacement server (stand-in, see ReplacementServer): the load-order hall. REST list,
// publish, claim, cancel and role, and a live WebSocket on the same port. The publish and role
// paths and the server's frames are not in the client's first commit and are named here:
//   POST /api/load/orders (publish), POST /api/load/role {"role"}
//   {"type":"order","order":{...}}      a new or changed order the viewer may see
//   {"type":"cancelled","id":"..."}     an order was cancelled
//   {"type":"claimed","order":{...}}    the viewer's own order was claimed
// A driver sees open orders within radiusKm of his location (all open orders when either side
// has no location), and his own claims; a merchant sees the orders he published.
package server;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Exchange;

public final class LoadHall {
    static final int MAX_OPEN_ORDERS = 10;
    static final Duration LIFETIME = Duration.ofHours(24);

    public static final class Order {
        public final String id;
        public final Accounts.User publisher;
        final JSONObject fields;
        public final Instant createdAt = Instant.now();
        public volatile String status = "open";
        public volatile Accounts.User claimer;
        public volatile Instant claimedAt;

        Order(String id, Accounts.User publisher, JSONObject fields) {
            this.id = id;
            this.publisher = publisher;
            this.fields = fields;
        }

        String status() {
            if ("open".equals(status) && createdAt.plus(LIFETIME).isBefore(Instant.now())) status = "expired";
            return status;
        }
    }

    /** Where a viewer is: location (NaN when unknown) and radius. */
    private static final class Viewer {
        final Accounts.User user;
        volatile double lat, lng;
        volatile int radiusKm;

        Viewer(Accounts.User user, Exchange e) {
            this.user = user;
            lat = number(e.query("lat"));
            lng = number(e.query("lng"));
            radiusKm = e.query("radiusKm") == null ? 0 : (int) number(e.query("radiusKm"));
        }
    }

    private final AtomicLong ids = new AtomicLong();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Map<String, String> roles = new ConcurrentHashMap<>();
    private final Map<WebSocket, Viewer> sockets = new ConcurrentHashMap<>();
    /** Set by a test: the next list answer that lists an order is made at once and sent when the latch opens. */
    public final AtomicReference<CountDownLatch> holdNextList = new AtomicReference<>();

    LoadHall(ReplacementServer server) {
        server.route("GET", "/api/load/mine", e -> {
            Viewer viewer = new Viewer(e.user(), e);
            int limit = e.query("limit") == null ? 100 : Integer.parseInt(e.query("limit"));
            JSONArray list = new JSONArray();
            for (int i = orders.size() - 1; i >= 0 && list.length() < limit; i--) {
                if (sees(viewer, orders.get(i))) list.put(json(orders.get(i), viewer));
            }
            MockResponse answer = ReplacementServer.ok(new JSONObject().put("orders", list).put("role", role(viewer.user)));
            CountDownLatch hold = list.length() == 0 ? null : holdNextList.getAndSet(null);
            if (hold != null) hold.await(10, TimeUnit.SECONDS);
            return answer;
        });
        server.route("POST", "/api/load/role", e -> {
            Accounts.User user = e.user();
            String role = e.json().optString("role");
            if (!role.equals("driver") && !role.equals("merchant")) throw new ApiError(400, "invalid_role");
            roles.put(user.id, role);
            return ReplacementServer.ok(new JSONObject().put("role", role));
        });
        server.route("POST", "/api/load/orders", e -> {
            Accounts.User user = e.user();
            JSONObject body = e.json();
            if (body.optString("fromAddr").isBlank() || body.optString("toAddr").isBlank()) {
                throw new ApiError(400, "missing_address");
            }
            synchronized (orders) {
                long open = orders.stream().filter(o -> o.publisher == user
                        && (o.status().equals("open") || o.status().equals("claimed"))).count();
                if (open >= MAX_OPEN_ORDERS) throw new ApiError(409, "too_many_open_orders");
                JSONObject fields = new JSONObject();
                for (String key : new String[] {"fromAddr", "toAddr", "carType", "wechat", "remark"}) {
                    fields.put(key, body.optString(key).trim());
                }
                fields.put("phone", body.optString("phone").isBlank() ? user.phone : body.optString("phone").trim());
                fields.put("tripKm", body.optDouble("tripKm", 0)).put("priceYuan", body.optDouble("priceYuan", 0));
                if (body.has("fromLat") && body.has("fromLng")) {
                    fields.put("fromLat", body.optDouble("fromLat")).put("fromLng", body.optDouble("fromLng"));
                }
                Order order = new Order("L" + ids.incrementAndGet(), user, fields);
                orders.add(order);
                push(order, "order");
                return ReplacementServer.ok(new JSONObject().put("order", json(order, new Viewer(user, e))));
            }
        });
        server.route("POST", "/api/load/claim", e -> {
            Accounts.User user = e.user();
            Order order = find(e.json().optString("id"));
            synchronized (order) {
                if (order.publisher == user || !order.status().equals("open")) {
                    throw new ApiError(409, order.status().equals("claimed") ? "order_taken" : "order_not_found");
                }
                order.status = "claimed";
                order.claimer = user;
                order.claimedAt = Instant.now();
            }
            push(order, "order");
            pushTo(order.publisher, "claimed", order);
            return ReplacementServer.ok(new JSONObject().put("order", json(order, new Viewer(user, e))));
        });
        // The publisher cancels his order; a driver who claimed it gives it back (open again).
        server.route("POST", "/api/load/cancel", e -> {
            Accounts.User user = e.user();
            Order order = find(e.json().optString("id"));
            String status = order.status();
            synchronized (order) {
                if (order.publisher == user && (status.equals("open") || status.equals("claimed"))) {
                    order.status = "cancelled";
                } else if (order.claimer == user && status.equals("claimed")) {
                    order.status = "open";
                    order.claimer = null;
                    order.claimedAt = null;
                } else {
                    throw new ApiError(404, "order_not_found");
                }
            }
            if (order.status.equals("cancelled")) {
                for (WebSocket socket : sockets.keySet()) send(socket, new JSONObject().put("type", "cancelled").put("id", order.id));
            } else {
                push(order, "order");
            }
            return ReplacementServer.ok(new JSONObject().put("ok", true));
        });
        server.route("GET", "/api/load/ws", e -> {
            Viewer viewer = new Viewer(e.user(), e);
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    sockets.put(socket, viewer);
                }

                @Override
                public void onMessage(WebSocket socket, String text) {
                    try {
                        JSONObject frame = new JSONObject(text);
                        if ("location".equals(frame.optString("type"))) {
                            viewer.lat = frame.optDouble("lat");
                            viewer.lng = frame.optDouble("lng");
                            viewer.radiusKm = frame.optInt("radiusKm", viewer.radiusKm);
                        }
                    } catch (Exception ignored) {
                        // A frame that isn't JSON is dropped.
                    }
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(1000, null);
                    sockets.remove(socket);
                }

                @Override
                public void onFailure(WebSocket socket, Throwable t, Response response) {
                    sockets.remove(socket);
                }
            });
        });
    }

    private String role(Accounts.User user) {
        return roles.getOrDefault(user.id, "driver");
    }

    private Order find(String id) {
        for (Order order : orders) if (order.id.equals(id)) return order;
        throw new ApiError(404, "order_not_found");
    }

    private boolean sees(Viewer viewer, Order order) {
        if (order.publisher == viewer.user || order.claimer == viewer.user) return true;
        if ("merchant".equals(role(viewer.user)) || !order.status().equals("open")) return false;
        double distance = distanceKm(viewer, order);
        return Double.isNaN(distance) || viewer.radiusKm <= 0 || distance <= viewer.radiusKm;
    }

    private static double distanceKm(Viewer viewer, Order order) {
        double lat = order.fields.optDouble("fromLat"), lng = order.fields.optDouble("fromLng");
        if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isNaN(viewer.lat) || Double.isNaN(viewer.lng)) return Double.NaN;
        double dLat = Math.toRadians(lat - viewer.lat), dLng = Math.toRadians(lng - viewer.lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(viewer.lat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The order as the viewer may see it: contacts only for its publisher and its driver. */
    private JSONObject json(Order order, Viewer viewer) throws Exception {
        boolean mine = order.publisher == viewer.user;
        boolean claimedByMe = order.claimer == viewer.user;
        JSONObject json = new JSONObject(order.fields.toString()).put("id", order.id).put("status", order.status())
                .put("mine", mine).put("claimedByMe", claimedByMe).put("taken", order.claimer != null)
                .put("claimedBy", order.claimer == null ? "" : order.claimer.id)
                .put("createdAt", order.createdAt.toString())
                .put("publisherName", Chat.masked(order.publisher.phone))
                .put("publisherPhone", mine || claimedByMe ? order.publisher.phone : Chat.masked(order.publisher.phone));
        if (order.claimer != null && (mine || claimedByMe)) {
            json.put("claimedByName", Chat.masked(order.claimer.phone)).put("claimedPhone", order.claimer.phone)
                    .put("claimedAt", order.claimedAt.toString());
        }
        if (!mine && !claimedByMe) {
            json.remove("phone");
            json.remove("wechat");
        }
        double distance = distanceKm(viewer, order);
        if (!Double.isNaN(distance)) json.put("distanceKm", Math.round(distance * 10) / 10.0);
        return json;
    }

    private void push(Order order, String type) throws Exception {
        for (Map.Entry<WebSocket, Viewer> socket : sockets.entrySet()) {
            if (sees(socket.getValue(), order)) {
                send(socket.getKey(), new JSONObject().put("type", type).put("order", json(order, socket.getValue())));
            }
        }
    }

    // Whether the user has a hall socket open here; a frame pushed before it opens is lost.
    public boolean listening(Accounts.User user) {
        return sockets.values().stream().anyMatch(viewer -> viewer.user == user);
    }

    private void pushTo(Accounts.User user, String type, Order order) throws Exception {
        for (Map.Entry<WebSocket, Viewer> socket : sockets.entrySet()) {
            if (socket.getValue().user == user) {
                send(socket.getKey(), new JSONObject().put("type", type).put("order", json(order, socket.getValue())));
            }
        }
    }

    private static void send(WebSocket socket, JSONObject frame) {
        socket.send(frame.toString());
    }

    private static double number(String text) {
        try {
            return text == null ? Double.NaN : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
