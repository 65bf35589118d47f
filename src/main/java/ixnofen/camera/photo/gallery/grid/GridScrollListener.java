package ixnofen.camera.photo.gallery.grid;

import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.m;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.ui.VerticalSeekBar;

/**
 * Follows the grid's scrolling with the fast-scroll bar (the share of photos above the viewport, in
 * percent) and with the date of the event at the top in the date bubble. The bar is left alone
 * while the user drags it.
 */
public class GridScrollListener implements com.comcast.freeflow.core.i {

    private final PhotoManager photoManager;
    private final VerticalSeekBar scrollBar;
    private final TextView dateView;

    public GridScrollListener(PhotoManager photoManager, PhotoGridActivity activity, VerticalSeekBar scrollBar, TextView dateView) {
        this.photoManager = photoManager;
        this.scrollBar = scrollBar;
        this.dateView = dateView;
    }

    @Override
    public void a(FreeFlowContainer container) {
        // The frame at the viewport top: a header (position -1) counts as the section's first photo.
        m top = null;
        for (m frame : container.getFrames().values()) {
            if (frame.e.bottom > container.getViewportTop() && (top == null || frame.e.top < top.e.top)) {
                top = frame;
            }
        }
        if (top == null || top.b >= photoManager.getActiveSections().size()) {
            return;
        }
        int total = photoManager.getTotalPhotoCount();
        if (!scrollBar.isPressed() && total > 0) {
            scrollBar.setProgress(scrollBar.getMax() * photoManager.getAbsolutePosition(top.b, Math.max(0, top.a)) / total);
        }
        dateView.setText(photoManager.getActiveSections().get(top.b).shortDateLabel);
    }
}
