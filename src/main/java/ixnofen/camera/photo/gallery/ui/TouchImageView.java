/*
 * Places the image only through its own matrix. fitImage resets the matrix to a centred fit
 * whenever the drawable or the size changes. Pinches, double taps and pans then post scale and
 * translate steps onto it, and keepInside corrects it after each step. The zoom field tracks the
 * scale relative to that fit. Touches go to the scale detector first and to the gesture detector
 * only when no pinch is in progress.
 */
package ixnofen.camera.photo.gallery.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and lets the user zoom it with two fingers or a double tap
 * (animated over the animation duration) and pan it while zoomed. Taps and long presses still
 * reach the click listeners.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Scale over the fitted image, kept between 1 and MAX_ZOOM. At 1 the image is fitted and
     * scrolling does not pan it.
     */
    private float zoom = 1f;
    private int animationDuration = 300;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the double-tap window has passed, so a double tap never also
                // counts as a click.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                // Zooms out to 1 when already zoomed in, and otherwise in to 2, around the tapped
                // point.
                ValueAnimator animator = ValueAnimator.ofFloat(zoom, zoom > 1f ? 1f : 2f);
                animator.setDuration(animationDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame turns the animated target into a step factor against the
                        // current zoom. For example, at 1.5 heading for 2 the step is 2/1.5, about
                        // 1.33, which lands zoom on the animated value.
                        zoomBy((Float) animation.getAnimatedValue() / zoom, e.getX(), e.getY());
                    }
                });
                animator.start();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }
        });
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the image, scaled to fit the view, and forgets the zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The ImageView constructor can set a drawable before this class's fields exist, so matrix
        // may still be null here. A zero width means the view has not been laid out yet.
        if (matrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The product is clamped, and the matrix is then scaled by the ratio of new to old zoom.
        // For example, zoom 3.5 with factor 1.5 gives 5.25, which is clamped to 4, so the matrix
        // scales by 4/3.5.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInside();
    }

    /** Keeps the image centred where it is smaller than the view and its edges on the view's where larger. */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        // If the image is narrower than the view it is centred; otherwise any gap at an edge is
        // closed. For example, with view width 200 and image from 20 to 400, dx is -20, which
        // moves the left edge to 0.
        float dx = bounds.width() <= getWidth() ? (getWidth() - bounds.width()) / 2 - bounds.left
                : Math.min(0, -bounds.left) + Math.max(0, getWidth() - bounds.right);
        float dy = bounds.height() <= getHeight() ? (getHeight() - bounds.height()) / 2 - bounds.top
                : Math.min(0, -bounds.top) + Math.max(0, getHeight() - bounds.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /** While zoomed, the image pans instead of letting the pager turn the page, until it reaches its edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (zoom <= 1f || drawable == null) {
            return false;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        // Negative direction asks whether image lies beyond the left edge, any other direction
        // asks about the right edge. One pixel of slack keeps rounding from reporting room at an
        // edge.
        return direction < 0 ? bounds.left < -1 : bounds.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch is in progress the gesture detector is skipped, so the pinch is not also
        // read as a scroll or a tap.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // While zoomed, the parent is kept from intercepting, so drags pan the image instead of
        // moving the parent.
        if (zoom > 1f) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}
