// Stand-in for Couchbase Lite 1.x's Mapper: only the members this app calls.
package com.couchbase.lite;

import java.util.Map;

/**
 * A view's map function: called with each document's properties, it emits the view's rows.
 */
public interface Mapper {

    void map(Map<String, Object> document, Emitter emitter);
}
