package ixnofen.camera.photo.gallery.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a date phrase in a search query: "Mar 2021" (a month), "Jan 5" (a day of this year) or
 * "2014" (a year). The rest of the query becomes the range's name.
 */
public class DefaultDateRangeProvider implements DateRangeProvider {
    /**
     * Any word before a number matches; whether it names a month is left to the strict parse.
     */
    private static final Pattern MONTH_YEAR = Pattern.compile("\\b(\\p{L}+)\\.?\\s+(\\d{4})\\b");
    private static final Pattern MONTH_DAY = Pattern.compile("\\b(\\p{L}+)\\.?\\s+(\\d{1,2})\\b");
    private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

    private final Locale locale;

    public DefaultDateRangeProvider(Context context) {
        // Month names are read in the device's locale.
        locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public NamedDateRange getRange(String query) {
        Matcher m = MONTH_YEAR.matcher(query);
        // A word that is not a month fails the parse, and the search moves on to the next match.
        while (m.find()) {
            Date start = parse("MMM yyyy", m.group(1) + " " + m.group(2));
            if (start != null) {
                return range(query, m, start, Calendar.MONTH);
            }
        }
        m = MONTH_DAY.matcher(query);
        while (m.find()) {
            // A day without a year is taken in the current year.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            Date start = parse("MMM d yyyy", m.group(1) + " " + m.group(2) + " " + year);
            if (start != null) {
                return range(query, m, start, Calendar.DATE);
            }
        }
        m = YEAR.matcher(query);
        if (m.find()) {
            // Any four-digit number reads as a year, so the first match is used.
            return range(query, m, parse("yyyy", m.group(1)), Calendar.YEAR);
        }
        // null when the query holds no date phrase.
        return null;
    }

    /**
     * From start to the last millisecond of its month, day or year, named by the query without
     * the matched phrase.
     */
    private NamedDateRange range(String query, Matcher m, Date start, int field) {
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        // One unit on, one millisecond back: the range ends just before the next month, day or
        // year starts.
        end.add(field, 1);
        end.add(Calendar.MILLISECOND, -1);
        // "beach Mar 2021 trip" leaves "beach trip"; the spaces around the cut are collapsed.
        String rest = (query.substring(0, m.start()) + " " + query.substring(m.end())).trim().replaceAll("\\s+", " ");
        return new NamedDateRange(rest, start, end.getTime());
    }

    private Date parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // Strict parsing rejects words that are not month names and days past the month's end.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
