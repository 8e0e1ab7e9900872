package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

/** Plain LinearLayouts for the screens built in code. */
public final class LayoutHelper {
    private LayoutHelper() {
    }

    public static LinearLayout orientedLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public static LinearLayout alignedLayout(Context context, int orientation, int gravity) {
        LinearLayout layout = orientedLayout(context, orientation);
        layout.setGravity(gravity);
        return layout;
    }
}
