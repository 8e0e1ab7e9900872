/*
 * Wraps a char array, kept by reference in the public final field chars.
 */
package unnamed;

public final class CharArrayBuffer extends AbstractResult {
    public final char[] chars;

    public CharArrayBuffer(char[] chars) {
        super(1);
        this.chars = chars;
    }
}
