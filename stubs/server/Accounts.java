// Part of the replacement server (stand-in, see ReplacementServer): accounts, tokens and the
// account calls of ElverenApiClient (register, login, refresh, logout, /api/me, keywords,
// heartbeat). Users and tokens live in memory.
package server;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Exchange;

public final class Accounts {
    public static final String BASE_PRICE_YUAN = "19.90";
    public static final int TRIAL_DAYS = 3;
    public static final int INVITE_REWARD_DAYS = 3;

    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public final String phone;
        volatile String password;
        public volatile String role = "member";
        public volatile String status = "active";
        public volatile String deviceCode;
        public volatile String plan = "trial";
        public volatile Instant expiresAt = Instant.now().plus(Duration.ofDays(TRIAL_DAYS));
        public volatile List<String> keywords = new ArrayList<>();
        public final String inviteCode;
        public volatile int inviteCount;
        public volatile String invitedBy;
        public volatile Instant lastHeartbeatAt;

        User(String phone, String password, String inviteCode) {
            this.phone = phone;
            this.password = password;
            this.inviteCode = inviteCode;
        }

        /** Trial, or any plan past its expiry: a few keywords and groups; a running monthly plan has no limit (0). */
        public JSONObject membership() throws Exception {
            boolean trial = "trial".equals(plan) || expiresAt.isBefore(Instant.now());
            return new JSONObject().put("plan", plan).put("expiresAt", expiresAt.toString())
                    .put("maxKeywords", trial ? 5 : 0).put("maxGroups", trial ? 3 : 0);
        }

        public JSONObject toJson() throws Exception {
            boolean online = lastHeartbeatAt != null && lastHeartbeatAt.isAfter(Instant.now().minusSeconds(120));
            return new JSONObject().put("id", id).put("phone", phone).put("role", role).put("status", status)
                    .put("membership", membership()).put("deviceBound", deviceCode != null).put("online", online)
                    .put("lastHeartbeatAt", lastHeartbeatAt == null ? "" : lastHeartbeatAt.toString())
                    .put("keywords", new JSONArray(keywords)).put("inviteCode", inviteCode);
        }
    }

    private static final class Token {
        final User user;
        volatile Instant expiresAt;

        Token(User user, Instant expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private final ReplacementServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> byPhone = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    /** Lifetime of new access tokens, sent as expiresIn. */
    public volatile long accessTokenSeconds = 900;

    Accounts(ReplacementServer server) {
        this.server = server;
        server.route("POST", "/api/auth/register", this::register);
        server.route("POST", "/api/auth/login", e -> login(e, "member"));
        server.route("POST", "/api/auth/refresh", this::refresh);
        server.route("POST", "/api/auth/logout", this::logout);
        server.route("GET", "/api/me", this::me);
        server.route("PUT", "/api/me/keywords", this::keywords);
        server.route("POST", "/api/heartbeat", this::heartbeat);
    }

    /** Adds an account directly (tests, admin seeding). */
    public User addUser(String phone, String password, String role) {
        User user = new User(phone, password, newInviteCode());
        user.role = role;
        if (byPhone.putIfAbsent(phone, user) != null) throw new ApiError(409, "phone_registered");
        return user;
    }

    public User user(String phone) {
        return byPhone.get(phone);
    }

    public List<User> users() {
        return new ArrayList<>(byPhone.values());
    }

    public void removeUser(User user) {
        byPhone.remove(user.phone);
        signOut(user);
    }

    /** Makes every access token issued so far expired (a test's call), so the next call gets 401. */
    public void expireAccessTokens() {
        for (Token token : accessTokens.values()) token.expiresAt = Instant.now().minusSeconds(1);
    }

    /** Drops every token of the user (logout everywhere, disabling, unbinding). */
    public void signOut(User user) {
        accessTokens.values().removeIf(t -> t.user == user);
        refreshTokens.values().removeIf(u -> u == user);
    }

    public User requireUser(String accessToken) {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null) throw new ApiError(401, "invalid_token");
        if (token.expiresAt.isBefore(Instant.now())) throw new ApiError(401, "token_expired");
        if (!"active".equals(token.user.status)) throw new ApiError(401, "account_disabled");
        return token.user;
    }

    /** Access and refresh token pair with expiresIn and the user, as the client saves it. */
    public JSONObject issueTokens(User user) throws Exception {
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new Token(user, Instant.now().plusSeconds(accessTokenSeconds)));
        refreshTokens.put(refresh, user);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh)
                .put("expiresIn", accessTokenSeconds).put("user", user.toJson());
    }

    private Exchange checkFields(Exchange e) {
        JSONObject body = e.json();
        if (body.optString("phone").isBlank() || body.optString("password").isEmpty()) {
            throw new ApiError(400, "phone_and_password_required");
        }
        return e;
    }

    private MockResponse register(Exchange e) throws Exception {
        JSONObject body = checkFields(e).json();
        User user = addUser(body.getString("phone").trim(), body.getString("password"), "member");
        user.deviceCode = body.optString("deviceCode", null);
        // An unknown invite code is ignored, so a stale pending code never blocks registering.
        for (User inviter : byPhone.values()) {
            if (inviter != user && inviter.inviteCode.equals(body.optString("inviteCode"))) {
                inviter.inviteCount++;
                user.invitedBy = inviter.id;
            }
        }
        return ReplacementServer.ok(issueTokens(user));
    }

    /** Login binds the account to the first deviceCode it sees; another device is refused. */
    MockResponse login(Exchange e, String role) throws Exception {
        JSONObject body = checkFields(e).json();
        User user = byPhone.get(body.getString("phone").trim());
        if (user == null || !user.password.equals(body.getString("password"))) {
            throw new ApiError(401, "invalid_credentials");
        }
        if ("admin".equals(role) && !"admin".equals(user.role)) throw new ApiError(403, "admin_required");
        if (!"active".equals(user.status)) throw new ApiError(403, "account_disabled");
        String deviceCode = body.optString("deviceCode", null);
        synchronized (user) {
            if (user.deviceCode == null) {
                user.deviceCode = deviceCode;
            } else if (!user.deviceCode.equals(deviceCode)) {
                throw new ApiError(403, "device_mismatch");
            }
        }
        return ReplacementServer.ok(issueTokens(user));
    }

    private MockResponse refresh(Exchange e) throws Exception {
        User user = refreshTokens.remove(e.json().optString("refreshToken"));
        if (user == null) throw new ApiError(401, "invalid_refresh_token");
        if (!"active".equals(user.status)) throw new ApiError(401, "account_disabled");
        return ReplacementServer.ok(issueTokens(user));
    }

    private MockResponse logout(Exchange e) throws Exception {
        refreshTokens.remove(e.json().optString("refreshToken"));
        String access = e.bearer();
        if (access != null) accessTokens.remove(access);
        return ReplacementServer.ok(new JSONObject().put("ok", true));
    }

    private MockResponse me(Exchange e) throws Exception {
        User user = e.user();
        int discountYuan = Math.min(user.inviteCount, 5);
        JSONObject me = user.toJson().put("user", user.toJson())
                .put("inviteLink", server.url() + "/invite/" + user.inviteCode)
                .put("inviteCount", user.inviteCount).put("inviteRewardDays", INVITE_REWARD_DAYS)
                .put("basePriceYuan", server.payments.monthlyPlan.optString("priceYuan"))
                .put("inviteDiscountYuan", discountYuan + ".00")
                .put("monthlyPriceYuan", server.payments.price(user));
        return ReplacementServer.ok(me);
    }

    private MockResponse keywords(Exchange e) throws Exception {
        User user = e.user();
        List<String> keywords = ReplacementServer.strings(e.json().optJSONArray("keywords"));
        int max = user.membership().getInt("maxKeywords");
        if (max > 0 && keywords.size() > max) throw new ApiError(403, "keyword_limit_exceeded");
        user.keywords = keywords;
        return ReplacementServer.ok(new JSONObject().put("keywords", new JSONArray(keywords)));
    }

    private MockResponse heartbeat(Exchange e) throws Exception {
        e.user().lastHeartbeatAt = Instant.now();
        return ReplacementServer.ok(new JSONObject().put("ok", true));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String newInviteCode() {
        return Long.toString(Math.abs(random.nextLong()) % 2176782336L + 60466176L, 36).toUpperCase();
    }
}
