/*
 * Defines and queries the Couchbase Lite view "photoevents4", which indexes documents whose type
 * is "photoevent". The query returns rows in descending key order. Because the timestamp comes
 * first in each key, rows are ordered by timestamp first.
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

public class PhotoEventQuery {

    public static Query eventsQuery(Database database) {

        View photoView = database.getView("photoevents4");
        // The map is registered only if this View has none yet, so repeated calls reuse the
        // existing index.
        if (photoView.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if ("photoevent".equals(document.get("type"))) {
                        List id = new ArrayList();
                        Map details = new HashMap();
                        // The key is [timestamp, featured], with address appended when present.
                        // For example, {type:"photoevent", timestamp:100, featured:true,
                        // title:"T"} emits key [100, true] and value {title:"T"}.
                        id.add(document.get("timestamp"));
                        id.add(document.get("featured"));
                        if (document.containsKey("address")) {
                            id.add(document.get("address"));
                            details.put("address", document.get("address"));
                        }
                        if (document.containsKey("title"))
                            details.put("title", document.get("title"));

                        emitter.emit(id, details);
                    }
                }
            };
            // Couchbase Lite rebuilds the index when this version string changes.
            photoView.setMap(map, "5");
        }

        Query photoEventQuery = photoView.createQuery();
        photoEventQuery.setDescending(true);

        return photoEventQuery;
    }
}
