// Stand-in for Couchbase Lite 1.x's CouchbaseLiteException: only the members this app calls.
package com.couchbase.lite;

/**
 * A failed database operation.
 */
public class CouchbaseLiteException extends Exception {

    public CouchbaseLiteException(String message) {
        super(message);
    }
}
