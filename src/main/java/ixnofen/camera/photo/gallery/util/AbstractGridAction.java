/*
 * Holds the grid container, photo repository and activity that a grid action and its background
 * tasks share, and resolves string resources through that activity. The delete tasks reach all
 * three through their owning action, so they must be set by the constructor before use.
 */
package ixnofen.camera.photo.gallery.util;

import com.comcast.freeflow.core.FreeFlowContainer;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;

/**
 * Abstract base class for all grid actions
 * Contains common functionality
 *
 */
abstract class AbstractGridAction implements Callback {

    /**
     * Facilitates grid interaction and display
     */
    protected FreeFlowContainer container = null;

    /**
     * The current photo repository
     */
    protected PhotoManager photoRepository = null;

    /**
     * Parent activity
     */
    protected PhotoGridActivity activity = null;

    protected AbstractGridAction(FreeFlowContainer container, PhotoManager photoRepository, PhotoGridActivity activity) {
        this.container = container;
        this.photoRepository = photoRepository;
        this.activity = activity;
    }

    protected final String getString(int resourceId) {
        return activity.getString(resourceId);
    }

    /**
     * The params go to the activity's format-taking getString, so a format such as "%d photos"
     * with param 3 yields "3 photos".
     */
    protected final String getFormattedString(int resourceId, Object... params) {
        return activity.getString(resourceId, params);
    }
}
