/*
 * Supplies the fixed name "JPEG" as its string form.
 */
package unnamed;

public final class JpegFormat {
    @Override
    public final String toString() {
        return "JPEG";
    }
}
