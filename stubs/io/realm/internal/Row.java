// Stand-in for Realm's io.realm.internal.Row (0.80-era API): only the members this app calls.
package io.realm.internal;

import java.util.List;

/**
 * One row of a table. Links hold the target row itself, so they stay right when rows before it are
 * removed.
 */
public class Row {

    private final Table table;
    private final List<Object> cells;
    private long index;
    private boolean attached = true;

    Row(Table table, long index, List<Object> cells) {
        this.table = table;
        this.index = index;
        this.cells = cells;
    }

    public Table getTable() {
        return table;
    }

    public synchronized long getIndex() {
        return index;
    }

    synchronized void setIndex(long index) {
        this.index = index;
    }

    public synchronized boolean isAttached() {
        return attached;
    }

    synchronized void detach() {
        attached = false;
    }

    synchronized void addCell(Object value) {
        cells.add(value);
    }

    /**
     * This and the other cell accessors keep working after detach() has marked the row removed,
     * unlike Realm's row accessors, which throw IllegalStateException for a row that is no longer
     * attached.
     */
    public synchronized String getString(long columnIndex) {
        return (String) cells.get((int) columnIndex);
    }

    public synchronized void setString(long columnIndex, String value) {
        cells.set((int) columnIndex, value);
    }

    public synchronized long getLong(long columnIndex) {
        return (Long) cells.get((int) columnIndex);
    }

    public synchronized void setLong(long columnIndex, long value) {
        cells.set((int) columnIndex, value);
    }

    public synchronized double getDouble(long columnIndex) {
        return (Double) cells.get((int) columnIndex);
    }

    public synchronized void setDouble(long columnIndex, double value) {
        cells.set((int) columnIndex, value);
    }

    public synchronized boolean getBoolean(long columnIndex) {
        return (Boolean) cells.get((int) columnIndex);
    }

    public synchronized void setBoolean(long columnIndex, boolean value) {
        cells.set((int) columnIndex, value);
    }

    public synchronized boolean isNullLink(long columnIndex) {
        return cells.get((int) columnIndex) == null;
    }

    /**
     * The index of the linked row in the column's target table.
     */
    public long getLink(long columnIndex) {
        Row target;
        synchronized (this) {
            target = (Row) cells.get((int) columnIndex);
        }
        return target.getIndex();
    }

    public void setLink(long columnIndex, long rowIndex) {
        Row target = table.getLinkTarget(columnIndex).getRow(rowIndex);
        synchronized (this) {
            cells.set((int) columnIndex, target);
        }
    }

    public synchronized void nullifyLink(long columnIndex) {
        cells.set((int) columnIndex, null);
    }

    synchronized void nullifyLinkTo(long columnIndex, Row target) {
        if (cells.get((int) columnIndex) == target) {
            cells.set((int) columnIndex, null);
        }
    }
}
