// Stand-in for Realm's io.realm.internal.ColumnType (0.80-era API): only the members this app calls.
package io.realm.internal;

/**
 * The kinds of value a table column holds.
 */
public enum ColumnType {
    BOOLEAN,
    INTEGER,
    DOUBLE,
    STRING,
    LINK
}
