/*
 * Splits a string into lines lazily, treating CRLF, a lone CR and a lone LF each as one
 * terminator. hasNext() scans ahead once and caches the result in state, lineEnd and nextSkip;
 * next() consumes that cache and moves position past the terminator.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    // 0 = not yet computed, 1 = a line is ready, 2 = exhausted
    public int state;
    public int position;
    public int lineEnd;
    // Length of the terminator after the current line (2 for CRLF, 1 for CR or LF), -1 at end of text
    public int nextSkip;
    public final String text;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public final boolean hasNext() {
        if (state != 0) return state == 1;
        int skip = 2;
        // A negative nextSkip means the previous line ran to the end of text, so iteration stops;
        // the initial 0 lets the first call scan.
        if (nextSkip < 0) {
            this.state = 2;
            return false;
        }
        int end = text.length();
        int position = this.position;
        int textLength = text.length();
        while (true) {
            if (position >= textLength) {
                skip = -1;
                break;
            }
            char c = text.charAt(position);
            if (c != '\n' && c != '\r') {
                position++;
                continue;
            }
            int crlfIndex;
            // skip stays 2 only for CR followed by LF; in a\r\nb the first line is a and the next
            // line starts at index 3.
            if (c != '\r' || (crlfIndex = position + 1) >= text.length() || text.charAt(crlfIndex) != '\n') {
                skip = 1;
            }
            end = position;
            break;
        }
        this.state = 1;
        this.nextSkip = skip;
        lineEnd = end;
        return true;
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        state = 0;
        int start = this.position;
        // At the end of text nextSkip is -1, so a trailing terminator yields one final empty line:
        // a\n gives a, then an empty string, and an empty text gives one empty line.
        this.position = nextSkip + lineEnd;
        return text.subSequence(start, lineEnd).toString();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
