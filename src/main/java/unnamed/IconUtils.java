/*
 * Static helpers that cast an untyped object to android.graphics.drawable.Icon and return its
 * type, URI, resource id or package; a non-Icon argument throws ClassCastException and null throws
 * NullPointerException.
 */
package unnamed;

import android.net.Uri;

public abstract class IconUtils {

    public static int getIconType(Object iconInstance) {
        return ((android.graphics.drawable.Icon) iconInstance).getType();
    }

    public static Uri getIconUri(Object iconInstance) {
        return ((android.graphics.drawable.Icon) iconInstance).getUri();
    }

    public static int getIconResId(Object iconInstance) {
        return ((android.graphics.drawable.Icon) iconInstance).getResId();
    }

    public static String getIconResPackage(Object iconInstance) {
        return ((android.graphics.drawable.Icon) iconInstance).getResPackage();
    }
}
