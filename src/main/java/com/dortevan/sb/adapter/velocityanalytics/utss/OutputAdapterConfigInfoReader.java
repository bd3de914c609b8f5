package com.dortevan.sb.adapter.velocityanalytics.utss;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.ResourceNotFoundException;
import com.streambase.sb.util.Xml;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Configuration data reader using XML documents
class OutputAdapterConfigInfoReader {

    // Pattern for fixing field names
    private static final Pattern nameFixPattern = Pattern.compile("[- \t]");

    // Reference to the operator
    private Operator myOperator;

    // OutputAdapterConfigInfoBean
    private OutputAdapterConfigInfoBean myOutputAdapterConfigInfoBean;

    // Constructor
    OutputAdapterConfigInfoReader(Operator operator, OutputAdapterConfigInfoBean configInfoBean) {
        myOperator = operator;
        myOutputAdapterConfigInfoBean = configInfoBean;
    }

    // Parse flex record file and create StreamBase schema for every flex record
    void parseFile(String[] portToFRDefMapping, String xmlFileResourceName, int nPorts) throws Exception {
        // Prepare the list of schemas
        List<SchemaPortInfo> schemaPortInfoList = new ArrayList<SchemaPortInfo>();

        // The list is handed to the bean before it is filled. If parsing throws, the bean keeps
        // the partly filled list.
        myOutputAdapterConfigInfoBean.setSchemaPortInfoList(schemaPortInfoList);

        InputStream xmlInputStream = null;

        try {
            xmlInputStream = myOperator.getResourceContents(xmlFileResourceName);
        } catch (ResourceNotFoundException e) {
            // The cause is not passed on, so only these messages show whether the file was missing
            // or unreadable.
            throw new StreamBaseException("Flex Record file path is invalid");
        } catch (StreamBaseException e) {
            throw new StreamBaseException("Unable to read the Flex Record file ");
        }

        try {
            // Processing port and schema mapping
            for (int index = 0; index < nPorts; index++) {
                String portValue = null;
                // Port keys are zero-based, "port0" to "port{nPorts-1}". Entries naming any other
                // port, such as "port5" when nPorts is 3, are ignored.
                String portKey = "port" + index;

                for (int pIndex = 0; pIndex < portToFRDefMapping.length; pIndex++) {
                    String portToFR = portToFRDefMapping[pIndex];

                    // Processing port to flex record definition name mapping (port1 = COSP etc)
                    int pos = portToFR.indexOf('=');
                    // Every entry is checked again on each port pass. A malformed entry fails even if
                    // it names an unused port, but nothing is checked when nPorts is 0.
                    if (pos < 0) {
                        throw new StreamBaseException(MessageFormat.format("Port to Flex record mapping syntax is wrong in {0}", portToFR));
                    }

                    // The split is at the first '=' only, and both sides are trimmed, so "port1 =
                    // COSP" matches "port1" with value "COSP".
                    String portName  = portToFR.substring(0, pos).trim();

                    if (portName.equals(portKey)) {
                        if (portValue != null) {
                            throw new StreamBaseException(MessageFormat.format("Duplicate entry for port{0}", index));
                        }

                        portValue = portToFR.substring(pos + 1).trim();
                    }
                }

                // Throw exception if there is no entry for a port
                if (portValue == null || portValue.length() == 0) {
                    // An entry such as "port0=" also ends up here, because its value is empty.
                    throw new StreamBaseException(MessageFormat.format("Schema missing for port{0}", index));
                }

                SchemaPortInfo sPortInfo = new SchemaPortInfo();

                sPortInfo.setPort(index);
                sPortInfo.setSchemaName(portValue);
                schemaPortInfoList.add(sPortInfo);
            }

            // Build a DOM tree from the XML input stream.
            Document doc = Xml.parse(xmlInputStream);
            // Each top-level element must be an FRDict tag, or parsing stops with an exception; a
            // doctype, comment or processing instruction is skipped.
            NodeList nodeList = doc.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                // Parse each of the FRDefs in the flex record file.
                Node node = nodeList.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Xml.expectTag((Element) node, "FRDict");

                for (Element element : Xml.findAllElements((Element) node, "FRDef")) {
                    // Parse name of the flex record definition.
                    String schemaName = Xml.attribute(element, "name");
                    SchemaPortInfo schemaPortInfo = null;

                    // One FRDef can serve several ports, and each matching port gets its own Schema.
                    // If two FRDefs share a name, the later one overwrites the earlier schema.
                    for (int j = 0; j < schemaPortInfoList.size(); j++) {
                        if(schemaPortInfoList.get(j).getSchemaName().equals(schemaName)) {
                            schemaPortInfo = schemaPortInfoList.get(j);

                            // The StreamBase field list used to prepare the schema for the FR definition.
                            List<Schema.Field> fields = new ArrayList<Schema.Field>();

                            // Add symbol field
                            fields.add(Schema.createField(myOutputAdapterConfigInfoBean.getStreambaseDataType("t_string"), "SYMBOL"));
                            // Add tick time field
                            fields.add(Schema.createField(myOutputAdapterConfigInfoBean.getStreambaseDataType("t_VHTime"), "TICKTIME"));

                            // SYMBOL and TICKTIME are always the first two fields. A flex record field
                            // named SYMBOL or TICKTIME is therefore rejected as a duplicate.
                            for (Element fieldElement : Xml.findAllElements(element, "field")) {
                                // Parse the field name.
                                String fieldName = Xml.attribute(fieldElement, "name").trim();

                                // Type.
                                String vhayuType = Xml.attribute(fieldElement, "type").trim();
                                DataType sbType = myOutputAdapterConfigInfoBean.getStreambaseDataType(vhayuType);

                                // Reject types that have no StreamBase mapping
                                if (sbType == null) {
                                    throw new StreamBaseException(MessageFormat.format("Unknown type {0} for field {1} in schema {2}",
                                            vhayuType, fieldName, schemaName));
                                }

                                // Transform the field name into a valid StreamBase field name, and
                                // ensure this is not a duplicate field within this FR
                                String translatedName = translateVhayuName(fieldName);
                                // Duplicates are checked on translated names, so "a-b" and "a b"
                                // collide because both become "a_b".
                                boolean duplicate = false;
                                for (Schema.Field field : fields) {
                                    duplicate |= field.getName().equals(translatedName);
                                }
                                if (duplicate) {
                                    throw new StreamBaseException(MessageFormat.format("Duplicate field name {0}", fieldName));
                                }

                                fields.add(Schema.createField(sbType, translatedName));
                            }

                            Schema schema = new Schema(null, fields);

                            // Schema for the operator
                            schemaPortInfo.setSchema(schema);
                        }
                    }
                }
            }
        } finally {
            xmlInputStream.close();
        }

        // Complete the schema check before proceeding
        for (int i = 0; i < nPorts; i++) {
            // Only mapped ports are checked. FRDef entries that no port refers to are never turned
            // into schemas and cause no error.
            SchemaPortInfo schemaPortInfo = schemaPortInfoList.get(i);

            if (schemaPortInfo.getSchema() == null) {
                throw new StreamBaseException(MessageFormat.format("Missing schema for port{0}", i));
            }
        }
    }

    // Replaces dashes, spaces and tabs in a field name with underscores
    final String translateVhayuName(String name) {
        Matcher matcher = nameFixPattern.matcher(name);
        return matcher.replaceAll("_");
    }
}
