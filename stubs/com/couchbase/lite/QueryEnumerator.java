// Stand-in for Couchbase Lite 1.x's QueryEnumerator: only the members this app calls.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/**
 * The rows of a query run, in order.
 */
public class QueryEnumerator implements Iterator<QueryRow> {

    private final List<QueryRow> rows;
    private int nextRow = 0;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    @Override
    public boolean hasNext() {
        return nextRow < rows.size();
    }

    @Override
    public QueryRow next() {
        return rows.get(nextRow++);
    }
}
