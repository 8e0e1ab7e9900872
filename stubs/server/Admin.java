// Part of the replacement server (stand-in, see ReplacementServer): the admin calls. Every
// /api/admin/ call but the login needs an admin's access token; actions are written to the audit
// log. The enable/disable path is not in the client's first commit and is named here:
//   PATCH /api/admin/users/{id}/status {"status":"active"|"disabled"}
// Accounts.addUser(phone, password, "admin") makes an admin (the start or a test seeds one).
package server;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Exchange;

public final class Admin {
    private final ReplacementServer server;
    public final List<JSONObject> auditLogs = new CopyOnWriteArrayList<>();
    /** Income booked by membership changes: one entry (yuan) per extension of a monthly membership. */
    public final List<java.math.BigDecimal> membershipRevenue = new CopyOnWriteArrayList<>();
    public volatile boolean webEnabled = true;

    Admin(ReplacementServer server) {
        this.server = server;
        Accounts accounts = server.accounts;
        server.route("POST", "/api/admin/login", e -> accounts.login(e, "admin"));
        server.route("GET", "/api/admin/users", e -> {
            admin(e);
            String q = e.query("q") == null ? "" : e.query("q").trim();
            int page = Math.max(1, intQuery(e, "page", 1)), size = Math.max(1, intQuery(e, "pageSize", 50));
            JSONArray users = new JSONArray();
            int total = 0, online = 0;
            for (Accounts.User user : accounts.users()) {
                JSONObject json = user.toJson();
                if (json.getBoolean("online")) online++;
                if (!user.phone.contains(q)) continue;
                if (total++ >= (page - 1) * size && users.length() < size) users.put(json);
            }
            return ReplacementServer.ok(new JSONObject().put("total", total).put("onlineCount", online).put("users", users));
        });
        server.route("PATCH", "/api/admin/users/{id}/membership", e -> {
            Accounts.User user = target(e);
            String plan = e.json().optString("plan").trim();
            Instant expiresAt;
            try {
                expiresAt = Instant.parse(e.json().optString("expiresAt").trim());
            } catch (Exception bad) {
                throw new ApiError(400, "invalid_expires_at");
            }
            if (!plan.equals("trial") && !plan.equals("monthly")) throw new ApiError(400, "invalid_plan");
            // Extending a monthly membership books income at the current plan price; shortening or
            // revoking books nothing and takes nothing back.
            if (plan.equals("monthly") && expiresAt.isAfter(user.expiresAt) && expiresAt.isAfter(Instant.now())) {
                membershipRevenue.add(new java.math.BigDecimal(server.payments.monthlyPlan.optString("priceYuan")));
            }
            user.plan = plan;
            user.expiresAt = expiresAt;
            return done(e, "membership", user, plan + " " + expiresAt);
        });
        server.route("PATCH", "/api/admin/users/{id}/role", e -> {
            Accounts.User user = target(e);
            String role = e.json().optString("role");
            if (!role.equals("admin") && !role.equals("member")) throw new ApiError(400, "invalid_role");
            user.role = role;
            return done(e, "role", user, role);
        });
        server.route("PATCH", "/api/admin/users/{id}/status", e -> {
            Accounts.User user = target(e);
            String status = e.json().optString("status");
            if (!status.equals("active") && !status.equals("disabled")) throw new ApiError(400, "invalid_status");
            user.status = status;
            if (status.equals("disabled")) accounts.signOut(user);
            return done(e, "status", user, status);
        });
        server.route("POST", "/api/admin/users/{id}/reset-password", e -> {
            Accounts.User user = target(e);
            String password = e.json().optString("password");
            if (password.length() < 6) throw new ApiError(400, "password_too_short");
            user.password = password;
            accounts.signOut(user);
            return done(e, "reset-password", user, "");
        });
        server.route("POST", "/api/admin/users/{id}/unbind-device", e -> {
            Accounts.User user = target(e);
            user.deviceCode = null;
            // "解绑后用户可在新设备重新登录，旧会话会撤销。"
            accounts.signOut(user);
            return done(e, "unbind-device", user, "");
        });
        server.route("DELETE", "/api/admin/users/{id}", e -> {
            Accounts.User user = target(e);
            accounts.removeUser(user);
            return done(e, "delete-user", user, user.phone);
        });
        server.route("GET", "/api/admin/audit-logs", e -> {
            admin(e);
            String q = e.query("q") == null ? "" : e.query("q").trim();
            int page = Math.max(1, intQuery(e, "page", 1)), size = Math.max(1, intQuery(e, "pageSize", 50));
            JSONArray logs = new JSONArray();
            int total = 0;
            for (int i = auditLogs.size() - 1; i >= 0; i--) {
                JSONObject log = auditLogs.get(i);
                if (!log.toString().contains(q)) continue;
                if (total++ >= (page - 1) * size && logs.length() < size) logs.put(log);
            }
            return ReplacementServer.ok(new JSONObject().put("total", total).put("logs", logs));
        });
        server.route("GET", "/api/admin/orders", e -> {
            admin(e);
            JSONArray orders = new JSONArray();
            int paid = 0, pending = 0, failed = 0;
            java.math.BigDecimal sum = java.math.BigDecimal.ZERO, paidSum = java.math.BigDecimal.ZERO;
            for (int i = server.payments.orders.size() - 1; i >= 0; i--) {
                Payments.Order order = server.payments.orders.get(i);
                orders.put(order.toJson(server.payments.payUrl(order)));
                java.math.BigDecimal money = new java.math.BigDecimal(order.moneyYuan);
                sum = sum.add(money);
                if (order.status.equals("paid")) {
                    paid++;
                    paidSum = paidSum.add(money);
                } else if (order.status.equals("failed")) {
                    failed++;
                } else {
                    pending++;
                }
            }
            JSONObject stats = new JSONObject().put("total", orders.length()).put("paid", paid).put("pending", pending)
                    .put("failed", failed).put("totalAmountYuan", sum.setScale(2).toPlainString())
                    .put("paidAmountYuan", paidSum.setScale(2).toPlainString());
            return ReplacementServer.ok(new JSONObject().put("total", orders.length()).put("stats", stats).put("orders", orders));
        });
        // Asking the gateway again: this stand-in's gateway never reports a payment.
        server.route("POST", "/api/admin/orders/{id}/query", e -> {
            admin(e);
            Payments.Order order = server.payments.order(e.param("id"));
            audit(e, "order-query", "order", order.id, order.status);
            return ReplacementServer.ok(new JSONObject().put("order", order.toJson(server.payments.payUrl(order))));
        });
        server.route("GET", "/api/admin/payment", e -> {
            admin(e);
            return ReplacementServer.ok(new JSONObject(server.payments.settings.toString()));
        });
        server.route("PUT", "/api/admin/payment", e -> {
            admin(e);
            JSONObject body = e.json();
            JSONObject settings = new JSONObject(server.payments.settings.toString());
            for (String key : new String[] {"provider", "gatewayUrl", "pid", "defaultType", "notifyUrl", "returnUrl", "sitename"}) {
                if (body.has(key)) settings.put(key, body.optString(key).trim());
            }
            if (body.has("enabled")) settings.put("enabled", body.optBoolean("enabled"));
            if (!body.optString("key").isEmpty()) server.payments.merchantKey = body.optString("key");
            server.payments.settings = settings;
            audit(e, "payment-settings", "settings", "payment", settings.optString("provider"));
            return ReplacementServer.ok(settings);
        });
        server.route("GET", "/api/admin/plans", e -> {
            admin(e);
            return ReplacementServer.ok(new JSONObject().put("plans", new JSONArray().put(server.payments.monthlyPlan)));
        });
        server.route("PUT", "/api/admin/plans", e -> {
            admin(e);
            JSONObject plan = e.json().optJSONArray("plans") == null ? null : e.json().optJSONArray("plans").optJSONObject(0);
            if (plan == null || !"monthly".equals(plan.optString("id"))) throw new ApiError(400, "invalid_plan");
            java.math.BigDecimal price;
            try {
                price = new java.math.BigDecimal(plan.optString("priceYuan"));
            } catch (Exception bad) {
                throw new ApiError(400, "invalid_price");
            }
            if (price.signum() <= 0 || plan.optInt("durationDays", 30) <= 0) throw new ApiError(400, "invalid_price");
            server.payments.monthlyPlan = new JSONObject().put("id", "monthly")
                    .put("name", plan.optString("name", "月度会员")).put("durationDays", plan.optInt("durationDays", 30))
                    .put("priceYuan", price.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
                    .put("enabled", plan.optBoolean("enabled", true));
            audit(e, "plans", "plan", "monthly", server.payments.monthlyPlan.toString());
            return ReplacementServer.ok(new JSONObject().put("plans", new JSONArray().put(server.payments.monthlyPlan)));
        });
        server.route("GET", "/api/admin/settings", e -> {
            admin(e);
            return ReplacementServer.ok(new JSONObject().put("webEnabled", webEnabled));
        });
        server.route("PUT", "/api/admin/settings", e -> {
            admin(e);
            webEnabled = e.json().optBoolean("webEnabled", webEnabled);
            audit(e, "settings", "settings", "web", String.valueOf(webEnabled));
            return ReplacementServer.ok(new JSONObject().put("webEnabled", webEnabled));
        });
    }

    private Accounts.User admin(Exchange e) {
        Accounts.User user = e.user();
        if (!"admin".equals(user.role)) throw new ApiError(403, "admin_required");
        return user;
    }

    private Accounts.User target(Exchange e) {
        admin(e);
        for (Accounts.User user : server.accounts.users()) if (user.id.equals(e.param("id"))) return user;
        throw new ApiError(404, "user_not_found");
    }

    private MockResponse done(Exchange e, String action, Accounts.User target, String detail) throws Exception {
        audit(e, action, "user", target.id, detail);
        return ReplacementServer.ok(new JSONObject().put("ok", true));
    }

    private void audit(Exchange e, String action, String targetType, String targetId, String detail) throws Exception {
        Accounts.User actor = e.user();
        String client = e.request.getHeader("X-Admin-Client");
        auditLogs.add(new JSONObject().put("actorPhone", actor.phone).put("actorId", actor.id).put("action", action)
                .put("targetType", targetType).put("targetId", targetId).put("detail", detail)
                .put("client", client == null ? "web" : client).put("ip", "127.0.0.1")
                .put("createdAt", Instant.now().toString()));
    }

    private static int intQuery(Exchange e, String name, int fallback) {
        try {
            return e.query(name) == null ? fallback : Integer.parseInt(e.query(name));
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }
}
