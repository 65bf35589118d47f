/*
 * Measures as a normal ImageView and then copies the measured width into the height.
 */
package ixnofen.camera.photo.gallery.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Whatever height the parent offered is dropped, so a grid cell stays square.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
