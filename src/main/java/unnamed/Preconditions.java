/*
 * Static helpers that each always throw, building the message from the prefix followed by the
 * other values in parameter order. The IOException helpers throw through sneakyThrow, so they
 * declare no checked exception.
 */
package unnamed;

import java.io.IOException;

public final class Preconditions {

    public static void throwToIndexOutOfBounds(int toIndex, int size) {
        throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
    }

    /**
     * The message order is prefix, number, then messageObject, so (5, " < 0", "n=") gives n=5 < 0.
     */
    public static void throwIllegalArgumentWithDetail(int val, Object messageObject, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(val);
        sb.append(messageObject);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalArgumentValue(Object value) {
        // A null value throws NullPointerException from toString instead.
        throw new IllegalArgumentException(value.toString());
    }

    public static void throwIllegalArgumentWithPrefix(Object value, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalStateWithIndex(String prefix, int index) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        String message = sb.toString();
        throw new IllegalStateException(message);
    }

    /**
     * The order is prefix, first, value, second, so ("range ", 2, "..", 9) gives range 2..9; the
     * index version below builds the same text.
     */
    public static void throwIllegalArgumentRange(String prefix, int first, Object value, int second) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(first);
        sb.append(value);
        sb.append(second);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalArgumentWithLong(String prefix, long value) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalStateWithValues(String prefix, Object first, Object second) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(first);
        sb.append(second);
        throw new IllegalStateException(sb.toString());
    }

    /**
     * Builds the same message as throwIllegalArgumentWithPrefix.
     */
    public static void throwIllegalArgumentWithSuffix(Object value, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalArgumentMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIndexOutOfBoundsRange(String prefix, int first, Object value, int second) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(first);
        sb.append(value);
        sb.append(second);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIoException(Object suffix, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(suffix);
        String message = sb.toString();
        // With no throws clause, Java rejects catching IOException around a lone call to this;
        // callers catch it as Exception or Throwable.
        throw sneakyThrow(new IOException(message));
    }

    public static void throwIoExceptionMessage(String message) {
        throw sneakyThrow(new IOException(message));
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
