/*
 * Callbacks through which darkroom pages report their visibility, selection, reset and removal,
 * each with the page, section and item positions.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.view.View;

public interface DarkroomPageListener {

    void onPageShown(int pageIndex, int sectionIndex, int itemIndex, View v);

    /**
     * Reports the fragment itself rather than its view.
     */
    void onPageShownFragment(int pageIndex, int sectionIndex, int itemIndex, AbstractDarkroomPageFragment frag);

    void onPageHidden(int pageIndex, int sectionIndex, int itemIndex);

    void onPageSelected(int pageIndex, int sectionIndex, int itemIndex);

    void onPageSelectedWithView(int pageIndex, int sectionIndex, int itemIndex, View v);

    void onPageReset(int pageIndex, int sectionIndex, int itemIndex);

    void onPageRemoved(int pageIndex, int sectionIndex, int itemIndex);

}
