// Part of the replacement server (stand-in, see ReplacementServer): the forum calls (categories,
// posts, images, likes, comments, the "mine" lists and the forum profile). Posts are approved at
// once; pending and rejected posts are shown to their author only. The paths of comments, the
// "mine" lists and the profile are not in the client's first commit and are named here.
package server;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Exchange;

public final class Forum {
    static final long MAX_IMAGE_BYTES = 5L * 1024 * 1024;

    public static final class Post {
        public final String id;
        public final Accounts.User author;
        public final String title, content, authorName, categoryId, imageUrl;
        public volatile String status = "approved";
        public final Instant createdAt = Instant.now();
        final AtomicLong views = new AtomicLong();
        final Set<String> likedBy = ConcurrentHashMap.newKeySet();
        final List<JSONObject> comments = new CopyOnWriteArrayList<>();

        Post(String id, Accounts.User author, JSONObject body) {
            this.id = id;
            this.author = author;
            this.title = body.optString("title").trim();
            this.content = body.optString("content").trim();
            this.authorName = body.optString("authorName", author.phone);
            this.categoryId = body.optString("categoryId");
            this.imageUrl = body.optString("imageUrl");
        }
    }

    private final AtomicLong ids = new AtomicLong();
    private final Map<String, String> categories = new java.util.LinkedHashMap<>();
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> imageTypes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();

    Forum(ReplacementServer server) {
        categories.put("general", "综合讨论");
        categories.put("help", "求助问答");
        categories.put("share", "经验分享");
        server.route("GET", "/api/forum/categories", e -> {
            e.user();
            return ReplacementServer.ok(new JSONObject().put("categories", categoriesJson()));
        });
        server.route("GET", "/api/forum/posts", e -> {
            Accounts.User viewer = e.user();
            String category = e.query("categoryId");
            int limit = e.query("limit") == null ? 50 : Integer.parseInt(e.query("limit"));
            JSONArray list = new JSONArray();
            for (int i = posts.size() - 1; i >= 0 && list.length() < limit; i--) {
                Post post = posts.get(i);
                if (visible(post, viewer) && (category == null || category.equals(post.categoryId))) {
                    list.put(json(post, viewer));
                }
            }
            return ReplacementServer.ok(new JSONObject().put("posts", list).put("categories", categoriesJson()));
        });
        server.route("POST", "/api/forum/posts", e -> {
            Accounts.User user = e.user();
            Post post = new Post("p" + ids.incrementAndGet(), user, e.json());
            if (post.title.isEmpty() || post.content.isEmpty()) throw new ApiError(400, "missing_title_or_content");
            if (!categories.containsKey(post.categoryId)) throw new ApiError(400, "invalid_category");
            posts.add(post);
            return ReplacementServer.ok(new JSONObject().put("post", json(post, user)));
        });
        server.route("GET", "/api/forum/posts/{id}", e -> {
            Accounts.User viewer = e.user();
            Post post = post(e.param("id"), viewer);
            post.views.incrementAndGet();
            return ReplacementServer.ok(new JSONObject().put("post", json(post, viewer)));
        });
        server.route("POST", "/api/forum/images", this::upload);
        server.route("GET", "/api/forum/images/{id}", e -> {
            e.user();
            byte[] image = images.get(e.param("id"));
            if (image == null) throw new ApiError(404, "image_not_found");
            return new MockResponse().setHeader("Content-Type", imageTypes.get(e.param("id")))
                    .setBody(new Buffer().write(image));
        });
        server.route("POST", "/api/forum/likes", e -> {
            Accounts.User user = e.user();
            Post post = post(e.json().optString("targetId"), user);
            boolean liked = post.likedBy.add(user.id) || !post.likedBy.remove(user.id);
            return ReplacementServer.ok(new JSONObject().put("liked", liked).put("likeCount", post.likedBy.size()));
        });
        server.route("GET", "/api/forum/posts/{id}/comments", e -> {
            Accounts.User viewer = e.user();
            return ReplacementServer.ok(new JSONObject().put("comments", new JSONArray(post(e.param("id"), viewer).comments)));
        });
        server.route("POST", "/api/forum/posts/{id}/comments", e -> {
            Accounts.User user = e.user();
            Post post = post(e.param("id"), user);
            String content = e.json().optString("content").trim();
            if (content.isEmpty()) throw new ApiError(400, "missing_content");
            JSONObject comment = new JSONObject().put("id", "c" + ids.incrementAndGet()).put("postId", post.id)
                    .put("postTitle", post.title).put("content", content).put("authorId", user.id)
                    .put("authorName", profile(user).optString("nickname")).put("status", "approved")
                    .put("likeCount", 0).put("createdAt", Instant.now().toString());
            post.comments.add(comment);
            return ReplacementServer.ok(new JSONObject().put("comment", comment));
        });
        server.route("GET", "/api/forum/me", e -> ReplacementServer.ok(profile(e.user())));
        server.route("PUT", "/api/forum/me", e -> {
            Accounts.User user = e.user();
            String nickname = e.json().optString("nickname").trim();
            String signature = e.json().optString("signature").trim();
            if (nickname.codePointCount(0, nickname.length()) > 32 || signature.codePointCount(0, signature.length()) > 200) {
                throw new ApiError(400, "profile_too_long");
            }
            profiles.put(user.id, new JSONObject().put("nickname", nickname).put("signature", signature));
            return ReplacementServer.ok(profile(user));
        });
        server.route("GET", "/api/forum/me/posts", e -> {
            Accounts.User user = e.user();
            JSONArray list = new JSONArray();
            for (Post post : posts) if (post.author == user) list.put(json(post, user));
            return ReplacementServer.ok(new JSONObject().put("posts", list).put("categories", categoriesJson()));
        });
        server.route("GET", "/api/forum/me/comments", e -> {
            Accounts.User user = e.user();
            JSONArray list = new JSONArray();
            for (Post post : posts) {
                for (JSONObject comment : post.comments) if (user.id.equals(comment.optString("authorId"))) list.put(comment);
            }
            return ReplacementServer.ok(new JSONObject().put("comments", list));
        });
        server.route("GET", "/api/forum/me/likes", e -> likes(e.user(), false));
        server.route("GET", "/api/forum/me/likes/received", e -> likes(e.user(), true));
    }

    private boolean visible(Post post, Accounts.User viewer) {
        return "approved".equals(post.status) || post.author == viewer;
    }

    private Post post(String id, Accounts.User viewer) {
        for (Post post : posts) if (post.id.equals(id) && visible(post, viewer)) return post;
        throw new ApiError(404, "post_not_found");
    }

    private JSONArray categoriesJson() throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> c : categories.entrySet()) {
            list.put(new JSONObject().put("id", c.getKey()).put("name", c.getValue()));
        }
        return list;
    }

    private static final String[] LEVEL_NAMES = {"新手", "熟手", "老手", "达人", "元老"};

    /** Level from points: 10 a post, 2 a comment, 1 a like received. */
    JSONObject profile(Accounts.User user) throws Exception {
        int postCount = 0, commentCount = 0, likesReceived = 0;
        for (Post post : posts) {
            if (post.author == user) {
                postCount++;
                likesReceived += post.likedBy.size();
            }
            for (JSONObject comment : post.comments) if (user.id.equals(comment.optString("authorId"))) commentCount++;
        }
        int points = postCount * 10 + commentCount * 2 + likesReceived;
        int level = 1 + points / 50;
        JSONObject saved = profiles.getOrDefault(user.id, new JSONObject());
        return new JSONObject().put("id", user.id)
                .put("nickname", saved.optString("nickname").isEmpty() ? Chat.masked(user.phone) : saved.optString("nickname"))
                .put("signature", saved.optString("signature")).put("points", points).put("level", level)
                .put("levelName", LEVEL_NAMES[Math.min(level, LEVEL_NAMES.length) - 1]).put("postCount", postCount).put("commentCount", commentCount)
                .put("likesReceived", likesReceived);
    }

    private JSONObject json(Post post, Accounts.User viewer) throws Exception {
        JSONObject author = profile(post.author);
        return new JSONObject().put("id", post.id).put("title", post.title).put("content", post.content)
                .put("categoryId", post.categoryId).put("categoryName", categories.get(post.categoryId))
                .put("authorName", post.authorName).put("createdAt", post.createdAt.toString())
                .put("pinned", false).put("featured", false).put("authorLevel", author.getInt("level"))
                .put("authorLevelName", author.getString("levelName")).put("authorPoints", author.getInt("points"))
                .put("status", post.status).put("viewCount", post.views.get()).put("likeCount", post.likedBy.size())
                .put("commentCount", post.comments.size()).put("imageUrl", post.imageUrl)
                .put("likedByViewer", post.likedBy.contains(viewer.id));
    }

    private MockResponse likes(Accounts.User user, boolean received) throws Exception {
        JSONArray list = new JSONArray();
        for (Post post : posts) {
            if (received && post.author == user) {
                for (String likerId : post.likedBy) {
                    list.put(new JSONObject().put("postId", post.id).put("postTitle", post.title).put("userId", likerId));
                }
            } else if (!received && post.likedBy.contains(user.id)) {
                list.put(new JSONObject().put("postId", post.id).put("postTitle", post.title)
                        .put("likeCount", post.likedBy.size()).put("createdAt", post.createdAt.toString()));
            }
        }
        return ReplacementServer.ok(new JSONObject().put("likes", list));
    }

    /** Multipart: part "fileSize" first, then part "file"; the sizes must agree, at most 5 MiB. */
    private MockResponse upload(Exchange e) throws Exception {
        e.user();
        MediaType type = MediaType.parse(e.request.getHeader("Content-Type"));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) throw new ApiError(400, "invalid_multipart");
        long declared = -1;
        try (MultipartReader reader = new MultipartReader(e.request.getBody().clone(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition != null && disposition.contains("name=\"fileSize\"")) {
                    declared = Long.parseLong(part.body().readUtf8().trim());
                    if (declared > MAX_IMAGE_BYTES) throw new ApiError(413, "forum_image_too_large");
                } else if (disposition != null && disposition.contains("name=\"file\"")) {
                    byte[] bytes = part.body().readByteArray();
                    if (bytes.length > MAX_IMAGE_BYTES) throw new ApiError(413, "forum_image_too_large");
                    if (bytes.length != declared) throw new ApiError(400, "forum_image_invalid");
                    String contentType = part.headers().get("Content-Type");
                    if (contentType == null || !contentType.startsWith("image/")) {
                        throw new ApiError(415, "forum_image_type");
                    }
                    String id = "i" + ids.incrementAndGet();
                    images.put(id, bytes);
                    imageTypes.put(id, contentType);
                    return ReplacementServer.ok(new JSONObject().put("imageUrl", "/api/forum/images/" + id));
                }
            }
        }
        throw new ApiError(400, "forum_image_invalid");
    }
}
