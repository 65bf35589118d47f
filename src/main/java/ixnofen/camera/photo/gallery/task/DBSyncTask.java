/*
 * Runs one or more save or delete kinds against a Realm row and a Couchbase document, either off
 * the main thread through execute or directly through syncDocuments. Each instance carries one
 * input chosen by its constructor, a PhotoModel, an event id or an EventSection, and each kind
 * reads only one of them, so a photo or section kind whose input was not given fails with
 * NullPointerException. All kinds of one call share a single Realm write transaction, which
 * commits even when a Couchbase write fails part-way.
 */
package ixnofen.camera.photo.gallery.task;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.model.Event;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoLocation;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * Saves a photo or an event to both stores: its Realm row and its Couchbase document, the latter
 * in the shape the views photos16 and photoevents4 read back (see query/). The _DELETE kinds
 * remove them instead.
 */
public class DBSyncTask extends PriorityAsyncTask<DBSyncTask.DOC_TYPE, Void, Void> {

    /**
     * Several kinds run the same code: PHOTO_USERPREFS, PHOTO_MODIFIED_GROUP, PHOTO_ADDRESS,
     * PHOTO_INDEXED and PHOTO_RANK all save the whole photo, and EVENT, EVENT_SET_PROPERTIES and
     * EVENT_ADDRESS all save the whole event.
     */
    public enum DOC_TYPE {
        PHOTO_USERPREFS,
        PHOTO_MODIFIED_GROUP,
        PHOTO_DELETE,
        PHOTO_ADDRESS,
        PHOTO_INDEXED,
        PHOTO_RANK,
        PHOTO_SET_PROPERTIES,
        EVENT,
        EVENT_SET_PROPERTIES,
        EVENT_ADDRESS,
        EVENT_PHOTOS,
        EVENT_DELETE
    }

    private final Context context;
    private final Database database;
    /**
     * Set only by the first constructor; read by every PHOTO_ kind except PHOTO_SET_PROPERTIES.
     */
    private PhotoModel model;
    /**
     * Set only by the second constructor; only EVENT_DELETE reads it.
     */
    private String eventId;
    /**
     * Set only by the third constructor; read by the EVENT kinds other than EVENT_DELETE and by
     * PHOTO_SET_PROPERTIES, which saves the section's photos rather than a single model.
     */
    private EventSection section;

    public DBSyncTask(Context context, Database database, PhotoModel model, int priority) {
        super(priority);
        this.context = context;
        this.database = database;
        this.model = model;
    }

    public DBSyncTask(Context context, Database database, String eventId, int priority) {
        super(priority);
        this.context = context;
        this.database = database;
        this.eventId = eventId;
    }

    public DBSyncTask(Context context, Database database, EventSection section, int priority) {
        super(priority);
        this.context = context;
        this.database = database;
        this.section = section;
    }

    @Override
    protected Void doInBackground(DOC_TYPE... params) {
        // The kinds handed to execute, run in the order given.
        syncDocuments(params);
        return null;
    }

    /**
     * Runs on the calling thread. Every kind writes whole rows and documents, so each one leaves
     * the stores matching the model as it is now. Photos and events whose Realm row is gone were
     * deleted and are not written back.
     */
    public void syncDocuments(DOC_TYPE[] docTypes) {
        Realm realm = Realm.getInstance(context);
        // The write transaction also makes concurrent tasks take turns on the Couchbase revisions.
        realm.beginTransaction();
        try {
            for (DOC_TYPE docType : docTypes) {
                switch (docType) {
                    case PHOTO_USERPREFS:
                    case PHOTO_MODIFIED_GROUP:
                    case PHOTO_ADDRESS:
                    case PHOTO_INDEXED:
                    case PHOTO_RANK:
                        savePhoto(model, realm);
                        break;
                    case PHOTO_DELETE:
                        deletePhoto(realm);
                        break;
                    case EVENT:
                    case EVENT_SET_PROPERTIES:
                    case EVENT_ADDRESS:
                        saveEvent(realm);
                        break;
                    case EVENT_PHOTOS:
                        // Saves the event header first, then each of the section's photos through
                        // savePhotos.
                        saveEvent(realm);
                        savePhotos(realm);
                        break;
                    case PHOTO_SET_PROPERTIES:
                        savePhotos(realm);
                        break;
                    case EVENT_DELETE:
                        deleteEvent(realm);
                        break;
                }
            }
        } catch (CouchbaseLiteException e) {
            // The first Couchbase failure skips every later kind; whatever the earlier kinds and
            // the failed one changed in Realm still commits below.
            Log.e("DBSyncTask", "syncDocuments() " + Arrays.toString(docTypes) + " failed", e);
        } finally {
            // Runs on every exit, so Realm changes commit even when a Couchbase write failed or an
            // unchecked exception such as NullPointerException is on its way out.
            realm.commitTransaction();
            realm.close();
        }
    }

    private void savePhoto(PhotoModel model, Realm realm) throws CouchbaseLiteException {
        // No Realm row means the photo was deleted: return before touching Couchbase, so
        // getDocument below never recreates its document.
        Media media = realm.where(Media.class).equalTo("id", model.photoId).findFirst();
        if (media == null) {
            return;
        }
        // The Realm row changes first; if putProperties then throws, the row's new values still
        // commit while the document keeps its old revision.
        PhotoModel.populateMedia(media, model);

        Document document = database.getDocument(model.photoId);
        // Starting from the stored properties keeps any key not written below, such as _id and
        // _rev.
        Map<String, Object> properties = currentProperties(document);
        properties.put("type", "photo");
        // The view's key columns
        properties.put("photo_event_id", model.eventId);
        properties.put("photo_group_id", model.groupId);
        properties.put("timestamp", model.timestamp);
        properties.put("featured", model.featured);
        // autoRank is written twice, as rank among the key columns and as auto_rank among the
        // values.
        properties.put("rank", model.autoRank);
        properties.put("media_store_resource", model.photoResourceId);
        properties.put("group_size", model.groupSize);
        properties.put("orientation", model.orientation);
        properties.put("measure_sharpness_native", model.measureSharpnessNative);
        properties.put("hidden", model.isHidden());
        // Without coordinates both lat and long are null.
        properties.put("lat", model.coords != null ? model.coords.first : null);
        properties.put("long", model.coords != null ? model.coords.second : null);
        // Here a photo without an address gets address null, while saveEvent removes the key from
        // an event instead.
        properties.put("address", model.hasAddress ? addressOf(model) : null);
        properties.put("contentType", model.contentType);
        properties.put("width", model.dimensions != null ? model.dimensions.first : null);
        properties.put("height", model.dimensions != null ? model.dimensions.second : null);
        properties.put("hasBeenIndexed", model.indexed);
        // The view's value: edits, ranking and the server versions that made them
        properties.put("auto_rank", model.autoRank);
        properties.put("fscore", model.fscore);
        properties.put("auto_straighten_angle", model.autoStraightenAngle);
        properties.put("auto_crop_width_normalised", model.autoCropWidthNormalised);
        properties.put("auto_crop_height_normalised", model.autoCropHeightNormalised);
        properties.put("auto_crop_xoffset_normalised", model.autoCropXoffsetNormalised);
        properties.put("auto_crop_yoffset_normalised", model.autoCropYoffsetNormalised);
        properties.put("apply_crop", model.applyCrop);
        properties.put("apply_enhance", model.applyEnhance);
        properties.put("apply_rotate", model.applyRotate);
        properties.put("manual_override_crop", model.manualOverrideCrop);
        properties.put("manual_override_rotate", model.manualOverrideRotate);
        properties.put("manual_override_enhance", model.manualOverrideEnhance);
        properties.put("keep_original", model.keepOriginal);
        properties.put("api_version_edits", model.apiVersionEdits);
        properties.put("api_version_rank", model.apiVersionRank);
        properties.put("api_version_tags", model.apiVersionTags);
        // Saves a new revision; if the document changed since getProperties, the _rev no longer
        // matches and Couchbase Lite throws CouchbaseLiteException.
        document.putProperties(properties);
    }

    /**
     * Every photo of the section, shown and hidden.
     */
    private void savePhotos(Realm realm) throws CouchbaseLiteException {
        List<PhotoModel> models = new ArrayList<>();
        // The section is locked only while its lists are copied, so the slower saves below run
        // without holding it; every data item must be a PhotoModel or the cast throws
        // ClassCastException.
        synchronized (section) {
            for (Object item : section.getData()) {
                models.add((PhotoModel) item);
            }
            models.addAll(section.getHiddenModels());
        }
        for (PhotoModel model : models) {
            savePhoto(model, realm);
        }
    }

    private void saveEvent(Realm realm) throws CouchbaseLiteException {
        // The section's header must be a PhotoEventItem; its eventId names both the Realm row and
        // the Couchbase document.
        PhotoEventItem item = (PhotoEventItem) section.getHeaderData();
        Event event = realm.where(Event.class).equalTo("id", item.eventId).findFirst();
        if (event == null) {
            return;
        }
        PhotoEventItem.populateEvent(event, item);

        Document document = database.getDocument(item.eventId);
        Map<String, Object> properties = currentProperties(document);
        properties.put("type", "photoevent");
        properties.put("timestamp", item.timestamp);
        properties.put("featured", item.featured);
        properties.put("title", item.featuredTitle);
        // The view keys and shows the address only when the document has one.
        if (item.hasAddress) {
            properties.put("address", addressOf(item));
        } else {
            // remove on an absent key does nothing, so an event that never had an address is left
            // as it was.
            properties.remove("address");
        }
        document.putProperties(properties);
    }

    private void deletePhoto(Realm realm) throws CouchbaseLiteException {
        // Each store is cleared on its own: a missing Realm row does not stop the Couchbase
        // document or the search index entry from going.
        Media media = realm.where(Media.class).equalTo("id", model.photoId).findFirst();
        if (media != null) {
            media.removeFromRealm();
        }
        // getExistingDocument returns null instead of creating a document, so a photo with no
        // document is not given one just to delete it.
        Document document = database.getExistingDocument(model.photoId);
        if (document != null) {
            document.delete();
        }
        // The search index drops it too, so suggestions no longer count it.
        ((Application) context.getApplicationContext()).getSearchIndex().remove(model);
    }

    private void deleteEvent(Realm realm) throws CouchbaseLiteException {
        // Removes only the event's own row and document; its Media rows and photo documents are
        // not touched here.
        Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
        if (event != null) {
            event.removeFromRealm();
        }
        Document document = database.getExistingDocument(eventId);
        if (document != null) {
            document.delete();
        }
    }

    /**
     * A copy of the document's properties to change, holding the current _rev a save must name.
     */
    private static Map<String, Object> currentProperties(Document document) {
        Map<String, Object> properties = new HashMap<>();
        // A document created by getDocument and never saved has null properties, giving an empty
        // map, so the first putProperties creates its first revision.
        if (document.getProperties() != null) {
            properties.putAll(document.getProperties());
        }
        return properties;
    }

    // The keys PhotoLocation.setFromMap reads back
    private static Map<String, Object> addressOf(PhotoLocation location) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("postalCode", location.postalCode);
        address.put("featureName", location.featureName);
        address.put("thoroughfare", location.thoroughfare);
        address.put("locality", location.locality);
        address.put("adminArea", location.adminArea);
        address.put("countryCode", location.countryCode);
        return address;
    }
}
