/*
 * Handles the floating ball's overlay window touch by touch. ACTION_DOWN records the window and
 * finger positions. ACTION_MOVE shifts the window by the finger's offset once it passes the slop.
 * ACTION_UP either saves the position or opens MainActivity. The drag state is reset on every
 * down, up and cancel, so each gesture has to begin with ACTION_DOWN.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.elveren.alert.MainActivity;

/**
 * Drags the floating ball and keeps its place in floating_ball_x / floating_ball_y; a touch that
 * does not move past the touch slop is a tap and opens the app.
 */
public final class FloatingBallTouchListener implements View.OnTouchListener {
    public final WindowManager.LayoutParams params;
    public final Context context;
    public final WindowManager windowManager;
    private int startX;
    private int startY;
    private float downRawX;
    private float downRawY;
    private boolean dragging;

    public FloatingBallTouchListener(WindowManager.LayoutParams params, Context context, WindowManager windowManager) {
        this.params = params;
        this.context = context;
        this.windowManager = windowManager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Window and finger positions are captured together, so each move is measured from
                // the gesture's start rather than added up step by step.
                startX = params.x;
                startY = params.y;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dragging = false;
                // Returning true on down is what makes Android deliver the later move and up
                // events to this listener.
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = Math.round(event.getRawX() - downRawX);
                int dy = Math.round(event.getRawY() - downRawY);
                int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                // Movement within the slop is ignored until dragging starts; after that, dragging
                // stays on even if the finger comes back within the slop.
                if (!dragging && Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    return true;
                }
                dragging = true;
                int maxX = context.getResources().getDisplayMetrics().widthPixels - view.getWidth();
                int maxY = context.getResources().getDisplayMetrics().heightPixels - view.getHeight();
                // Clamped so the ball stays fully on screen; for example, with width 1080, a
                // 120-pixel-wide ball, a start of 900 and dx 200, x becomes min(1100, 960) = 960.
                params.x = Math.max(0, Math.min(startX + dx, maxX));
                params.y = Math.max(0, Math.min(startY + dy, maxY));
                windowManager.updateViewLayout(view, params);
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Only a real drag is saved, so a tap never rewrites the stored place.
                if (dragging) {
                    context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit()
                            .putInt("floating_ball_x", params.x)
                            .putInt("floating_ball_y", params.y)
                            .apply();
                } else {
                    openApp();
                }
                dragging = false;
                return true;
            // A cancelled gesture neither saves the position nor opens the app.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                // Other actions are not consumed.
                return false;
        }
    }

    private void openApp() {
        // The admin screen has a launcher entry of its own, so the app's page is named.
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the context may not be an activity; CLEAR_TOP removes any
        // activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.w("ElverenBall", "cannot open app from floating ball", t);
        }
    }
}
