// Stand-in for the StreamBase server API: one row of values that follows a schema.
package com.streambase.sb;

import java.text.MessageFormat;

/**
 * The values of one row. Each field holds a value of its schema type, or null.
 */
public class Tuple {

	private final Schema mySchema;
	private final Object[] myValues;

	Tuple(Schema schema) {
		mySchema = schema;
		myValues = new Object[schema.getFieldCount()];
	}

	public Schema getSchema() {
		return mySchema;
	}

	public void setString(int field, String value) {
		set(field, DataType.STRING, value);
	}

	public void setInt(int field, int value) {
		set(field, DataType.INT, value);
	}

	public void setLong(int field, long value) {
		set(field, DataType.LONG, value);
	}

	public void setDouble(int field, double value) {
		set(field, DataType.DOUBLE, value);
	}

	public void setTimestamp(int field, Timestamp value) {
		set(field, DataType.TIMESTAMP, value);
	}

	public void setNull(int field) {
		myValues[field] = null;
	}

	/**
	 * The value of a string field (null when the field is null).
	 */
	public String getString(int field) {
		checkType(field, DataType.STRING);
		return (String) myValues[field];
	}

	/**
	 * The value of any field, boxed, or null.
	 */
	public Object getField(int field) {
		return myValues[field];
	}

	/**
	 * The values in field order, joined by the delimiter; a null field shows as "null".
	 */
	public String toDelimitedString(char delimiter) {
		StringBuilder text = new StringBuilder();
		for (int index = 0; index < myValues.length; ++index) {
			if (index > 0) {
				text.append(delimiter);
			}
			text.append(myValues[index]);
		}
		return text.toString();
	}

	private void set(int field, DataType type, Object value) {
		checkType(field, type);
		myValues[field] = value;
	}

	private void checkType(int field, DataType type) {
		Schema.Field schemaField = mySchema.getField(field);
		if (schemaField.getDataType() != type) {
			throw new IllegalArgumentException(MessageFormat.format("Field {0} ({1}) is of type {2}, not {3}",
					String.valueOf(field), schemaField.getName(), schemaField.getDataType(), type));
		}
	}
}
