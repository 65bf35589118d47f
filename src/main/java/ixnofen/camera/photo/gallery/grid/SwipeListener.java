package ixnofen.camera.photo.gallery.grid;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A <code>SwipeListener</code> allows to define behaviour for the items of a
 * {@link ViewGroup} when the device screen is swiped on top of an item.
 *
 */
public interface SwipeListener {
    /**
     *
     * @param listView The originating container.
     * @param view The View whose screen area has been tapped.
     * @param event The motion event that originated the gesture.
     * @param offset The change from the gesture origin in pixels.
     * @param percent The percent of the container width that the user swiped.
     * @param toRight Whether the swipe was to the right.
     */
    void onSwipe(ViewGroup listView, View view, MotionEvent event, float offset, float percent, boolean toRight);
}
