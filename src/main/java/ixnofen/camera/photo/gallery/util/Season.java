package ixnofen.camera.photo.gallery.util;

import android.util.Pair;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The season a photo was taken in, by month: March to May is spring in the northern hemisphere,
 * and the months are shifted by half a year south of the equator.
 */
public enum Season {
    SPRING("spring"), SUMMER("summer"), AUTUMN("autumn", "fall"), WINTER("winter");

    private final List<String> names;

    Season(String... names) {
        this.names = Arrays.asList(names);
    }

    /**
     * coords is (latitude, longitude); without coords the northern hemisphere is assumed.
     */
    public static Season fromDate(Date date, Pair<Double, Double> coords) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        // coords.first is the latitude; the equator counts as north.
        if (coords != null && coords.first < 0) {
            // South of the equator the month moves by half a year, so July (6) counts as January
            // (0).
            month = (month + 6) % 12;
        }
        // March (2) starts spring, so the months are counted from March in threes.
        return values()[((month + 10) % 12) / 3];
    }

    /** The words a search for this season may use, e.g. "autumn" and "fall". */
    public List<String> getNames() {
        return names;
    }

    @Override
    public String toString() {
        // The first name is the one shown, so AUTUMN reads "autumn", not "fall".
        return names.get(0);
    }
}
