/*
 * Abstract handler for HTTP/2 streams. Subclasses implement handle, while onRequest only
 * null-checks the settings it is given. DEFAULT holds one shared SendEmptyCommand.
 */
package unnamed;

import java.io.IOException;

import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.Settings;

public abstract class BaseRequestHandler
{
    public abstract void handle(Http2Stream connection) throws IOException;

    public void onRequest(Http2Connection connectionManager, Settings request) {
        request.getClass();
    }

    public static final SendEmptyCommand DEFAULT = new SendEmptyCommand();
}
