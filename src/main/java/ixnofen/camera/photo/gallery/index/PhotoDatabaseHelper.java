/*
 * Creates the SQLite file that holds the photo search index. It has a plain photos table keyed by
 * id and an FTS4 table that uses photos as its external content. Triggers on photos keep the
 * full-text table in step, so other code writes only to photos. All SQL is built from the one
 * static schema, which also drives the insert statement in PhotoIndex.
 */
package ixnofen.camera.photo.gallery.index;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PhotoDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Static fields initialise in textual order, so the block filling the schema must stay above
	 * the SQL strings built from it; below them, those strings would see no columns.
	 */
	static TableSchema schema = new TableSchema();

	static {
		schema.addDefinitions("id TEXT", "location TEXT", "thoroughfare TEXT", "locality TEXT", "adminArea TEXT", "postalCode TEXT",
				"featureName TEXT", "countryCode TEXT", "tags TEXT", "timestamp INTEGER", "eventTitle TEXT",
				"classTags TEXT");
	}

	private static String databaseName = "pfts";
	private static int databaseVersion = 1;

	static String photosTable = "photos";
    static String ftsTable = "photos_fts";
    
    /**
     * content= makes photos_fts read its column values from photos by rowid instead of storing its
     * own copy.
     */
    private static String createFtsTableSql = String.format("CREATE VIRTUAL TABLE %s USING fts4(content=\"%s\", " + schema.joinDefinitions() + ");", ftsTable, photosTable);
    private static String createPhotosTableSql = String.format("CREATE TABLE %s (id TEXT NOT NULL CONSTRAINT photos_pk PRIMARY KEY, " + schema.joinDefinitionsExcept("id") + ");", photosTable);
	private static String updateTriggerSql = "CREATE TRIGGER data_bu BEFORE UPDATE ON photos BEGIN\n  DELETE FROM photos_fts WHERE docid=old.rowid;\nEND;";
    private static String deleteTriggerSql = "CREATE TRIGGER data_bd BEFORE DELETE ON photos BEGIN\n  DELETE FROM photos_fts WHERE docid=old.rowid;\nEND;";
    /**
     * After each update or insert, the new row is added to the full-text table with docid equal to
     * its rowid, and then 'rebuild' re-creates the whole full-text index from the photos table.
     */
    private static String afterUpdateTriggerSql = String.format("CREATE TRIGGER data_au AFTER UPDATE ON photos BEGIN\n  INSERT INTO photos_fts(docid, %s) VALUES(new.rowid, %s);\n  INSERT INTO photos_fts(photos_fts) VALUES('rebuild');\nEND;", schema.joinNamesExcept("", "id"), schema.joinNamesExcept("new.", "id"));
	private static String afterInsertTriggerSql = String.format("CREATE TRIGGER data_ad AFTER INSERT ON photos BEGIN\n  INSERT INTO photos_fts(docid, %s) VALUES(new.rowid, %s);\n  INSERT INTO photos_fts(photos_fts) VALUES('rebuild');\nEND;", schema.joinNamesExcept("", "id"), schema.joinNamesExcept("new.", "id"));
	
	private static String dropPhotosSql = "DROP TABLE IF EXISTS photos;";
	private static String dropFtsSql = "DROP TABLE IF EXISTS photos_fts;";
	
	public PhotoDatabaseHelper(Context context) {
		super(context, PhotoDatabaseHelper.databaseName, null, PhotoDatabaseHelper.databaseVersion);
	}

	public void onOpen(SQLiteDatabase db) {
	}
	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createFtsTableSql);
		db.execSQL(createPhotosTableSql);
		db.execSQL(updateTriggerSql);
		db.execSQL(deleteTriggerSql);
		db.execSQL(afterUpdateTriggerSql);
		db.execSQL(afterInsertTriggerSql);
	}

	/**
	 * Any version change drops both tables, which also drops their triggers, and recreates them
	 * empty, so every indexed row is lost.
	 */
	public void onUpgrade(SQLiteDatabase db, int from, int to) {
		db.execSQL(dropPhotosSql);
		db.execSQL(dropFtsSql);
		onCreate(db);
	}

}
