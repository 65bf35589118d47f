/*
 * Holds an ordered list of typed columns and renders it into the pieces of SQL the index needs.
 * These are name lists, optionally prefixed or with some names left out, column definitions, and a
 * placeholder group. Every method walks the columns in the order they were added, and that keeps
 * insert columns, bind positions and trigger values aligned.
 */
package ixnofen.camera.photo.gallery.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ixnofen.camera.photo.gallery.util.CollectionJoiner;

public class TableSchema {
	private List<Column> columns = new ArrayList<Column>();
	
	public List<String> getColumnNames() {
		List<String> names = new ArrayList<String>();
		
		for (Column column : columns) {
			names.add(column.name);
		}
		
		return names;
	}
	
	public void addColumn(ColumnType type, String name) {
		columns.add(new Column(type, name));
	}
	
	public void addDefinitions(String... definitions) {
		for (String definition : definitions) {
			// Splits on a single space into name, then type: "timestamp INTEGER" passes, while a
			// doubled space or an added constraint gives more than two parts and throws;
			// definitions before the bad one stay added.
			String [] parts = definition.split(" ");
			if (parts.length != 2) {
				throw new IllegalArgumentException("Definition must be of the form 'fieldname TYPE'");
			}
			String type = parts[1];
			String name = parts[0];
			
			addColumn(ColumnType.fromName(type), name);
		}
	}
	
	public String joinNames() {
		return joinNames("");
	}

	public String joinNamesExcept(String prefix, String exceptName) {
		return joinNamesExcept(prefix, Collections.singleton(exceptName));
	}
	
	public String joinNamesExcept(String prefix, Collection<String> exceptNames) {
		List<String> names = new ArrayList<String>();
		
		for (Column column : columns) {
			if (!exceptNames.contains(column.name)) {
				// With prefix "new." this yields "new.location, new.thoroughfare, ..." for use
				// inside a trigger.
				names.add(prefix + column.name);
			}
		}
		
		return CollectionJoiner.join(", ", names);
	}

	public String joinNames(String prefix) {
		return joinNamesExcept(prefix, Collections.<String>emptyList());
	}
	
	public String joinDefinitions() {
		return joinDefinitionsExcept(Collections.<String>emptyList());
	}
	
	public String joinDefinitionsExcept(String exceptName) {
		return joinDefinitionsExcept(Collections.singletonList(exceptName));
	}

	public String joinDefinitionsExcept(Collection<String> exceptNames) {
		List<String> items = new ArrayList<String>();
		for (Column column : columns) {
			if (!exceptNames.contains(column.name)) {
				items.add(column.name + " " + column.type);
			}
		}
		
		return CollectionJoiner.join(", ", items);
	}
	
	/**
	 * Writes one "?" per column, separated by commas: the 12 columns defined by
	 * PhotoDatabaseHelper give "(?, ?, ..., ?)" with 12 marks.
	 */
	public String placeholders() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("(");
		
		boolean first = true;
		for (int i = 0; i < columns.size(); i++) {
			if (first) {
				first = false;
			} else {
				buffer.append(", ");
			}
			buffer.append("?");
		}
		
		buffer.append(")");
		
		return buffer.toString();
	}
}
