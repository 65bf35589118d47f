package ixnofen.camera.photo.gallery.grid;

import android.util.Pair;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowContainer;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.ui.VerticalSeekBar;

/**
 * Scrolls the grid as the user drags the fast-scroll bar: at p percent, the photo p percent of the
 * way through all photos goes to the top. The date bubble shows while the bar is held and gives the
 * date of that photo's event.
 */
public class GridScrollBarListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * The activity and scroll bar passed to the constructor are not kept; only these three are
     * used.
     */
    private final PhotoManager photoManager;
    private final FreeFlowContainer container;
    private final TextView dateView;

    public GridScrollBarListener(PhotoManager photoManager, FreeFlowContainer container, PhotoGridActivity activity, VerticalSeekBar scrollBar, TextView dateView) {
        this.photoManager = photoManager;
        this.container = container;
        this.dateView = dateView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by GridScrollListener while the grid scrolls is not the user's.
        if (!seekBar.isPressed()) {
            return;
        }
        // With no photos there is nothing to scroll to, and the clamp below would give index -1.
        int total = photoManager.getTotalPhotoCount();
        if (total == 0) {
            return;
        }
        // Multiplying before dividing keeps integer precision: 200 photos at progress 50 of 100
        // gives photo 100; at full progress 200 is clamped to the last index, 199.
        Pair<Integer, Integer> sectionPosition = photoManager.getSectionPosition(Math.min(total - 1, total * progress / seekBar.getMax()));
        if (sectionPosition != null) {
            container.scrollToItem(sectionPosition.first, sectionPosition.second, false, false);
            // The label comes from the section just scrolled to, the same one GridScrollListener
            // would show.
            dateView.setText(photoManager.getActiveSections().get(sectionPosition.first).shortDateLabel);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        dateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        dateView.setVisibility(View.INVISIBLE);
    }
}
