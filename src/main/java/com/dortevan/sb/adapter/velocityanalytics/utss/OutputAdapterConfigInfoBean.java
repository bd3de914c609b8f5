package com.dortevan.sb.adapter.velocityanalytics.utss;

import com.streambase.sb.DataType;
import com.dortevan.sb.adapter.velocityanalytics.utsswriter.ConfigInfoBean;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Output Adapter config bean for UTSS output adapter.
class OutputAdapterConfigInfoBean extends ConfigInfoBean {

    // Map of String types used in flex record files to Streambase data types
    static Map<String, DataType> myStreambaseTypeMap;

    static {
        // Add a map entry for all data types supported by UTSS output adapter
        myStreambaseTypeMap = createSbTypeMap();
    }

    // Creates a map of String types used in flex record files to StreamBase data types.
    private static Map<String, DataType> createSbTypeMap() {
        Map<String, DataType> map = new HashMap<String, DataType>();

        map.put("t_double", DataType.DOUBLE);
        // Float values widen to DOUBLE without loss. Unsigned 32-bit values go to LONG because
        // their top value, 4294967295, is above Integer.MAX_VALUE (2147483647).
        map.put("t_float", DataType.DOUBLE);
        map.put("t_u64", DataType.LONG);
        map.put("t_u32", DataType.LONG);
        map.put("t_s32", DataType.INT);
        map.put("t_string", DataType.STRING);
        map.put("t_VHTime", DataType.LONG);

        return map;
    }

    // Getter for StreamBase Data Type
    final DataType getStreambaseDataType(String vhayuStringType) {
        // Returns null for any type string not in the map. Matching is case-sensitive, so
        // "t_vhtime" gives null while "t_VHTime" gives LONG.
        return myStreambaseTypeMap.get(vhayuStringType);
    }

    // Getter for SQL Data Type
    final int getSQLDataType(DataType sbType) {
        // Any type not listed below, including null, falls through to Types.OTHER.
        int sqlType = Types.OTHER;

        if (sbType == DataType.DOUBLE) {
            sqlType = Types.DOUBLE;
        } else if (sbType == DataType.LONG) {
            sqlType = Types.BIGINT;
        } else if (sbType == DataType.INT) {
            sqlType = Types.INTEGER;
        } else if (sbType == DataType.STRING) {
            sqlType = Types.VARCHAR;
        }

        return sqlType;
    }

   // All input ports mapped to a schema index
    private List<SchemaPortInfo> mySchemaPortInfoList;

    // Getter for a collection of input ports mapped to a specified schema
    final List<SchemaPortInfo> getSchemaPortInfoList(String schemaName) {
        // Returns null, not an empty list, when no port is mapped to the name, so callers must
        // check for null.
        List<SchemaPortInfo> schemaPortInfoList = null;

        // The list must have been set through setSchemaPortInfoList first, or this throws a
        // NullPointerException.
        int nPorts = mySchemaPortInfoList.size();
        for (int port = 0; port < nPorts; port++) {
            SchemaPortInfo schemaPortInfo = mySchemaPortInfoList.get(port);

            if (schemaPortInfo.getSchemaName().equals(schemaName)) {
                if (schemaPortInfoList == null) {
                    schemaPortInfoList = new ArrayList<SchemaPortInfo>();
                }

                schemaPortInfoList.add(schemaPortInfo);
            }
        }

        return schemaPortInfoList;
    }

    // Setter for port to schema index collection
    final void setSchemaPortInfoList(List<SchemaPortInfo> schemaPortInfoList) {
        mySchemaPortInfoList = schemaPortInfoList;
    }

    // Getter for schema port index
    final SchemaPortInfo getSchemaPortInfo(int port) {
        // Lookup is by list position. This matches the port number because the reader adds ports
        // in order from 0 to nPorts-1.
        return mySchemaPortInfoList.get(port);
    }

    // Statistics port data output time interval
    private int myStatsOutInterval;

    // Stats port data time interval
    final void setStatsOutInterval(int time) {
        myStatsOutInterval = time;
    }

    // Stats port data time interval
    final int getStatsOutInterval() {
        return myStatsOutInterval;
    }

}
