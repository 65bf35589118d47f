package ixnofen.camera.photo.gallery.util;

import android.text.TextUtils;

import java.util.Collection;

/**
 * Holds only a static helper; join hands the work to TextUtils.join.
 */
public class CollectionJoiner {
    /** Joins the items' strings with the separator; "" when the collection is empty. */
    public static String join(String separator, Collection<?> items) {
        return TextUtils.join(separator, items);
    }
}
