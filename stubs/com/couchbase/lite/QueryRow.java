// Stand-in for Couchbase Lite 1.x's QueryRow: only the members this app calls.
package com.couchbase.lite;

/**
 * One row of a view query: the key and value emitted for a document.
 */
public class QueryRow {

    private final String documentId;
    private final Object key;
    private final Object value;

    QueryRow(String documentId, Object key, Object value) {
        this.documentId = documentId;
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getDocumentId() {
        return documentId;
    }
}
