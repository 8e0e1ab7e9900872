package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The loggers routed to the Android log, and the Android log tag of each known logger name;
 * AndroidLogHandler cuts any other logger name to a tag itself.
 */
public final class AndroidLogRegistry {
    public static final CopyOnWriteArraySet configuredLoggers = new CopyOnWriteArraySet();
    public static final Map loggerTags;

    static {
        LinkedHashMap tags = new LinkedHashMap();
        tags.put("okhttp3", "OkHttp");
        tags.put("okhttp3.OkHttpClient", "okhttp.OkHttpClient");
        tags.put("okhttp3.internal.http2.Http2", "okhttp.Http2");
        tags.put("okhttp3.internal.concurrent.TaskRunner", "okhttp.TaskRunner");
        tags.put("okhttp3.mockwebserver.MockWebServer", "okhttp.MockWebServer");
        loggerTags = Collections.unmodifiableMap(tags);
    }
}
