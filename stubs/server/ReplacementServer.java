// Stand-in for the app's server (auth.service.example, forum.service.example, service.example,
// forum-chat.example and the third-party MP3 voice host), which can't be had. It runs in-process
// on 127.0.0.1 at a free port, one port for HTTP and WebSocket (okhttp's MockWebServer with a
// dispatcher), keeps its state in memory and answers with the client's paths, fields and
// {"error": code} bodies. Each area adds its routes from its own file (see the constructor).
// Start: ReplacementServer server = ReplacementServer.start(); server.useAsAppServer();
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;

public final class ReplacementServer {
    /** One route's answer; throw {@link ApiError} for an {"error": code} reply. */
    public interface Handler {
        MockResponse handle(Exchange exchange) throws Exception;
    }

    /** An error answer: HTTP status and the code sent as {"error": code}. */
    public static final class ApiError extends RuntimeException {
        public final int status;

        public ApiError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.substring(1).split("/");
            this.handler = handler;
        }

        /** Path parameters when the path fits; "{name}" takes one segment, a last "*" the rest. */
        Map<String, String> match(List<String> segments) {
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("*") && i == pattern.length - 1) {
                    params.put("*", String.join("/", segments.subList(Math.min(i, segments.size()), segments.size())));
                    return segments.size() > i ? params : null;
                }
                if (i >= segments.size()) return null;
                if (pattern[i].startsWith("{")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), segments.get(i));
                } else if (!pattern[i].equals(segments.get(i))) {
                    return null;
                }
            }
            return pattern.length == segments.size() ? params : null;
        }
    }

    private final MockWebServer web = new MockWebServer();
    // Kept from start: MockWebServer.getPort() waits for the lock that shutdown() holds while requests finish.
    private int port;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    /** "METHOD /path" of every request answered, in order, for tests. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Accounts accounts = new Accounts(this);
    public final Forum forum = new Forum(this);
    public final Payments payments = new Payments(this);
    public final Chat chat = new Chat(this);
    public final LoadHall loadHall = new LoadHall(this);
    public final Admin admin = new Admin(this);
    public final MainScreen mainScreen = new MainScreen(this);

    private ReplacementServer() {
        Speech.addRoutes(this);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static ReplacementServer start() throws IOException {
        allowPatch();
        ReplacementServer server = new ReplacementServer();
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.dispatch(request);
            }
        });
        server.web.start(InetAddress.getByName("127.0.0.1"), 0);
        server.port = server.web.getPort();
        return server;
    }

    /**
     * Android's HttpURLConnection (OkHttp inside) sends PATCH, which the admin calls use; the JVM's
     * one, which Robolectric runs, refuses it. This lets it through in place of TRACE, which the
     * app never sends (needs --add-opens java.base/java.net=ALL-UNNAMED, set in the pom).
     */
    static synchronized void allowPatch() {
        try {
            java.lang.reflect.Field field = java.net.HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            if (!java.util.Arrays.asList(methods).contains("PATCH")) {
                methods[java.util.Arrays.asList(methods).indexOf("TRACE")] = "PATCH";
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("PATCH can't be allowed: run the JVM with --add-opens java.base/java.net=ALL-UNNAMED", e);
        }
    }

    /** The base URL, e.g. http://127.0.0.1:PORT. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Points the app at this server through the one setting, elveren.server. */
    public ReplacementServer useAsAppServer() {
        System.setProperty("elveren.server", url());
        return this;
    }

    public void shutdown() throws IOException {
        System.clearProperty("elveren.server");
        web.shutdown();
    }

    /** Adds a route; path segments "{name}" are parameters, a last "*" takes the rest. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        calls.add(request.getMethod() + " " + url.encodedPath());
        for (Route route : routes) {
            if (!route.method.equals(request.getMethod())) continue;
            Map<String, String> params = route.match(url.pathSegments());
            if (params == null) continue;
            try {
                return route.handler.handle(new Exchange(this, request, params));
            } catch (ApiError error) {
                return error(error.status, error.getMessage());
            } catch (Exception error) {
                return error(500, "server_error");
            }
        }
        return error(404, "not_found");
    }

    public static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    public static MockResponse ok(JSONObject body) {
        return json(200, body);
    }

    public static MockResponse error(int status, String code) {
        return json(status, new JSONObject(Map.of("error", code)));
    }

    /** One request as a handler sees it. */
    public static final class Exchange {
        public final ReplacementServer server;
        public final RecordedRequest request;
        private final Map<String, String> params;
        private JSONObject body;

        Exchange(ReplacementServer server, RecordedRequest request, Map<String, String> params) {
            this.server = server;
            this.request = request;
            this.params = params;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            return request.getRequestUrl().queryParameter(name);
        }

        /** The JSON body, {} when there is none; 400 invalid_json when it can't be read. */
        public JSONObject json() {
            if (body == null) {
                String text = request.getBody().clone().readUtf8();
                try {
                    body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                } catch (Exception e) {
                    throw new ApiError(400, "invalid_json");
                }
            }
            return body;
        }

        public String bearer() {
            String header = request.getHeader("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7) : query("token");
        }

        /** The signed-in user of the access token (header, or ?token= on a WebSocket); else 401. */
        public Accounts.User user() {
            return server.accounts.requireUser(bearer());
        }
    }

    static List<String> strings(org.json.JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }
}
