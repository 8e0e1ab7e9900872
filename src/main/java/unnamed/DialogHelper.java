package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

/** The floating banner of the load hall (drawn by UiTask kind 1): one at a time, gone after 6 s. */
public final class DialogHelper {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Runnable dismissRunnable = DialogHelper::dismiss;
    public static View overlayView;

    private DialogHelper() {
    }

    public static void show(Context context, String title, String body) {
        handler.post(new UiTask(context, title, body, 1));
    }

    public static void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        View view = overlayView;
        overlayView = null;
        if (view != null) {
            try {
                view.getContext().getSystemService(WindowManager.class).removeView(view);
            } catch (Throwable ignored) {
            }
        }
    }

    public static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
