package ixnofen.camera.photo.gallery.ui;

import com.comcast.freeflow.layouts.VGridLayout;

/**
 * The grid of the photo grid screen: each event is its header followed by its photos in rows; a
 * featured event (the adapter's isFeatured(section)) gets the large cover header and the larger cells.
 */
public class SectionGridLayout extends VGridLayout {

    /**
     * Only VGridLayout's own construction; nothing else is configured here.
     */
    public SectionGridLayout() {
        super();
    }
}
