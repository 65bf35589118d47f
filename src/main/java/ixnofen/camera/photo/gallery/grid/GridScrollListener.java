package ixnofen.camera.photo.gallery.grid;

import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.ui.VerticalSeekBar;

/**
 * Follows the grid's scrolling with the fast-scroll bar (the share of photos above the viewport, in
 * percent) and with the date of the event at the top in the date bubble. The bar is left alone
 * while the user drags it.
 */
public class GridScrollListener implements FreeFlowContainer.OnScrollListener {

    private final PhotoManager photoManager;
    private final VerticalSeekBar scrollBar;
    private final TextView dateView;

    public GridScrollListener(PhotoManager photoManager, PhotoGridActivity activity, VerticalSeekBar scrollBar, TextView dateView) {
        this.photoManager = photoManager;
        this.scrollBar = scrollBar;
        this.dateView = dateView;
    }

    @Override
    public void onScroll(FreeFlowContainer container) {
        // The frame at the viewport top: a header (position -1) counts as the section's first photo.
        FreeFlowItem top = null;
        for (FreeFlowItem frame : container.getFrames().values()) {
            // Keeps the frame with the smallest top among those whose bottom lies below the
            // viewport top, that is the highest frame still partly visible.
            if (frame.frame.bottom > container.getViewportTop() && (top == null || frame.frame.top < top.frame.top)) {
                top = frame;
            }
        }
        // A frame whose section is past the active sections is skipped instead of indexed.
        if (top == null || top.itemSection >= photoManager.getActiveSections().size()) {
            return;
        }
        int total = photoManager.getTotalPhotoCount();
        if (!scrollBar.isPressed() && total > 0) {
            // Skipped while the bar is pressed so it does not fight the drag; 50 of 200 photos
            // above with max 100 gives 25.
            scrollBar.setProgress(scrollBar.getMax() * photoManager.getAbsolutePosition(top.itemSection, Math.max(0, top.itemIndex)) / total);
        }
        dateView.setText(photoManager.getActiveSections().get(top.itemSection).shortDateLabel);
    }
}
