// Stand-in for Realm (0.80-era API): only the members this app calls. The rows live in memory and
// are shared by every Realm instance of the process that opens the same realm file, on every thread.
package io.realm;

import android.content.Context;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A handle on the process's realm. getInstance gives each thread one instance, counted: every
 * getInstance needs its own close. Objects read through an instance stay usable after it is
 * closed.
 */
public final class Realm {

    /**
     * Per model class name ("Media", "Event"), the index of each column by field name. Filled when
     * a class's table is first used; the proxies look their columns up here.
     */
    public static final Map<String, Map<String, Long>> columnIndices = new ConcurrentHashMap<String, Map<String, Long>>();

    // Per realm file, its tables and the transaction that holds them.
    private static final Map<String, ImplicitTransaction> transactions = new HashMap<String, ImplicitTransaction>();
    /**
     * Rows live only while the process runs; Realm keeps them in the realm file across launches.
     */
    private static final Map<String, Map<Class<?>, Table>> tableMaps = new HashMap<String, Map<Class<?>, Table>>();
    // One writer at a time, as with a realm file: beginTransaction waits for the lock.
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<Realm>();

    private final String path;
    private final ImplicitTransaction transaction;
    private final Map<Class<?>, Table> tables;
    private int references = 0;

    private Realm(String path) {
        this.path = path;
        synchronized (tableMaps) {
            if (!tableMaps.containsKey(path)) {
                transactions.put(path, new ImplicitTransaction());
                tableMaps.put(path, new HashMap<Class<?>, Table>());
            }
            transaction = transactions.get(path);
            tables = tableMaps.get(path);
        }
    }

    public static Realm getInstance(Context context) {
        Realm realm = threadInstance.get();
        String path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        if (realm == null || !realm.path.equals(path)) {
            realm = new Realm(path);
            threadInstance.set(realm);
        }
        realm.references++;
        return realm;
    }

    /**
     * Ends one getInstance; the thread's instance goes away with the last one.
     */
    public void close() {
        if (--references == 0) {
            threadInstance.remove();
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * Rows stay readable from any thread and after close() here (the app relies on both), so there
     * is no state in which an instance stops being usable.
     */
    public void checkIfValid() {
    }

    public void beginTransaction() {
        // Writes show to every thread at once, before commit; Realm shows them to other threads
        // only after commit.
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz, getTable(clazz));
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    /**
     * Adds a row with default values to the class's table and returns it as a proxy object.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // No transaction is required here; Realm throws IllegalStateException when an object is
        // created outside one.
        Table table = getTable(clazz);
        return bind(clazz, table.getRow(table.addEmptyRow()));
    }

    /**
     * The row at that index of the class's table, as a new proxy object.
     */
    public <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        return bind(clazz, getTable(clazz).getRow(rowIndex));
    }

    /**
     * Wraps a row in the generated proxy of the class, io.realm.&lt;Class&gt;RealmProxy.
     */
    <E extends RealmObject> E bind(Class<E> clazz, Row row) {
        try {
            E object = clazz.cast(proxyClass(clazz).getDeclaredConstructor().newInstance());
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the proxy of " + clazz.getName(), e);
        }
    }

    /**
     * The class's table, set up on first use by the proxy's initTable, which also fills
     * columnIndices for the class.
     */
    Table getTable(Class<? extends RealmObject> clazz) {
        synchronized (tables) {
            Table table = tables.get(clazz);
            if (table == null) {
                try {
                    table = (Table) proxyClass(clazz).getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not set up the table of " + clazz.getName(), e);
                }
                Map<String, Long> indices = new HashMap<String, Long>();
                for (long i = 0; i < table.getColumnCount(); i++) {
                    indices.put(table.getColumnName(i), i);
                }
                columnIndices.put(clazz.getSimpleName(), indices);
                tables.put(clazz, table);
            }
            return table;
        }
    }

    private static Class<?> proxyClass(Class<?> clazz) throws ClassNotFoundException {
        return Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
    }
}
