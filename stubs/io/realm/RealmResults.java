// Stand-in for Realm's RealmResults (0.80-era API): only the members this app calls.
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows a query found, as a list of proxy objects; get(i) gives a new proxy each call.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final List<Row> rows;

    RealmResults(Realm realm, Class<E> clazz, Table table, List<Row> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return realm.bind(clazz, rows.get(location));
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Sorts these results in place by the field's values.
     */
    public void sort(String fieldName, final boolean sortAscending) {
        final long column = table.getColumnIndex(fieldName);
        if (column < 0) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + table.getName());
        }
        Comparator<Row> comparator;
        switch (table.getColumnType(column)) {
            case STRING:
                comparator = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        String x = a.getString(column);
                        String y = b.getString(column);
                        return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    }
                };
                break;
            case INTEGER:
                comparator = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return Long.compare(a.getLong(column), b.getLong(column));
                    }
                };
                break;
            case DOUBLE:
                comparator = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return Double.compare(a.getDouble(column), b.getDouble(column));
                    }
                };
                break;
            case BOOLEAN:
                comparator = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return Boolean.compare(a.getBoolean(column), b.getBoolean(column));
                    }
                };
                break;
            default:
                throw new IllegalArgumentException("Field '" + fieldName + "' cannot be sorted on");
        }
        Collections.sort(rows, sortAscending ? comparator : Collections.reverseOrder(comparator));
    }
}
