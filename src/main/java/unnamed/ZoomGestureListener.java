/*
 * Turns taps on a ZoomImageView into actions: a double tap toggles zoom and a confirmed single tap
 * runs the view's callback.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Handles single-tap and double-tap events for a ZoomImageView. */
public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
  public final ZoomImageView target;

  public ZoomGestureListener(ZoomImageView target) {
    this.target = target;
  }

  @Override
  public final boolean onDown(MotionEvent event) {
    // Returning true claims the gesture so that the later tap callbacks can fire.
    return true;
  }

  @Override
  public final boolean onDoubleTap(MotionEvent event) {
    // For example, a userScale of 1.3 is above 1.15 and resets to 1, while 1.0 zooms to 2.4 around
    // the tap point.
    target.zoomTo(target.userScale > 1.15f ? 1f : 2.4f, event.getX(), event.getY());
    return true;
  }

  @Override
  public final boolean onSingleTapConfirmed(MotionEvent event) {
    if (target.singleTapListener != null) {
      target.singleTapListener.run();
    }
    return true;
  }
}
