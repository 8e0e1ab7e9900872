/*
 * Handles touches for the DialogHelper banner window. A down records the raw finger position and
 * the window's x and y; moves beyond the system touch slop switch to dragging and shift the window
 * by the finger's travel; a lift without a drag becomes performClick. Every touch pauses
 * DialogHelper's shared auto-dismiss and the lift or cancel restarts it, so the banner is not
 * dismissed mid-drag.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/** Moves an overlay banner with the finger; a touch that does not move is a click on the banner. */
public final class OverlayDragListener implements View.OnTouchListener {
    public final WindowManager.LayoutParams params;
    public final WindowManager windowManager;
    public final int touchSlop;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragging;

    public OverlayDragListener(WindowManager.LayoutParams params, WindowManager windowManager, Context context) {
        this.params = params;
        this.windowManager = windowManager;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                // While dragged the banner stays up; it is dismissed 6 s after the finger lifts.
                DialogHelper.handler.removeCallbacks(DialogHelper.dismissRunnable);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are screen-based, so the offset stays correct while the window
                // itself moves under the finger.
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Movement under the slop on both axes is ignored until dragging starts; after
                // that small moves are followed too. E.g. with a 24 px slop a 10 px wobble is
                // still a tap.
                if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    return true;
                }
                dragging = true;
                params.x = startX + Math.round(dx);
                // y is clamped at 0 so the banner cannot be dragged above its top anchor; x is
                // left unclamped.
                params.y = Math.max(0, startY + Math.round(dy));
                // The banner may already have been dismissed, and updating the layout of a
                // detached view throws.
                if (view.isAttachedToWindow()) {
                    windowManager.updateViewLayout(view, params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                DialogHelper.handler.postDelayed(DialogHelper.dismissRunnable, 6000L);
                if (!dragging) {
                    view.performClick();
                }
                return true;
            default:
                // Cancel and other actions restart the timer too but never count as a click.
                DialogHelper.handler.postDelayed(DialogHelper.dismissRunnable, 6000L);
                return true;
        }
    }
}
