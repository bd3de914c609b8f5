/*
 * Holds one field's name, VhDataType and value index, set through the constructor or one at a time
 * through setters.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

class FieldInfo {
    private String myFieldName;
    private VhDataType myFieldType;
    private int myFieldValueIndex;

    /**
     * Leaves the name null, the type t_NOTYPE and the index -1 until the setters below fill them
     * in.
     */
    FieldInfo() {
        this.myFieldType = VhDataType.t_NOTYPE;
        this.myFieldValueIndex = -1;
    }

    /**
     * Stores the arguments as given, with no checks, so a null name or type and any index are all
     * accepted.
     */
    FieldInfo(final String fieldName,final VhDataType fieldType, final int fieldValueIndex) {
        this.myFieldName = fieldName;
        this.myFieldType = fieldType;
        this.myFieldValueIndex = fieldValueIndex;
    }

    final void setFieldName(final String fieldName) {
        this.myFieldName = fieldName;
    }

    final void setFieldType(final VhDataType vhDataType) {
        this.myFieldType = vhDataType;
    }

    final void setFieldValueIndex(final int fieldValueIndex) {
        this.myFieldValueIndex = fieldValueIndex;
    }

    final String getFieldName() {
        return this.myFieldName;
    }

    final VhDataType getFieldType() {
        return this.myFieldType;
    }

    final int getFieldValueIndex() {
        return this.myFieldValueIndex;
    }
}
