/*
 * Maps the Event model onto the Realm table "class_Event". Every overridden getter and setter
 * reads or writes one column of the bound row: it first calls realm.checkIfValid(), then looks up
 * the column index in Realm.columnIndices under "Event" and the field name. initTable creates the
 * table with its fourteen columns when it is absent, and the accessors rely on the index map
 * naming those same columns. populateUsingJsonObject, populateUsingJsonStream and copyToRealm fill
 * a row only through the setters, so every write they make goes through the same check and index
 * lookup.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;

import ixnofen.camera.photo.gallery.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy subclass of Event whose accessors read and write the bound table row, in the same way as
 * MediaRealmProxy does for Media.
 */
public class EventRealmProxy extends Event {

    /**
     * Each accessor repeats one pattern: the validity check runs before the row is touched, the
     * column index is looked up by name on every call, and the value passes straight between the
     * caller and the row.
     */
    @Override
    public String getId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("id"));
    }

    @Override
    public void setId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("id"), value);
    }

    /**
     * The timestamp lives in an INTEGER column and is read and written as a Java long, with no
     * unit conversion in either direction.
     */
    @Override
    public long getTimestamp() {
        realm.checkIfValid();
        return (long) row.getLong(Realm.columnIndices.get("Event").get("timestamp"));
    }

    @Override
    public void setTimestamp(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Event").get("timestamp"), (long) value);
    }

    @Override
    public String getDefaultTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("defaultTitle"));
    }

    @Override
    public void setDefaultTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("defaultTitle"), value);
    }

    @Override
    public String getFeaturedTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("featuredTitle"));
    }

    @Override
    public void setFeaturedTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("featuredTitle"), value);
    }

    @Override
    public String getFeaturedSubTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("featuredSubTitle"));
    }

    @Override
    public void setFeaturedSubTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("featuredSubTitle"), value);
    }

    @Override
    public String getMonthYear() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("monthYear"));
    }

    @Override
    public void setMonthYear(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("monthYear"), value);
    }

    @Override
    public boolean isFeatured() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Event").get("featured"));
    }

    @Override
    public void setFeatured(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Event").get("featured"), (boolean) value);
    }

    @Override
    public boolean isHasAddress() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Event").get("hasAddress"));
    }

    @Override
    public void setHasAddress(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Event").get("hasAddress"), (boolean) value);
    }

    @Override
    public String getThoroughfare() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("thoroughfare"));
    }

    @Override
    public void setThoroughfare(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("thoroughfare"), value);
    }

    @Override
    public String getLocality() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("locality"));
    }

    @Override
    public void setLocality(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("locality"), value);
    }

    @Override
    public String getAdminArea() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("adminArea"));
    }

    @Override
    public void setAdminArea(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("adminArea"), value);
    }

    @Override
    public String getPostalCode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("postalCode"));
    }

    @Override
    public void setPostalCode(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("postalCode"), value);
    }

    @Override
    public String getFeatureName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("featureName"));
    }

    @Override
    public void setFeatureName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("featureName"), value);
    }

    @Override
    public String getCountryCode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Event").get("countryCode"));
    }

    @Override
    public void setCountryCode(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Event").get("countryCode"), value);
    }

    /**
     * Returns the "class_Event" table in both branches, so callers get the same table whether it
     * was just built or was already there.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // Built only once; the order of the addColumn calls fixes each column's index.
        if (!transaction.hasTable("class_Event")) {
            // When no table of that name exists yet, getTable supplies the table that the columns
            // below are added to.
            Table table = transaction.getTable("class_Event");
            // Indices follow the call order: "id" is column 0, "timestamp" 1, "featured" 6,
            // "hasAddress" 7 and "countryCode" 13. Inserting a column in the middle would shift
            // every index after it.
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.INTEGER, "timestamp");
            table.addColumn(ColumnType.STRING, "defaultTitle");
            table.addColumn(ColumnType.STRING, "featuredTitle");
            table.addColumn(ColumnType.STRING, "featuredSubTitle");
            table.addColumn(ColumnType.STRING, "monthYear");
            table.addColumn(ColumnType.BOOLEAN, "featured");
            table.addColumn(ColumnType.BOOLEAN, "hasAddress");
            table.addColumn(ColumnType.STRING, "thoroughfare");
            table.addColumn(ColumnType.STRING, "locality");
            table.addColumn(ColumnType.STRING, "adminArea");
            table.addColumn(ColumnType.STRING, "postalCode");
            table.addColumn(ColumnType.STRING, "featureName");
            table.addColumn(ColumnType.STRING, "countryCode");
            return table;
        }
        // An existing table is returned as found, and its columns are not compared with the list
        // above.
        return transaction.getTable("class_Event");
    }

    /**
     * Only keys present in the JSON object are written, as in MediaRealmProxy.
     */
    @Override
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        // json.has is also true for a key whose value is JSON null. For a string field, getString
        // then yields the text "null" and that text is stored. getLong and getBoolean throw
        // JSONException instead, and any fields set before the throw stay written.
        if (json.has("id")) {
            setId((String) json.getString("id"));
        }
        // getLong accepts a number or a numeric string, so {"timestamp": "1500"} sets 1500.
        if (json.has("timestamp")) {
            setTimestamp((long) json.getLong("timestamp"));
        }
        if (json.has("defaultTitle")) {
            setDefaultTitle((String) json.getString("defaultTitle"));
        }
        if (json.has("featuredTitle")) {
            setFeaturedTitle((String) json.getString("featuredTitle"));
        }
        if (json.has("featuredSubTitle")) {
            setFeaturedSubTitle((String) json.getString("featuredSubTitle"));
        }
        if (json.has("monthYear")) {
            setMonthYear((String) json.getString("monthYear"));
        }
        if (json.has("featured")) {
            setFeatured((boolean) json.getBoolean("featured"));
        }
        if (json.has("hasAddress")) {
            setHasAddress((boolean) json.getBoolean("hasAddress"));
        }
        if (json.has("thoroughfare")) {
            setThoroughfare((String) json.getString("thoroughfare"));
        }
        if (json.has("locality")) {
            setLocality((String) json.getString("locality"));
        }
        if (json.has("adminArea")) {
            setAdminArea((String) json.getString("adminArea"));
        }
        if (json.has("postalCode")) {
            setPostalCode((String) json.getString("postalCode"));
        }
        if (json.has("featureName")) {
            setFeatureName((String) json.getString("featureName"));
        }
        if (json.has("countryCode")) {
            setCountryCode((String) json.getString("countryCode"));
        }
    }

    /**
     * Reads one JSON object from the stream; null values and unknown keys are skipped.
     */
    @Override
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        // The reader must be positioned at the start of an object. beginObject consumes its
        // opening brace and endObject its closing one, which leaves the reader just after this
        // object for the caller.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A key matches a branch only when its value is not null. A null for a known key, such
            // as "locality": null, fails its test and falls through to the else, where skipValue
            // consumes it and the field keeps its earlier value. If a key appears twice, the later
            // value is the one that stays.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                setId((String) reader.nextString());
            } else if (name.equals("timestamp") && reader.peek() != JsonToken.NULL) {
                // nextLong also reads a quoted number such as "42". A value like 1.5, which no
                // long represents exactly, throws NumberFormatException.
                setTimestamp((long) reader.nextLong());
            } else if (name.equals("defaultTitle") && reader.peek() != JsonToken.NULL) {
                setDefaultTitle((String) reader.nextString());
            } else if (name.equals("featuredTitle") && reader.peek() != JsonToken.NULL) {
                setFeaturedTitle((String) reader.nextString());
            } else if (name.equals("featuredSubTitle") && reader.peek() != JsonToken.NULL) {
                setFeaturedSubTitle((String) reader.nextString());
            } else if (name.equals("monthYear") && reader.peek() != JsonToken.NULL) {
                setMonthYear((String) reader.nextString());
            } else if (name.equals("featured") && reader.peek() != JsonToken.NULL) {
                setFeatured((boolean) reader.nextBoolean());
            } else if (name.equals("hasAddress") && reader.peek() != JsonToken.NULL) {
                setHasAddress((boolean) reader.nextBoolean());
            } else if (name.equals("thoroughfare") && reader.peek() != JsonToken.NULL) {
                setThoroughfare((String) reader.nextString());
            } else if (name.equals("locality") && reader.peek() != JsonToken.NULL) {
                setLocality((String) reader.nextString());
            } else if (name.equals("adminArea") && reader.peek() != JsonToken.NULL) {
                setAdminArea((String) reader.nextString());
            } else if (name.equals("postalCode") && reader.peek() != JsonToken.NULL) {
                setPostalCode((String) reader.nextString());
            } else if (name.equals("featureName") && reader.peek() != JsonToken.NULL) {
                setFeatureName((String) reader.nextString());
            } else if (name.equals("countryCode") && reader.peek() != JsonToken.NULL) {
                setCountryCode((String) reader.nextString());
            } else {
                // skipValue consumes a whole nested object or array as well, so an unknown key of
                // any shape leaves the reader on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Copies every field of an Event into a newly created row; no existing row is reused.
     */
    public static Event copyToRealm(Realm realm, Event object) {
        // createObject adds a fresh row to the given Realm and returns an Event bound to it.
        // Writes through this object's setters land in that row.
        Event realmObject = realm.createObject(Event.class);
        // Values are read through the argument's getters, so a plain Event gives its own field
        // values and a proxy gives its row's values. The fields are copied in the same order as
        // initTable's columns.
        realmObject.setId(object.getId());
        realmObject.setTimestamp(object.getTimestamp());
        realmObject.setDefaultTitle(object.getDefaultTitle());
        realmObject.setFeaturedTitle(object.getFeaturedTitle());
        realmObject.setFeaturedSubTitle(object.getFeaturedSubTitle());
        realmObject.setMonthYear(object.getMonthYear());
        realmObject.setFeatured(object.isFeatured());
        realmObject.setHasAddress(object.isHasAddress());
        realmObject.setThoroughfare(object.getThoroughfare());
        realmObject.setLocality(object.getLocality());
        realmObject.setAdminArea(object.getAdminArea());
        realmObject.setPostalCode(object.getPostalCode());
        realmObject.setFeatureName(object.getFeatureName());
        realmObject.setCountryCode(object.getCountryCode());
        // Callers should use the returned object from here on; the argument is only read and stays
        // unbound.
        return realmObject;
    }
}
