/*
 * Keeps a single overlay view in a static slot that every caller shares and that is handled on the
 * main looper's handler. show posts the banner work to that handler instead of running it inline.
 * dismiss cancels any pending auto-dismiss and removes the view. dp converts density-independent
 * pixels to pixels.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * The overlay banner slot: the main-thread handler overlays are shown on, the one banner showing
 * (the load hall banner of UiTask kind 1 or the keyword popup of OverlayTask) and its removal.
 */
public final class DialogHelper {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can find and cancel a posted auto-dismiss by
     * identity.
     */
    public static final Runnable dismissRunnable = DialogHelper::dismiss;
    public static View overlayView;

    private DialogHelper() {
    }

    /** Shows the load hall banner (title, text) for 6 s. */
    public static void show(Context context, String title, String text) {
        // The application context is passed, so the banner does not keep a reference to the
        // caller's activity.
        handler.post(new UiTask(context.getApplicationContext(), title, text, 1));
    }

    /** Removes the banner showing, if any, and its pending auto-dismiss. */
    public static void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        View view = overlayView;
        // The slot is cleared before removal, so a failed removeView leaves no stale view and a
        // second dismiss does nothing.
        overlayView = null;
        if (view == null) {
            return;
        }
        try {
            view.getContext().getSystemService(WindowManager.class).removeView(view);
        } catch (Throwable t) {
            Log.w("ElverenOverlay", "cannot remove overlay banner", t);
        }
    }

    public static int dp(Context context, int dp) {
        // Rounds to the nearest pixel; for example, 16 dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
