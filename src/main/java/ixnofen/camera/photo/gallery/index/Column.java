/*
 * Pairs a column's SQL type with its name, one entry per schema column.
 */
package ixnofen.camera.photo.gallery.index;

class Column {
	ColumnType type;
	String name;
	
	Column(ColumnType type, String name) {
		this.type = type;
		this.name = name;
	}

}
