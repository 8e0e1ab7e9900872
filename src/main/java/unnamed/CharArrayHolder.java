/*
 * Wraps a char array in an object, storing the array exactly as passed rather than a copy.
 */
package unnamed;

public final class CharArrayHolder
{
    public final char[] chars;

    public CharArrayHolder(char[] chars) {
        this.chars = chars;
    }
}
