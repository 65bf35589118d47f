/*
 * Holds one photo or video record in memory: the constructor copies a Media row into public
 * fields, and populateMedia writes them back onto a Media. Location fields come from
 * PhotoLocation. On top of that copy, getContentKind sorts the MIME type into CONTENT_TYPE,
 * describe builds a readable multi-line summary, and getSearchFields builds the text fields used
 * for search from the timestamp, coords, tags, address and the featured title of the owning event.
 * equals and hashCode cover only identity, grouping, rank and timestamp, while flagHash covers the
 * edit flags.
 */
package ixnofen.camera.photo.gallery.photo.model;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.util.CollectionJoiner;
import ixnofen.camera.photo.gallery.util.MediaUtils;
import ixnofen.camera.photo.gallery.util.PhotoInfoFormatter;
import ixnofen.camera.photo.gallery.util.Season;

/**
 * Represents a photo - i.e. the in-memory model that is searched, grouped, ranked.
 */
public class PhotoModel extends PhotoLocation implements Cloneable {
    public String groupId;
    public String photoId;
    public String eventId;
    /**
     * Unboxed by equals, hashCode and flagHash, which therefore throw if it is null; describe also
     * appends it to the MediaStore files URI to find the file path.
     */
    public Integer photoResourceId;
    /**
     * equals and hashCode call methods on this Integer, so it must be non-null when items are
     * compared.
     */
    public Integer groupSize;
    /**
     * Not set by the constructor and not written by populateMedia, so it stays false unless a
     * caller sets it, and it is lost on a round trip through Media; the same holds for featured
     * and saved.
     */
    public boolean groupOpenMember;
    public boolean featured;
    public long timestamp;
    public int orientation;
    /**
     * The only constructor overwrites this and every other field it assigns, so these initial
     * values never survive into a built object.
     */
    public double autoRank = -1.0f;
    public double autoStraightenAngle = 0.0f;
    public double autoCropWidthNormalised = 1.0f;
    public double autoCropHeightNormalised = 1.0f;
    public double autoCropXoffsetNormalised = 0.0f;
    public double autoCropYoffsetNormalised = 0.0f;
    public double fscore = 0.0f;
    public double sscore = 0.0f;
    public double cscore = 0.0f;
    public double hscore = 0.0f;
    public boolean saved = false;
    public boolean applyCrop = true;
    public boolean applyEnhance = true;
    public boolean applyRotate = true;
    public boolean keepOriginal = false;
    public boolean manualOverrideCrop = false;
    public boolean manualOverrideEnhance = false;
    public boolean manualOverrideRotate = false;
    public double measureSharpnessNative = 0.0f; // the actual value emitted by the sharpness measuring alg
    public double groupScore = -1.0f; // the grouper's sharpness score, -1 until grouped; the best of a group stays visible
    


    /**
     * Chosen from contentType by getContentKind; gifsicle is matched before gif, so its own MIME
     * type never falls into the gif case.
     */
    public enum CONTENT_TYPE {
        none,
        image,
        gif,
        video,
        gifsicle
    }


    /**
     * Private with a getter and setter, unlike softDeleted, but both are copied to and from Media
     * in the same way.
     */
    private boolean hidden = false;
    public boolean softDeleted = false;

    /**
     * Null when there is no location fix; otherwise first is latitude and second longitude.
     * describe and getSeasonName skip the season when it is null.
     */
    public Pair<Double, Double> coords;
    public String contentType = null;

    /**
     * The constructor always sets this, and getExifOrientation and toString dereference it without
     * a check, so setting it to null breaks both.
     */
    public Pair<Integer, Integer> dimensions = null;

    public boolean indexed = false;

    public Integer apiVersionEdits = 0;
    public Integer apiVersionRank = 0;
    public Integer apiVersionTags = 0;

    /**
     * A set, so a repeated addTag has no effect; HashSet iteration order is unspecified, which
     * makes the order of joined and abbreviated tags unstable.
     */
    public Set<String> classTags = new HashSet<String>(1);
    /**
     * Kept after construction because getSearchFields reads the owning event's featured title
     * through it.
     */
    private Media media = null;
    
    
    /**
     * m and m.getEvent() must both be non-null, since the id and the event id are read from them
     * directly.
     */
    public PhotoModel(Media m) {
    	this.media = m;
    	this.photoId = media.getId();
    	this.groupId = media.getGroupId();
    	this.eventId = media.getEvent().getId();
    	this.photoResourceId = media.getPhotoResourceId();
    	this.groupSize = media.getGroupSize();
    	this.timestamp = media.getTimestamp();
    	// Pair order is latitude first, then longitude, as MediaQuery.readCoordinates gives it. A
    	// record without GPS holds 0,0 and gets no coords.
    	this.coords = (media.getLatitude() == 0 && media.getLongitude() == 0) ? null : new Pair<Double, Double>(media.getLatitude(), media.getLongitude());
    	this.contentType = media.getContentType();
    	this.dimensions = new Pair<Integer, Integer>(media.getWidth(), media.getHeight());
    	this.orientation = media.getOrientation();
        this.autoRank = media.getAuto_rank();
        this.autoStraightenAngle = media.getAuto_straighten_angle();
        this.autoCropWidthNormalised = media.getAuto_crop_width_normalised();
        this.autoCropHeightNormalised = media.getAuto_crop_height_normalised();
        this.autoCropXoffsetNormalised = media.getAuto_crop_xoffset_normalised();
        this.autoCropYoffsetNormalised = media.getAuto_crop_yoffset_normalised();
        this.fscore = media.getFscore();
        this.sscore = media.getSscore();
        this.cscore = media.getCscore();
        this.hscore = media.getHscore();
        this.measureSharpnessNative = media.getMeasure_sharpness_native();
    	this.hidden = media.isHidden();
    	this.softDeleted = media.isSoftDeleted();
       this.applyCrop = media.isApply_crop();
        this.applyEnhance = media.isApply_enhance();
        this.applyRotate = media.isApply_rotate();
        this.keepOriginal = media.isKeep_original();
        this.manualOverrideCrop = media.isManual_override_crop();
        this.manualOverrideEnhance = media.isManual_override_enhance();
        this.manualOverrideRotate = media.isManual_override_rotate();
        this.apiVersionEdits = media.getApi_version_edits();
        this.apiVersionRank = media.getApi_version_rank();
        this.apiVersionTags = media.getApi_version_tags();
        this.indexed = media.isIndexed();
        this.hasAddress = media.isHasAddress();
        this.thoroughfare = media.getThoroughfare();
        this.locality = media.getLocality();
        this.adminArea = media.getAdminArea();
        this.postalCode = media.getPostalCode();
        this.featureName = media.getFeatureName();
        this.countryCode = media.getCountryCode();
    }
    
    
    /**
     * Writes the model back onto the given Media. The event id, groupOpenMember, featured, saved
     * and classTags are not written. When coords or dimensions are null, or a location string is
     * null, the matching Media values are left as they were rather than reset, so a photo without
     * coords keeps whatever latitude and longitude the Media already held.
     */
    public static void populateMedia(Media media, PhotoModel photo)
    {
    	media.setId(photo.photoId);
    	media.setGroupId(photo.groupId);
    	media.setPhotoResourceId(photo.photoResourceId);
    	media.setGroupSize(photo.groupSize);
    	media.setTimestamp(photo.timestamp);
    	if (photo.coords != null) {
    		media.setLatitude(photo.coords.first);
    		media.setLongitude(photo.coords.second);
    	}
    	media.setContentType(photo.contentType);
    	if (photo.dimensions != null) {
    		media.setWidth(photo.dimensions.first);
    		media.setHeight(photo.dimensions.second);
    	}
    	media.setOrientation(photo.orientation);
    	media.setAuto_rank(photo.autoRank);
    	media.setAuto_straighten_angle(photo.autoStraightenAngle);
    	media.setAuto_crop_width_normalised(photo.autoCropWidthNormalised);
    	media.setAuto_crop_height_normalised(photo.autoCropHeightNormalised);
    	media.setAuto_crop_xoffset_normalised(photo.autoCropXoffsetNormalised);
    	media.setAuto_crop_yoffset_normalised(photo.autoCropYoffsetNormalised);
    	media.setFscore(photo.fscore);
    	media.setSscore(photo.sscore);
    	media.setCscore(photo.cscore);
    	media.setHscore(photo.hscore);
    	media.setMeasure_sharpness_native(photo.measureSharpnessNative);
    	media.setHidden(photo.hidden);
    	media.setSoftDeleted(photo.softDeleted);
    	media.setApply_crop(photo.applyCrop);
    	media.setApply_enhance(photo.applyEnhance);
    	media.setApply_rotate(photo.applyRotate);
    	media.setKeep_original(photo.keepOriginal);
    	media.setManual_override_crop(photo.manualOverrideCrop);
    	media.setManual_override_enhance(photo.manualOverrideEnhance);
    	media.setManual_override_rotate(photo.manualOverrideRotate);
    	media.setApi_version_edits(photo.apiVersionEdits);
    	media.setApi_version_rank(photo.apiVersionRank);
    	media.setApi_version_tags(photo.apiVersionTags);
    	media.setIndexed(photo.indexed);
    	media.setHasAddress(photo.hasAddress);
    	if (photo.thoroughfare != null)
    		media.setThoroughfare(photo.thoroughfare);
    	if (photo.locality != null)
    		media.setLocality(photo.locality);
    	if (photo.adminArea != null)
    		media.setAdminArea(photo.adminArea);
    	if (photo.postalCode != null)
    		media.setPostalCode(photo.postalCode);
    	if (photo.featureName != null)
    		media.setFeatureName(photo.featureName);
    	if (photo.countryCode != null)
    		media.setCountryCode(photo.countryCode);
    }
    
    public String getPhotoId() {
        return photoId;
    }

    public void addTag(String tag) {
        classTags.add(tag);
    }

    /**
     * Any other non-empty type falls to image, so image/png and image/jpeg both give image; null
     * and the empty string give none.
     */
    public CONTENT_TYPE getContentKind() {
        if (contentType == null) {
            return CONTENT_TYPE.none;
        } else if (contentType.equals("application/gifsicle+gif")) {
            return CONTENT_TYPE.gifsicle;
        }
        else if (contentType.equals("image/gif")) {
            return CONTENT_TYPE.gif;
        }
        else if (contentType.equals("video/mp4")) {
            return CONTENT_TYPE.video;
        }
        else if (!contentType.isEmpty()) {
            return CONTENT_TYPE.image;
        }
        return CONTENT_TYPE.none;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The abbreviated form takes the first letter of each tag, skipping "processed", "null" and
     * empty tags, so tags beach and sunset give "bs" or "sb" depending on set order. The full form
     * joins every tag with ", " and skips none.
     */
    public String sceneSummary(boolean abbreviated) {
        if (abbreviated) {
            StringBuilder sb = new StringBuilder();
            for (String tag: classTags) {
                if (tag.equals("processed") || tag.equals("null") || tag.length() <= 0) {
                    continue;
                }
                sb.append(tag.charAt(0));
            }
            return sb.toString();

        } else {
            return CollectionJoiner.join(", ", classTags);
        }
    }

    /**
     * Lines are appended in a fixed order, and Season, Coords, Scene and Address appear only when
     * their data is present. Orientation here comes from dimensions through getExifOrientation,
     * not from the orientation field. The date and the coordinates use the device default locale,
     * so 51.507 and -0.128 print as (51.51, -0.13) or with commas as decimal marks.
     */
    public String describe(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Date taken: "+ DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(timestamp))+"\n");
        if (coords != null) {
            sb.append("Season: "+ Season.fromDate(new Date(timestamp), coords)+"\n");
        }
        sb.append("Content type: "+ contentType +"\n");
        sb.append("Orientation: "+ orientationName(getExifOrientation()) +"\n");
        if (coords != null) {
            sb.append("Coords: "+ String.format("(%.2f, %.2f)", coords.first, coords.second)+"\n");
        }
        if (!classTags.isEmpty()) {
            sb.append("Scene: "+ sceneSummary(false) +"\n");
        }
        if (hasAddress) {
            sb.append("Address: "+ PhotoInfoFormatter.formatPhotoInfo(this)+"\n\n");
        }

        // Builds the MediaStore files URI for photoResourceId; a null id becomes the text null in
        // the URI.
        Uri contentUri = Uri.parse(MediaStore.Files.getContentUri("external") + "/" + this.photoResourceId);
        String path = "";
        // Both branches look the path up the same way; only a kind of none skips the lookup and
        // leaves the path empty, so no Path line is written.
        if (this.getContentKind() == PhotoModel.CONTENT_TYPE.video) {
            path = MediaUtils.getFilePath(context, contentUri);
        } else if (getContentKind() != PhotoModel.CONTENT_TYPE.none) {
            path = MediaUtils.getFilePath(context, contentUri);
        }
        if (!path.isEmpty()) {
            sb.append("Path: "+ path +"\n");
        }

        return sb.toString();
    }

    /**
     * Dereferences dimensions, so it throws if dimensions is null.
     */
    @Override
    public String toString() {
        return "PhotoModel{" +
                "photoEventId='" + eventId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", photoId='" + photoId + '\'' +
                ", photoResourceId=" + photoResourceId +
                ", groupSize=" + groupSize +
                ", groupOpenMember=" + groupOpenMember +
                ", featured=" + featured +
                ", timestamp=" + timestamp +
                ", orientation=" + orientation +
                ", auto_rank=" + autoRank +
                ", auto_straighten_angle=" + autoStraightenAngle +
                ", auto_crop_width_normalised=" + autoCropWidthNormalised +
                ", auto_crop_height_normalised=" + autoCropHeightNormalised +
                ", auto_crop_xoffset_normalised=" + autoCropXoffsetNormalised +
                ", auto_crop_yoffset_normalised=" + autoCropYoffsetNormalised +
                ", fscore=" + fscore +
                ", sscore=" + sscore +
                ", cscore=" + cscore +
                ", hscore=" + hscore +
                ", saved=" + saved +
                ", apply_crop=" + applyCrop +
                ", apply_enhance=" + applyEnhance +
                ", apply_rotate=" + applyRotate +
                ", keep_original=" + keepOriginal +
                ", manual_override_crop=" + manualOverrideCrop +
                ", manual_override_enhance=" + manualOverrideEnhance +
                ", manual_override_rotate=" + manualOverrideRotate +
                ", measure_sharpness_native=" + measureSharpnessNative +
                ", hidden=" + hidden +
                ", softDeleted=" + softDeleted +
                ", coords=" + coords +
                ", contentType='" + contentType + '\'' +
                ", width=" + dimensions.first +
                ", height=" + dimensions.second +
                ", indexed=" + indexed +
                ", api_version_edits=" + apiVersionEdits +
                ", api_version_rank=" + apiVersionRank +
                ", api_version_tags=" + apiVersionTags +
                ", classTags=" + classTags +
                '}';
    }

    /**
     * Double.compare makes a NaN rank equal to itself and tells 0.0 from -0.0. Scores, edit flags,
     * tags and location are not compared, so two models that differ only in those count as equal.
     * groupId, groupSize, photoId and photoResourceId must be non-null on this side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoModel that = (PhotoModel) o;

        if (Double.compare(that.autoRank, autoRank) != 0) return false;
        if (featured != that.featured) return false;
        if (groupOpenMember != that.groupOpenMember) return false;
        if (timestamp != that.timestamp) return false;
        if (!groupId.equals(that.groupId)) return false;
        if (!groupSize.equals(that.groupSize)) return false;
        if (!photoId.equals(that.photoId)) return false;
        if (!photoResourceId.equals(that.photoResourceId)) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, with doubleToLongBits matching Double.compare, so equal
     * models hash alike; groupOpenMember is mixed in at two steps, which keeps that agreement.
     */
    @Override
    public int hashCode() {
        int result = groupId.hashCode();
        result = 31 * result + photoId.hashCode();
        result = 31 * result + photoResourceId.hashCode();
        result = 31 * result + groupSize.hashCode();
        result = 31 * result + (groupOpenMember ? 1 : 0);
        result = 31 * result + (featured ? 1 : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        long temp;
        temp = Double.doubleToLongBits(autoRank);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (groupOpenMember ? 1 : 0);
        return result;
    }

    /**
     * Gives null for any other or missing type, and string concatenation in getSearchFields then
     * writes that as the text null.
     */
    final String getSearchKeywords() {
        if (contentType != null) {
            if (contentType.equals("image/png")) return "png";
            else if (contentType.equals("image/gif")) return "animated gif lolcat animation";
            else if (contentType.equals("image/jpeg")) return "jpg jpeg";
            else if (contentType.equals("video/mp4")) return "movie video mp4";
        }
        return null;
    }

    /**
     * Only 1 maps to landscape; every other value, including the 6 that getExifOrientation
     * returns, maps to portrait.
     */
    public String orientationName(int orientation) {
        switch (orientation) {
            case 1: return "landscape";
            default: return "portrait";
        }
     }

    /**
     * Returns 6 when the width is smaller than the height and 1 otherwise, so 3000x4000 gives 6
     * (portrait) and a square image gives 1 (landscape).
     */
    public int getExifOrientation() {
        return (dimensions.first < dimensions.second ? 6 : 1);
     }

    final String getOrientationName() {
        return orientationName(getExifOrientation());
     }

    final String getClassTagsString() {
        return CollectionJoiner.join(", ", classTags);
     }

    /**
     * Returns an empty string when there are no coords, because the season lookup takes them as an
     * argument.
     */
    public String getSeasonName() {
        if (coords == null) {
            return "";
        }
        return CollectionJoiner.join(" ", Season.fromDate(new Date(timestamp), coords).getNames());
    }

    /**
     * Always empty, so the tags search field always ends with a space.
     */
    public String getExtraTags() {
        return "";
    }

    /**
     * Builds the map in an anonymous HashMap subclass whose initializer block runs against this
     * model; PhotoModel.this passes the model itself to the formatter, and the map keeps a
     * reference to it. For a JPEG of 3000x4000 with no coords, tags becomes "jpg jpeg portrait  ".
     * media and its event must be non-null here, and values such as the location strings may be
     * null.
     */
    public Map<String, String> getSearchFields()
    {
        return new HashMap<String, String>()
        {{
            if (hasAddress) {
              put("location", PhotoInfoFormatter.formatPhotoInfo(PhotoModel.this));
            }
            put("timestamp", Long.toString(timestamp));
            put("thoroughfare", thoroughfare);
            put("locality", locality);
            put("adminArea", adminArea);
            put("postalCode", postalCode);
            put("featureName", featureName);
            put("countryCode", countryCode);
            put("tags", getSearchKeywords()+" "+ getOrientationName()+" "+ getSeasonName() + " "+ getExtraTags());
            put("classTags", getClassTagsString());
            put("eventTitle", media.getEvent().getFeaturedTitle());
        }};
    }

    /**
     * Changes when the resource id or any of the four apply and keep flags changes; the manual
     * override flags are not included.
     */
    public int flagHash() {
        int result = photoResourceId.hashCode();
        result = 31 * result + (applyCrop ? 1 : 0);
        result = 31 * result + (applyEnhance ? 1 : 0);
        result = 31 * result + (applyRotate ? 1 : 0);
        result = 31 * result + (keepOriginal ? 1 : 0);
        return result;
    }

    /**
     * A shallow copy: classTags, coords, dimensions and media are shared, so adding a tag to the
     * clone also adds it to the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean hasCoords() {
        return coords != null;
    }
}
