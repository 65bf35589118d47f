package ixnofen.camera.photo.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, with 0 at the top. While a finger is on it the bar is pressed, and
 * the listener hears the start and the end of the drag.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Kept so onTouchEvent can report the start and end of a drag itself.
     */
    private OnSeekBarChangeListener listener = null;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped so the superclass lays out the track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with swapped specs, then swapped back so its length becomes
        // the height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // Rotating 90 degrees and shifting by the width draws the horizontal bar top to bottom, 0
        // at the top.
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The rotated thumb is placed by the size pass, so it is redone for each new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // y is mapped onto 0..max; max 100, height 400, y 100 gives 25. A finger past the
                // ends gives values outside 0..max.
                setProgress((int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress((int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }
}
