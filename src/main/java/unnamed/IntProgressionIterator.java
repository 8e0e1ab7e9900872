/*
 * Iterates ints from first toward last by step, boxing each as Object; end is treated as the final
 * value returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
   public final int step;
   public final int end;
   public boolean hasNext;
   public int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.end = last;
      boolean hasElements = step > 0 ? first <= last : first >= last;
      this.hasNext = hasElements;
      if (!hasElements) {
         first = last;
      }

      this.next = first;
   }

   @Override
   public final boolean hasNext() {
      return this.hasNext;
   }

   @Override
   public final Object next() {
      // For (1, 7, 3) it returns 1, 4, 7, then hasNext turns false; an empty range such as (5, 1,
      // 1) starts at end with hasNext false, so next() throws.
      int value = this.next;
      if (value == this.end) {
         if (!this.hasNext) {
            throw new NoSuchElementException();
         }

         this.hasNext = false;
      } else {
         this.next = this.step + value;
      }

      return value;
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
