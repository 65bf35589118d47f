/*
 * Holds the child views of one grid cell so a recycled cell can be refilled without looking its
 * children up again.
 */
package ixnofen.camera.photo.gallery.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

class GridItemViewHolder  {
    GifImageView image;
    TextView groupCount;
    View rankFeatured;
    View itemSelect;
    TextView gridDebugLabel;
    TextView fileTypeLabel;
    ImageView ixnofenLogo;

}
