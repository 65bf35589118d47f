/*
 * Holds shared date patterns and counts whole calendar days between two instants with Joda-Time.
 */
package ixnofen.camera.photo.gallery.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Formats Java {@link Date} instances
 *
 */
public class DateUtils {
    public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("EEE, MMM dd, yyyy");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMM yyyy");
    public static final SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MMM dd");

    /**
     * Measures days between two dates
     */
    public static long daysBetween(Date start, Date end) {
        // Conversion uses the default time zone, so dates count, not hours: 23:00 one day to 01:00
        // the next gives 1, and an end before the start gives a negative count.
        LocalDate startLocal = new LocalDate(start);
        LocalDate endLocal = new LocalDate(end);

        // Returned when Joda throws ArithmeticException, so callers see 1000 instead of an error.
        long retVal = 1000;
        try {
            retVal = Days.daysBetween(startLocal, endLocal).getDays();
        }
        catch(ArithmeticException exception) {
            // Keeps the fallback value
        }

        return retVal;
    }
}
