package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.ResourceNotFoundException;
import com.streambase.sb.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Parses the input configuration XML file and validate the file against the field names in the parameters 
 *  port to Flex record name mapping and valid field names for a given feed.
 *  Prepares schema and port information for each port map.
 */

class InputAdapterConfigInfoReader
{
  /** Pattern to replace the vhayu field names to schema field name 
   */
  private static final Pattern nameFixPattern = Pattern.compile("[- \t]"); //$NON-NLS-1$

  private Operator myOperator;
  private InputAdapterConfigInfoBean myConfigInfoBean;

  InputAdapterConfigInfoReader (Operator operator, InputAdapterConfigInfoBean bean)
  {
  	myOperator = operator;
  	myConfigInfoBean = bean;
  }

  /**
   * Reads the Flex Record definition resource and fills the bean in two steps. The per-port list
   * is stored before the XML is read, because the XML step adds each port's schema to those same
   * SchemaPortInfo objects. Fails unless there is exactly one definition for each of the portCount
   * ports.
   */
  void parseFile (String[] frDefMap, String frDefNameFile, int portCount) throws Exception
  {
    InputStream frDefIs = null;
    try
    {
      frDefIs = myOperator.getResourceContents (frDefNameFile);
    }
    catch (ResourceNotFoundException e)
    {
      throw new StreamBaseException ("Flex Record file path is invalid");
    }
    catch (StreamBaseException e)
    {
      throw new StreamBaseException ("Unable to read the Flex Record file");
    }
    Map<String, SchemaPortInfo> pinfoMap;
    try
    {
      // prepare SchemaPortInfo from port to FR def mapping
      List<SchemaPortInfo> schemaPortMap = getSchemaPortInfoList (frDefMap, portCount);
      // There must be exactly one entry for each port, 0 to portCount-1.
      if (schemaPortMap == null || schemaPortMap.size () != portCount)
        throw new StreamBaseException (MessageFormat.format ("Missing definition name - number of ports is {0}, number of FR definitions is {1}" //$NON-NLS-1$
          , portCount, schemaPortMap.size ()));

      myConfigInfoBean.setSchemaPortInfoList (schemaPortMap);
      // prepare SchemaPortInfo from the detail XML file
      pinfoMap = getSchemaPortInfoMapping (frDefIs, schemaPortMap);
    }
    finally
    {
      frDefIs.close();
    }
    // validate the FR definition names and port map names
    if (pinfoMap == null || pinfoMap.size () != portCount)
      throw new StreamBaseException (MessageFormat.format ("Missing schema - number of ports is {0}, number of schemas is {1}" //$NON-NLS-1$
        , portCount, pinfoMap.size ()));

    myConfigInfoBean.setPortSchemaInfoMapping (pinfoMap);
  }

  /** Search the FR Definition information for information given in the port to FR def mapping and 
   *  validates the XML file FR def contents
   * @param is  xml stream to be parsed
   * @param schemaPortInfoList List of port to FR def information in the parameters
   * @return Mapping of FR def names and SchemaPortInfo 
   * @throws IOException
   * @throws StreamBaseException
   */
  private Map<String, SchemaPortInfo> getSchemaPortInfoMapping (InputStream is
  	, List<SchemaPortInfo> schemaPortInfoList) throws IOException, StreamBaseException
  {
    Document doc = Xml.parse (is);
    String defName;
    SchemaPortInfo sPort;
    Map<String, SchemaPortInfo> schemaPortInfoMap = new HashMap<String, SchemaPortInfo> ();
    // Each top-level element must be an FRDict tag; a doctype, comment or processing instruction
    // is skipped.
    NodeList nodeList = doc.getChildNodes ();
    Element defElem;
    for (int i = 0; i < nodeList.getLength (); ++i)
    {
      Node node = nodeList.item (i);
      if (node.getNodeType () != Node.ELEMENT_NODE)
        continue;
      defElem = (Element) node;
      Xml.expectTag (defElem, "FRDict"); //$NON-NLS-1$
      for (Element child : Xml.findAllElements (defElem, "FRDef")) //$NON-NLS-1$
      {
        defName = Xml.attribute (child, "name"); //$NON-NLS-1$
        // An FRDef without a name attribute is ignored.
        if (defName == null)
          continue;

        sPort = null;
        // check if the names matches with FR def names in the parameters
        for (int j = 0; j < schemaPortInfoList.size (); ++j)
        {
          if (schemaPortInfoList.get (j).getSchemaName ().equals (defName))
          {
            sPort = schemaPortInfoList.get (j);
            break;
          }
        }
        // Definitions that no port names are skipped, so they are never checked for duplicates or
        // valid fields.
        if (sPort == null)
          continue;

        // check for duplicate entries in the XML file with SchemaPortInfo
        if (schemaPortInfoMap.containsKey (defName))
          throw new StreamBaseException (MessageFormat.format ("Duplicate schema name {0}", defName)); //$NON-NLS-1$

        List<FieldInfo> fieldInfoList = sPort.getFieldInfoList ();
        // get the field details of FR def and prepare Schema object
        List<Element> fieldNodes = Xml.findAllElements (child, "field"); //$NON-NLS-1$
        if (fieldNodes == null || fieldNodes.isEmpty ())
          throw new StreamBaseException (MessageFormat.format ("No fields present for schema {0}", defName)); //$NON-NLS-1$

        // The field list is passed in so getSchema can fill it in place. Here it is the port's own
        // list.
        Schema schema = getSchema (defName, fieldNodes, fieldInfoList);
        if (schema == null || schema.getFieldCount () == 0)
          throw new StreamBaseException (MessageFormat.format ("Invalid schema {0} for port{1} ", defName, sPort.getPort ())); //$NON-NLS-1$

        // set the schema
        sPort.setSchema (schema);
        schemaPortInfoMap.put (defName, sPort);
      }
    }
    return schemaPortInfoMap;
  }

  /** Prepares Schema object for FR def for a given port
   * @param fRDefName FR Definition name
   * @param elementList List of fields presents in the FR definition in XML file
   * @param fieldInfoList list of fields to be read from the XML file for the FRDef name
   * @return Schema for the FR definition
   * @throws StreamBaseException
   */
  private Schema getSchema (String fRDefName, List<Element> elementList
  	, List<FieldInfo> fieldInfoList) throws StreamBaseException
  {
  	// create the header fields for the schema
    int fieldCount = fieldInfoList.size ();
    int totalFieldCount = elementList.size ();
    int jj;
    List<Schema.Field> fieldList = new ArrayList<Schema.Field> ();
    // Stays STRING if no case matches.
    DataType recvType = DataType.STRING;
    switch (myConfigInfoBean.getReceiveTimeFormat())
    {
	case VHTIME:
	  recvType = DataType.LONG;
	  break;
	case SBTIMESTAMP:
	  recvType = DataType.TIMESTAMP;
	  break;
	case ASCII_GMT:
	case ASCII_LOCAL:
	  recvType = DataType.STRING;
	  break;
	case SERIALTIME:
	  recvType = DataType.INT;
      }

    // Stays LONG if no case matches.
    DataType exchType = DataType.LONG;
    switch (myConfigInfoBean.getExchangeTimeFormat ())
    {
      case ASCII_GMT:
      case ASCII_LOCAL:
        exchType = DataType.STRING;
        break;
      case VHTIME:
	exchType = DataType.LONG;
	break;
      case SERIALTIME:
	exchType = DataType.INT;
	break;
      case SBTIMESTAMP:
	exchType = DataType.TIMESTAMP;
	break;
    }
    int ii;
    FieldInfo fInfo = null;
    String fieldName, vhayuType;
    // With no field list, all eight header fields are added and registered, in this order.
    if (fieldCount == 0)
    {
      fieldList.add (Schema.createField (recvType, "recvTime"));
      fieldList.add (Schema.createField (DataType.STRING, "recordType"));
      fieldList.add (Schema.createField (DataType.STRING, "symbol"));
      fieldList.add (Schema.createField (DataType.STRING, "defName"));
      fieldList.add (Schema.createField (DataType.STRING, "reserved"));
      fieldList.add (Schema.createField (DataType.LONG, "seqNum"));
      fieldList.add (Schema.createField (exchType, "exchTime"));
      fieldList.add (Schema.createField (DataType.INT, "subType"));
      fieldInfoList.add (new FieldInfo ("recvTime", VhDataType.t_string, 0));
      fieldInfoList.add (new FieldInfo ("recordType", VhDataType.t_string, 2));
      fieldInfoList.add (new FieldInfo ("symbol", VhDataType.t_string, 3));
      fieldInfoList.add (new FieldInfo ("defName", VhDataType.t_string, 4));
      fieldInfoList.add (new FieldInfo ("reserved", VhDataType.t_string, 5));
      fieldInfoList.add (new FieldInfo ("seqNum", VhDataType.t_u64, 6));
      fieldInfoList.add (new FieldInfo ("exchTime", VhDataType.t_VHTime, 7));
      fieldInfoList.add (new FieldInfo ("subType", VhDataType.t_s32, 8));
    }
    // prepare field details for FR info fields - either all the fields of the FR definition
    // or the fields specified in the parameter input fields; without a field list a single
    // pass reads every field of the FR definition
    int passCount = (fieldCount > 0) ? fieldCount : 1;
    // With a field list, one pass runs per requested name, in the order the mapping gives, so the
    // schema follows that order. Header names match without regard to case and never search the
    // XML.
    for (ii = 0; ii < passCount; ++ii)
    {
      if (fieldCount > 0)
      {
      	fInfo = fieldInfoList.get (ii); 
      	String headerName = fInfo.getFieldName(); 
        if (headerName.equalsIgnoreCase ("recvTime"))
        {
          fieldList.add (Schema.createField (recvType, "recvTime"));
          fInfo.setFieldType (VhDataType.t_string);
          fInfo.setFieldValueIndex (0);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("recordType"))
        {
	  fieldList.add (Schema.createField (DataType.STRING, "recordType"));
          fInfo.setFieldType (VhDataType.t_string);
          fInfo.setFieldValueIndex (2);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("symbol"))
        {
          fieldList.add (Schema.createField (DataType.STRING, "symbol"));
          fInfo.setFieldType (VhDataType.t_string);
          fInfo.setFieldValueIndex (3);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("defName"))
        {
          fieldList.add (Schema.createField (DataType.STRING, "defName"));
          fInfo.setFieldType (VhDataType.t_string);
          fInfo.setFieldValueIndex (4);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("reserved"))
        {
          fieldList.add (Schema.createField (DataType.STRING, "reserved"));
          fInfo.setFieldType (VhDataType.t_string);
          fInfo.setFieldValueIndex (5);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("seqNum"))
        {
          fieldList.add (Schema.createField (DataType.LONG, "seqNum"));
          fInfo.setFieldType (VhDataType.t_s64);
          fInfo.setFieldValueIndex (6);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("exchTime"))
        {
          fieldList.add (Schema.createField (exchType, "exchTime"));
          fInfo.setFieldType (VhDataType.t_VHTime);
          fInfo.setFieldValueIndex (7);
          continue;
        }
        else if (headerName.equalsIgnoreCase ("subType"))
        {
          fieldList.add (Schema.createField (DataType.INT, "subType"));
          fInfo.setFieldType (VhDataType.t_s32);
          fInfo.setFieldValueIndex (8);
          continue;
        }
      }

	for (jj = 0; jj < totalFieldCount; ++jj)
        {
          Element child = elementList.get (jj);
          fieldName = Xml.attribute (child, "name"); //$NON-NLS-1$
          vhayuType = Xml.attribute (child, "type"); //$NON-NLS-1$
          if (fieldCount > 0)
          {
            // Names match without regard to case. The first matching element wins because of the
            // break below.
            if (!fieldName.equalsIgnoreCase (fInfo.getFieldName ()))
              continue;
	  }
          else {
            // fieldCount is 0
            fInfo = new FieldInfo ();
            fInfo.setFieldName (fieldName);
            fieldInfoList.add (fInfo);
          }

          DataType schemaDataType = myConfigInfoBean.getStreambaseDataType (vhayuType);
          if (schemaDataType == null)
            throw new StreamBaseException (MessageFormat.format ("Unknown type {0} for field {1} in schema {2}" //$NON-NLS-1$
            	, vhayuType, fieldName, fRDefName));

		  // Compares the translated name with every field so far, header fields included. So "Bid
		  // Price" and "Bid_Price" collide, and so does an XML field named "symbol" when there is
		  // no field list.
		  for (Schema.Field field : fieldList)
		  {
		    if (field.getName ().equals (translateVhayuName (fieldName)))
		  	  throw new StreamBaseException (MessageFormat.format ("Duplicate field name {0}", fieldName)); //$NON-NLS-1$
		  }

		  // set the field data type and the position of the field in the message,
          // the values follow the header values
		  fInfo.setFieldType (myConfigInfoBean.getVhayuDataType (vhayuType));
		  fInfo.setFieldValueIndex (jj + 9);
          fieldList.add (Schema.createField (schemaDataType, translateVhayuName (fieldName)));
		  if (fieldCount > 0)
            break;
        }	// end loop for field names
        // With no field list there is a single pass, and a missing field cannot happen.
        if (fieldCount == 0)
          continue;

        // jj reaches totalFieldCount only when no element matched, because a match breaks out
        // early.
        if (jj == totalFieldCount)
          throw new StreamBaseException (MessageFormat.format ("Non existent field {0} for schema {1}" //$NON-NLS-1$
          	, fInfo.getFieldName (), fRDefName));
    } 

	return new Schema (null, fieldList);
  }

  /** Reads the port to FR def mapping and prepares the port to Schema information for each port
   * @param pToFrDefs Port to FRDef mapping
   * @param numPorts Number of ports
   * @return port to schema information list
   * @throws StreamBaseException
   */
  private List<SchemaPortInfo> getSchemaPortInfoList (String[] pToFrDefs, int numPorts)
    throws StreamBaseException
  {
    if (pToFrDefs == null || pToFrDefs.length < numPorts)
      throw new StreamBaseException ("Number of ports cannot be more than the number of port to Flex record name mappings"); //$NON-NLS-1$

    int portNum;
    List<SchemaPortInfo> schemaPortList = new ArrayList<SchemaPortInfo> ();
    String frMapping, port, portKey, portField = null;
    int equalPos;

    for (portNum = 0; portNum < numPorts; ++portNum)
    {
      portField = null;
      port = "port" + portNum; //$NON-NLS-1$
      for (int i = 0; i < pToFrDefs.length; ++i)
      {
        frMapping = pToFrDefs[i];
        equalPos = frMapping.indexOf ('=');
        if (equalPos < 0)
        {
          throw new StreamBaseException (
          	MessageFormat.format ("Port to Flex record mapping syntax is wrong in {0}", frMapping)); //$NON-NLS-1$
        }
        portKey = frMapping.substring (0, equalPos).trim ();
        // The key is compared after trimming and with case respected.
        if (portKey.equals (port))
        {
          if (portField != null)
            throw new StreamBaseException (MessageFormat.format ("Duplicate entry for port{0}", portNum)); //$NON-NLS-1$

          portField = frMapping.substring (equalPos + 1).trim ();
        }
      }

      if (portField == null || portField.length () == 0)
        throw new StreamBaseException (MessageFormat.format ("Schema missing for port{0}", portNum)); //$NON-NLS-1$

      String frDefName = portField;
      SchemaPortInfo sPort;
      List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo> ();
      FieldInfo fInfo;
      boolean symFieldFound = false;

      int openBracketPos = portField.indexOf ("("); //$NON-NLS-1$
      // An opening bracket at position 0 is not treated as a field list.
      if (openBracketPos > 0)
      {
        int closeBracketPos = portField.indexOf (")", openBracketPos + 1); //$NON-NLS-1$
        if (closeBracketPos < 1 || closeBracketPos < openBracketPos + 1)
          throw new StreamBaseException (MessageFormat.format ("Closing bracket missing or empty field name for Port {0}", portNum)); //$NON-NLS-1$

        // Nothing may follow the closing bracket.
        if (closeBracketPos != portField.length () - 1)
          throw new StreamBaseException (MessageFormat.format ("Invalid value for port{0}", portNum)); //$NON-NLS-1$

        frDefName = portField.substring (0, openBracketPos).trim ();
        String subField = portField.substring (openBracketPos + 1, closeBracketPos).trim ();
        // The limit -1 keeps trailing empty strings, so "a," and "a,,b" are rejected as empty
        // names below.
        String[] fieldList = subField.split (",", -1); //$NON-NLS-1$
        int fieldElements = fieldList.length;
        String fieldName;
        if (fieldElements == 0)
          throw new StreamBaseException (MessageFormat.format ("Empty field names for port{0}", portNum)); //$NON-NLS-1$

        for (int k = 0; k < fieldElements; ++k)
        {
          fInfo = new FieldInfo ();
          fieldName = fieldList[k].trim ();
          if (fieldName.length () == 0)
            throw new StreamBaseException (MessageFormat.format ("Empty field names for port{0}", portNum)); //$NON-NLS-1$

          if (fieldName.equalsIgnoreCase ("symbol")) //$NON-NLS-1$
          	symFieldFound = true;

          for (FieldInfo listedInfo : fieldInfoList)
          {
            if (listedInfo.getFieldName ().equalsIgnoreCase (fieldName))
              throw new StreamBaseException (MessageFormat.format ("Duplicate field name {0} for port{1}" //$NON-NLS-1$
              	, fieldName, portNum));
          }

          fInfo.setFieldName (fieldName);
          fieldInfoList.add (fInfo);
        } // end for loop for field names

        // Symbol is required only when a field list is given.
        if (!symFieldFound)
          throw new StreamBaseException (MessageFormat.format ("SYMBOL field is mandatory - port{0}", portNum)); //$NON-NLS-1$

      } // end if bracket position

      // Two ports may not map to the same definition name, because the XML step keys by name.
      for (int i = 0; i < schemaPortList.size (); ++i)
      {
        if (frDefName.equals (schemaPortList.get (i).getSchemaName ()))
        	throw new StreamBaseException (MessageFormat.format ("Duplicate schema name {0}", frDefName)); //$NON-NLS-1$
      }

      sPort = new SchemaPortInfo ();
      sPort.setFieldInfoList (fieldInfoList);
      sPort.setPort (portNum);
      sPort.setSchemaName (frDefName);
      schemaPortList.add (sPort);
    } // end loop for the number of ports
    return schemaPortList;
  }

  /** Replace the vhayu field names to schema field names
   * @param vhayuName Field Name in FR Definition
   * @return Schema field name
   */
  private String translateVhayuName (String vhayuName)
  {
  	Matcher matcher = nameFixPattern.matcher (vhayuName);
  	return matcher.replaceAll ("_"); //$NON-NLS-1$
  }  
} // end InputAdapterConfigInfoReader
