// Part of the replacement server (stand-in, see ReplacementServer): payment orders. An order is
// created unpaid with a web pay page on this server that takes no payment; only a test's own call
// (markPaid) marks an order paid, which extends the buyer's membership by the plan's days.
package server;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;

public final class Payments {
    public static final class Order {
        public final String id;
        public final Accounts.User user;
        public final String planId, type, provider, moneyYuan;
        public final Instant createdAt = Instant.now();
        public volatile String status = "pending";
        public volatile String tradeNo = "";

        Order(String id, Accounts.User user, String planId, String type, String provider, String moneyYuan) {
            this.id = id;
            this.user = user;
            this.planId = planId;
            this.type = type;
            this.provider = provider;
            this.moneyYuan = moneyYuan;
        }

        public JSONObject toJson(String payUrl) throws Exception {
            return new JSONObject().put("id", id).put("outTradeNo", id).put("tradeNo", tradeNo).put("status", status)
                    .put("planId", planId).put("type", type).put("provider", provider).put("moneyYuan", moneyYuan)
                    .put("userId", user.id).put("phone", user.phone).put("createdAt", createdAt.toString())
                    .put("payUrl", payUrl);
        }
    }

    private final ReplacementServer server;
    private final AtomicLong ids = new AtomicLong();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    /** The admin's payment settings (PUT /api/admin/payment); the key is kept, never sent. */
    public volatile JSONObject settings;
    volatile String merchantKey = "";
    /** The one plan the app sells (GET/PUT /api/admin/plans). */
    public volatile JSONObject monthlyPlan;

    Payments(ReplacementServer server) {
        this.server = server;
        try {
            settings = new JSONObject().put("enabled", true).put("provider", "manual").put("gatewayUrl", "")
                    .put("pid", "").put("defaultType", "wxpay").put("notifyUrl", "").put("returnUrl", "")
                    .put("sitename", "微信群提醒");
            monthlyPlan = new JSONObject().put("id", "monthly").put("name", "月度会员").put("durationDays", 30)
                    .put("priceYuan", Accounts.BASE_PRICE_YUAN).put("enabled", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.route("POST", "/api/payments/orders", e -> {
            Accounts.User user = e.user();
            JSONObject body = e.json();
            if (!settings.optBoolean("enabled")) throw new ApiError(503, "payment_disabled");
            if (!"monthly".equals(body.optString("planId")) || !monthlyPlan.optBoolean("enabled", true)) {
                throw new ApiError(400, "plan_unavailable");
            }
            String type = body.optString("type", settings.optString("defaultType", "wxpay"));
            if (!type.equals("wxpay") && !type.equals("alipay")) throw new ApiError(400, "invalid_pay_type");
            Order order = new Order("E" + System.currentTimeMillis() + ids.incrementAndGet(), user, "monthly", type,
                    body.optString("provider", settings.optString("provider")), price(user));
            orders.add(order);
            String payUrl = payUrl(order);
            return ReplacementServer.ok(new JSONObject().put("payUrl", payUrl).put("order", order.toJson(payUrl)));
        });
        server.route("GET", "/pay/{id}", e -> {
            Order order = order(e.param("id"));
            String html = "<!doctype html><meta charset=utf-8><title>支付</title><p>订单 " + order.id + "：¥"
                    + order.moneyYuan + "，" + ("paid".equals(order.status) ? "已支付" : "等待支付") + "</p>";
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
        });
    }

    /** The plan price less the buyer's invite discount (as /api/me shows it). */
    public String price(Accounts.User user) {
        java.math.BigDecimal base = new java.math.BigDecimal(monthlyPlan.optString("priceYuan", Accounts.BASE_PRICE_YUAN));
        java.math.BigDecimal off = java.math.BigDecimal.valueOf(Math.min(user.inviteCount, 5));
        return base.subtract(off).max(new java.math.BigDecimal("0.01")).setScale(2).toPlainString();
    }

    public String payUrl(Order order) {
        return server.url() + "/pay/" + order.id;
    }

    public Order order(String id) {
        for (Order order : orders) if (order.id.equals(id)) return order;
        throw new ApiError(404, "order_not_found");
    }

    /** A test's call only: the order is paid, and its buyer gets the plan's days. */
    public void markPaid(String orderId) {
        Order order = order(orderId);
        synchronized (order.user) {
            if ("paid".equals(order.status)) return;
            order.status = "paid";
            order.tradeNo = "T" + order.id;
            Accounts.User user = order.user;
            Instant from = user.expiresAt.isAfter(Instant.now()) && !"trial".equals(user.plan) ? user.expiresAt : Instant.now();
            user.plan = "monthly";
            user.expiresAt = from.plus(Duration.ofDays(monthlyPlan.optInt("durationDays", 30)));
        }
    }
}
