// Stand-in for the StreamBase server API: the field types a schema can hold.
package com.streambase.sb;

/**
 * The types of a schema field. The adapters compare them with ==.
 */
public enum DataType {
	DOUBLE, INT, LONG, STRING, TIMESTAMP
}
