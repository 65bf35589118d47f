// Stand-in for Couchbase Lite 1.x's Document: only the members this app calls.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A JSON document. Each save makes a new revision; a save must name the current revision in
 * "_rev" (as getProperties gives it), or it fails as a conflict.
 */
public class Document {

    private final Database database;
    private final String documentId;
    // The current revision's properties, null while the document does not exist or is deleted.
    private Map<String, Object> properties;
    private int generation = 0;

    Document(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    public String getId() {
        return documentId;
    }

    /**
     * The current properties with "_id" and "_rev", read-only; null when the document does not
     * exist.
     */
    public Map<String, Object> getProperties() {
        synchronized (database) {
            return properties;
        }
    }

    /**
     * Saves the properties as the new revision. They are copied, so later changes to the map do
     * not reach the document.
     */
    public void putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        synchronized (database) {
            Object current = this.properties == null ? null : this.properties.get("_rev");
            Object given = properties.get("_rev");
            if (current == null ? given != null : !current.equals(given)) {
                throw new CouchbaseLiteException("Conflict: document " + documentId + " is at revision " + current + ", not " + given);
            }
            Map<String, Object> revision = (Map<String, Object>) copy(properties);
            revision.put("_id", documentId);
            revision.put("_rev", nextRevisionId());
            this.properties = Collections.unmodifiableMap(revision);
        }
    }

    /**
     * Deletes the document; it can be made again by putProperties.
     */
    public boolean delete() throws CouchbaseLiteException {
        synchronized (database) {
            if (properties == null) {
                throw new CouchbaseLiteException("Not found: document " + documentId);
            }
            properties = null;
            nextRevisionId();
            return true;
        }
    }

    private String nextRevisionId() {
        generation++;
        // The suffix here is random, while Couchbase Lite derives it from a digest of the
        // revision's content.
        return generation + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    // Maps and lists are copied all the way down, as storing them as JSON would.
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
