/*
 * The stream handler that accepts nothing: every incoming HTTP/2 stream is closed with
 * REFUSED_STREAM.
 */
package unnamed;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Stream;

/**
 * The default stream handler: every stream the peer opens is refused at once.
 */
public final class SendEmptyCommand extends BaseRequestHandler {
    @Override
    public void handle(Http2Stream stream) throws IOException {
        // REFUSED_STREAM tells the peer the stream was not processed, and no reason payload is
        // sent.
        stream.close(ErrorCode.REFUSED_STREAM, null);
    }
}
