// Stand-in for Realm's RealmObject (0.80-era API): only the members this app calls.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.Row;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the model classes. Objects given out by a Realm are proxies bound to a row; a plain
 * model object has neither realm nor row.
 */
public abstract class RealmObject {

    protected Row row;
    protected Realm realm;

    /**
     * False for an object not bound to a row, and once its row has been removed.
     */
    public boolean isValid() {
        return row != null && row.isAttached();
    }

    /**
     * Removes the object's row from its table; must run inside a transaction.
     */
    public void removeFromRealm() {
        realm.checkIfValid();
        // Removing outside a transaction passes here; Realm throws IllegalStateException.
        row.getTable().remove(row.getIndex());
    }

    // Only proxies, which write into their row, can be filled from JSON.
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        throw new IllegalStateException("Only objects created by a Realm can be filled from JSON");
    }

    void populateUsingJsonStream(JsonReader reader) throws IOException {
        throw new IllegalStateException("Only objects created by a Realm can be filled from JSON");
    }
}
