/*
 * Describes one stored photo or video as a Realm row: its ids, its event link, size and
 * orientation, location, automatic straighten and crop values, scores, edit flags, version
 * counters and address parts, each behind a plain getter and setter. init resets the editable and
 * derived values to the defaults a new photo starts with, leaving the identity, group, event,
 * timestamp, size, orientation, content type, hidden and indexed fields untouched. DBSyncTask
 * looks rows up by id and refreshes them from a PhotoModel inside a Realm write transaction.
 */
package ixnofen.camera.photo.gallery.model;

import io.realm.RealmObject;

/**
 * A stored photo or video: one row of the Realm table class_Media. Objects given out by Realm are
 * io.realm.MediaRealmProxy instances whose accessors read and write the row.
 */
public class Media extends RealmObject {
    /**
     * Queried by the name "id" in DBSyncTask, which also uses the value as the photo's Couchbase
     * document id, so both stores share one key.
     */
    private String id;
    /**
     * Event.MediaComparator.GROUP_SORT compares this with String.compareTo, so it must be non-null
     * for any Media sorted by group.
     */
    private String groupId;
    /**
     * A Realm link to the Event row itself rather than its id string.
     */
    private Event event;
    /**
     * DBSyncTask stores the model's counterpart of this value in Couchbase under
     * media_store_resource.
     */
    private int photoResourceId;
    /**
     * Stored in Couchbase as group_size.
     */
    private int groupSize;
    /**
     * TIMESTAMP_SORT orders on this value, largest first.
     */
    private long timestamp;
    /**
     * init resets both coordinates to 0.0; in Couchbase the model's coordinates go under lat and
     * long, both null when the model has none.
     */
    private double longitude;
    private double latitude;
    /**
     * Copied to Couchbase as contentType; init gives it no default.
     */
    private String contentType;
    /**
     * init gives width and height no default; DBSyncTask stores the model's dimensions under width
     * and height, null when the model has none.
     */
    private int width;
    private int height;
    /**
     * Left alone by init and stored in Couchbase under orientation.
     */
    private int orientation;
    /**
     * init sets -1.0 here, unlike the other numeric values, which it resets to 0.0 or 1.0.
     */
    private double auto_rank;
    /**
     * init sets 0.0, an angle that RotateCropNativeFilterTransform.rotate passes through unchanged
     * because 0 % 360 == 0.
     */
    private double auto_straighten_angle;
    /**
     * init sets width and height to 1.0 and both offsets to 0.0; passed as w, h, x and y to
     * RotateCropNativeFilterTransform, those values would make crop return the bitmap as it is.
     */
    private double auto_crop_width_normalised;
    private double auto_crop_height_normalised;
    private double auto_crop_xoffset_normalised;
    private double auto_crop_yoffset_normalised;
    /**
     * Of the four scores, only fscore is written into the Couchbase photo document by
     * DBSyncTask.savePhoto; init resets all four and measure_sharpness_native to 0.0.
     */
    private double fscore;
    private double sscore;
    private double cscore;
    private double hscore;
    private double measure_sharpness_native;
    /**
     * init leaves this flag as it is, so a reset row keeps its hidden state.
     */
    private boolean hidden;
    /**
     * init clears it, so a reset row is never left soft-deleted.
     */
    private boolean softDeleted;
    /**
     * The three apply flags start true after init, while keep_original and the three manual
     * overrides start false.
     */
    private boolean apply_crop;
    private boolean apply_enhance;
    private boolean apply_rotate;
    private boolean keep_original;
    private boolean manual_override_crop;
    private boolean manual_override_enhance;
    private boolean manual_override_rotate;
    /**
     * The three version counters start at 0 after init; DBSyncTask copies the model's versions to
     * Couchbase under the same names.
     */
    private int api_version_edits;
    private int api_version_rank;
    private int api_version_tags;
    /**
     * Stored in Couchbase as hasBeenIndexed from the model's indexed flag; init does not touch it.
     */
    private boolean indexed;
    /**
     * init sets this false and the six address parts to empty strings rather than null; DBSyncTask
     * writes an address map only when the model's flag is set.
     */
    private boolean hasAddress;
    private String thoroughfare;
    private String locality;
    private String adminArea;
    private String postalCode;
    private String featureName;
    private String countryCode;

    /**
     * Realm needs a public no-argument constructor to create its proxy objects.
     */
    public Media() {
    }

    /**
     * Puts the fields that addLocalPhoto and addRemotePhoto do not set back to a new photo's
     * defaults (those of PhotoModel), so a reused row keeps nothing of an earlier photo.
     */
    public static void init(Media media) {
        // On a row Realm manages, every setter here must run inside a write transaction, as
        // DBSyncTask does, or Realm throws.
        media.setLongitude(0.0);
        media.setLatitude(0.0);
        media.setAuto_rank(-1.0);
        media.setAuto_straighten_angle(0.0);
        media.setAuto_crop_width_normalised(1.0);
        media.setAuto_crop_height_normalised(1.0);
        media.setAuto_crop_xoffset_normalised(0.0);
        media.setAuto_crop_yoffset_normalised(0.0);
        media.setFscore(0.0);
        media.setSscore(0.0);
        media.setCscore(0.0);
        media.setHscore(0.0);
        media.setMeasure_sharpness_native(0.0);
        media.setSoftDeleted(false);
        media.setApply_crop(true);
        media.setApply_enhance(true);
        media.setApply_rotate(true);
        media.setKeep_original(false);
        media.setManual_override_crop(false);
        media.setManual_override_enhance(false);
        media.setManual_override_rotate(false);
        media.setApi_version_edits(0);
        media.setApi_version_rank(0);
        media.setApi_version_tags(0);
        media.setHasAddress(false);
        // Empty strings, not null, so code reading the address parts after a reset never gets null
        // from them.
        media.setThoroughfare("");
        media.setLocality("");
        media.setAdminArea("");
        media.setPostalCode("");
        media.setFeatureName("");
        media.setCountryCode("");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public int getPhotoResourceId() {
        return photoResourceId;
    }

    public void setPhotoResourceId(int photoResourceId) {
        this.photoResourceId = photoResourceId;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public double getAuto_rank() {
        return auto_rank;
    }

    public void setAuto_rank(double auto_rank) {
        this.auto_rank = auto_rank;
    }

    public double getAuto_straighten_angle() {
        return auto_straighten_angle;
    }

    public void setAuto_straighten_angle(double auto_straighten_angle) {
        this.auto_straighten_angle = auto_straighten_angle;
    }

    public double getAuto_crop_width_normalised() {
        return auto_crop_width_normalised;
    }

    public void setAuto_crop_width_normalised(double auto_crop_width_normalised) {
        this.auto_crop_width_normalised = auto_crop_width_normalised;
    }

    public double getAuto_crop_height_normalised() {
        return auto_crop_height_normalised;
    }

    public void setAuto_crop_height_normalised(double auto_crop_height_normalised) {
        this.auto_crop_height_normalised = auto_crop_height_normalised;
    }

    public double getAuto_crop_xoffset_normalised() {
        return auto_crop_xoffset_normalised;
    }

    public void setAuto_crop_xoffset_normalised(double auto_crop_xoffset_normalised) {
        this.auto_crop_xoffset_normalised = auto_crop_xoffset_normalised;
    }

    public double getAuto_crop_yoffset_normalised() {
        return auto_crop_yoffset_normalised;
    }

    public void setAuto_crop_yoffset_normalised(double auto_crop_yoffset_normalised) {
        this.auto_crop_yoffset_normalised = auto_crop_yoffset_normalised;
    }

    public double getFscore() {
        return fscore;
    }

    public void setFscore(double fscore) {
        this.fscore = fscore;
    }

    public double getSscore() {
        return sscore;
    }

    public void setSscore(double sscore) {
        this.sscore = sscore;
    }

    public double getCscore() {
        return cscore;
    }

    public void setCscore(double cscore) {
        this.cscore = cscore;
    }

    public double getHscore() {
        return hscore;
    }

    public void setHscore(double hscore) {
        this.hscore = hscore;
    }

    public double getMeasure_sharpness_native() {
        return measure_sharpness_native;
    }

    public void setMeasure_sharpness_native(double measure_sharpness_native) {
        this.measure_sharpness_native = measure_sharpness_native;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSoftDeleted() {
        return softDeleted;
    }

    public void setSoftDeleted(boolean softDeleted) {
        this.softDeleted = softDeleted;
    }

    public boolean isApply_crop() {
        return apply_crop;
    }

    public void setApply_crop(boolean apply_crop) {
        this.apply_crop = apply_crop;
    }

    public boolean isApply_enhance() {
        return apply_enhance;
    }

    public void setApply_enhance(boolean apply_enhance) {
        this.apply_enhance = apply_enhance;
    }

    public boolean isApply_rotate() {
        return apply_rotate;
    }

    public void setApply_rotate(boolean apply_rotate) {
        this.apply_rotate = apply_rotate;
    }

    public boolean isKeep_original() {
        return keep_original;
    }

    public void setKeep_original(boolean keep_original) {
        this.keep_original = keep_original;
    }

    public boolean isManual_override_crop() {
        return manual_override_crop;
    }

    public void setManual_override_crop(boolean manual_override_crop) {
        this.manual_override_crop = manual_override_crop;
    }

    public boolean isManual_override_enhance() {
        return manual_override_enhance;
    }

    public void setManual_override_enhance(boolean manual_override_enhance) {
        this.manual_override_enhance = manual_override_enhance;
    }

    public boolean isManual_override_rotate() {
        return manual_override_rotate;
    }

    public void setManual_override_rotate(boolean manual_override_rotate) {
        this.manual_override_rotate = manual_override_rotate;
    }

    public int getApi_version_edits() {
        return api_version_edits;
    }

    public void setApi_version_edits(int api_version_edits) {
        this.api_version_edits = api_version_edits;
    }

    public int getApi_version_rank() {
        return api_version_rank;
    }

    public void setApi_version_rank(int api_version_rank) {
        this.api_version_rank = api_version_rank;
    }

    public int getApi_version_tags() {
        return api_version_tags;
    }

    public void setApi_version_tags(int api_version_tags) {
        this.api_version_tags = api_version_tags;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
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
}
