// Stand-in for Realm's RealmQuery (0.80-era API): only the members this app calls.
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A query over one class's table. Conditions added with equalTo must all hold.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final List<long[]> paths = new ArrayList<long[]>();
    private final List<String> values = new ArrayList<String>();

    RealmQuery(Realm realm, Class<E> clazz, Table table) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
    }

    /**
     * fieldName may follow links, as in "event.id"; a row whose link on the way is empty does not
     * match.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        String[] names = fieldName.split("\\.");
        long[] columns = new long[names.length];
        Table current = table;
        for (int i = 0; i < names.length; i++) {
            columns[i] = current.getColumnIndex(names[i]);
            if (columns[i] < 0) {
                throw new IllegalArgumentException("Field '" + names[i] + "' does not exist in " + current.getName());
            }
            if (i < names.length - 1) {
                if (current.getColumnType(columns[i]) != ColumnType.LINK) {
                    throw new IllegalArgumentException("Field '" + names[i] + "' is not a link");
                }
                current = current.getLinkTarget(columns[i]);
            }
        }
        paths.add(columns);
        values.add(value);
        return this;
    }

    /**
     * The first matching row in table order, or null when none matches.
     */
    public E findFirst() {
        for (Row row : table.getRows()) {
            if (matches(row)) {
                return realm.bind(clazz, row);
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        List<Row> rows = new ArrayList<Row>();
        for (Row row : table.getRows()) {
            if (matches(row)) {
                rows.add(row);
            }
        }
        return new RealmResults<E>(realm, clazz, table, rows);
    }

    private boolean matches(Row row) {
        for (int i = 0; i < paths.size(); i++) {
            long[] columns = paths.get(i);
            Row current = row;
            for (int j = 0; j < columns.length - 1; j++) {
                if (current.isNullLink(columns[j])) {
                    return false;
                }
                current = current.getTable().getLinkTarget(columns[j]).getRow(current.getLink(columns[j]));
            }
            String cell = current.getString(columns[columns.length - 1]);
            if (cell == null ? values.get(i) != null : !cell.equals(values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
