/*
 * Holds one output port's setup: the port index, the Flex Record definition name, the field list
 * parsed from its mapping entry, and the schema built later from the XML definition, which is set
 * after the other three.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.streambase.sb.Schema;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Class which handles the port to Schema information
 */

class SchemaPortInfo
{
  /**
   * Empty when the mapping names no fields, in which case getSchema appends header and definition
   * fields to this same list.
   */
  private List <FieldInfo> myFieldInfoList;
  private String mySchemaName;
  private int myPort;
  private Schema mySchema;
  /**
   * Starts false; unlike the other fields, its reads and writes are atomic.
   */
  private AtomicBoolean myDisablePortFlag =  new AtomicBoolean (false);

  final void setSchemaName (String schemaName)
  {
    mySchemaName = schemaName;
  }
  final String getSchemaName ()
  {
    return mySchemaName;
  }

  final void setFieldInfoList (List <FieldInfo> list)
  {
    myFieldInfoList = list;
  }

  final List<FieldInfo> getFieldInfoList ()
  {
    return myFieldInfoList;
  }

  final void setSchema (Schema schema)
  {
    mySchema = schema;
  }

  final Schema getSchema ()
  {
    return mySchema;
  }

  final void setPort (int port)
  {
    myPort = port;
  }

  final int getPort ()
  {
    return myPort;
  }

  final void setDisablePort (boolean flag)
  {
    myDisablePortFlag.set (flag);
  }

  final boolean getDisablePort ()
  {
    return myDisablePortFlag.get ();
  }
}
