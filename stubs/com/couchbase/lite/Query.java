// Stand-in for Couchbase Lite 1.x's Query: only the members this app calls.
package com.couchbase.lite;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A query of a view. Rows come in key order by CouchDB collation (null, false, true, numbers,
 * strings, arrays, objects), then by document id. Both key bounds are inclusive; when descending
 * the start key is the high end.
 */
public class Query {

    private final Database database;
    private final View view;
    private boolean descending = false;
    private Object startKey;
    private Object endKey;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    /**
     * Maps every document through the view and gives the rows within the keys.
     *
     * @throws CouchbaseLiteException when the view has no map function
     */
    public QueryEnumerator run() throws CouchbaseLiteException {
        Mapper mapper = view.getMap();
        if (mapper == null) {
            throw new CouchbaseLiteException("View " + view.getName() + " has no map function");
        }
        final List<QueryRow> rows = new ArrayList<QueryRow>();
        // Each run maps every existing document again, whereas Couchbase Lite keeps a persistent
        // index for the view and updates it only for documents changed since the last query.
        for (final Document document : database.getExistingDocuments()) {
            mapper.map(document.getProperties(), new Emitter() {
                @Override
                public void emit(Object key, Object value) {
                    rows.add(new QueryRow(document.getId(), key, value));
                }
            });
        }

        final Collator collator = Collator.getInstance(Locale.ROOT);
        Comparator<QueryRow> order = new Comparator<QueryRow>() {
            @Override
            public int compare(QueryRow a, QueryRow b) {
                int result = collate(collator, a.getKey(), b.getKey());
                return result != 0 ? result : collate(collator, a.getDocumentId(), b.getDocumentId());
            }
        };
        Collections.sort(rows, descending ? Collections.reverseOrder(order) : order);

        List<QueryRow> result = new ArrayList<QueryRow>();
        for (QueryRow row : rows) {
            int sign = descending ? -1 : 1;
            if (startKey != null && sign * collate(collator, row.getKey(), startKey) < 0) {
                continue;
            }
            if (endKey != null && sign * collate(collator, row.getKey(), endKey) > 0) {
                continue;
            }
            result.add(row);
        }
        return new QueryEnumerator(result);
    }

    private static int typeOrder(Object value) {
        if (value == null) return 0;
        if (Boolean.FALSE.equals(value)) return 1;
        if (Boolean.TRUE.equals(value)) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        return 6;
    }

    static int collate(Collator collator, Object a, Object b) {
        int typeA = typeOrder(a);
        int typeB = typeOrder(b);
        if (typeA != typeB) {
            return typeA < typeB ? -1 : 1;
        }
        switch (typeA) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4: {
                int result = collator.compare((String) a, (String) b);
                return result != 0 ? result : ((String) a).compareTo((String) b);
            }
            case 5: {
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                for (int i = 0; i < listA.size() && i < listB.size(); i++) {
                    int result = collate(collator, listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            case 6: {
                // Objects compare member by member in order: key first, then value.
                Iterator<? extends Map.Entry<?, ?>> itA = ((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> itB = ((Map<?, ?>) b).entrySet().iterator();
                while (itA.hasNext() && itB.hasNext()) {
                    Map.Entry<?, ?> entryA = itA.next();
                    Map.Entry<?, ?> entryB = itB.next();
                    int result = collate(collator, String.valueOf(entryA.getKey()), String.valueOf(entryB.getKey()));
                    if (result == 0) {
                        result = collate(collator, entryA.getValue(), entryB.getValue());
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return itA.hasNext() ? 1 : (itB.hasNext() ? -1 : 0);
            }
            default:
                return 0;
        }
    }
}
