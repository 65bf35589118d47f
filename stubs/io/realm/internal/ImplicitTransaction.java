// Stand-in for Realm's io.realm.internal.ImplicitTransaction (0.80-era API): only the members this app calls.
package io.realm.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The group of named tables that make up one realm. The tables live in memory for the life of the
 * process.
 */
public class ImplicitTransaction {

    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /**
     * Gives the table of that name, adding an empty one (no columns, no rows) when there is none.
     */
    public synchronized Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            tables.put(name, table);
        }
        return table;
    }

    synchronized List<Table> getTables() {
        return new ArrayList<Table>(tables.values());
    }
}
