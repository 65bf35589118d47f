// Stand-in for Couchbase Lite 1.x's Emitter: only the members this app calls.
package com.couchbase.lite;

/**
 * Receives the rows a map function emits.
 */
public interface Emitter {

    void emit(Object key, Object value);
}
