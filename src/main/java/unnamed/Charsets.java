/*
 * Holds the platform default charset and the Shift_JIS charset, both looked up once when the class
 * loads. Any UnsupportedCharsetException is swallowed, so class loading never fails on a missing
 * charset.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class Charsets {
   public static final Charset defaultCharset = Charset.defaultCharset();
   public static final Charset sjisCharset;

   static {
      Charset eucJp = null;
      Charset sjis = null;
      try {
         sjis = Charset.forName("SJIS");
      } catch (UnsupportedCharsetException e) {
      }

      // sjisCharset is assigned once, after the lookup, and stays null when the runtime lacks
      // SJIS.
      sjisCharset = sjis;

      try {
         Charset.forName("GB2312");
      } catch (UnsupportedCharsetException e) {
      }

      try {
         eucJp = Charset.forName("EUC_JP");
      } catch (UnsupportedCharsetException e) {
      }

      Charset shiftJis = sjisCharset;
      if ((shiftJis == null || !shiftJis.equals(defaultCharset)) && eucJp != null) {
         eucJp.equals(defaultCharset);
      }
   }
}
