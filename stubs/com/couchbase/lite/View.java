// Stand-in for Couchbase Lite 1.x's View: only the members this app calls.
package com.couchbase.lite;

/**
 * A named index of a database, made by running its map function over every document.
 */
public class View {

    private final Database database;
    private final String name;
    private Mapper mapBlock;
    private String version;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The map function, or null until one is set.
     */
    public Mapper getMap() {
        return mapBlock;
    }

    /**
     * Sets the map function; returns whether the version differs from the one set before.
     */
    public boolean setMap(Mapper mapBlock, String version) {
        boolean changed = this.version == null || !this.version.equals(version);
        this.mapBlock = mapBlock;
        this.version = version;
        return changed;
    }

    public Query createQuery() {
        return new Query(database, this);
    }
}
