/*
 * Decides whether a grid view may be dismissed: only a view tagged with a visible EventSection
 * that is not in curate mode qualifies, and onDismiss does nothing.
 */
package ixnofen.camera.photo.gallery.grid;

import android.view.View;
import android.view.ViewGroup;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.photo.EventSection;

public class SectionSelectionFilter implements SelectionFilter {

	@Override
	public boolean canDismiss(int index, View view) {
		boolean result = false;

		// Null views, untagged views, hidden sections and sections in curate mode all give false.
		if (view!=null) {
			Object tag = view.getTag(R.id.TAG_SECTION_INFO_ID);
			if (tag != null) {
				EventSection section = (EventSection) tag;
				if ((section != null) && (section.visible)) {
					result = true;
					if ((section.isCurateMode()) || (section == null))
						result = false;

				}
			}
		}

		return result;
	}

	@Override
	public void onDismiss(ViewGroup container, int[] changedIndexes) {
		// ignore this...
	}

}
