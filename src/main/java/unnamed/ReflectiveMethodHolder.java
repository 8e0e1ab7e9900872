/*
 * Subclass of okhttp's AndroidSocketAdapter that adds nothing and passes the class to the parent
 * constructor, which may throw NoSuchMethodException.
 */
package unnamed;

public final class ReflectiveMethodHolder extends okhttp3.internal.platform.android.AndroidSocketAdapter {

    public ReflectiveMethodHolder(Class cls) throws NoSuchMethodException {
        super(cls);
    }
}
