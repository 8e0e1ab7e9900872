/*
 * Shows an image that is first fitted and centred, then zoomed by a separate user matrix. Pinches
 * go through onScale to zoomTo. Other touches go to a GestureDetector with ZoomGestureListener,
 * which uses the public userScale and singleTapListener. Every change ends in applyMatrix, which
 * rebuilds the image matrix from the current drawable, view size and zoom matrix.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The full-screen viewer's image: fitted to the view, pinch zoom between 1x and 4x around the
 * fingers, double tap (ZoomGestureListener) and a single-tap action.
 */
public final class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float MAX_SCALE = 4f;

    /**
     * The total zoom currently held in zoom; zoomTo uses it to turn an absolute target into a
     * relative factor.
     */
    public float userScale = 1f;
    public Runnable singleTapListener;
    private final Matrix zoom = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new ZoomGestureListener(this));
        scaleGestures = new ScaleGestureDetector(context, this);
    }

    public final void setOnSingleTapListener(Runnable listener) {
        singleTapListener = listener;
    }

    /** Zooms to scale (clamped to 1..4) keeping the point (fx, fy) in place; 1 shows the whole image. */
    public final void zoomTo(float scale, float fx, float fy) {
        // Example: userScale 3 and a pinch factor of 1.5 ask for 4.5, which is clamped to 4. That
        // gives a factor of 4/3 around the focus point.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale));
        if (target == 1f) {
            // Reset instead of scaling back, so offsets left by earlier focus points are dropped
            // and the image returns exactly to the fitted view.
            zoom.reset();
        } else {
            float factor = target / userScale;
            // postScale compounds onto the existing matrix, which is why the ratio to the old
            // userScale is applied, not target itself.
            zoom.postScale(factor, factor, fx, fy);
        }
        userScale = target;
        applyMatrix();
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A new bitmap starts unzoomed, whatever zoom the previous one had.
        zoom.reset();
        userScale = 1f;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is redone here. This also covers the early
        // return in applyMatrix before layout.
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        // Taps and double taps are not fed to the gesture detector while a pinch is in progress.
        if (!scaleGestures.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoomTo(userScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true is what makes the detector go on to deliver onScale calls.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    // The image fitted and centred in the view, then the user's zoom on top.
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        // Without a drawable or a measured size there is nothing to fit. onSizeChanged or
        // setImageBitmap applies the matrix later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // The fitting matrix is rebuilt from the drawable's intrinsic size every time. postConcat
        // then applies the zoom in view coordinates, matching the focus points from the detector.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        setImageMatrix(matrix);
    }
}
