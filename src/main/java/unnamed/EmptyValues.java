/*
 * Holds a public zero constant, set once in the static initializer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public abstract class EmptyValues {
   public static final int ZERO;

   static {
      ZERO = 0;
      Collections.unmodifiableList(new ArrayList());
   }
}
