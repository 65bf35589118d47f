/*
 * Runs the grid's multi-choice action mode. Creating the mode inflates the action bar menu, sets
 * the activity's flag and shows the selection checkbox on each non-header frame; destroying it
 * clears the flag and hides the checkboxes. Each checked-state change retitles the mode with the
 * current count. A checked section header is unchecked at once instead. Share menu items pass the
 * checked positions and a channel number to the sharer, and delete starts a task from the
 * activity's factory.
 */
package ixnofen.camera.photo.gallery.grid;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;

import java.util.Iterator;
import java.util.Map.Entry;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.ui.CheckableImageView;
import ixnofen.camera.photo.gallery.util.PhotoGridActionModeTaskFactory;
import ixnofen.camera.photo.gallery.util.PhotoSharer;

public class ActionModeCallback implements FreeFlowContainer.MultiChoiceModeListener {
	private FreeFlowContainer container;
	private PhotoManager dataSource;
	private PhotoGridActivity activity;
	private boolean selectionActive = false;
	private PhotoSharer sharer = null;

	public ActionModeCallback(FreeFlowContainer container, PhotoManager dataSource, PhotoGridActivity activity,PhotoSharer sharer) {
		this.container = container;
		this.dataSource = dataSource;
		this.activity = activity;
		this.sharer = sharer;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int section, int position, long id, boolean checked) {
		// Position -1 is the section header. If it is checked, it is unchecked and the method
		// returns before retitling, so a header is not left selected.
		if (-1 == position) {
			if (container.isChecked(section, -1)) {
				container.setItemChecked(section, -1, false);
				return;
			}
		}

		// For example, 0 checked shows "Select Photos" and 3 checked shows "3 Selected".
		int count = container.getCheckedItemCount();
		if (count == 0) {
			mode.setTitle("Select Photos");
		} else {
			mode.setTitle(count + " Selected");
		}
	}

	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate a menu resource providing context menu items
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.action_bar, menu);
		// The flag is mirrored into the activity so it can tell whether action mode is running.
		// The checkboxes are then shown on the frames the container holds now.
		selectionActive = true;
		activity.actionModeActive = selectionActive;
		updateCheckboxVisibility(selectionActive);
		return true;
	}

	// Called each time the action mode is shown. Always called after
	// onCreateActionMode, but
	// may be called multiple times if the mode is invalidated.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false; // Return false if nothing is done
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Starts as handled. Only unrecognised ids fall through to false, which tells the action
		// mode the click was not consumed.
		boolean actionHandled = true;
		PhotoGridActionModeTaskFactory taskFactory = activity.getActionModeTaskFactory();
		switch (item.getItemId()) {
		case R.id.menu_action_share:
			// The second argument picks the share channel: 0 for the generic share item and 1 for
			// the Facebook item. The sharer's result becomes the return value.
			actionHandled = sharer.shareSelection(container.getCheckedItemPositions(),
					0);
			break;
		case R.id.share_menu_facebook:
			actionHandled = sharer.shareSelection(container.getCheckedItemPositions(),
					1);
			break;
		case R.id.menu_action_delete:
			// Delete runs as a task built by the activity's factory. The mode is not finished
			// here.
			taskFactory.createTask(PhotoGridActionModeTaskFactory.MODE.ACTION_MODE_DELETE).start();
			break;
		default:
			actionHandled = false;
			break;
		}
		return actionHandled;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Reverses onCreateActionMode: clears the activity flag and hides the checkboxes.
		selectionActive = false;
		activity.actionModeActive = selectionActive;
		updateCheckboxVisibility(selectionActive);
	}

	/**
	 * Walks every frame the container currently holds and skips headers. Item views without an
	 * item_select view are left alone. Hidden checkboxes use INVISIBLE, which keeps their layout
	 * space.
	 */
	void updateCheckboxVisibility(boolean selectionActive) {
		Iterator<Entry<Object, FreeFlowItem>> iter = container.getFrames().entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Object, FreeFlowItem> cur = iter.next();
			if (!cur.getValue().isHeader) {
				CheckableImageView checkbox = (CheckableImageView) cur.getValue().view.findViewById(R.id.item_select);
				if (checkbox != null)
					checkbox.setVisibility(selectionActive ? View.VISIBLE : View.INVISIBLE);
			}

		}
	}

}
