/*
 * Strips a leading margin from multi-line text using the fixed prefix "|". The text is split into
 * lines, and a blank first or last line is dropped. On each remaining line, everything up to and
 * including the first "|" that follows leading whitespace is removed. The surviving lines are
 * joined with "\n".
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MarginUtilsKt extends VoiceDataUtils {
    public static String trimMargin(String text) throws IOException {
        int appended = 0;
        String marginPrefix = "|";
        // The prefix is checked for a non-blank character first. Because "|" qualifies, the loop
        // body always runs once and returns. The exception after the loop is reached only for an
        // all-blank prefix.
        for (int i = 0; i < marginPrefix.length(); i++) {
            char prefixChar = marginPrefix.charAt(i);
            if (!Character.isWhitespace(prefixChar) && !Character.isSpaceChar(prefixChar)) {
                LineIterator lineIterator = new LineIterator(text);
                List lines;
                // Zero lines give an empty list, one line gives a single-element list, and more
                // lines give an ArrayList.
                if (!lineIterator.hasNext()) {
                    lines = kotlin.collections.EmptyList.INSTANCE;
                } else {
                    Object next = lineIterator.next();
                    if (!lineIterator.hasNext()) {
                        lines = kotlin.collections.CollectionsKt.listOf(next);
                    } else {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(next);
                        while (lineIterator.hasNext()) {
                            arrayList.add(lineIterator.next());
                        }
                        lines = arrayList;
                    }
                }
                // The original length is only a capacity hint for the output builder.
                int length = text.length();
                lines.size();
                int lastIndex = lines.size() - 1;
                ArrayList trimmedLines = new ArrayList();
                Iterator it = lines.iterator();
                int index = 0;
                while (it.hasNext()) {
                    Object next = it.next();
                    int nextIndex = index + 1;
                    // Guards against the index wrapping negative on more than Integer.MAX_VALUE
                    // lines.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    String line = (String) next;
                    processLine: {
                        // Blank first and last lines are dropped
                        if (index == 0 || index == lastIndex) {
                            line.getClass();
                            int position = 0;
                            while (true) {
                                if (position >= line.length()) {
                                    line = null;
                                    break processLine;
                                }
                                char c = line.charAt(position);
                                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                                    break;
                                }
                                position++;
                            }
                        }
                        int lineLength = line.length();
                        int firstNonBlank = 0;
                        // firstNonBlank becomes -1 for a line that is all whitespace. Such a
                        // middle line is kept unchanged rather than dropped.
                        while (true) {
                            if (firstNonBlank >= lineLength) {
                                firstNonBlank = -1;
                                break;
                            }
                            char c = line.charAt(firstNonBlank);
                            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                                break;
                            }
                            firstNonBlank++;
                        }
                        String stripped;
                        // A line whose first non-blank character is not "|" keeps its leading
                        // whitespace. For example, "  x" stays "  x", while "  |x" becomes "x".
                        if (firstNonBlank == -1 || !kotlin.text.StringsKt.startsWith(line, marginPrefix, firstNonBlank, false)) {
                            stripped = null;
                        } else {
                            stripped = line.substring(marginPrefix.length() + firstNonBlank);
                        }
                        if (stripped != null) {
                            line = stripped;
                        }
                    }
                    if (line != null) {
                        trimmedLines.add(line);
                    }
                    index = nextIndex;
                }
                StringBuilder sb = new StringBuilder(length);
                sb.append("");
                for (Object element : trimmedLines) {
                    // A separator goes before every element except the first, so there is no
                    // trailing newline.
                    if (++appended > 1) {
                        sb.append("\n");
                    }
                    VoiceDataUtils.appendObject(sb, element, null);
                }
                sb.append("");
                return sb.toString();
            }
        }
        Preconditions.throwIllegalArgumentMessage("marginPrefix must be non-blank string.");
        return null;
    }
}
