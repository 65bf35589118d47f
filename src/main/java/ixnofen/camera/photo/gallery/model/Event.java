/*
 * Maps one stored event to a Realm row with an id, a timestamp, titles, a month-year label, a
 * featured flag and six address parts, each behind a plain getter and setter. getAllEvents fetches
 * every row sorted on the timestamp column. MediaComparator supplies two orders for Media, by
 * group id and by timestamp, both descending, and getComparator chains any of them so that later
 * orders only break ties left by earlier ones.
 */
package ixnofen.camera.photo.gallery.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Comparator;

/**
 * A stored event (a section of photos): one row of the Realm table class_Event. Its photos are the
 * Media rows whose event link points here.
 */
public class Event extends RealmObject {
    /**
     * DBSyncTask finds an event row by matching this field against the event id, and uses the same
     * string as the Couchbase document id.
     */
    private String id;
    /**
     * getAllEvents sorts on this column by the name "timestamp", so renaming the field means
     * changing that string too.
     */
    private long timestamp;
    private String defaultTitle;
    private String featuredTitle;
    private String featuredSubTitle;
    private String monthYear;
    private boolean featured;
    /**
     * The flag and the six parts below carry the same names as the address fields on Media and the
     * keys DBSyncTask.addressOf writes.
     */
    private boolean hasAddress;
    private String thoroughfare;
    private String locality;
    private String adminArea;
    private String postalCode;
    private String featureName;
    private String countryCode;

    /**
     * All stored events by timestamp: oldest first when ascending, else newest first.
     */
    public static Iterable<Event> getAllEvents(Realm realm, boolean ascending) {
        RealmResults<Event> events = realm.allObjects(Event.class);
        // With ascending true an event at timestamp 100 comes before one at 200; with false the
        // order flips.
        events.sort("timestamp", ascending);
        return events;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getFeaturedTitle() {
        return featuredTitle;
    }

    public void setFeaturedTitle(String featuredTitle) {
        this.featuredTitle = featuredTitle;
    }

    public String getFeaturedSubTitle() {
        return featuredSubTitle;
    }

    public void setFeaturedSubTitle(String featuredSubTitle) {
        this.featuredSubTitle = featuredSubTitle;
    }

    public String getMonthYear() {
        return monthYear;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isHasAddress() {
        return hasAddress;
    }

    public void setHasAddress(boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public void setThoroughfare(String thoroughfare) {
        this.thoroughfare = thoroughfare;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Orders of Media; getComparator chains several, the first that tells two apart decides.
     */
    public enum MediaComparator implements Comparator<Media> {
        GROUP_SORT {
            @Override
            public int compare(Media a, Media b) {
                // Comparing b to a reverses String order, so group "b" sorts ahead of group "a";
                // both group ids must be non-null or compareTo throws NullPointerException.
                return b.getGroupId().compareTo(a.getGroupId());
            }
        },
        TIMESTAMP_SORT {
            @Override
            public int compare(Media a, Media b) {
                // Arguments are swapped as above: timestamps 200 for a and 100 for b give a
                // negative result, so the newer item comes first.
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        };

        // The orders above are already the grid's (as ModelComparator: group ids descending, newest first).
        public static Comparator<Media> ascending(Comparator<Media> other) {
            return other;
        }

        /**
         * Options run in the order given, so getComparator(GROUP_SORT, TIMESTAMP_SORT) keeps each
         * group together and puts the newest first within it; with no options every pair compares
         * equal.
         */
        public static Comparator<Media> getComparator(final MediaComparator... options) {
            return new Comparator<Media>() {
                @Override
                public int compare(Media a, Media b) {
                    for (MediaComparator option : options) {
                        int result = option.compare(a, b);
                        if (result != 0) {
                            return result;
                        }
                    }
                    // Reached when every option ties, so the two items count as equal.
                    return 0;
                }
            };
        }
    }
}
