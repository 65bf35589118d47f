package ixnofen.camera.photo.gallery.index;

/**
 * A plain name and type pair held by TableSchema.
 */
class Column {
	ColumnType2 type;
	String name;
	
	Column(ColumnType2 type, String name) {
		this.type = type;
		this.name = name;
	}

}
