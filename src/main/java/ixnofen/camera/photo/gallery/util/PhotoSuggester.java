/*
 * Builds search suggestions from photo statistics. Each addPhoto call tallies the photo's date
 * parts, class tags and address into count maps. getSuggestions later reads those maps and
 * returns, in this order: up to three dates from the construction year, up to three cities, up to
 * three years and two random keywords. No shown code clears the maps, so suggestions reflect every
 * photo added since construction.
 */
package ixnofen.camera.photo.gallery.util;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

public class PhotoSuggester {

    private static List<String> KEYWORDS =
            Arrays.asList("beach", "forest", "mountain", "lights", "snow", "fireworks", "sunset",
                    "text", "documents", "cars",  "dinner", "food", "lunch", "cafe",
                    "cats", "dogs", "lake", "pond", "faces", "friends", "river", "wedding", "bikes", "flowers");

    private Random random;
    /**
     * This calendar is captured once, at construction, and its year decides which photos feed
     * dayMonthCounts; an instance kept past New Year still compares against the old year.
     */
    private Calendar calendar;
    private PhotoManager photoSource;

    private HashMap<Integer, Integer> dayOfMonthCounts = new HashMap<>();
    private HashMap<Integer, Integer> monthCounts = new HashMap<>();
    /**
     * Keys are day-of-month and zero-based month pairs, counted only for photos from the
     * construction year.
     */
    private HashMap<Pair<Integer, Integer>, Integer> dayMonthCounts = new HashMap<>();
    private HashMap<String, Integer> yearCounts = new HashMap<>();
    private HashMap<String, Integer> tagCounts = new HashMap<>();
    private HashMap<String, Integer> cityCounts = new HashMap<>();
    /**
     * The keys are photo country codes.
     */
    private HashMap<String, Integer> stateCounts = new HashMap<>();

    public PhotoSuggester(PhotoManager photoSource) {
        random = new Random();
        calendar = Calendar.getInstance();
        this.photoSource = photoSource;
    }

    /**
     * An unseen key starts at 1; a seen key gains one.
     */
    private <T> void increment(Map<T, Integer> map, T keyword) {
        if (map.containsKey(keyword)) {
            map.put(keyword, map.get(keyword) + 1);
        } else {
            map.put(keyword, 1);
        }
    }

    /**
     * Returns the map entries sorted by value in descending order.
     */
    public static <K, V extends Comparable<V>> List<Map.Entry<K, V>> sortEntriesByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> sortedEntries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(sortedEntries, new DescendingValueComparator());
        return sortedEntries;
    }

    /**
     * Takes the first k keys after sorting by descending count; for example, k=3 on a two-entry
     * map returns both keys. Collections.sort is stable, so tied counts keep the map's own
     * iteration order.
     */
    private <T> List<T> topKeys(Map<T, Integer> map, int k) {
        List<Map.Entry<T, Integer>> list = sortEntriesByValue(map);
        List<T> res = new ArrayList<>();
        for (int i = 0; i < Math.min(k, map.size()); i++) {
            res.add(list.get(i).getKey());
        }
        return res;
    }

    /**
     * The timestamp is read as milliseconds since the epoch and split in the default time zone.
     */
    public void addPhoto(PhotoModel photo) {
        // Add the photo to stat constructor
        Date d = new Date(photo.timestamp);
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(d);

        // Get the day and month
        int dayNum = currentDate.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so a January photo counts as month 0.
        int monthNum = currentDate.get(Calendar.MONTH);
        int yearNum = currentDate.get(Calendar.YEAR);

        increment(dayOfMonthCounts, dayNum);
        increment(monthCounts, monthNum);
        // Only this branch feeds the day-month pairs that become date suggestions.
        if (yearNum == calendar.get(Calendar.YEAR)) {
            Pair<Integer, Integer> dayMonth = Pair.create(dayNum, monthNum);
            increment(dayMonthCounts, dayMonth);
        }

        increment(yearCounts, "" + yearNum);

        for (String t : photo.classTags) {
            increment(tagCounts, t);
        }

        // Address parts are counted only when the photo has an address, and each null part is
        // skipped on its own.
        if (photo.hasAddress) {

            if (photo.locality != null) {
                increment(cityCounts, photo.locality);
            }

            if (photo.countryCode != null) {
                increment(stateCounts, photo.countryCode);
            }

        }

    }

    /**
     * The list is shuffled as a copy, so the caller's list is untouched, and the first n items are
     * returned; an n larger than the list returns every item in random order.
     */
    public static <T> List<T> randomSample(List<T> list, int n) {
        List<T> shuffled = new LinkedList<T>(list);
        Collections.shuffle(shuffled);
        return shuffled.subList(0, Math.min(n, list.size()));
    }

    /**
     * Return a list of suggested searches that the user can try.
     */
    public List<String> getSuggestions() {
        // Dates and cities are drawn from the top 20 and then sampled down to three, so results
        // vary between calls; years are the top three, not sampled.
        List<Pair<Integer, Integer>> topDayOfMonth = topKeys(dayMonthCounts, 20);
        List<String> topCities = topKeys(cityCounts, 20);
        List<String> topYears = topKeys(yearCounts, 3);

        topDayOfMonth = randomSample(topDayOfMonth, 3);
        topCities = randomSample(topCities, 3);
        List<String> sampledKeywords = randomSample(KEYWORDS, 2);
        List<String> res = new ArrayList<>();

        Calendar mycal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");

            // Each pair is written into a calendar that is otherwise set to now; day 7, month 2
            // formats as "Mar 7" in an English locale.
            for (Pair<Integer, Integer> sampleDayOfMonth : topDayOfMonth) {
                mycal.set(Calendar.DAY_OF_MONTH, sampleDayOfMonth.first);
                mycal.set(Calendar.MONTH, sampleDayOfMonth.second);
                res.add(sdf.format(mycal.getTime()));
            }

        res.addAll(topCities);
        res.addAll(topYears);
        res.addAll(sampledKeywords);
        return res;
    }

}
