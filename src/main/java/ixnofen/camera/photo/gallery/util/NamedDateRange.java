/*
 * Holds a name with a start and end date; the three-argument constructor wraps the dates in a Pair
 * and delegates.
 */
package ixnofen.camera.photo.gallery.util;

import android.util.Pair;

import java.util.Date;

public class NamedDateRange {
    public String name;
    public Pair<Date, Date> range;

    NamedDateRange(String name, Pair<Date, Date> range) {
        this.name = name;
        this.range = range;
    }

    NamedDateRange(String name, Date start, Date end) {
        this(name, new Pair<Date, Date>(start, end));
    }
}
