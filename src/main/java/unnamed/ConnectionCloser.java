/*
 * Closeable tied to an OkHttp exchange and its source and sink. Closing it tells the exchange that
 * both the request and response bodies are done, with no error.
 */
package unnamed;

import java.io.Closeable;

import okhttp3.internal.connection.Exchange;
import okio.BufferedSink;
import okio.BufferedSource;

public final class ConnectionCloser implements Closeable {
   public final Exchange owner;
   public final BufferedSink sink;
   public final BufferedSource source;

   @Override
   public final void close() {
      this.owner.bodyComplete(-1L, true, true, null);
   }

   public ConnectionCloser(Exchange owner, BufferedSource source, BufferedSink sink) {
      this.owner = owner;
      source.getClass();
      sink.getClass();
      this.source = source;
      this.sink = sink;
   }
}
