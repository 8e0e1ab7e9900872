package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one HTTP/1.1 exchange through a state number: 0 writes the request head, 1 or 3 reads a
 * status line, 4 opens the body, 5 means a body source exists. Each step throws on any other
 * state.
 */
public final class Http1Exchange implements RequestCall {
   public final Object sink;
   public Object proxyState;
   public Object routes;
   public int state;
   public Object pending;
   public Object connection;
   public Object source;

   /**
    * Writes the request line, one "key: value" line per header, then the blank line that ends the
    * head. Only valid in state 0, and it moves to 1.
    */
   public void writeHeaders(KeyValueTable headers, String requestLine) {
      TextSink out = (TextSink)this.sink;
      if (this.state == 0) {
         out.writeUtf8(requestLine).writeUtf8("\r\n");
         int size = headers.size();

         for(int i = 0; i < size; ++i) {
            out.writeUtf8(headers.getKey(i)).writeUtf8(": ").writeUtf8(headers.getValue(i)).writeUtf8("\r\n");
         }

         out.writeUtf8("\r\n");
         this.state = 1;
      } else {
         StateErrors.throwIllegalStateWithIndex("state: ", this.state);
      }

   }

   /**
    * Reads a status line and headers. With expectContinue, a 100 returns null and leaves the state
    * unchanged so the caller can send the body. A 100 otherwise moves to 3 so the real status is
    * read next. Any other code moves to 4.
    */
   @Override
   public ResponseBuilder createStream(boolean expectContinue) {
      try {
         HeaderReader reader = (HeaderReader)this.routes;
         int current = this.state;
         if (current != 1 && current != 3) {
            StateErrors.throwIllegalStateWithIndex("state: ", this.state);
            return null;
         }

         try {
            String line = reader.source.readLine(reader.remaining);
            // Charges the line length against the reader's remaining allowance.
            reader.remaining -= (long)line.length();
            ParsedStatus status = Checks.parseStatusLine(line);
            int code = status.code;
            ResponseBuilder builder = new ResponseBuilder();
            builder.protocol = status.protocol;
            builder.code = code;
            builder.message = status.message;
            builder.headers = reader.readHeaders().build();
            if (expectContinue && code == 100) {
               return null;
            }

            if (code == 100) {
               this.state = 3;
               return builder;
            }

            this.state = 4;
            return builder;
         } catch (EOFException e) {
            String host = ((ServerConnection)this.connection).route.address.url.redact();
            throw new IOException("unexpected end of stream on ".concat(host), e);
         }
      } catch (Throwable thrown) {
         // Rethrows any throwable unchanged, checked ones included.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public void cancel() {
      Socket socket = ((ServerConnection)this.connection).socket;
      if (socket != null) {
         ByteUtil.closeQuietly(socket);
      }

   }

   /**
    * Returns 0 when no body is promised and -1 for chunked. Otherwise it returns the length from
    * the response, which may itself be -1.
    */
   @Override
   public long contentLength(InboundResponse response) {
      if (!BodyRules.promisesBody(response)) {
         return 0L;
      } else {
         return "chunked".equalsIgnoreCase(InboundResponse.header(response, "Transfer-Encoding")) ? -1L : ByteUtil.contentLength(response);
      }
   }

   /**
    * Chooses how the body ends: empty, chunked, fixed length, or at connection close.
    */
   @Override
   public BodySource execute(InboundResponse response) {
      if (!BodyRules.promisesBody(response)) {
         return this.newFixedLengthBody(0L);
      } else if ("chunked".equalsIgnoreCase(InboundResponse.header(response, "Transfer-Encoding"))) {
         WebUrl url = response.request.url;
         if (this.state == 4) {
            this.state = 5;
            return new ChunkedBodySource(this, url);
         } else {
            StateErrors.throwIllegalStateWithIndex("state: ", this.state);
            return null;
         }
      } else {
         long length = ByteUtil.contentLength(response);
         if (length != -1L) {
            return this.newFixedLengthBody(length);
         } else if (this.state == 4) {
            this.state = 5;
            ((ServerConnection)this.connection).markNoNewExchanges();
            return new UnknownLengthBodySource(this);
         } else {
            StateErrors.throwIllegalStateWithIndex("state: ", this.state);
            return null;
         }
      }
   }

   @Override
   public void finish() {
      ((TextSink)this.sink).flush();
   }

   /**
    * Here state counts proxies already used. More remain while it is below the list size or
    * pending is non-empty.
    */
   public boolean hasNext() {
      return this.state < ((List)this.routes).size() || !((ArrayList)this.pending).isEmpty();
   }

   public FixedLengthBodySource newFixedLengthBody(long length) {
      if (this.state == 4) {
         this.state = 5;
         return new FixedLengthBodySource(this, length);
      }
      StateErrors.throwIllegalStateWithIndex("state: ", this.state);
      return null;
   }

   @Override
   public void release() {
      ((TextSink)this.sink).flush();
   }

   @Override
   public ServerConnection timeout() {
      return (ServerConnection)this.connection;
   }

   /**
    * Builds "METHOD target HTTP/1.1", for example "GET /a?b=1 HTTP/1.1", and writes it with the
    * headers.
    */
   @Override
   public void enqueue(OutboundRequest request) {
      Proxy.Type type = ((ServerConnection)this.connection).route.proxy.type();
      // Fails with NullPointerException if the proxy type is null.
      type.getClass();
      StringBuilder builder = new StringBuilder();
      builder.append(request.method);
      builder.append(' ');
      WebUrl url = request.url;
      // Plain HTTP through an HTTP proxy sends the absolute URL; otherwise path and query only.
      if (!url.isHttps && type == Proxy.Type.HTTP) {
         builder.append(url);
      } else {
         String path = url.encodedPath();
         String query = url.encodedQuery();
         builder.append(query != null ? path + "?" + query : path);
      }

      String requestLine = builder.append(" HTTP/1.1").toString();
      this.writeHeaders(request.headers, requestLine);
   }

   public Http1Exchange(WorkQueue queue) {
      queue.getClass();
      this.sink = queue;
      this.source = BaseRequestHandler.DEFAULT;
   }

   /**
    * Builds the proxy list for the address. A URI without a host, or a selector returning null or
    * nothing, yields only NO_PROXY, so the list is never empty.
    */
   public Http1Exchange(Scheduler address, SecureSessionStore routeDatabase, ActiveCall call) {
      routeDatabase.getClass();
      call.getClass();
      this.connection = address;
      this.source = routeDatabase;
      this.sink = call;
      this.proxyState = this.routes = EmptyLists.EMPTY;
      this.pending = new ArrayList<>();
      WebUrl url = address.url;
      url.getClass();
      URI uri = url.toUri();
      List list;
      if (uri.getHost() == null) {
         list = ByteUtil.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
      } else {
         List<Proxy> selected = address.proxySelector.select(uri);
         list = selected != null && !selected.isEmpty() ? ByteUtil.toImmutableList(selected) : ByteUtil.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
      }

      this.routes = list;
      // Starts before the first proxy in the list.
      this.state = 0;
   }

   /**
    * Response heads are parsed through a HeaderReader over the same source.
    */
   public Http1Exchange(ProtocolDefaults client, ServerConnection connection, LineSource source, BufferSink sink) {
      source.getClass();
      sink.getClass();
      this.pending = client;
      this.connection = connection;
      this.source = source;
      this.sink = sink;
      this.routes = new HeaderReader(source);
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
