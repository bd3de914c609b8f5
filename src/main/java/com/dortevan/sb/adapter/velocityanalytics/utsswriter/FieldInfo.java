package com.dortevan.sb.adapter.velocityanalytics.utsswriter;

//
// This class maintains field related information
//
public class FieldInfo
{
  //
  // Class private variable containing field name
  //
  private String myFieldName;
  //
  // Class private variable containing the type of the field
  //
  private int myFieldType;

  //
  // This is class constructor
  //
  public FieldInfo(String fieldName, int fieldType)
  {
    // Both values are kept as given. The type code is not checked, and a null name is accepted.
    myFieldName = fieldName;
    myFieldType = fieldType;
  }

  //
  // This method returns field name
  //
  public final String getFieldName()
  {
    return myFieldName;
  }

  //
  // This method returns field type
  //
  public final int getFieldType()
  {
    return myFieldType;
  }
}
