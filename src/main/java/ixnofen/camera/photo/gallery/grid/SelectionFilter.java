package ixnofen.camera.photo.gallery.grid;

import android.view.View;
import android.view.ViewGroup;

/**
* The callback interface used by {@link GridTouchListener} to inform its client about a successful
* dismissal of one or more views.
*/
public interface SelectionFilter {
  /**
    * Called to determine whether the given position can be dismissed.
    */
   boolean canDismiss(int position, View view);

   /**
    * Called when one or more cells have been dismissed. The callback will be passed the
    * {@link ViewGroup} holding the cells and the reverse sorted list of cell positions to delete.
    *
    * @param gridView An abstraction of a grid view.
    * @param reverseSortedPositions All positions that should be deleted. Reverse sorted to allow safe iteration and simultaneous modification of the underlying data.
    */
   void onDismiss(ViewGroup gridView, int[] reverseSortedPositions);
}
