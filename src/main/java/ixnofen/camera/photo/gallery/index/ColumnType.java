/*
 * Names the SQL column types and converts them to and from the keywords used in table definitions.
 */
package ixnofen.camera.photo.gallery.index;

enum ColumnType {
	TEXT, INTEGER, REAL, BLOB;
	
	public String toString() {
		String str = "TEXT";
		switch (this) {
		case TEXT:
			str = "TEXT";
			break;
		case INTEGER:
			str = "INTEGER";
			break;
		case REAL:
			str = "REAL";
			break;
		case BLOB:
			str = "BLOB";
			break;
		}
		
		return str;
	}
	
	/**
	 * Case is ignored, so "integer" gives INTEGER; any unrecognised name falls back to TEXT.
	 */
	public static ColumnType fromName(String name) {
		String n = name.toUpperCase();
		ColumnType t = TEXT;
		if (n.equals("TEXT")) {
			t = TEXT;
		} else if (n.equals("INTEGER")) {
			t = INTEGER;
		} else if (n.equals("REAL")) {
			t = REAL;
		} else if (n.equals("BLOB")) {
			t = BLOB;
		}
		
		return t;
	}
}
