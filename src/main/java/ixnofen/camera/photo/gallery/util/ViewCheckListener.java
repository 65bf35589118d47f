package ixnofen.camera.photo.gallery.util;

import android.view.View;

/**
 * Listener for the checked state of a view.
 *
 */
public interface ViewCheckListener {
	/**
	 * animated tells the listener whether to animate the change or apply it immediately.
	 */
	public void onViewChecked(View view, boolean animated);
}
