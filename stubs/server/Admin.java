// Part of the replacement server (stand-in, see ReplacementServer): the administrator calls
// (/api/admin/...) of AdminActivity: admin login, users, memberships, orders and their payment
// status, payment settings and plans, the web-admin switch and the audit log. Every call but the
// login needs the access token of a user whose role is "admin". State lives in memory. Payment
// orders stay unpaid: only a test's call (markPaid) marks one paid.
package server;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import server.Accounts.User;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Exchange;

public final class Admin {
    public static final class Order {
        public final String id = UUID.randomUUID().toString();
        public final String outTradeNo = "E" + System.nanoTime();
        public final User user;
        public final String planId;
        public final String type;
        public final String moneyYuan;
        public final Instant createdAt = Instant.now();
        public volatile String status = "pending";
        public volatile String tradeNo = "";

        Order(User user, String planId, String type, String moneyYuan) {
            this.user = user;
            this.planId = planId;
            this.type = type;
            this.moneyYuan = moneyYuan;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("status", status).put("moneyYuan", moneyYuan)
                    .put("phone", user.phone).put("userId", user.id).put("planId", planId).put("type", type)
                    .put("createdAt", createdAt.toString()).put("outTradeNo", outTradeNo).put("tradeNo", tradeNo);
        }
    }

    private final ReplacementServer server;
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    /** Revenue booked by membership extensions, in yuan, one entry per extension. */
    public final List<BigDecimal> membershipRevenue = new CopyOnWriteArrayList<>();
    public final List<JSONObject> auditLogs = new CopyOnWriteArrayList<>();
    /** Payment settings as saved; the merchant key is kept here and never sent back. */
    public volatile JSONObject payment = new JSONObject(java.util.Map.of("enabled", false, "provider", "epay",
            "gatewayUrl", "https://pay.rliyun.cn", "pid", "", "notifyUrl", "", "returnUrl", "", "sitename", "微信群提醒",
            "defaultType", "wxpay"));
    public volatile String paymentKey = "";
    public volatile JSONObject plan = new JSONObject(java.util.Map.of("id", "monthly", "name", "月度会员",
            "durationDays", 30, "priceYuan", Accounts.BASE_PRICE_YUAN, "enabled", true));
    public volatile boolean webEnabled = true;

    Admin(ReplacementServer server) {
        this.server = server;
        server.route("POST", "/api/admin/login", e -> {
            MockResponse response = server.accounts.login(e, "admin");
            audit(e, server.accounts.user(e.json().getString("phone").trim()), "admin.login", "", "", "");
            return response;
        });
        server.route("GET", "/api/admin/users", this::users);
        server.route("PATCH", "/api/admin/users/{id}/membership", this::membership);
        server.route("PATCH", "/api/admin/users/{id}/role", this::role);
        server.route("PATCH", "/api/admin/users/{id}/status", this::status);
        server.route("POST", "/api/admin/users/{id}/reset-password", this::resetPassword);
        server.route("POST", "/api/admin/users/{id}/unbind-device", this::unbindDevice);
        server.route("DELETE", "/api/admin/users/{id}", this::delete);
        server.route("GET", "/api/admin/orders", this::orders);
        server.route("POST", "/api/admin/orders/{id}/query", this::queryOrder);
        server.route("GET", "/api/admin/payment", e -> {
            admin(e);
            return ReplacementServer.ok(new JSONObject(payment.toString()).put("keySet", !paymentKey.isEmpty()));
        });
        server.route("PUT", "/api/admin/payment", this::savePayment);
        server.route("GET", "/api/admin/plans", e -> {
            admin(e);
            return ReplacementServer.ok(new JSONObject().put("plans", new JSONArray().put(plan)));
        });
        server.route("PUT", "/api/admin/plans", this::savePlans);
        server.route("GET", "/api/admin/settings", e -> {
            admin(e);
            return ReplacementServer.ok(new JSONObject().put("webEnabled", webEnabled));
        });
        server.route("PUT", "/api/admin/settings", e -> {
            User actor = admin(e);
            webEnabled = e.json().optBoolean("webEnabled", webEnabled);
            audit(e, actor, "settings.update", "settings", "", "webEnabled=" + webEnabled);
            return saved();
        });
        server.route("GET", "/api/admin/audit-logs", this::auditLogs);
    }

    /** A new unpaid payment order of the user at the current plan price (for the payment calls). */
    public Order createOrder(User user, String planId, String type) {
        Order order = new Order(user, planId, type, plan.optString("priceYuan"));
        orders.add(order);
        return order;
    }

    /** A test's call: the gateway reports the order paid, which extends the user's membership. */
    public void markPaid(Order order, String tradeNo) {
        order.status = "paid";
        order.tradeNo = tradeNo;
        Instant from = order.user.expiresAt.isAfter(Instant.now()) && "monthly".equals(order.user.plan)
                ? order.user.expiresAt : Instant.now();
        order.user.plan = order.planId;
        order.user.expiresAt = from.plusSeconds(86400L * plan.optInt("durationDays", 30));
    }

    private User admin(Exchange e) {
        User user = e.user();
        if (!"admin".equals(user.role)) throw new ApiError(403, "admin_required");
        return user;
    }

    private User target(Exchange e) {
        for (User user : server.accounts.users()) {
            if (user.id.equals(e.param("id"))) return user;
        }
        throw new ApiError(404, "user_not_found");
    }

    private void audit(Exchange e, User actor, String action, String targetType, String targetId, String detail)
            throws Exception {
        String client = e.request.getHeader("X-Admin-Client");
        auditLogs.add(new JSONObject().put("actorId", actor == null ? "" : actor.id)
                .put("actorPhone", actor == null ? "" : actor.phone).put("action", action).put("targetType", targetType)
                .put("targetId", targetId).put("detail", detail).put("client", client == null ? "web" : client)
                .put("ip", "127.0.0.1").put("createdAt", Instant.now().toString()));
    }

    private static MockResponse saved() throws Exception {
        return ReplacementServer.ok(new JSONObject().put("saved", true));
    }

    private static List<Object> page(Exchange e, List<?> items) {
        int page = Math.max(1, parse(e.query("page"), 1));
        int size = Math.max(1, parse(e.query("pageSize"), 50));
        int from = Math.min(items.size(), (page - 1) * size);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + size)));
    }

    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Users whose phone or id contains q, oldest account first. */
    private MockResponse users(Exchange e) throws Exception {
        admin(e);
        String q = e.query("q") == null ? "" : e.query("q").trim();
        List<User> found = new ArrayList<>();
        int online = 0;
        for (User user : server.accounts.users()) {
            if (user.phone.contains(q) || user.id.contains(q)) found.add(user);
        }
        JSONArray list = new JSONArray();
        for (Object user : page(e, found)) list.put(((User) user).toJson());
        for (User user : found) if (user.toJson().getBoolean("online")) online++;
        return ReplacementServer.ok(new JSONObject().put("total", found.size()).put("onlineCount", online).put("users", list));
    }

    /**
     * Sets plan and expiry as given. Extending a monthly membership books revenue at the current
     * plan price; shortening or revoking books nothing and takes nothing back.
     */
    private MockResponse membership(Exchange e) throws Exception {
        User actor = admin(e);
        User user = target(e);
        String plan = e.json().optString("plan").trim();
        Instant expiresAt;
        try {
            expiresAt = Instant.parse(e.json().optString("expiresAt").trim());
        } catch (Exception error) {
            throw new ApiError(400, "invalid_expires_at");
        }
        if (!plan.equals("monthly") && !plan.equals("trial")) throw new ApiError(400, "invalid_plan");
        if (plan.equals("monthly") && expiresAt.isAfter(user.expiresAt) && expiresAt.isAfter(Instant.now())) {
            membershipRevenue.add(new BigDecimal(this.plan.optString("priceYuan")));
        }
        user.plan = plan;
        user.expiresAt = expiresAt;
        audit(e, actor, "user.membership", "user", user.id, plan + " " + expiresAt);
        return ReplacementServer.ok(user.toJson());
    }

    private MockResponse role(Exchange e) throws Exception {
        User actor = admin(e);
        User user = target(e);
        String role = e.json().optString("role");
        if (!role.equals("admin") && !role.equals("member") && !role.equals("user")) throw new ApiError(400, "invalid_role");
        user.role = role;
        audit(e, actor, "user.role", "user", user.id, role);
        return ReplacementServer.ok(user.toJson());
    }

    /** "disabled" signs the user out everywhere; "active" lets them in again. */
    private MockResponse status(Exchange e) throws Exception {
        User actor = admin(e);
        User user = target(e);
        String status = e.json().optString("status");
        if (!status.equals("active") && !status.equals("disabled")) throw new ApiError(400, "invalid_status");
        user.status = status;
        if (status.equals("disabled")) server.accounts.signOut(user);
        audit(e, actor, "user.status", "user", user.id, status);
        return ReplacementServer.ok(user.toJson());
    }

    /** The new password must be longer than 6 characters and hold letters and digits. */
    private MockResponse resetPassword(Exchange e) throws Exception {
        User actor = admin(e);
        User user = target(e);
        String password = e.json().optString("password");
        if (password.length() <= 6 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
            throw new ApiError(400, "weak_password");
        }
        user.password = password;
        audit(e, actor, "user.reset_password", "user", user.id, "");
        return saved();
    }

    /** Frees the device binding and revokes the user's sessions. */
    private MockResponse unbindDevice(Exchange e) throws Exception {
        User actor = admin(e);
        User user = target(e);
        user.deviceCode = null;
        server.accounts.signOut(user);
        audit(e, actor, "user.unbind_device", "user", user.id, "");
        return saved();
    }

    private MockResponse delete(Exchange e) throws Exception {
        User actor = admin(e);
        User user = target(e);
        server.accounts.removeUser(user);
        audit(e, actor, "user.delete", "user", user.id, user.phone);
        return ReplacementServer.ok(new JSONObject().put("deleted", true));
    }

    /** Orders oldest first, with counts and amounts. */
    private MockResponse orders(Exchange e) throws Exception {
        admin(e);
        JSONArray list = new JSONArray();
        int paid = 0;
        int pending = 0;
        int failed = 0;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal paidAmount = BigDecimal.ZERO;
        for (Order order : orders) {
            list.put(order.toJson());
            BigDecimal money = new BigDecimal(order.moneyYuan);
            total = total.add(money);
            if (order.status.equals("paid")) {
                paid++;
                paidAmount = paidAmount.add(money);
            } else if (order.status.equals("failed")) {
                failed++;
            } else {
                pending++;
            }
        }
        JSONObject stats = new JSONObject().put("total", orders.size()).put("paid", paid).put("pending", pending)
                .put("failed", failed).put("totalAmountYuan", total.setScale(2).toPlainString())
                .put("paidAmountYuan", paidAmount.setScale(2).toPlainString());
        return ReplacementServer.ok(new JSONObject().put("total", orders.size()).put("stats", stats).put("orders", list));
    }

    /** Asks the (stand-in) gateway again: the order keeps the status the gateway reports. */
    private MockResponse queryOrder(Exchange e) throws Exception {
        User actor = admin(e);
        for (Order order : orders) {
            if (order.id.equals(e.param("id"))) {
                audit(e, actor, "order.query", "order", order.id, order.status);
                return ReplacementServer.ok(order.toJson());
            }
        }
        throw new ApiError(404, "order_not_found");
    }

    /** A blank key keeps the stored key. */
    private MockResponse savePayment(Exchange e) throws Exception {
        User actor = admin(e);
        JSONObject body = e.json();
        String provider = body.optString("provider");
        if (!provider.equals("epay") && !provider.equals("rliyun") && !provider.equals("manual")) {
            throw new ApiError(400, "invalid_provider");
        }
        JSONObject next = new JSONObject(payment.toString());
        for (String field : new String[]{"gatewayUrl", "pid", "notifyUrl", "returnUrl", "sitename", "defaultType"}) {
            if (body.has(field)) next.put(field, body.optString(field).trim());
        }
        next.put("enabled", body.optBoolean("enabled")).put("provider", provider);
        if (!body.optString("key").isBlank()) paymentKey = body.optString("key").trim();
        payment = next;
        audit(e, actor, "payment.update", "payment", provider, "enabled=" + next.getBoolean("enabled"));
        return saved();
    }

    private MockResponse savePlans(Exchange e) throws Exception {
        User actor = admin(e);
        JSONObject body = e.json().optJSONArray("plans") == null ? null : e.json().getJSONArray("plans").optJSONObject(0);
        if (body == null || !"monthly".equals(body.optString("id"))) throw new ApiError(400, "invalid_plan");
        BigDecimal price;
        try {
            price = new BigDecimal(body.optString("priceYuan"));
        } catch (Exception error) {
            throw new ApiError(400, "invalid_price");
        }
        int days = body.optInt("durationDays", 0);
        if (price.signum() <= 0 || price.scale() > 2 || days <= 0) throw new ApiError(400, "invalid_plan");
        plan = new JSONObject().put("id", "monthly").put("name", body.optString("name")).put("durationDays", days)
                .put("priceYuan", price.setScale(2).toPlainString()).put("enabled", body.optBoolean("enabled", true));
        audit(e, actor, "plans.update", "plan", "monthly", days + " 天 ¥" + plan.getString("priceYuan"));
        return saved();
    }

    private MockResponse auditLogs(Exchange e) throws Exception {
        admin(e);
        String q = e.query("q") == null ? "" : e.query("q").trim();
        List<JSONObject> found = new ArrayList<>();
        for (int i = auditLogs.size() - 1; i >= 0; i--) {
            JSONObject log = auditLogs.get(i);
            if (log.toString().contains(q)) found.add(log);
        }
        JSONArray list = new JSONArray();
        for (Object log : page(e, found)) list.put(log);
        return ReplacementServer.ok(new JSONObject().put("total", found.size()).put("logs", list));
    }
}
