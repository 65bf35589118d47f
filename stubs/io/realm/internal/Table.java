// Stand-in for Realm's io.realm.internal.Table (0.80-era API): only the members this app calls.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of typed columns and rows, held in memory. Row indexes are positions: removing a row
 * moves the rows after it down by one.
 */
public class Table {

    private final ImplicitTransaction group;
    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    private final List<Table> linkTargets = new ArrayList<Table>();
    private final List<Row> rows = new ArrayList<Row>();

    Table(ImplicitTransaction group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        return addColumn(type, name, null);
    }

    public long addColumnLink(ColumnType type, String name, Table table) {
        return addColumn(type, name, table);
    }

    private synchronized long addColumn(ColumnType type, String name, Table target) {
        columnNames.add(name);
        columnTypes.add(type);
        linkTargets.add(target);
        // Rows already in the table get the column's default value.
        for (Row row : rows) {
            row.addCell(defaultValue(type));
        }
        return columnNames.size() - 1;
    }

    public synchronized long getColumnCount() {
        return columnNames.size();
    }

    public synchronized String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public synchronized ColumnType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    /**
     * Returns -1 when the table has no column of that name.
     */
    public synchronized long getColumnIndex(String name) {
        return columnNames.indexOf(name);
    }

    public synchronized Table getLinkTarget(long columnIndex) {
        return linkTargets.get((int) columnIndex);
    }

    /**
     * Adds a row holding the default of each column: "" for strings, 0 for numbers, false for
     * booleans and no link. Returns its index.
     */
    public synchronized long addEmptyRow() {
        List<Object> cells = new ArrayList<Object>(columnTypes.size());
        for (ColumnType type : columnTypes) {
            cells.add(defaultValue(type));
        }
        rows.add(new Row(this, rows.size(), cells));
        return rows.size() - 1;
    }

    public synchronized Row getRow(long index) {
        return rows.get((int) index);
    }

    /**
     * The rows as they are now, for scanning without holding the table.
     */
    public synchronized List<Row> getRows() {
        return new ArrayList<Row>(rows);
    }

    /**
     * Removes the row; links from any table to it are emptied, as Realm does.
     */
    public void remove(long index) {
        Row removed;
        synchronized (this) {
            removed = rows.remove((int) index);
            for (int i = (int) index; i < rows.size(); i++) {
                rows.get(i).setIndex(i);
            }
            removed.detach();
        }
        for (Table table : group.getTables()) {
            for (long column = 0; column < table.getColumnCount(); column++) {
                if (table.getLinkTarget(column) == this) {
                    for (Row row : table.getRows()) {
                        row.nullifyLinkTo(column, removed);
                    }
                }
            }
        }
    }

    private static Object defaultValue(ColumnType type) {
        switch (type) {
            case STRING:
                return "";
            case INTEGER:
                return 0L;
            case DOUBLE:
                return 0.0;
            case BOOLEAN:
                return false;
            default:
                return null;
        }
    }
}
