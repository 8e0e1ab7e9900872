/*
 * Runs one of three jobs selected by kind. Kind 0 shows a round 40 dp overlay label through
 * WindowManager at a saved or default position, attaches FloatingBallTouchListener for touches,
 * stores the view in MainHandler.ballView and posts a BadgeUpdate with the saved match count to
 * MainHandler.handler. Kind 1 runs this class again with kind 2 on a new single-thread executor.
 * Kind 2, or any other value, writes the app profile through ProfileInstaller.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FloatingBallTask implements Runnable {
    public final Context context;
    /**
     * 0 shows the ball, 1 moves profile writing onto a background thread, any other value writes
     * the profile directly.
     */
    public final int kind;

    public FloatingBallTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WindowManager windowManager = context.getSystemService(WindowManager.class);
                // Without a WindowManager or the overlay permission nothing is shown and the task
                // just returns.
                if (windowManager != null && Settings.canDrawOverlays(context)) {
                    // MainHandler.removeBall runs before the new view is built, ahead of its
                    // assignment to MainHandler.ballView below.
                    MainHandler.removeBall();
                    TextView textView = new TextView(context);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setGravity(Gravity.CENTER);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.OVAL);
                    gradientDrawable.setColor(1712477278);
                    gradientDrawable.setStroke(MainHandler.dpToPx(context, 1), -1711276033);
                    textView.setBackground(gradientDrawable);
                    textView.setElevation(MainHandler.dpToPx(context, 4));
                    int[] position = new int[2];
                    int width = MainHandler.dpToPx(context, 40);
                    int height = MainHandler.dpToPx(context, 40);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    // Not focusable and not touch-modal, so touches outside the ball reach what
                    // lies beneath while the ball still gets its own.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    // With TOP|START gravity, x and y are pixel offsets from the top-left corner.
                    layoutParams.gravity = Gravity.TOP | Gravity.START;
                    int rightEdge = context.getResources().getDisplayMetrics().widthPixels - width;
                    int margin = MainHandler.dpToPx(context, 8);
                    // The default x keeps an 8 dp gap at the right; with a 1080 px screen, a 105
                    // px ball and a 21 px margin, x is 1080 - 105 - 21 = 954.
                    int defaultX = rightEdge - margin;
                    int defaultY = context.getResources().getDisplayMetrics().heightPixels / 3;
                    int savedX = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getInt("floating_ball_x", defaultX);
                    int savedY = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getInt("floating_ball_y", defaultY);
                    // Saved coordinates are clamped so the ball stays fully on screen: a saved x
                    // of 2000 on a 1080 px screen with a 105 px ball becomes 975, and a negative
                    // one becomes 0.
                    position[0] = Math.max(0, Math.min(savedX, context.getResources().getDisplayMetrics().widthPixels - width));
                    position[1] = Math.max(0, Math.min(savedY, context.getResources().getDisplayMetrics().heightPixels - height));
                    layoutParams.x = position[0];
                    layoutParams.y = position[1];
                    textView.setOnTouchListener(new FloatingBallTouchListener(layoutParams, context, windowManager));
                    windowManager.addView(textView, layoutParams);
                    MainHandler.ballView = textView;
                    // The badge starts from the stored count, 0 when none has been saved, and is
                    // set by posting to the main handler.
                    int matchCount = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getInt("floating_ball_match_count", 0);
                    MainHandler.handler.post(new BadgeUpdate(matchCount));
                    return;
                }
                return;
            case 1:
                // With no core threads and a zero keep-alive, the single worker ends once the
                // queue is empty, so no thread lingers after the profile write.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()).execute(new FloatingBallTask(context, 2));
                return;
            default:
                // ProfileInstaller.writeProfile does file work, which is why kind 1 hands it to a
                // background thread.
                ProfileInstaller.writeProfile(context);
                return;
        }
    }
}
