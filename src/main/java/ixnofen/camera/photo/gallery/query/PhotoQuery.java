/*
 * Defines the Couchbase Lite view "photos16" over documents whose type is "photo", then returns a
 * query limited to the photos of one event. Each row key is a fixed 17-element array that begins
 * with the event id. Each row value is a map of 17 ranking, crop, edit and API-version fields.
 */
package ixnofen.camera.photo.gallery.query;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoQuery {

    public static Query photosForEvent(Database database, String photoEventId) {

        View photoView = database.getView("photos16");
        if (photoView.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if ("photo".equals(document.get("type"))) {
                        // Every field is added even when absent, in which case get returns null.
                        // Each position therefore always means the same field, so readers can
                        // index into the key.
                        List id = new ArrayList();
                        id.add(document.get("photo_event_id"));
                        id.add(document.get("photo_group_id"));
                        id.add(document.get("timestamp"));
                        id.add(document.get("featured"));
                        id.add(document.get("rank"));
                        id.add(document.get("media_store_resource"));
                        id.add(document.get("group_size"));
                        id.add(document.get("orientation"));
                        id.add(document.get("measure_sharpness_native"));
                        id.add(document.get("hidden"));
                        id.add(document.get("lat"));
                        id.add(document.get("long"));
                        id.add(document.get("address"));
                        id.add(document.get("contentType"));
                        id.add(document.get("width"));
                        id.add(document.get("height"));
                        id.add(document.get("hasBeenIndexed"));

                        // The value map always has all 17 keys, and a field missing from the
                        // document is stored as null.
                        Map details = new HashMap();
                        details.put("auto_rank", document.get("auto_rank"));
                        details.put("fscore", document.get("fscore"));
                        details.put("auto_straighten_angle", document.get("auto_straighten_angle"));
                        details.put("auto_crop_width_normalised", document.get("auto_crop_width_normalised"));
                        details.put("auto_crop_height_normalised", document.get("auto_crop_height_normalised"));
                        details.put("auto_crop_xoffset_normalised", document.get("auto_crop_xoffset_normalised"));
                        details.put("auto_crop_yoffset_normalised", document.get("auto_crop_yoffset_normalised"));
                        details.put("apply_crop", document.get("apply_crop"));
                        details.put("apply_enhance", document.get("apply_enhance"));
                        details.put("apply_rotate", document.get("apply_rotate"));
                        details.put("manual_override_crop", document.get("manual_override_crop"));
                        details.put("manual_override_rotate", document.get("manual_override_rotate"));
                        details.put("manual_override_enhance", document.get("manual_override_enhance"));
                        details.put("keep_original", document.get("keep_original"));
                        details.put("api_version_edits", document.get("api_version_edits"));
                        details.put("api_version_rank", document.get("api_version_rank"));
                        details.put("api_version_tags", document.get("api_version_tags"));

                        emitter.emit(id, details);
                    }
                }
            };
            // Registration happens only when the View has no map, and changing the version string
            // makes Couchbase Lite rebuild the index.
            photoView.setMap(map, "5");
        }

        Query photoQuery = photoView.createQuery();

        // Because the order is descending, the start key must be the highest key in the range.
        // Rows within the event are ordered by group id, then by timestamp, both from high to low.
        photoQuery.setDescending(true);
        List startKey = new ArrayList();
        startKey.add(photoEventId);
        // In Couchbase Lite collation an object sorts after every other value, and a shorter array
        // sorts before longer arrays with the same prefix. For example, with event "e1" the range
        // runs from ["e1", {}] down to ["e1"]. It includes ["e1", "g2", ...] and excludes any key
        // that starts with "e2".
        startKey.add(new HashMap());
        List endKey = new ArrayList();
        endKey.add(photoEventId);

        photoQuery.setStartKey(startKey);
        photoQuery.setEndKey(endKey);

        return photoQuery;
    }
}
