// Stand-in for Couchbase Lite 1.x's Database: only the members this app calls. Documents are held
// in memory.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of JSON documents by id, and the views over them.
 */
public class Database {

    private final Map<String, Document> documents = new HashMap<String, Document>();
    private final Map<String, View> views = new HashMap<String, View>();

    // Opened through Manager.getDatabase only.
    Database() {
    }

    /**
     * The view of that name; the same object on every call.
     */
    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this, name);
            views.put(name, view);
        }
        return view;
    }

    /**
     * The number of documents that exist, deleted ones not counted.
     */
    public synchronized int getDocumentCount() {
        int count = 0;
        for (Document document : documents.values()) {
            if (document.getProperties() != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * The document with that id; when none exists yet it is one with no properties, made by its
     * first putProperties.
     */
    public synchronized Document getDocument(String documentId) {
        Document document = documents.get(documentId);
        if (document == null) {
            document = new Document(this, documentId);
            documents.put(documentId, document);
        }
        return document;
    }

    /**
     * The document with that id, or null when it does not exist or was deleted.
     */
    public synchronized Document getExistingDocument(String documentId) {
        Document document = documents.get(documentId);
        return (document == null || document.getProperties() == null) ? null : document;
    }

    /**
     * The documents that exist now, for a view to map.
     */
    synchronized List<Document> getExistingDocuments() {
        List<Document> existing = new ArrayList<Document>();
        for (Document document : documents.values()) {
            if (document.getProperties() != null) {
                existing.add(document);
            }
        }
        return existing;
    }
}
