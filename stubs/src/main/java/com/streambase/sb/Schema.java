// Stand-in for the StreamBase server API: the ordered, typed fields of a tuple.
package com.streambase.sb;

import java.util.List;

/**
 * An ordered list of named, typed fields.
 */
public class Schema {

	private final String myName;
	private final Field[] myFields;

	/**
	 * @param name the schema's name, may be null
	 * @param fields the fields in order
	 */
	public Schema(String name, List<Field> fields) {
		myName = name;
		myFields = fields.toArray(new Field[0]);
	}

	public static Field createField(DataType type, String name) {
		return new Field(name, type);
	}

	public String getName() {
		return myName;
	}

	public int getFieldCount() {
		return myFields.length;
	}

	public Field getField(int index) {
		return myFields[index];
	}

	public Field[] getFields() {
		return myFields.clone();
	}

	/**
	 * A new tuple of this schema with every field null.
	 */
	public Tuple createTuple() {
		return new Tuple(this);
	}

	/**
	 * One field of a schema: a name and a type.
	 */
	public static class Field {

		private final String myName;
		private final DataType myDataType;

		private Field(String name, DataType dataType) {
			myName = name;
			myDataType = dataType;
		}

		public String getName() {
			return myName;
		}

		public DataType getDataType() {
			return myDataType;
		}
	}
}
