package ixnofen.camera.photo.gallery.ui;

import com.comcast.freeflow.b.d;

/**
 * The grid of the photo grid screen: each event is its header followed by its photos in rows; a
 * featured event (the adapter's b(section)) gets the large cover header and the larger cells.
 */
public class SectionGridLayout extends d {

    public SectionGridLayout() {
        super();
    }
}
