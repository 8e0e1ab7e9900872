/*
 * Holds a single static method. The private constructor keeps other classes from creating
 * instances.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

/** A toast on the context of the view that raised it. */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(View view, String message, int duration) {
        // duration is passed straight to Toast.makeText, so it takes that method's length
        // constants.
        Toast.makeText(view.getContext(), message, duration).show();
    }
}
