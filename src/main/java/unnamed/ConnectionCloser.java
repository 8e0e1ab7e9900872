package unnamed;

import java.io.Closeable;

/**
 * Closing marks the owner complete with both flags set and no error.
 */
public final class ConnectionCloser implements Closeable {
   public final ChoiceItem owner;
   public final TextSink sink;
   public final TextSource source;

   @Override
   public final void close() {
      this.owner.complete(true, true, null);
   }

   /**
    * Source and sink must be non-null; owner is not checked.
    */
   public ConnectionCloser(ChoiceItem owner, TextSource source, TextSink sink) {
      this.owner = owner;
      source.getClass();
      sink.getClass();
      this.source = source;
      this.sink = sink;
   }
}
