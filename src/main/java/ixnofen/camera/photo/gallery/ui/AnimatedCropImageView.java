package ixnofen.camera.photo.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The darkroom image view, with a dark overlay whose alpha (0 to 255) the crop view sets.
 */
public class AnimatedCropImageView extends TouchImageView {

    /**
     * 0 draws no overlay at all.
     */
    private int overlayAlpha = 0;

    public AnimatedCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverlayAlpha(int overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
        // Redraws so the new alpha shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayAlpha > 0) {
            // Drawn after the image, so it darkens the whole canvas on top of it.
            canvas.drawColor(Color.argb(overlayAlpha, 0, 0, 0));
        }
    }
}
