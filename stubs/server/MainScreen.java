// Part of the replacement server (stand-in, see ReplacementServer): the main screen's calls whose
// client code is missing from the first commit, so their paths are named here:
//   GET  /api/app/version                 {versionCode, versionName, downloadUrl}
//   GET  /download/elveren-<version>.apk  the offered update: the build's resource package
//   PUT  /api/me/share {"enabled"}        the share switch
//   POST /api/share/messages {groupName, content, senderName, senderPhone}   a WeChat hit, shared
//   GET  /api/share/messages              {messages:[{groupName, createdAt, matchedKeywords[],
//                                          content, senderName, senderPhone}]} others' shared
//                                          messages that hit the viewer's keywords
//   GET  /api/me/after-sale-group         {qrDataUrl:"data:image/png;base64,..." or "" when none is
//                                          set}, members only
//   POST /api/me/invite {"inviteCode"}    names the inviter once, after registering
package server;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;

public final class MainScreen {
    public volatile int versionCode = 1;
    public volatile String versionName = "1.0";
    /** The after-sale group's QR code as a data URL; null when the admin set none. */
    public volatile String afterSaleQrDataUrl = qrImage();
    private final Set<String> sharing = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> shared = new CopyOnWriteArrayList<>();

    MainScreen(ReplacementServer server) {
        server.route("GET", "/api/app/version", e -> ReplacementServer.ok(new JSONObject().put("versionCode", versionCode)
                .put("versionName", versionName).put("downloadUrl", server.url() + "/download/elveren-" + versionName + ".apk")));
        server.route("GET", "/download/{file}", e -> {
            if (!e.param("file").equals("elveren-" + versionName + ".apk")) throw new ApiError(404, "not_found");
            Properties build = new Properties();
            build.load(MainScreen.class.getResourceAsStream("/com/android/tools/test_config.properties"));
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(Files.readAllBytes(Path.of(build.getProperty("android_resource_apk")))));
        });
        server.route("PUT", "/api/me/share", e -> {
            Accounts.User user = e.user();
            boolean enabled = e.json().optBoolean("enabled");
            if (enabled) sharing.add(user.id); else sharing.remove(user.id);
            return ReplacementServer.ok(new JSONObject().put("enabled", enabled));
        });
        server.route("POST", "/api/share/messages", e -> {
            Accounts.User user = e.user();
            if (!sharing.contains(user.id)) throw new ApiError(403, "share_disabled");
            JSONObject body = e.json();
            if (body.optString("content").isBlank()) throw new ApiError(400, "missing_content");
            JSONObject message = new JSONObject().put("authorId", user.id).put("createdAt", Instant.now().toString());
            for (String key : new String[] {"groupName", "content", "senderName", "senderPhone"}) {
                message.put(key, body.optString(key));
            }
            shared.add(message);
            return ReplacementServer.ok(new JSONObject().put("ok", true));
        });
        server.route("GET", "/api/share/messages", e -> {
            Accounts.User viewer = e.user();
            JSONArray list = new JSONArray();
            for (int i = shared.size() - 1; i >= 0 && list.length() < 200; i--) {
                JSONObject message = shared.get(i);
                if (viewer.id.equals(message.optString("authorId"))) continue;
                List<String> hits = new ArrayList<>();
                for (String keyword : viewer.keywords) {
                    if (!keyword.isBlank() && message.optString("content").contains(keyword)) hits.add(keyword);
                }
                if (hits.isEmpty()) continue;
                JSONObject copy = new JSONObject(message.toString()).put("matchedKeywords", new JSONArray(hits));
                copy.remove("authorId");
                list.put(copy);
            }
            return ReplacementServer.ok(new JSONObject().put("messages", list));
        });
        server.route("GET", "/api/me/after-sale-group", e -> {
            Accounts.User user = e.user();
            if ("trial".equals(user.plan) || !user.expiresAt.isAfter(Instant.now())) {
                throw new ApiError(403, "membership_required");
            }
            // None set: an empty qrDataUrl, which the client reports as not configured (DispatchTask 9).
            return ReplacementServer.ok(new JSONObject().put("qrDataUrl", afterSaleQrDataUrl == null ? "" : afterSaleQrDataUrl));
        });
        server.route("POST", "/api/me/invite", e -> {
            Accounts.User user = e.user();
            String code = e.json().optString("inviteCode").trim();
            for (Accounts.User inviter : server.accounts.users()) {
                if (inviter != user && inviter.inviteCode.equalsIgnoreCase(code)) {
                    synchronized (user) {
                        if (user.invitedBy != null) throw new ApiError(409, "already_invited");
                        user.invitedBy = inviter.id;
                    }
                    inviter.inviteCount++;
                    return ReplacementServer.ok(new JSONObject().put("ok", true));
                }
            }
            throw new ApiError(404, "invalid_invite_code");
        });
    }

    /** A 21x21 black-and-white placeholder picture standing for the group's QR code. */
    private static String qrImage() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(210, 210, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 210; y++) {
            for (int x = 0; x < 210; x++) {
                int cx = x / 10, cy = y / 10;
                boolean finder = (cx < 7 || cx > 13) && cy < 7 || cx < 7 && cy > 13;
                boolean dark = finder ? (Math.max(Math.abs(cx % 14 - 3), Math.abs(cy % 14 - 3)) != 2) : ((cx * 7 + cy * 3) % 5 == 0);
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
