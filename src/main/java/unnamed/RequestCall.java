/*
 * Declares an OkHttp-typed contract that takes a Request, yields a response builder and a body
 * Source, reports a content length, and exposes cancel, finish and release hooks.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;
import okio.Source;

public interface RequestCall {
    void enqueue(Request request) throws IOException;

    Source execute(Response response);

    void release();

    void cancel();

    void finish();

    long contentLength(Response response);

    Response.Builder createStream(boolean expectContinue);

    RealConnection timeout();
}
