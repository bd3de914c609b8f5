package com.dortevan.sb.adapter.velocityanalytics.utsswriter;

import java.util.List;

//
// This class maintains record level information
//
public class RecordInfo
{
  //
  // Class private variable containing record name
  //
  private String myRecordName;
  //
  // Class private variable containing field information
  //
  private List<FieldInfo> myFieldInfoList;
  //
  // Class private variable containing symbol field index
  //
  private int mySymbolFieldIndex;

  //
  // This is class constructor
  //
  public RecordInfo(String recordName, List<FieldInfo> fieldInfoList)
  {
    myRecordName = recordName;
    myFieldInfoList = fieldInfoList;
    // Without an explicit index, the symbol field index is 0, the first entry of the field list.
    mySymbolFieldIndex = 0;
  }

  //
  // This is class constructor with symbolFieldIndex
  //
  public RecordInfo(String recordName, List<FieldInfo> fieldInfoList, int symbolFieldIndex)
  {
    myRecordName = recordName;
    myFieldInfoList = fieldInfoList;
    // The index is not checked against the list size, and the list is kept by reference rather
    // than copied.
    mySymbolFieldIndex = symbolFieldIndex;
  }

  //
  // This method returns record name
  //
  public final String getRecordName()
  {
    return myRecordName;
  }

  //
  // This method returns field list related to this record
  //
  public final List<FieldInfo> getFieldInfoList()
  {
    return myFieldInfoList;
  }

  //
  // This method returns symbol field index
  //
  public final int getSymbolFieldIndex()
  {
    return mySymbolFieldIndex;
  }
}
