/*
 * Wraps a stored Event as a list item: the Event constructor copies its id, titles, month label
 * and location into public fields, and populateEvent copies them back onto an Event. Callers edit
 * the item's fields between those two copies, and snapshotTitle and restoreTitle keep one earlier
 * featured title so that an edit can be rolled back. The private toggled flag is never written to
 * the Event, but it takes part in equals and hashCode, which is how toggle, deselectAll and
 * notifyChanged change how the item compares with an earlier copy of itself.
 */
package ixnofen.camera.photo.gallery.photo.model;

import ixnofen.camera.photo.gallery.model.Event;

/**
 * Represents an event in the photo gallery, with its titles, date and location.
 */
public class PhotoEventItem extends PhotoLocation  {

    public String eventId = "";
    public long timestamp = 0;
    public String defaultTitle = "";
    public String featuredTitle = "";
    public String featuredSubTitle = "";
    public String monthYear = "";
    public boolean featured = false;

    /**
     * Neither constructor sets this and populateEvent does not write it, so it starts false and
     * lives only as long as this object.
     */
    private boolean toggled = false;

    /**
     * Null whenever no snapshot is held, both before the first snapshotTitle and after each
     * restoreTitle.
     */
    private PendingTitle pendingTitle = null;
    
    private Event event = null;
    
    /**
     * Leaves event null, so getEvent returns null and every field keeps its empty or zero default.
     */
    public PhotoEventItem() {
    	event = null;
    }
    
    
    /**
     * The event must be non-null, since the first copy already dereferences it. The reference is
     * kept, so getEvent returns this same Event and not a copy made here.
     */
    public PhotoEventItem(Event event) {
    	this.event = event;
    	this.eventId = this.event.getId();
    	this.timestamp = this.event.getTimestamp();
    	this.defaultTitle = this.event.getDefaultTitle();
    	this.featuredTitle = this.event.getFeaturedTitle();
    	this.featuredSubTitle = this.event.getFeaturedSubTitle();
    	this.featured = this.event.isFeatured();
    	this.monthYear = this.event.getMonthYear();
        this.hasAddress = this.event.isHasAddress();
        this.thoroughfare = this.event.getThoroughfare();
        this.locality = this.event.getLocality();
        this.adminArea = this.event.getAdminArea();
        this.postalCode = this.event.getPostalCode();
        this.featureName = this.event.getFeatureName();
        this.countryCode = this.event.getCountryCode();
    }
    
    public Event getEvent() {
		return event;
	}
    
    /**
     * Writes the item's fields back onto the given Event, in the reverse of the Event constructor.
     * Location strings that are null on the item are skipped, so the Event keeps whatever value it
     * had for them, while the titles and month label are written even when null. Neither toggled
     * nor pendingTitle is written.
     */
    public static void populateEvent(Event event, PhotoEventItem item)
	{
		event.setId(item.eventId);
		event.setTimestamp(item.timestamp);
		event.setDefaultTitle(item.defaultTitle);
		event.setFeaturedTitle(item.featuredTitle);
		event.setFeaturedSubTitle(item.featuredSubTitle);
		event.setFeatured(item.featured);
		event.setMonthYear(item.monthYear);
		event.setHasAddress(item.hasAddress);
		if (item.thoroughfare != null)
			event.setThoroughfare(item.thoroughfare);
		if (item.locality != null)
			event.setLocality(item.locality);
		if (item.adminArea != null)
			event.setAdminArea(item.adminArea);
		if (item.postalCode != null)
			event.setPostalCode(item.postalCode);
		if (item.featureName != null)
			event.setFeatureName(item.featureName);
		if (item.countryCode != null)
			event.setCountryCode(item.countryCode);
	}    

    public void setFeaturedTitle(String featuredTitle) {
        this.featuredTitle = featuredTitle;
    }

    public void setFeaturedSubTitle(String featuredSubTitle) {
        this.featuredSubTitle = featuredSubTitle;
    }

    public void toggle() {
        this.toggled = !toggled;
    }

    @Override
    public String toString() {
        return "PhotoModelEventItem{" +
                "id='" + eventId + '\'' +
                " primaryTitle='" + this.defaultTitle + '\'' +
                " location='" + this.getLocationLabel() + '\'' +
                ", monthYear='" + this.monthYear + '\'' +
                ", timestamp=" + timestamp +
                ", featuredTitle=" + featuredTitle +
                '}';
    }

    /**
     * Only exact same-class items match. featuredTitle and the location fields are not compared,
     * so two items that differ only in featured title count as equal, while a flip of toggled
     * makes them unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoEventItem that = (PhotoEventItem) o;

        if (timestamp != that.timestamp) return false;
        if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null) return false;
        if (monthYear != null ? !monthYear.equals(that.monthYear) : that.monthYear != null)
            return false;
        if (defaultTitle != null ? !defaultTitle.equals(that.defaultTitle) : that.defaultTitle != null)
            return false;
        if (featuredSubTitle != null ? !featuredSubTitle.equals(that.featuredSubTitle) : that.featuredSubTitle != null)
            return false;
        if (featured != that.featured)
        	return false;
        if (this.toggled != that.toggled)
        	return false;

        return true;
    }

    /**
     * Mixes the same seven fields that equals compares, so items that are equal always hash alike.
     */
    @Override
    public int hashCode() {
        int result = defaultTitle != null ? defaultTitle.hashCode() : 0;
        result = 31 * result + (featuredSubTitle != null ? featuredSubTitle.hashCode() : 0);
        result = 31 * result + (monthYear != null ? monthYear.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
        result = 31 * result + (featured ? 1 : 0);
        result = 31 * result + (toggled ? 1 : 0);
        return result;
    }

    /**
     * Keeps only one level: a second call replaces the earlier snapshot with the current title.
     */
    public void snapshotTitle() {
        this.pendingTitle = new PendingTitle(featuredTitle);
    }

    /**
     * Does nothing without a snapshot; clearing it after use makes a second call a no-op instead
     * of restoring the same title again.
     */
    public void restoreTitle() {
        if (this.pendingTitle != null) {
            this.setFeaturedTitle(pendingTitle.title);
            this.pendingTitle = null;
        }
    }

    /**
     * Drops the mark that toggle() sets on the header.
     */
    public void deselectAll() {
        this.toggled = false;
    }

    /**
     * Flips the item's equality, so the grid sees its header as changed and binds it again.
     */
    public void notifyChanged() {
        toggle();
    }
}
