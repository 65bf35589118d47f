// Stand-in for Couchbase Lite 1.x's Manager: only the members this app calls. Databases are held
// in memory, one per name and app files directory for the whole process.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Opens databases by name.
 */
public class Manager {

    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    // Couchbase Lite's rule for database names.
    private static final Pattern LEGAL_NAME = Pattern.compile("^[a-z][a-z0-9_$()+/-]*$");
    private static final Map<String, Database> databases = new HashMap<String, Database>();

    private final File directory;

    /**
     * @throws IOException when the app's files directory does not exist and cannot be made
     */
    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        // The options are ignored here, unlike Couchbase Lite's Manager, which applies them.
        directory = context.getFilesDir();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create the directory " + directory);
        }
    }

    /**
     * The database of that name, made empty on first use.
     *
     * @throws CouchbaseLiteException when the name is not a legal database name
     */
    public Database getDatabase(String name) throws CouchbaseLiteException {
        if (name == null || !LEGAL_NAME.matcher(name).matches()) {
            throw new CouchbaseLiteException("Invalid database name: " + name);
        }
        synchronized (databases) {
            String key = new File(directory, name).getPath();
            Database database = databases.get(key);
            if (database == null) {
                // This database lives only in memory for the life of the process; Couchbase Lite
                // keeps it as files under the directory, so it outlasts the app.
                database = new Database();
                databases.put(key, database);
            }
            return database;
        }
    }
}
