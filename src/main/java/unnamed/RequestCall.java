package unnamed;

import java.io.IOException;

/**
 * Only enqueue declares IOException; the other operations declare no checked exceptions.
 */
public interface RequestCall {
    void enqueue(Request request) throws IOException;

    Source execute(Response response);

    void release();

    void cancel();

    void finish();

    long contentLength(Response response);

    ResponseBuilder createStream(boolean z);

    PooledConnection timeout();
}
