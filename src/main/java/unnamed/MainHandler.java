/*
 * Keeps the floating ball overlay on the main thread. start posts a FloatingBallTask and stop
 * posts removeBall onto the shared main-looper handler, so every add and remove of the ball
 * happens on one thread in the order requested. ballView holds the view while it is attached, and
 * removeBall clears it before removing, so a second call does nothing.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * The floating ball overlay: the main-thread handler its updates are posted on, the ball view
 * while it is shown, and showing/removing it for the keep-alive service.
 */
public final class MainHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static View ballView;

    private MainHandler() {
    }

    /** Shows (or re-shows) the ball; called on every start of the keep-alive service. */
    public static void start(Context context) {
        handler.post(new FloatingBallTask(context, 0));
    }

    public static void stop() {
        handler.post(MainHandler::removeBall);
    }

    public static void removeBall() {
        // The field is cleared before removeView is tried, so even when removal throws the ball is
        // no longer tracked and the next start begins clean.
        View view = ballView;
        ballView = null;
        if (view == null) {
            return;
        }
        try {
            WindowManager windowManager = view.getContext().getSystemService(WindowManager.class);
            if (windowManager != null) {
                windowManager.removeView(view);
            }
        } catch (Throwable t) {
            Log.w("ElverenBall", "cannot remove floating ball", t);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds dp times screen density; e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
