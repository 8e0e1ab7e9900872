/*
 * Carries an IOException through code that cannot throw checked exceptions; cause is fixed, while
 * lastCause starts equal to it and can be reassigned.
 */
package unnamed;

import java.io.IOException;

public final class IoWrapperException extends RuntimeException {
   public final IOException cause;
   public IOException lastCause;

   public IoWrapperException(IOException cause) {
      super(cause);
      this.cause = cause;
      this.lastCause = cause;
   }
}
