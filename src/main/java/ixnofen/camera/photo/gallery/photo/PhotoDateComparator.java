/*
 * Orders EventSection objects newest first by comparing their dates in reverse. Arguments that are
 * not EventSection fail the cast with ClassCastException.
 */
package ixnofen.camera.photo.gallery.photo;

import java.util.Comparator;

class PhotoDateComparator implements Comparator {

    final PhotoManager syncManager;

    PhotoDateComparator(PhotoManager syncManager){
        this.syncManager = syncManager;
    }


    @Override
    public int compare(Object lhs, Object rhs) {
        EventSection s1 = (EventSection)lhs;
        EventSection s2 = (EventSection)rhs;
        return compareByDate(s1, s2);
    }

    public int compareByDate(EventSection c1, EventSection c2){
        // Swapping the operands is what makes the order descending.
        return c2.date.compareTo(c1.date); // descending
    }
}
