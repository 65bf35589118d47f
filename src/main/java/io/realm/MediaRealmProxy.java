/*
 * Maps the Media model onto one row of the class_Media table. Every getter and setter overrides a
 * Media property and reads or writes one column of the bound row, finding that column's index by
 * name through Realm.columnIndices. The static initTable and validateTable create or check the
 * 43-column layout, and class_Event is set up first because the event column links into it. A row
 * can be filled from an org.json object, from an android JsonReader stream, or by copying any
 * Media through copyToRealm, and all three paths go through the same setters. equals and hashCode
 * identify a proxy by realm path, table name and row index, not by its field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixnofen.camera.photo.gallery.model.Event;
import ixnofen.camera.photo.gallery.model.Media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own: all data lives in the inherited row, and each accessor needs the
 * inherited realm and row to be set before it is called. Every accessor except getEvent and
 * setEvent calls realm.checkIfValid before touching the row.
 */
public class MediaRealmProxy extends Media {

    /**
     * The column index is looked up again on every call, first in the per-class map under "Media"
     * and then by field name. If no "Media" entry had been registered, the chained get would throw
     * NullPointerException before the row is read.
     */
    @Override
    public String getId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("id"));
    }

    /**
     * The value, including null, goes straight to row.setString; this method does not decide
     * whether the column accepts it. The validity check runs before the write, so if the check
     * throws, the column keeps its old value.
     */
    @Override
    public void setId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("id"), value);
    }

    /**
     * Same two-step index lookup as getId, against the "groupId" column that initTable creates
     * with type STRING.
     */
    @Override
    public String getGroupId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("groupId"));
    }

    /**
     * There is no change detection: writing a string equal to the stored one still calls
     * row.setString.
     */
    @Override
    public void setGroupId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("groupId"), value);
    }

    /**
     * Unlike the scalar getters, this one does not call realm.checkIfValid. A cleared link gives
     * null. Otherwise the link column holds a row index in class_Event, and realm.get turns that
     * index into an Event, so the column index is looked up twice, once for the null test and once
     * for the read.
     */
    @Override
    public Event getEvent() {
        if (row.isNullLink(Realm.columnIndices.get("Media").get("event"))) {
            return null;
        }
        return (Event)realm.get(ixnofen.camera.photo.gallery.model.Event.class, row.getLink(Realm.columnIndices.get("Media").get("event")));
    }

    /**
     * Only the row index of value is stored, so value must already have a row in this realm's
     * class_Event table, for example one returned by realm.createObject(Event.class). An Event
     * whose row field is null fails with NullPointerException at value.row.
     */
    @Override
    public void setEvent(Event value) {
        // Passing null clears the link instead of writing an index. The early return keeps
        // value.row from being dereferenced.
        if (value == null) {
            row.nullifyLink(Realm.columnIndices.get("Media").get("event"));
            return;
        }
        row.setLink(Realm.columnIndices.get("Media").get("event"), value.row.getIndex());
    }

    /**
     * INTEGER columns hold 64-bit values, and the (int) cast keeps only the low 32 bits. A stored
     * 4294967301 (2^32 + 5) would read back as 5. Values written through setPhotoResourceId always
     * fit, because they start as int.
     */
    @Override
    public int getPhotoResourceId() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("photoResourceId"));
    }

    /**
     * Widening int to long is exact, so -1 is stored as -1L and reads back as -1 through the
     * getter.
     */
    @Override
    public void setPhotoResourceId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("photoResourceId"), (long) value);
    }

    /**
     * Same narrowing as getPhotoResourceId. A stored 2147483648 would come back wrapped as
     * -2147483648.
     */
    @Override
    public int getGroupSize() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("groupSize"));
    }

    /**
     * No range check is made: zero and negative sizes are stored as given.
     */
    @Override
    public void setGroupSize(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("groupSize"), (long) value);
    }

    /**
     * The only INTEGER getter that keeps all 64 bits. The (long) cast changes nothing, so any
     * value written by setTimestamp reads back unchanged.
     */
    @Override
    public long getTimestamp() {
        realm.checkIfValid();
        return (long) row.getLong(Realm.columnIndices.get("Media").get("timestamp"));
    }

    /**
     * Stores the long as is, so 1500000000000 survives the round trip, whereas it would be cut
     * down to its low 32 bits if it went through one of the int accessors.
     */
    @Override
    public void setTimestamp(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("timestamp"), (long) value);
    }

    /**
     * DOUBLE columns are read without conversion. Nothing in this accessor limits the range or
     * rejects NaN.
     */
    @Override
    public double getLongitude() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("longitude"));
    }

    /**
     * The (double) cast is a no-op, and the value reaches the row without any validation.
     */
    @Override
    public void setLongitude(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("longitude"), (double) value);
    }

    /**
     * Read independently of longitude, so getting both coordinates takes two index lookups and two
     * row reads.
     */
    @Override
    public double getLatitude() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("latitude"));
    }

    /**
     * Writes only the latitude column, so updating a position takes this call and setLongitude
     * separately.
     */
    @Override
    public void setLatitude(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("latitude"), (double) value);
    }

    /**
     * Stored as a STRING column. The text is not parsed or checked against any list of types.
     */
    @Override
    public String getContentType() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("contentType"));
    }

    /**
     * Any string, including an empty one, is written unchanged.
     */
    @Override
    public void setContentType(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("contentType"), value);
    }

    /**
     * Width and height are separate INTEGER columns, read with the same int narrowing as
     * getPhotoResourceId.
     */
    @Override
    public int getWidth() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("width"));
    }

    /**
     * Nothing here ties width to height, orientation or the crop values; each setter writes only
     * its own column.
     */
    @Override
    public void setWidth(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("width"), (long) value);
    }

    /**
     * Independent of getWidth: each call resolves its own column index and reads its own cell.
     */
    @Override
    public int getHeight() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("height"));
    }

    /**
     * No check against zero or negative values; the int is widened to long and stored.
     */
    @Override
    public void setHeight(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("height"), (long) value);
    }

    /**
     * Returned exactly as stored. The value is not normalised to any fixed set.
     */
    @Override
    public int getOrientation() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("orientation"));
    }

    /**
     * Any int is accepted and stored.
     */
    @Override
    public void setOrientation(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("orientation"), (long) value);
    }

    /**
     * The DOUBLE accessors from here through measure_sharpness_native share one shape: validity
     * check, index lookup by name, then a direct getDouble or setDouble with no conversion.
     */
    @Override
    public double getAuto_rank() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("auto_rank"));
    }

    /**
     * Writes only auto_rank. No other column is recomputed from it.
     */
    @Override
    public void setAuto_rank(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("auto_rank"), (double) value);
    }

    /**
     * Stored as given, with no wrapping or clamping of the angle.
     */
    @Override
    public double getAuto_straighten_angle() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("auto_straighten_angle"));
    }

    @Override
    public void setAuto_straighten_angle(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("auto_straighten_angle"), (double) value);
    }

    /**
     * The four auto_crop_* values are separate DOUBLE columns. They are not checked against each
     * other, and each getter reads only its own column.
     */
    @Override
    public double getAuto_crop_width_normalised() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("auto_crop_width_normalised"));
    }

    /**
     * Updating a crop means calling each of the four auto_crop_* setters; nothing here changes the
     * other three.
     */
    @Override
    public void setAuto_crop_width_normalised(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("auto_crop_width_normalised"), (double) value);
    }

    /**
     * Same pattern as getAuto_crop_width_normalised, against the "auto_crop_height_normalised"
     * column.
     */
    @Override
    public double getAuto_crop_height_normalised() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("auto_crop_height_normalised"));
    }

    @Override
    public void setAuto_crop_height_normalised(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("auto_crop_height_normalised"), (double) value);
    }

    /**
     * Reads only the x offset. The y offset has its own column and getter.
     */
    @Override
    public double getAuto_crop_xoffset_normalised() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("auto_crop_xoffset_normalised"));
    }

    @Override
    public void setAuto_crop_xoffset_normalised(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("auto_crop_xoffset_normalised"), (double) value);
    }

    @Override
    public double getAuto_crop_yoffset_normalised() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("auto_crop_yoffset_normalised"));
    }

    @Override
    public void setAuto_crop_yoffset_normalised(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("auto_crop_yoffset_normalised"), (double) value);
    }

    /**
     * The four *score getters each read one DOUBLE column. None is derived from the others.
     */
    @Override
    public double getFscore() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("fscore"));
    }

    /**
     * Overwrites the stored score directly.
     */
    @Override
    public void setFscore(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("fscore"), (double) value);
    }

    /**
     * Independent of fscore, cscore and hscore; only the "sscore" column is read.
     */
    @Override
    public double getSscore() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("sscore"));
    }

    @Override
    public void setSscore(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("sscore"), (double) value);
    }

    /**
     * Reads the "cscore" column with no conversion.
     */
    @Override
    public double getCscore() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("cscore"));
    }

    @Override
    public void setCscore(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("cscore"), (double) value);
    }

    /**
     * Reads the "hscore" column with no conversion.
     */
    @Override
    public double getHscore() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("hscore"));
    }

    @Override
    public void setHscore(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("hscore"), (double) value);
    }

    /**
     * Last of the DOUBLE getters; initTable adds it as column 22, just before the BOOLEAN block.
     */
    @Override
    public double getMeasure_sharpness_native() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("Media").get("measure_sharpness_native"));
    }

    @Override
    public void setMeasure_sharpness_native(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Media").get("measure_sharpness_native"), (double) value);
    }

    /**
     * BOOLEAN columns are read with getBoolean; the (boolean) cast changes nothing.
     */
    @Override
    public boolean isHidden() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("hidden"));
    }

    @Override
    public void setHidden(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("hidden"), (boolean) value);
    }

    /**
     * Only a flag. Setting it writes this one column, and the row itself stays in class_Media.
     */
    @Override
    public boolean isSoftDeleted() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("softDeleted"));
    }

    /**
     * Changes the flag only and does not delete the row.
     */
    @Override
    public void setSoftDeleted(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("softDeleted"), (boolean) value);
    }

    /**
     * Each apply_*, keep_original and manual_override_* flag is its own column. No setter here
     * changes one flag in response to another.
     */
    @Override
    public boolean isApply_crop() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("apply_crop"));
    }

    /**
     * Writes apply_crop alone. The auto_crop_* values are left as they are.
     */
    @Override
    public void setApply_crop(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("apply_crop"), (boolean) value);
    }

    /**
     * Reads apply_enhance independently of manual_override_enhance.
     */
    @Override
    public boolean isApply_enhance() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("apply_enhance"));
    }

    @Override
    public void setApply_enhance(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("apply_enhance"), (boolean) value);
    }

    /**
     * Reads apply_rotate independently of orientation and manual_override_rotate.
     */
    @Override
    public boolean isApply_rotate() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("apply_rotate"));
    }

    @Override
    public void setApply_rotate(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("apply_rotate"), (boolean) value);
    }

    /**
     * A plain stored flag; nothing in this class acts on its value.
     */
    @Override
    public boolean isKeep_original() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("keep_original"));
    }

    @Override
    public void setKeep_original(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("keep_original"), (boolean) value);
    }

    /**
     * Independent of apply_crop: both flags can be true or false in any combination.
     */
    @Override
    public boolean isManual_override_crop() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("manual_override_crop"));
    }

    @Override
    public void setManual_override_crop(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("manual_override_crop"), (boolean) value);
    }

    @Override
    public boolean isManual_override_enhance() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("manual_override_enhance"));
    }

    @Override
    public void setManual_override_enhance(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("manual_override_enhance"), (boolean) value);
    }

    /**
     * Reads manual_override_rotate alone; the orientation column is not consulted.
     */
    @Override
    public boolean isManual_override_rotate() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("manual_override_rotate"));
    }

    @Override
    public void setManual_override_rotate(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("manual_override_rotate"), (boolean) value);
    }

    /**
     * The three api_version_* values are INTEGER columns read with the same int narrowing as the
     * other int getters.
     */
    @Override
    public int getApi_version_edits() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("api_version_edits"));
    }

    /**
     * Stored after exact widening to long.
     */
    @Override
    public void setApi_version_edits(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("api_version_edits"), (long) value);
    }

    /**
     * Separate column from api_version_edits and api_version_tags.
     */
    @Override
    public int getApi_version_rank() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("api_version_rank"));
    }

    @Override
    public void setApi_version_rank(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("api_version_rank"), (long) value);
    }

    /**
     * Reads api_version_tags with int narrowing.
     */
    @Override
    public int getApi_version_tags() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Media").get("api_version_tags"));
    }

    @Override
    public void setApi_version_tags(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Media").get("api_version_tags"), (long) value);
    }

    /**
     * A stored flag only; calling the setter does not change any table index.
     */
    @Override
    public boolean isIndexed() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("indexed"));
    }

    @Override
    public void setIndexed(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("indexed"), (boolean) value);
    }

    /**
     * Not tied to the address string columns below. Setting it to false leaves thoroughfare,
     * locality and the others as they are.
     */
    @Override
    public boolean isHasAddress() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Media").get("hasAddress"));
    }

    /**
     * Writes the flag alone and does not clear or fill any address column.
     */
    @Override
    public void setHasAddress(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Media").get("hasAddress"), (boolean) value);
    }

    /**
     * The six address strings from here on are separate STRING columns, each read and written
     * independently.
     */
    @Override
    public String getThoroughfare() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("thoroughfare"));
    }

    @Override
    public void setThoroughfare(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("thoroughfare"), value);
    }

    /**
     * Reads only "locality"; no other address column is combined with it.
     */
    @Override
    public String getLocality() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("locality"));
    }

    @Override
    public void setLocality(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("locality"), value);
    }

    /**
     * Reads "adminArea" as stored.
     */
    @Override
    public String getAdminArea() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("adminArea"));
    }

    @Override
    public void setAdminArea(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("adminArea"), value);
    }

    /**
     * Returned as a string, so leading zeros in a stored postal code are kept.
     */
    @Override
    public String getPostalCode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("postalCode"));
    }

    @Override
    public void setPostalCode(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("postalCode"), value);
    }

    /**
     * Reads "featureName" as stored.
     */
    @Override
    public String getFeatureName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("featureName"));
    }

    @Override
    public void setFeatureName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("featureName"), value);
    }

    /**
     * Last accessor pair; "countryCode" is column 42, the final column initTable adds.
     */
    @Override
    public String getCountryCode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Media").get("countryCode"));
    }

    @Override
    public void setCountryCode(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Media").get("countryCode"), value);
    }

    /**
     * Creates class_Media with its 43 columns only when the table is absent, and creates
     * class_Event first if needed. When class_Media already exists it is returned untouched, and
     * checking its layout is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Media")) {
            // The columns are added in the order below, which fixes their indices 0 to 42 and
            // matches the order of getFieldNames.
            Table table = transaction.getTable("class_Media");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.STRING, "groupId");
            // The link column needs its target table, so class_Event is created first when it is
            // absent. If it already exists it is used as it is.
            if (!transaction.hasTable("class_Event")) {
                EventRealmProxy.initTable(transaction);
            }
            // Column 2 links each Media row to at most one row of class_Event, whose table is
            // looked up only after the branch above has made sure it exists.
            table.addColumnLink(ColumnType.LINK, "event", transaction.getTable("class_Event"));
            // Java int, long and the timestamp all map to INTEGER, so the column type cannot tell
            // them apart; the accessors decide whether a value is narrowed to int.
            table.addColumn(ColumnType.INTEGER, "photoResourceId");
            table.addColumn(ColumnType.INTEGER, "groupSize");
            table.addColumn(ColumnType.INTEGER, "timestamp");
            table.addColumn(ColumnType.DOUBLE, "longitude");
            table.addColumn(ColumnType.DOUBLE, "latitude");
            table.addColumn(ColumnType.STRING, "contentType");
            table.addColumn(ColumnType.INTEGER, "width");
            table.addColumn(ColumnType.INTEGER, "height");
            table.addColumn(ColumnType.INTEGER, "orientation");
            table.addColumn(ColumnType.DOUBLE, "auto_rank");
            table.addColumn(ColumnType.DOUBLE, "auto_straighten_angle");
            table.addColumn(ColumnType.DOUBLE, "auto_crop_width_normalised");
            table.addColumn(ColumnType.DOUBLE, "auto_crop_height_normalised");
            table.addColumn(ColumnType.DOUBLE, "auto_crop_xoffset_normalised");
            table.addColumn(ColumnType.DOUBLE, "auto_crop_yoffset_normalised");
            table.addColumn(ColumnType.DOUBLE, "fscore");
            table.addColumn(ColumnType.DOUBLE, "sscore");
            table.addColumn(ColumnType.DOUBLE, "cscore");
            table.addColumn(ColumnType.DOUBLE, "hscore");
            table.addColumn(ColumnType.DOUBLE, "measure_sharpness_native");
            table.addColumn(ColumnType.BOOLEAN, "hidden");
            table.addColumn(ColumnType.BOOLEAN, "softDeleted");
            table.addColumn(ColumnType.BOOLEAN, "apply_crop");
            table.addColumn(ColumnType.BOOLEAN, "apply_enhance");
            table.addColumn(ColumnType.BOOLEAN, "apply_rotate");
            table.addColumn(ColumnType.BOOLEAN, "keep_original");
            table.addColumn(ColumnType.BOOLEAN, "manual_override_crop");
            table.addColumn(ColumnType.BOOLEAN, "manual_override_enhance");
            table.addColumn(ColumnType.BOOLEAN, "manual_override_rotate");
            table.addColumn(ColumnType.INTEGER, "api_version_edits");
            table.addColumn(ColumnType.INTEGER, "api_version_rank");
            table.addColumn(ColumnType.INTEGER, "api_version_tags");
            table.addColumn(ColumnType.BOOLEAN, "indexed");
            table.addColumn(ColumnType.BOOLEAN, "hasAddress");
            table.addColumn(ColumnType.STRING, "thoroughfare");
            table.addColumn(ColumnType.STRING, "locality");
            table.addColumn(ColumnType.STRING, "adminArea");
            table.addColumn(ColumnType.STRING, "postalCode");
            table.addColumn(ColumnType.STRING, "featureName");
            table.addColumn(ColumnType.STRING, "countryCode");
            return table;
        }
        return transaction.getTable("class_Media");
    }

    /**
     * Does nothing when class_Media is absent. Otherwise it throws IllegalStateException at the
     * first mismatch, checking the column count first and then each expected name and type in the
     * order below.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Media")) {
            Table table = transaction.getTable("class_Media");
            // The count must be exactly 43, the number of columns initTable adds. An extra or a
            // missing column fails here, before any name is checked.
            if (table.getColumnCount() != 43) {
                throw new IllegalStateException("Column count does not match");
            }
            // Maps each column name to its type so the checks below can find columns by name
            // whatever their position, so a table with the same columns in another order still
            // passes.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Indices 0 to 42 stay within the table because the count check above requires exactly
            // 43 columns. If two columns had the same name, the map would keep only one entry, and
            // the expected name that is then absent fails a Missing check below.
            for (long i = 0; i < 43; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Each field gets two checks, presence first and then type. The message names the Java
            // type the accessor expects rather than the stored column type.
            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            if (columnTypes.get("id") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'id'");
            }

            if (!columnTypes.containsKey("groupId")) {
                throw new IllegalStateException("Missing column 'groupId'");
            }
            if (columnTypes.get("groupId") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'groupId'");
            }

            if (!columnTypes.containsKey("event")) {
                throw new IllegalStateException("Missing column 'event'");
            }
            // Link columns are reported with the target class name, 'Event', in place of a Java
            // primitive.
            if (columnTypes.get("event") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'Event' for column 'event'");
            }
            // Only the existence of class_Event is checked here; the table that the link column
            // points at is not compared.
            if (!transaction.hasTable("class_Event")) {
                throw new IllegalStateException("Missing table 'class_Event' for column 'event'");
            }
            if (!columnTypes.containsKey("photoResourceId")) {
                throw new IllegalStateException("Missing column 'photoResourceId'");
            }
            if (columnTypes.get("photoResourceId") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'photoResourceId'");
            }

            if (!columnTypes.containsKey("groupSize")) {
                throw new IllegalStateException("Missing column 'groupSize'");
            }
            if (columnTypes.get("groupSize") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'groupSize'");
            }

            if (!columnTypes.containsKey("timestamp")) {
                throw new IllegalStateException("Missing column 'timestamp'");
            }
            // timestamp is the one INTEGER column reported as 'long', matching getTimestamp, which
            // reads it without narrowing.
            if (columnTypes.get("timestamp") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'timestamp'");
            }

            if (!columnTypes.containsKey("longitude")) {
                throw new IllegalStateException("Missing column 'longitude'");
            }
            if (columnTypes.get("longitude") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'longitude'");
            }

            if (!columnTypes.containsKey("latitude")) {
                throw new IllegalStateException("Missing column 'latitude'");
            }
            if (columnTypes.get("latitude") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'latitude'");
            }

            if (!columnTypes.containsKey("contentType")) {
                throw new IllegalStateException("Missing column 'contentType'");
            }
            if (columnTypes.get("contentType") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'contentType'");
            }

            if (!columnTypes.containsKey("width")) {
                throw new IllegalStateException("Missing column 'width'");
            }
            if (columnTypes.get("width") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'width'");
            }

            if (!columnTypes.containsKey("height")) {
                throw new IllegalStateException("Missing column 'height'");
            }
            if (columnTypes.get("height") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'height'");
            }

            if (!columnTypes.containsKey("orientation")) {
                throw new IllegalStateException("Missing column 'orientation'");
            }
            if (columnTypes.get("orientation") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'orientation'");
            }

            if (!columnTypes.containsKey("auto_rank")) {
                throw new IllegalStateException("Missing column 'auto_rank'");
            }
            if (columnTypes.get("auto_rank") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'auto_rank'");
            }

            if (!columnTypes.containsKey("auto_straighten_angle")) {
                throw new IllegalStateException("Missing column 'auto_straighten_angle'");
            }
            if (columnTypes.get("auto_straighten_angle") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'auto_straighten_angle'");
            }

            if (!columnTypes.containsKey("auto_crop_width_normalised")) {
                throw new IllegalStateException("Missing column 'auto_crop_width_normalised'");
            }
            if (columnTypes.get("auto_crop_width_normalised") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'auto_crop_width_normalised'");
            }

            if (!columnTypes.containsKey("auto_crop_height_normalised")) {
                throw new IllegalStateException("Missing column 'auto_crop_height_normalised'");
            }
            if (columnTypes.get("auto_crop_height_normalised") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'auto_crop_height_normalised'");
            }

            if (!columnTypes.containsKey("auto_crop_xoffset_normalised")) {
                throw new IllegalStateException("Missing column 'auto_crop_xoffset_normalised'");
            }
            if (columnTypes.get("auto_crop_xoffset_normalised") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'auto_crop_xoffset_normalised'");
            }

            if (!columnTypes.containsKey("auto_crop_yoffset_normalised")) {
                throw new IllegalStateException("Missing column 'auto_crop_yoffset_normalised'");
            }
            if (columnTypes.get("auto_crop_yoffset_normalised") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'auto_crop_yoffset_normalised'");
            }

            if (!columnTypes.containsKey("fscore")) {
                throw new IllegalStateException("Missing column 'fscore'");
            }
            if (columnTypes.get("fscore") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'fscore'");
            }

            if (!columnTypes.containsKey("sscore")) {
                throw new IllegalStateException("Missing column 'sscore'");
            }
            if (columnTypes.get("sscore") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'sscore'");
            }

            if (!columnTypes.containsKey("cscore")) {
                throw new IllegalStateException("Missing column 'cscore'");
            }
            if (columnTypes.get("cscore") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'cscore'");
            }

            if (!columnTypes.containsKey("hscore")) {
                throw new IllegalStateException("Missing column 'hscore'");
            }
            if (columnTypes.get("hscore") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'hscore'");
            }

            if (!columnTypes.containsKey("measure_sharpness_native")) {
                throw new IllegalStateException("Missing column 'measure_sharpness_native'");
            }
            if (columnTypes.get("measure_sharpness_native") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'measure_sharpness_native'");
            }

            // From here the BOOLEAN columns are checked, in the same order initTable adds them.
            if (!columnTypes.containsKey("hidden")) {
                throw new IllegalStateException("Missing column 'hidden'");
            }
            if (columnTypes.get("hidden") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'hidden'");
            }

            if (!columnTypes.containsKey("softDeleted")) {
                throw new IllegalStateException("Missing column 'softDeleted'");
            }
            if (columnTypes.get("softDeleted") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'softDeleted'");
            }

            if (!columnTypes.containsKey("apply_crop")) {
                throw new IllegalStateException("Missing column 'apply_crop'");
            }
            if (columnTypes.get("apply_crop") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'apply_crop'");
            }

            if (!columnTypes.containsKey("apply_enhance")) {
                throw new IllegalStateException("Missing column 'apply_enhance'");
            }
            if (columnTypes.get("apply_enhance") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'apply_enhance'");
            }

            if (!columnTypes.containsKey("apply_rotate")) {
                throw new IllegalStateException("Missing column 'apply_rotate'");
            }
            if (columnTypes.get("apply_rotate") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'apply_rotate'");
            }

            if (!columnTypes.containsKey("keep_original")) {
                throw new IllegalStateException("Missing column 'keep_original'");
            }
            if (columnTypes.get("keep_original") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'keep_original'");
            }

            if (!columnTypes.containsKey("manual_override_crop")) {
                throw new IllegalStateException("Missing column 'manual_override_crop'");
            }
            if (columnTypes.get("manual_override_crop") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'manual_override_crop'");
            }

            if (!columnTypes.containsKey("manual_override_enhance")) {
                throw new IllegalStateException("Missing column 'manual_override_enhance'");
            }
            if (columnTypes.get("manual_override_enhance") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'manual_override_enhance'");
            }

            if (!columnTypes.containsKey("manual_override_rotate")) {
                throw new IllegalStateException("Missing column 'manual_override_rotate'");
            }
            if (columnTypes.get("manual_override_rotate") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'manual_override_rotate'");
            }

            if (!columnTypes.containsKey("api_version_edits")) {
                throw new IllegalStateException("Missing column 'api_version_edits'");
            }
            if (columnTypes.get("api_version_edits") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'api_version_edits'");
            }

            if (!columnTypes.containsKey("api_version_rank")) {
                throw new IllegalStateException("Missing column 'api_version_rank'");
            }
            if (columnTypes.get("api_version_rank") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'api_version_rank'");
            }

            if (!columnTypes.containsKey("api_version_tags")) {
                throw new IllegalStateException("Missing column 'api_version_tags'");
            }
            if (columnTypes.get("api_version_tags") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'api_version_tags'");
            }

            if (!columnTypes.containsKey("indexed")) {
                throw new IllegalStateException("Missing column 'indexed'");
            }
            if (columnTypes.get("indexed") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'indexed'");
            }

            if (!columnTypes.containsKey("hasAddress")) {
                throw new IllegalStateException("Missing column 'hasAddress'");
            }
            if (columnTypes.get("hasAddress") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'hasAddress'");
            }

            // The last six checks cover the STRING address columns. Passing all of them ends the
            // method with no return value and no change to the table.
            if (!columnTypes.containsKey("thoroughfare")) {
                throw new IllegalStateException("Missing column 'thoroughfare'");
            }
            if (columnTypes.get("thoroughfare") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'thoroughfare'");
            }

            if (!columnTypes.containsKey("locality")) {
                throw new IllegalStateException("Missing column 'locality'");
            }
            if (columnTypes.get("locality") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'locality'");
            }

            if (!columnTypes.containsKey("adminArea")) {
                throw new IllegalStateException("Missing column 'adminArea'");
            }
            if (columnTypes.get("adminArea") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'adminArea'");
            }

            if (!columnTypes.containsKey("postalCode")) {
                throw new IllegalStateException("Missing column 'postalCode'");
            }
            if (columnTypes.get("postalCode") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'postalCode'");
            }

            if (!columnTypes.containsKey("featureName")) {
                throw new IllegalStateException("Missing column 'featureName'");
            }
            if (columnTypes.get("featureName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'featureName'");
            }

            if (!columnTypes.containsKey("countryCode")) {
                throw new IllegalStateException("Missing column 'countryCode'");
            }
            if (columnTypes.get("countryCode") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'countryCode'");
            }

        }
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array literal, so add or remove throws
     * UnsupportedOperationException. The 43 names are in the same order initTable adds the
     * columns, so position i names column i of a freshly created table.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("id", "groupId", "event", "photoResourceId", "groupSize", "timestamp", "longitude", "latitude", "contentType", "width", "height", "orientation", "auto_rank", "auto_straighten_angle", "auto_crop_width_normalised", "auto_crop_height_normalised", "auto_crop_xoffset_normalised", "auto_crop_yoffset_normalised", "fscore", "sscore", "cscore", "hscore", "measure_sharpness_native", "hidden", "softDeleted", "apply_crop", "apply_enhance", "apply_rotate", "keep_original", "manual_override_crop", "manual_override_enhance", "manual_override_rotate", "api_version_edits", "api_version_rank", "api_version_tags", "indexed", "hasAddress", "thoroughfare", "locality", "adminArea", "postalCode", "featureName", "countryCode");
    }

    /**
     * Only keys present in json are written, so populating an existing row updates just those
     * fields, and keys not listed here are ignored. A value of the wrong kind, such as
     * "width":"wide", makes getInt throw JSONException, and fields set before that point keep
     * their new values.
     */
    @Override
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        if (json.has("id")) {
            setId((String) json.getString("id"));
        }
        if (json.has("groupId")) {
            setGroupId((String) json.getString("groupId"));
        }
        // A new Event row is created every time the event key is present, and the nested object
        // fills that row. If the nested object fails, setEvent is never reached and the link keeps
        // its previous value.
        if (json.has("event")) {
            Event eventObj = realm.createObject(Event.class);
            ((RealmObject) eventObj).populateUsingJsonObject(json.getJSONObject("event"));
            setEvent(eventObj);
        }
        if (json.has("photoResourceId")) {
            // Each int field is read with getInt and passed to the matching setter, which widens
            // it to long for the INTEGER column.
            setPhotoResourceId((int) json.getInt("photoResourceId"));
        }
        if (json.has("groupSize")) {
            setGroupSize((int) json.getInt("groupSize"));
        }
        if (json.has("timestamp")) {
            // getLong is used here instead of getInt, so a timestamp such as 1500000000000 is kept
            // whole.
            setTimestamp((long) json.getLong("timestamp"));
        }
        if (json.has("longitude")) {
            setLongitude((double) json.getDouble("longitude"));
        }
        if (json.has("latitude")) {
            setLatitude((double) json.getDouble("latitude"));
        }
        if (json.has("contentType")) {
            setContentType((String) json.getString("contentType"));
        }
        if (json.has("width")) {
            setWidth((int) json.getInt("width"));
        }
        if (json.has("height")) {
            setHeight((int) json.getInt("height"));
        }
        if (json.has("orientation")) {
            setOrientation((int) json.getInt("orientation"));
        }
        if (json.has("auto_rank")) {
            setAuto_rank((double) json.getDouble("auto_rank"));
        }
        if (json.has("auto_straighten_angle")) {
            setAuto_straighten_angle((double) json.getDouble("auto_straighten_angle"));
        }
        if (json.has("auto_crop_width_normalised")) {
            setAuto_crop_width_normalised((double) json.getDouble("auto_crop_width_normalised"));
        }
        if (json.has("auto_crop_height_normalised")) {
            setAuto_crop_height_normalised((double) json.getDouble("auto_crop_height_normalised"));
        }
        if (json.has("auto_crop_xoffset_normalised")) {
            setAuto_crop_xoffset_normalised((double) json.getDouble("auto_crop_xoffset_normalised"));
        }
        if (json.has("auto_crop_yoffset_normalised")) {
            setAuto_crop_yoffset_normalised((double) json.getDouble("auto_crop_yoffset_normalised"));
        }
        if (json.has("fscore")) {
            setFscore((double) json.getDouble("fscore"));
        }
        if (json.has("sscore")) {
            setSscore((double) json.getDouble("sscore"));
        }
        if (json.has("cscore")) {
            setCscore((double) json.getDouble("cscore"));
        }
        if (json.has("hscore")) {
            setHscore((double) json.getDouble("hscore"));
        }
        if (json.has("measure_sharpness_native")) {
            setMeasure_sharpness_native((double) json.getDouble("measure_sharpness_native"));
        }
        // Boolean keys go through getBoolean and the matching setter, in column order.
        if (json.has("hidden")) {
            setHidden((boolean) json.getBoolean("hidden"));
        }
        if (json.has("softDeleted")) {
            setSoftDeleted((boolean) json.getBoolean("softDeleted"));
        }
        if (json.has("apply_crop")) {
            setApply_crop((boolean) json.getBoolean("apply_crop"));
        }
        if (json.has("apply_enhance")) {
            setApply_enhance((boolean) json.getBoolean("apply_enhance"));
        }
        if (json.has("apply_rotate")) {
            setApply_rotate((boolean) json.getBoolean("apply_rotate"));
        }
        if (json.has("keep_original")) {
            setKeep_original((boolean) json.getBoolean("keep_original"));
        }
        if (json.has("manual_override_crop")) {
            setManual_override_crop((boolean) json.getBoolean("manual_override_crop"));
        }
        if (json.has("manual_override_enhance")) {
            setManual_override_enhance((boolean) json.getBoolean("manual_override_enhance"));
        }
        if (json.has("manual_override_rotate")) {
            setManual_override_rotate((boolean) json.getBoolean("manual_override_rotate"));
        }
        if (json.has("api_version_edits")) {
            setApi_version_edits((int) json.getInt("api_version_edits"));
        }
        if (json.has("api_version_rank")) {
            setApi_version_rank((int) json.getInt("api_version_rank"));
        }
        if (json.has("api_version_tags")) {
            setApi_version_tags((int) json.getInt("api_version_tags"));
        }
        if (json.has("indexed")) {
            setIndexed((boolean) json.getBoolean("indexed"));
        }
        if (json.has("hasAddress")) {
            setHasAddress((boolean) json.getBoolean("hasAddress"));
        }
        // String keys are read with getString and written through the string setters.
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
     * Expects the reader at the start of a JSON object and leaves it just past that object's end.
     * Each name is tested against the chain below. A JSON null for a known name fails its peek
     * test and falls through to skipValue, so that column keeps its value, as it does for any
     * unknown name.
     */
    @Override
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        // Consumes the opening brace, so the reader must not have entered the object already.
        reader.beginObject();
        // Runs until the object's members are used up. A name that appears twice is handled each
        // time, so the last one wins: {"width":1,"width":2} stores 2.
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Each branch checks peek before reading, which is what lets a null value skip the
            // typed read that would otherwise fail on it.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                setId((String) reader.nextString());
            } else if (name.equals("groupId") && reader.peek() != JsonToken.NULL) {
                setGroupId((String) reader.nextString());
            } else if (name.equals("event") && reader.peek() != JsonToken.NULL) {
                // The nested event value must be an object. The new Event's
                // populateUsingJsonStream must use it up completely so this loop resumes at the
                // next name. A repeated event key creates one Event row per occurrence, and only
                // the last one stays linked.
                Event eventObj = realm.createObject(Event.class);
                ((RealmObject) eventObj).populateUsingJsonStream(reader);
                setEvent(eventObj);
            } else if (name.equals("photoResourceId") && reader.peek() != JsonToken.NULL) {
                // nextInt throws NumberFormatException when the value cannot be parsed as a number
                // or stored exactly as an int, for example 3.5. Fields set earlier in the stream
                // keep their new values.
                setPhotoResourceId((int) reader.nextInt());
            } else if (name.equals("groupSize") && reader.peek() != JsonToken.NULL) {
                setGroupSize((int) reader.nextInt());
            } else if (name.equals("timestamp") && reader.peek() != JsonToken.NULL) {
                // nextLong keeps values beyond the int range, so 1500000000000 is stored whole.
                setTimestamp((long) reader.nextLong());
            } else if (name.equals("longitude") && reader.peek() != JsonToken.NULL) {
                // nextDouble also accepts integer literals, so "longitude":12 is stored as 12.0.
                setLongitude((double) reader.nextDouble());
            } else if (name.equals("latitude") && reader.peek() != JsonToken.NULL) {
                setLatitude((double) reader.nextDouble());
            } else if (name.equals("contentType") && reader.peek() != JsonToken.NULL) {
                setContentType((String) reader.nextString());
            } else if (name.equals("width") && reader.peek() != JsonToken.NULL) {
                setWidth((int) reader.nextInt());
            } else if (name.equals("height") && reader.peek() != JsonToken.NULL) {
                setHeight((int) reader.nextInt());
            } else if (name.equals("orientation") && reader.peek() != JsonToken.NULL) {
                setOrientation((int) reader.nextInt());
            } else if (name.equals("auto_rank") && reader.peek() != JsonToken.NULL) {
                setAuto_rank((double) reader.nextDouble());
            } else if (name.equals("auto_straighten_angle") && reader.peek() != JsonToken.NULL) {
                setAuto_straighten_angle((double) reader.nextDouble());
            } else if (name.equals("auto_crop_width_normalised") && reader.peek() != JsonToken.NULL) {
                setAuto_crop_width_normalised((double) reader.nextDouble());
            } else if (name.equals("auto_crop_height_normalised") && reader.peek() != JsonToken.NULL) {
                setAuto_crop_height_normalised((double) reader.nextDouble());
            } else if (name.equals("auto_crop_xoffset_normalised") && reader.peek() != JsonToken.NULL) {
                setAuto_crop_xoffset_normalised((double) reader.nextDouble());
            } else if (name.equals("auto_crop_yoffset_normalised") && reader.peek() != JsonToken.NULL) {
                setAuto_crop_yoffset_normalised((double) reader.nextDouble());
            } else if (name.equals("fscore") && reader.peek() != JsonToken.NULL) {
                setFscore((double) reader.nextDouble());
            } else if (name.equals("sscore") && reader.peek() != JsonToken.NULL) {
                setSscore((double) reader.nextDouble());
            } else if (name.equals("cscore") && reader.peek() != JsonToken.NULL) {
                setCscore((double) reader.nextDouble());
            } else if (name.equals("hscore") && reader.peek() != JsonToken.NULL) {
                setHscore((double) reader.nextDouble());
            } else if (name.equals("measure_sharpness_native") && reader.peek() != JsonToken.NULL) {
                setMeasure_sharpness_native((double) reader.nextDouble());
            } else if (name.equals("hidden") && reader.peek() != JsonToken.NULL) {
                // nextBoolean reads the literal true or false. A non-null value of another kind
                // makes it throw and stops the parse.
                setHidden((boolean) reader.nextBoolean());
            } else if (name.equals("softDeleted") && reader.peek() != JsonToken.NULL) {
                setSoftDeleted((boolean) reader.nextBoolean());
            } else if (name.equals("apply_crop") && reader.peek() != JsonToken.NULL) {
                setApply_crop((boolean) reader.nextBoolean());
            } else if (name.equals("apply_enhance") && reader.peek() != JsonToken.NULL) {
                setApply_enhance((boolean) reader.nextBoolean());
            } else if (name.equals("apply_rotate") && reader.peek() != JsonToken.NULL) {
                setApply_rotate((boolean) reader.nextBoolean());
            } else if (name.equals("keep_original") && reader.peek() != JsonToken.NULL) {
                setKeep_original((boolean) reader.nextBoolean());
            } else if (name.equals("manual_override_crop") && reader.peek() != JsonToken.NULL) {
                setManual_override_crop((boolean) reader.nextBoolean());
            } else if (name.equals("manual_override_enhance") && reader.peek() != JsonToken.NULL) {
                setManual_override_enhance((boolean) reader.nextBoolean());
            } else if (name.equals("manual_override_rotate") && reader.peek() != JsonToken.NULL) {
                setManual_override_rotate((boolean) reader.nextBoolean());
            } else if (name.equals("api_version_edits") && reader.peek() != JsonToken.NULL) {
                setApi_version_edits((int) reader.nextInt());
            } else if (name.equals("api_version_rank") && reader.peek() != JsonToken.NULL) {
                setApi_version_rank((int) reader.nextInt());
            } else if (name.equals("api_version_tags") && reader.peek() != JsonToken.NULL) {
                setApi_version_tags((int) reader.nextInt());
            } else if (name.equals("indexed") && reader.peek() != JsonToken.NULL) {
                setIndexed((boolean) reader.nextBoolean());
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
                reader.skipValue();
            }
        }
        // Consumes the closing brace, so a caller reading an array of Media can move on to the
        // next element.
        reader.endObject();
    }

    /**
     * Always creates a new row, even when object already has one, then copies every property
     * through object's getters, so object itself is only read. realm.createObject must be allowed
     * at this point.
     */
    public static Media copyToRealm(Realm realm, Media object) {
        Media realmObject = realm.createObject(Media.class);
        // The setters on the new object write its row directly, so the copy is stored field by
        // field as these lines run, and an exception midway leaves a partly filled row.
        realmObject.setId(object.getId());
        realmObject.setGroupId(object.getGroupId());
        // A null event leaves the new row's link as createObject set it. A non-null one is copied
        // through EventRealmProxy.copyToRealm with the same realm, and the returned Event is
        // linked.
        Event eventObj = object.getEvent();
        if (eventObj != null) {
            realmObject.setEvent(EventRealmProxy.copyToRealm(realm, eventObj));
        }
        // The remaining lines copy each property in column order. Both sides use int for these
        // INTEGER fields, so values are passed through unchanged.
        realmObject.setPhotoResourceId(object.getPhotoResourceId());
        realmObject.setGroupSize(object.getGroupSize());
        realmObject.setTimestamp(object.getTimestamp());
        realmObject.setLongitude(object.getLongitude());
        realmObject.setLatitude(object.getLatitude());
        realmObject.setContentType(object.getContentType());
        realmObject.setWidth(object.getWidth());
        realmObject.setHeight(object.getHeight());
        realmObject.setOrientation(object.getOrientation());
        realmObject.setAuto_rank(object.getAuto_rank());
        realmObject.setAuto_straighten_angle(object.getAuto_straighten_angle());
        realmObject.setAuto_crop_width_normalised(object.getAuto_crop_width_normalised());
        realmObject.setAuto_crop_height_normalised(object.getAuto_crop_height_normalised());
        realmObject.setAuto_crop_xoffset_normalised(object.getAuto_crop_xoffset_normalised());
        realmObject.setAuto_crop_yoffset_normalised(object.getAuto_crop_yoffset_normalised());
        realmObject.setFscore(object.getFscore());
        realmObject.setSscore(object.getSscore());
        realmObject.setCscore(object.getCscore());
        realmObject.setHscore(object.getHscore());
        realmObject.setMeasure_sharpness_native(object.getMeasure_sharpness_native());
        realmObject.setHidden(object.isHidden());
        realmObject.setSoftDeleted(object.isSoftDeleted());
        realmObject.setApply_crop(object.isApply_crop());
        realmObject.setApply_enhance(object.isApply_enhance());
        realmObject.setApply_rotate(object.isApply_rotate());
        realmObject.setKeep_original(object.isKeep_original());
        realmObject.setManual_override_crop(object.isManual_override_crop());
        realmObject.setManual_override_enhance(object.isManual_override_enhance());
        realmObject.setManual_override_rotate(object.isManual_override_rotate());
        realmObject.setApi_version_edits(object.getApi_version_edits());
        realmObject.setApi_version_rank(object.getApi_version_rank());
        realmObject.setApi_version_tags(object.getApi_version_tags());
        realmObject.setIndexed(object.isIndexed());
        realmObject.setHasAddress(object.isHasAddress());
        realmObject.setThoroughfare(object.getThoroughfare());
        realmObject.setLocality(object.getLocality());
        realmObject.setAdminArea(object.getAdminArea());
        realmObject.setPostalCode(object.getPostalCode());
        realmObject.setFeatureName(object.getFeatureName());
        realmObject.setCountryCode(object.getCountryCode());
        return realmObject;
    }

    /**
     * A proxy whose isValid check fails returns "Invalid object" instead of calling the getters.
     * Otherwise the result looks like Media = [{id:a1},{groupId:g7},{event:Event},...], with every
     * property in column order and null strings printed as "null".
     */
    @SuppressWarnings("all")
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        // All 43 entries are separated by commas, and there is no trailing comma before the
        // closing bracket.
        StringBuilder stringBuilder = new StringBuilder("Media = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{groupId:");
        stringBuilder.append(getGroupId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{event:");
        // Shows only whether the link is set, as the literal Event or null; the linked Event's
        // fields are not printed.
        stringBuilder.append(getEvent() != null ? "Event" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{photoResourceId:");
        stringBuilder.append(getPhotoResourceId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{groupSize:");
        stringBuilder.append(getGroupSize());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timestamp:");
        stringBuilder.append(getTimestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitude:");
        stringBuilder.append(getLongitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitude:");
        stringBuilder.append(getLatitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{contentType:");
        stringBuilder.append(getContentType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{width:");
        stringBuilder.append(getWidth());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{height:");
        stringBuilder.append(getHeight());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{orientation:");
        stringBuilder.append(getOrientation());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_rank:");
        stringBuilder.append(getAuto_rank());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_straighten_angle:");
        stringBuilder.append(getAuto_straighten_angle());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_crop_width_normalised:");
        stringBuilder.append(getAuto_crop_width_normalised());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_crop_height_normalised:");
        stringBuilder.append(getAuto_crop_height_normalised());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_crop_xoffset_normalised:");
        stringBuilder.append(getAuto_crop_xoffset_normalised());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_crop_yoffset_normalised:");
        stringBuilder.append(getAuto_crop_yoffset_normalised());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fscore:");
        stringBuilder.append(getFscore());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sscore:");
        stringBuilder.append(getSscore());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cscore:");
        stringBuilder.append(getCscore());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{hscore:");
        stringBuilder.append(getHscore());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{measure_sharpness_native:");
        stringBuilder.append(getMeasure_sharpness_native());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{hidden:");
        stringBuilder.append(isHidden());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{softDeleted:");
        stringBuilder.append(isSoftDeleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{apply_crop:");
        stringBuilder.append(isApply_crop());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{apply_enhance:");
        stringBuilder.append(isApply_enhance());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{apply_rotate:");
        stringBuilder.append(isApply_rotate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{keep_original:");
        stringBuilder.append(isKeep_original());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{manual_override_crop:");
        stringBuilder.append(isManual_override_crop());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{manual_override_enhance:");
        stringBuilder.append(isManual_override_enhance());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{manual_override_rotate:");
        stringBuilder.append(isManual_override_rotate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{api_version_edits:");
        stringBuilder.append(getApi_version_edits());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{api_version_rank:");
        stringBuilder.append(getApi_version_rank());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{api_version_tags:");
        stringBuilder.append(getApi_version_tags());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{indexed:");
        stringBuilder.append(isIndexed());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{hasAddress:");
        stringBuilder.append(isHasAddress());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thoroughfare:");
        stringBuilder.append(getThoroughfare());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{locality:");
        stringBuilder.append(getLocality());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{adminArea:");
        stringBuilder.append(getAdminArea());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{postalCode:");
        stringBuilder.append(getPostalCode());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{featureName:");
        stringBuilder.append(getFeatureName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{countryCode:");
        stringBuilder.append(getCountryCode());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Identity comes from where the row lives, not from what it holds: realm path, table name and
     * row index, combined with the usual 17 and 31 multipliers. Two proxies on the same row hash
     * the same, and changing a field does not change the hash.
     */
    @Override
    public int hashCode() {
        // realm and row must both be set, or NullPointerException is thrown here or on the next
        // line.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        // A null path or table name adds 0 instead of throwing.
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits by XOR-ing its two halves. For index 5 the high half
        // is 0, so the term is 5. For index 2^32 + 5 the high half is 1, and the result is 1 ^ 5 =
        // 4.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Uses the same three inputs as hashCode, so proxies that are equal always have equal hashes.
     * Field values are never compared: two different rows holding identical data are not equal.
     */
    @Override
    @SuppressWarnings("all")
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same runtime class, so a plain Media never equals a
        // MediaRealmProxy, whatever its data.
        if (o == null || getClass() != o.getClass()) return false;

        MediaRealmProxy aMedia = (MediaRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aMedia.realm.getPath();
        // Two null paths count as equal, while a null path and a non-null path do not.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aMedia.row.getTable().getName();
        // Same null-tolerant comparison as for the realm path, applied to the table names.
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The row index is compared last because the same index in a different table or realm
        // refers to a different row.
        if (row.getIndex() != aMedia.row.getIndex()) return false;

        return true;
    }

}
