/*
 * Keeps one event's photos: the section's data list holds the shown PhotoModels, hiddenModels
 * holds those moved out, and the header is a PhotoEventItem wrapping an Event. The add methods
 * append photos and widen the time range, and the local and remote ones also fill a Media record.
 * applyGroupInfo assigns duplicate groups, sorts with ModelComparator so each group is contiguous,
 * keeps one featured member per group and moves the rest to hiddenModels. A model's isHidden flag
 * is not its list: the move methods read the flag, and in this class only updateHighlights sets
 * it. Listeners hear each change.
 */
package ixnofen.camera.photo.gallery.photo;

import android.location.Address;
import android.util.Log;
import android.util.Pair;

import com.comcast.freeflow.core.Section;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.model.Event;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.util.DateUtils;
import ixnofen.camera.photo.gallery.util.IxnofenUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSection extends Section {

  private boolean pending = false;
  /**
   * Set by setEvent or initEvent; while it is null, refreshTitle falls back to the fixed
   * placeholder title.
   */
  public Date date = null;
  /**
   * Month-and-day text of date; it begins every default title built by setAddress and
   * setAddressMap.
   */
  public String dateLabel = "";
  public String shortDateLabel = "";
  public boolean featured = false;
  private boolean curateMode = false;
  /**
   * Set by collapseAll and cleared by expandAll; the other list moves leave it as it is.
   */
  private boolean collapsed = false;
  public boolean visible = true;
  /**
   * Called in registration order; addListener accepts duplicates, so a listener added twice hears
   * each event twice.
   */
  private List<EventSectionListener> listeners = new ArrayList<>();
  /**
   * Models taken out of the data list; countVisible never counts them, and showModel,
   * showAllHidden, markDuplicates or expandAll bring them back.
   */
  protected List<PhotoModel> hiddenModels = new ArrayList<>();

  /**
   * These start inverted so the first extendTimeRange call sets both; with no photos added, min
   * stays above max.
   */
  public long minTimestamp = Long.MAX_VALUE;
  public long maxTimestamp = Long.MIN_VALUE;

  @Override
  public String toString() {
    return "PhotoModelEvent{" +
            ", date=" + date +
            ", curateMode=" + curateMode +
            ", data=" + ((PhotoEventItem) getHeaderData()) +
            '}';
  }

  public final List<PhotoModel> getHiddenModels() {
    return hiddenModels;
  }

  public String getTitle() {
    // Returns the header's event id, not the title that setTitle stores.
    return ((PhotoEventItem)getHeaderData()).eventId;
  }

  /**
   * Always calls setTitle with a non-empty string, so it never loops back here and always notifies
   * listeners.
   */
  public void refreshTitle() {
    if (null != date) {
      setTitle(String.format("Event on %s", dateLabel), true);
    } else {
      setTitle("Event title", true);
    }
  }

  public void addListener(EventSectionListener listener) {
    listeners.add(listener);
  }

  public int getListenerCount() {
    return listeners.size();
  }

  /**
   * Fires onDuplicatesMarked on each listener; setTitle and toggleFeatured report header changes
   * through it.
   */
  private void notifyRefreshed() {
    //run through all listeners and trigger this on each one.
    for (EventSectionListener listener : listeners) {
      listener.onDuplicatesMarked(this);
    }
  }

  private void notifySectionChanged() {
    for (EventSectionListener listener : listeners) {
      listener.onSectionChanged(this);
    }
  }

  private void notifyCollapsed() {
    for (EventSectionListener listener : listeners) {
      listener.onCollapsed(this);
    }
  }

  private void notifyLocationChanged() {
    //run through all listeners and trigger this on each one.
    for (EventSectionListener listener : listeners) {
      listener.onLocationChanged(this);
    }
  }

  private void notifyModelUpdated(PhotoModel model) {
    //run through all listeners and trigger this on each one.
    for (EventSectionListener listener : listeners) {
      listener.onModelChanged(model);
    }
  }

  private void notifyRefreshAll() {
    for (EventSectionListener listener : listeners) {
      listener.onDuplicatesCleared(this);
    }
  }

  /**
   * Changes no state itself; it only fires onDuplicatesCleared on each listener.
   */
  public void refresh() {
    notifyRefreshAll();
  }

  /**
   * Flags exactly one model in the inclusive range start..end as featured and not hidden, and
   * flags every other one hidden. It only sets flags; collapseHidden later moves the flagged
   * models out of the list. A one-item range keeps that item shown.
   */
  private synchronized void updateHighlights(int start, int end) {
    final List<Object> items = getData();
    int featuredAt = findBestIndex(start, end, false); //find 'best' item
    for (int i = start; i <= end; i++) {
      final PhotoModel item = (PhotoModel) items.get(i);
      if (i == featuredAt) {
        item.featured = true;
        item.setHidden(false);
      } else {   //only mark one as featured
        item.featured = false;
        item.setHidden(true);
      }
    }
  }

  /**
   * Walks the sorted list once and closes a run whenever groupId changes: for ids a, a, b it
   * highlights 0..1, then 2..2. It needs the list sorted by group first, as applyGroupInfo does.
   */
  private synchronized void regroupByGroupId() {

    int n = getDataCount();
    // An empty section has no runs, and its header is left as it is.
    if (n == 0) return;
    int i = 0;
    int start = 0;

    List<Object> items = getData();
    PhotoModel current = (PhotoModel) items.get(i);
    for (i = 1; i < n; i++) {

      final PhotoModel next = (PhotoModel) items.get(i);

      if (next.groupId.equals(current.groupId) == false) {
        this.updateHighlights(start, i - 1);
        start = i;
        current = next;
      }
    }

    // The last run has no following change to close it, so it is highlighted after the loop.
    this.updateHighlights(start, n - 1);
    refreshHeader();
  }



  /**
   * Logic to do
   * 1. Sort by group id
   * 2. Set meta-model ranking criteria
   * 3. Mark duplicates, if found
   * 4. Figure out 'featured' media
   *
   * @param groups
   */
  synchronized public void applyGroupInfo(List<PhotoEvent> groups) {
    this.showAllHidden(); // reset the hidden state
    // After showAllHidden the data list holds every model, so its size can match groups, and index
    // i in both lists describes the same photo.
    List<Object> items = getData();
    //apply!
    if (items.size() != groups.size()) {
      Log.e("EventSection", "setSectionGroupInfo() number of items does match the number of grouped items... aborting!");
    } else {

      // groups must follow the data list's order as it stands after the sort in showAllHidden.
      for (int i = 0; i < items.size(); i++) {
        PhotoModel model = (PhotoModel) items.get(i);
        PhotoEvent grouped = groups.get(i);
        model.groupId = grouped.groupId;
        // PhotoEvent.groupSize excludes the item itself, so a photo with two duplicates gets
        // groupSize 3.
        model.groupSize = grouped.groupSize + 1;
        // Every group starts closed; markDuplicates opens one later.
        model.groupOpenMember = false;
        // This sharpness is the score that findBestIndex ranks first when it picks each group's
        // featured member.
        model.groupScore = grouped.sharpnessMeasure;

      }

      // Sorting before regrouping is required, since regroupByGroupId only detects contiguous groupId
      // runs.
      Collections.sort(this.getData(), new ModelComparator(this));
      this.regroupByGroupId();
      // Moves the models that updateHighlights flagged hidden into hiddenModels, leaving one
      // featured model per group shown.
      this.collapseHidden();
      notifyCollapsed();
    }
  }

  /**
   * Each of the rank, edits, classes and info blocks is optional, but inside a block that is
   * present every listed key is required. A missing key throws, keeps the fields already set and
   * skips the rest. Listeners hear onModelChanged even after such a failure.
   */
  synchronized public void applyRemoteResult(JSONObject processed, PhotoModel model) {
    Application.getAppContext();
    try {
      JSONObject result = processed.getJSONObject("result");
      if (result.has("rank")) {
        JSONObject rank = result.getJSONObject("rank");
        model.autoRank = rank.getDouble("value");
        model.fscore = rank.getDouble("fscore");
      }

      if (result.has("edits")) {
        JSONObject edits = result.getJSONObject("edits");
        model.autoStraightenAngle = edits.getDouble("auto_straighten_angle");
        model.autoCropWidthNormalised = edits.getDouble("auto_crop_width_normalised");
        model.autoCropHeightNormalised = edits.getDouble("auto_crop_height_normalised");
        model.autoCropXoffsetNormalised = edits.getDouble("auto_crop_xoffset_normalised");
        model.autoCropYoffsetNormalised = edits.getDouble("auto_crop_yoffset_normalised");
      }

      if (result.has("classes")) {
        JSONObject classes = result.getJSONObject("classes");
        JSONArray tags = classes.getJSONArray("tags");
        // Each tag string is passed to model.addTag in array order.
        for (int i = 0; i < tags.length(); i++) {
          String tag = tags.getString(i);
          model.addTag(tag);
        }
      }

      if (result.has("info")) {
        JSONObject info = result.getJSONObject("info");
        // Each version is read only when its own block is present, so the other versions keep
        // their values.
        if (info.has("edits")) model.apiVersionEdits = info.getJSONObject("edits").getInt("version");
        if (info.has("rank")) model.apiVersionRank = info.getJSONObject("rank").getInt("version");
        if (info.has("tags")) model.apiVersionTags = info.getJSONObject("tags").getInt("version");
      }

    } catch (JSONException jse) {
      Log.d("EventSection", "setRemoteProcessedResult() exception: " + jse.getMessage());
      jse.printStackTrace();
    }
    notifyModelUpdated(model);
  }

  public boolean isEventFeatured() {
    return ((PhotoEventItem)getHeaderData()).featured;
  }

  /**
   * A key that is missing or mapped to null leaves its field unchanged. Values are cast straight
   * to Double, Boolean or Integer, so a number boxed as another type, such as Float or Long,
   * throws ClassCastException.
   */
  synchronized public void applyStoredMetrics(PhotoModel model, Map<String, Object> metricHitMap) {
    // auto_rank, fscore, auto_straighten_angle, auto_crop_width_normalised, auto_crop_height_normalised, auto_crop_xoffset_normalised, auto_crop_yoffset_normalised

    if (metricHitMap.get("auto_rank") != null) model.autoRank = (Double) metricHitMap.get("auto_rank");
    if (metricHitMap.get("fscore") != null) model.fscore = (Double) metricHitMap.get("fscore");
    if (metricHitMap.get("auto_straighten_angle") != null) model.autoStraightenAngle = (Double) metricHitMap.get("auto_straighten_angle");
    if (metricHitMap.get("auto_crop_width_normalised") != null) model.autoCropWidthNormalised = (Double) metricHitMap.get("auto_crop_width_normalised");
    if (metricHitMap.get("auto_crop_height_normalised") != null) model.autoCropHeightNormalised = (Double) metricHitMap.get("auto_crop_height_normalised");
    if (metricHitMap.get("auto_crop_xoffset_normalised") != null) model.autoCropXoffsetNormalised = (Double) metricHitMap.get("auto_crop_xoffset_normalised");
    if (metricHitMap.get("auto_crop_yoffset_normalised") != null) model.autoCropYoffsetNormalised = (Double) metricHitMap.get("auto_crop_yoffset_normalised");

    //apply_crop, apply_enhance, apply_rotate, manual_override_crop, manual_override_rotate, manual_override_enhance, keep_original,
    if (metricHitMap.get("apply_crop") != null) model.applyCrop = (Boolean) metricHitMap.get("apply_crop");
    if (metricHitMap.get("apply_enhance") != null) model.applyEnhance = (Boolean) metricHitMap.get("apply_enhance");
    if (metricHitMap.get("apply_rotate") != null) model.applyRotate = (Boolean) metricHitMap.get("apply_rotate");
    if (metricHitMap.get("manual_override_crop") != null) model.manualOverrideCrop = (Boolean) metricHitMap.get("manual_override_crop");
    if (metricHitMap.get("manual_override_rotate") != null) model.manualOverrideRotate = (Boolean) metricHitMap.get("manual_override_rotate");
    if (metricHitMap.get("manual_override_enhance") != null) model.manualOverrideEnhance = (Boolean) metricHitMap.get("manual_override_enhance");
    if (metricHitMap.get("keep_original") != null) model.keepOriginal = (Boolean) metricHitMap.get("keep_original");

    //api_version_edits, api_version_rank, api_version_tags
    if (metricHitMap.get("api_version_edits") != null) model.apiVersionEdits = (Integer) metricHitMap.get("api_version_edits");
    if (metricHitMap.get("api_version_rank") != null) model.apiVersionRank = (Integer) metricHitMap.get("api_version_rank");
    if (metricHitMap.get("api_version_tags") != null) model.apiVersionTags = (Integer) metricHitMap.get("api_version_tags");

  }

  /**
   * Widens the range to include timestamp: after 300 and then 100, min is 100 and max is 300.
   */
  public void extendTimeRange(long timestamp) {
    minTimestamp = Math.min(timestamp, minTimestamp);
    maxTimestamp = Math.max(timestamp, maxTimestamp);
  }

  /**
   * dimensions must be non-null, while latlng may be null. The Media id is photo_<timestamp>_<id>
   * and its group is group_<timestamp>_<id> with size 1, so each local photo is its own group
   * until applyGroupInfo runs.
   */
  synchronized public PhotoModel addLocalPhoto(
          int id,
          Pair<Double, Double> latlng,
          long timestamp,
          boolean sort,
          int orientation,
          boolean hidden,
          String mimeType,
          Pair<Integer, Integer> dimensions,
          boolean indexed,
          Realm realm) {

    extendTimeRange(timestamp); //extend time ranges..

    Media media = IxnofenUtils.findOrCreateRealmObject(Media.class, "id", "photo_" + timestamp + "_" + id, realm, false);
    Media.init(media);
    media.setId("photo_" + timestamp + "_" + id);
    media.setGroupId("group_" + timestamp + "_" + id); //set group-id
    media.setPhotoResourceId(id);
    media.setGroupSize(1);
    media.setTimestamp(timestamp);
    if (null != latlng) {
      media.setLatitude(latlng.first);
      media.setLongitude(latlng.second);
    }
    media.setContentType(mimeType);
    media.setOrientation(orientation);
    media.setWidth(dimensions.first);
    media.setHeight(dimensions.second);
    media.setHidden(hidden);
    media.setIndexed(indexed);

    // Looks the header's Event up by id in this Realm; if nothing matches, findFirst gives null
    // and the Media has no event.
    Event event = realm.where(Event.class).equalTo("id", ((PhotoEventItem) getHeaderData()).eventId).findFirst();
    media.setEvent(event);

    PhotoModel model = new PhotoModel(media);
    model.groupOpenMember = false;

    // A hidden photo goes to hiddenModels and is neither shown nor counted in the header.
    if (!hidden) {
      addItem(model);
    } else {
      hiddenModels.add(model);
    }

    // With sort false, the new model stays at the end of the list until a later sort, such as the
    // ones in showAllHidden and applyGroupInfo.
    if (sort) Collections.sort(this.getData(), new ModelComparator(this));

    return model;
  }

  /**
   * Wraps an existing Media without changing it or sorting; the Media's own hidden flag picks the
   * list.
   */
  synchronized public PhotoModel addMedia(Media media) {
    extendTimeRange(media.getTimestamp()); //extend time ranges..
    PhotoModel model = new PhotoModel(media);
    model.groupOpenMember = false;

    if (!media.isHidden()) {
      addItem(model);
    } else {
      hiddenModels.add(model);
    }

    return model;
  }

  /**
   * Works like addLocalPhoto, but the caller supplies the Media id, group id and group size, the
   * event comes from the header's Event object, and the list is never sorted here.
   */
  synchronized public PhotoModel addRemotePhoto(
          String groupId,
          String id,
          Pair<Double, Double> latlng,
          int resourceId,
          int groupSize,
          boolean anchor,
          long timestamp,
          int orientation,
          boolean hidden,
          String mimeType,
          Pair<Integer, Integer> dimensions,
          boolean indexed,
          Realm realm) {

    extendTimeRange(timestamp); //extend time ranges..

    Media media = IxnofenUtils.findOrCreateRealmObject(Media.class, "id", id, realm, false);
    Media.init(media);
    media.setId(id);
    media.setGroupId(groupId);
    media.setPhotoResourceId(resourceId);
    media.setGroupSize(groupSize);
    media.setTimestamp(timestamp);
    if (null != latlng) {
      media.setLatitude(latlng.first);
      media.setLongitude(latlng.second);
    }
    media.setContentType(mimeType);
    media.setOrientation(orientation);
    media.setWidth(dimensions.first);
    media.setHeight(dimensions.second);
    media.setHidden(hidden);
    media.setIndexed(indexed);
    media.setEvent(((PhotoEventItem) getHeaderData()).getEvent());

    PhotoModel model = new PhotoModel(media);
    model.groupOpenMember = false;

    if (!hidden) {
      addItem(model);
    } else {
      hiddenModels.add(model);
    }

    return model;
  }


  // ******************************************************************************************* //
  // *********************************** EVENT SECTION METHODS ********************************* //
  // ******************************************************************************************* //

  synchronized public void setTitle(String title, boolean notify) {
    PhotoEventItem item = (PhotoEventItem)getHeaderData();
    // A null or empty title is replaced by refreshTitle's default, which notifies listeners even
    // when notify is false.
    if (null != title && title.isEmpty() == false) {
      item.setFeaturedTitle(title);
      if (notify) notifyRefreshed();
    } else {
      refreshTitle();
    }
  }

  public boolean isFeatured() {
    return ((PhotoEventItem)getHeaderData()).featured;
  }

  /**
   * Flips the header's featured flag and reports the change through onDuplicatesMarked;
   * refreshHeader rewrites only the subtitle.
   */
  synchronized public void toggleFeatured() {
    PhotoEventItem item = (PhotoEventItem)getHeaderData();
    refreshHeader();
    item.featured = ! item.featured;

    notifyRefreshed();
  }

  /**
   * The Event's timestamp is read as milliseconds since the epoch for the labels. Unlike
   * initEvent, this method writes nothing to the Event and sends no onSectionChanged.
   */
  synchronized public void setEvent(Event event) {
    this.date = new Date(event.getTimestamp());
    dateLabel = (DateUtils.MONTH_DAY_FORMAT.format(date));
    shortDateLabel = (DateUtils.DATE_FORMAT.format(date));
    String defaultTitle = DateUtils.MONTH_DAY_FORMAT.format(date);
    String monthYear = DateUtils.MONTH_YEAR_FORMAT.format(date);
    setHeaderData(new PhotoEventItem(event));
    refreshHeader();
  }


  /**
   * date sets the labels and default title, while timestamp is the value stored on the Event. A
   * null id becomes a random UUID, which gives a new Event key.
   */
  synchronized public void initEvent(Date date, long timestamp, String id, boolean featured, Realm realm) {
    this.date = date;
    dateLabel = (DateUtils.MONTH_DAY_FORMAT.format(this.date));
    shortDateLabel = (DateUtils.DATE_FORMAT.format(this.date));
    String defaultTitle = DateUtils.MONTH_DAY_FORMAT.format(date);
    String monthYear = DateUtils.MONTH_YEAR_FORMAT.format(date);
    if (null == id) id = UUID.randomUUID().toString();
    Event event = IxnofenUtils.findOrCreateRealmObject(Event.class, "id", id, realm, false);
    event.setId(id);
    event.setTimestamp(timestamp);
    event.setDefaultTitle(defaultTitle);
    event.setMonthYear(monthYear);
    event.setFeatured(featured);

    setHeaderData(new PhotoEventItem(event));
    refreshHeader();
    notifySectionChanged();
  }

  /**
   * Copies the default, featured and sub titles from the header item onto its Event.
   */
  synchronized public void applyHeaderTitles() {
    PhotoEventItem item = (PhotoEventItem)getHeaderData();
    item.getEvent().setDefaultTitle(item.defaultTitle);
    item.getEvent().setFeaturedTitle(item.featuredTitle);
    item.getEvent().setFeaturedSubTitle(item.featuredSubTitle);
  }




  /**
   * A null address changes nothing. The default title becomes dateLabel alone, or dateLabel, a
   * bullet and the location label when the address yields one.
   */
  synchronized public void setAddress(Address address, boolean notify) {
    if (null != address) {
      PhotoEventItem item = (PhotoEventItem)getHeaderData();
      if (item == null) {
        Log.e("EventSection", "EventModel has no header data!");
      } else {
        item.setFromAddress(address);
        String location = item.getLocationLabel();
        item.defaultTitle = dateLabel + ((location == null) ? "" : (" \u2022 " + location));
        refreshHeader();
        if (notify) notifyLocationChanged();
      }
    }
  }

  /**
   * Does the same as setAddress from a map whose address entry must itself be a Map; without that
   * key nothing changes and no listener is told.
   */
  synchronized public void setAddressMap(Map<String, Object> locationMap, boolean notify) {
    PhotoEventItem item = (PhotoEventItem)getHeaderData();
    if (locationMap.containsKey("address")) {
      item.setFromMap((Map) locationMap.get("address"));
      String location = item.getLocationLabel();
      item.defaultTitle = dateLabel + ((location == null) ? "" : (" \u2022 " + location));
      refreshHeader();
    }
  }



  /**
   * Rebuilds only the subtitle, from the location and the shown count; the titles are set
   * elsewhere.
   */
  public void refreshHeader() {
    PhotoEventItem item = (PhotoEventItem)getHeaderData();
    updateHeaderCount(item);
  }

  private void updateHeaderCount(PhotoEventItem item) {
    String location = item.getLocationLabel();
    int c = this.countVisible();
    // The plural is used only above one: 0 gives 0 Photo, 1 gives 1 Photo and 3 gives 3 Photos.
    String label = c + " Photo" + ((c > 1) ? "s" : "");
    item.setFeaturedSubTitle((location != null) ? (location + " \u2022 " + label) : label);
  }

  public int getHiddenCount() {
    return hiddenModels.size();
  }


  /**
   * Priority goes to the highest groupScore; without one the newest timestamp wins, and with no
   * visible items it falls back to start.
   */
  public int findBestIndex(int start, int end, boolean isHidden) {
    // With isHidden true, start and end index hiddenModels, otherwise the data list; the range is
    // inclusive.
    int bestRankIndex = -1;
    int newestIndex = -1;
    int sharpestIndex = -1;
    double highest = -1;
    double sharpest = -1;
    long newestTimestamp = 0;
    List<Object> items = getData();
    List<PhotoModel> hiddenItems = getHiddenModels();
    for (int i = start; i <= end; i++) {   //scan through the group to find the max
      PhotoModel item = isHidden ? hiddenItems.get(i) : (PhotoModel) items.get(i);
      // Models flagged hidden are skipped, so a range holding only flagged models yields start.
      if (! item.isHidden()) {
        if (item.autoRank > highest) {
          highest = item.autoRank;
          bestRankIndex = i;
        }
        if (item.timestamp > newestTimestamp) {
          newestTimestamp = item.timestamp;
          newestIndex = i;
        }
        // The strict comparison keeps the first of equal scores: scores 0.4, 0.9 and 0.9 at
        // indexes 3, 4 and 5 pick 4.
        if (item.groupScore > sharpest) {
          sharpest = item.groupScore;
          sharpestIndex = i;
        }
      }
    }

    // A score above -1 on any counted model decides; otherwise the newest positive timestamp wins,
    // and failing that, start.
    return (sharpest > -1) ? sharpestIndex : ((newestIndex == -1) ? start : newestIndex);
  }


  // ******************************************************************************************* //
  // *************************************** CURATE METHODS ************************************ //
  // ******************************************************************************************* //

  public boolean isCurateMode() {
    return curateMode;
  }

  /**
   * Returns the value just set.
   */
  public boolean setCurateMode(boolean curateMode) {
    this.curateMode = curateMode;
    return this.curateMode;
  }

  /**
   * Counts data-list entries that are non-null and not flagged hidden, so open group members that
   * are still flagged hidden are left out, as is everything in hiddenModels.
   */
  public int countVisible() {
    List<Object> items = getData();
    int n = items.size();
    int result = 0;
    for (int i = 0; i < n; i++) {
      final PhotoModel item = (PhotoModel) items.get(i);
      if (item != null && !item.isHidden()) {
        result++;
      }
    }
    return result;
  }

  /**
   * Moves a model from hiddenModels into the data list without touching its hidden flag. The
   * result is that of the removal, and the model is appended even when it was not in hiddenModels.
   */
  synchronized public boolean showModel(PhotoModel item) {
    return getData().add(item) && hiddenModels.remove(item);
  }

  /**
   * The reverse of showModel: it appends to hiddenModels first, then returns whether the data list
   * held the model.
   */
  synchronized public boolean hideModel(PhotoModel item) {
    return hiddenModels.add(item) && getData().remove(item);
  }

  /**
   * Group ids are compared ignoring case.
   */
  synchronized public boolean hasHiddenGroupMembers(PhotoModel item) {
    for (int i = hiddenModels.size() - 1; i >= 0; i--) {
      if (hiddenModels.get(i).groupId.equalsIgnoreCase(item.groupId)) return true;
    }
    return false;
  }


  /**
   * Walks backwards because showModel removes from hiddenModels as it goes. Opened members keep
   * their hidden flag, and the sort places them beside the anchor, newest first.
   */
  synchronized public void markDuplicates(PhotoModel anchorModel) {
    for (int i = hiddenModels.size() - 1; i >= 0; i--) {
      PhotoModel testItem = hiddenModels.get(i);
      if (testItem.groupId.equalsIgnoreCase(anchorModel.groupId)) {
        testItem.groupOpenMember = true;
        showModel(testItem);
      }
    }
    anchorModel.groupOpenMember = true;
    Collections.sort(this.getData(), new ModelComparator(this));
  }


  /**
   * Walks backwards again, because hideModel removes from the data list. Only members flagged
   * hidden leave, so the featured member stays, and every member is marked closed.
   */
  synchronized public void unmarkDuplicates(PhotoModel anchorItem) {
    List<Object> items = getData();
    for (int i = items.size() - 1; i >= 0; i--) {
      PhotoModel testItem = (PhotoModel) items.get(i);
      if (testItem.groupId.equalsIgnoreCase(anchorItem.groupId)) {
        if (testItem.isHidden()) hideModel(testItem);
        testItem.groupOpenMember = false;
      }
    }
  }

  /**
   * View all hidden, open duplicates
   */
  synchronized public void showAllHidden() {
    // Marks every model open, hidden ones and already shown ones alike, then empties hiddenModels
    // and sorts the merged list.
    List<Object> items = getData();
    for (PhotoModel hidden : hiddenModels) {
      hidden.groupOpenMember = true;
      items.add(hidden);
    }
    Iterator<Object> it = items.iterator();
    while(it.hasNext()) {
      PhotoModel model = (PhotoModel) it.next();

      model.groupOpenMember = true;
    }
    hiddenModels.clear();
    Collections.sort(this.getData(), new ModelComparator(this));
    refreshHeader();
  }

  /**
   * Walks backwards because hideModel removes entries. It undoes showAllHidden, leaving only
   * models not flagged hidden in the list.
   */
  synchronized public void collapseHidden() {
    List<Object> items = getData();
    for (int i = items.size()-1; i >= 0; i--) {
      PhotoModel item = (PhotoModel) items.get(i);
      if (item.isHidden()) hideModel(item);

      item.groupOpenMember = false;
    }
    refreshHeader();
  }

  /**
   * Moves every shown model to hiddenModels whatever its flag, so the data list ends empty.
   */
  synchronized public void collapseAll() {
    List<Object> items = getData();
    for (int i = items.size()-1; i >= 0; i--) {
      hideModel((PhotoModel) items.get(i));
    }
    collapsed = true;
  }

  /**
   * Brings back only models not flagged hidden, appended without sorting; flagged duplicates stay
   * in hiddenModels. For models that collapseAll moved, the two backward walks restore their
   * order: A, B, C leaves as C, B, A and comes back as A, B, C.
   */
  synchronized public void expandAll() {
    List<Object> items = getData();
    PhotoModel item;
    for (int i = hiddenModels.size()-1; i >= 0; i--) {
      item = hiddenModels.get(i);
      if (! item.isHidden()) {

        items.add(item);
        hiddenModels.remove(item);
      }
    }
    collapsed = false;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  /**
   * Maps each group id to its members, shown ones first and then those in hiddenModels. Keys match
   * exactly, unlike the case-insensitive tests in markDuplicates and hasHiddenGroupMembers.
   */
  public Map<String, List<PhotoModel>> groupModelsById() {
    Map<String, List<PhotoModel>> groupIdIndex = new HashMap<>();
    List<PhotoModel> models = (List<PhotoModel>)(List)getData();
    for (PhotoModel item : models) {
      if (! groupIdIndex.containsKey(item.groupId)) {
        groupIdIndex.put(item.groupId, new ArrayList<PhotoModel>());
      }
      groupIdIndex.get(item.groupId).add(item);
    }

    for (PhotoModel item : getHiddenModels()) {
      if (! groupIdIndex.containsKey(item.groupId)) {
        groupIdIndex.put(item.groupId, new ArrayList<PhotoModel>());
      }
      groupIdIndex.get(item.groupId).add(item);
    }

    return groupIdIndex;
  }

  private boolean selected = false;

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Unmarks the section; the checks on its photos are kept by the grid container.
   */
  public void clearSelection() {
    selected = false;
  }
}
