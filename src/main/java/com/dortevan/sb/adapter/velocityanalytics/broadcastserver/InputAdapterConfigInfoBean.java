/*
 * Holds adapter configuration on top of ConfigInfoBean. Two class-wide tables translate a type
 * name string into a VhDataType and into the StreamBase DataType used for that field. Per-instance
 * fields keep the schema-to-port lookups, the tuple queue size, the statistics interval and the
 * time formats. The tables are filled once at class load, and the schema lookups need their
 * setters to run first.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.streambase.sb.DataType;
import com.dortevan.reliablemulticast.ConfigInfoBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InputAdapterConfigInfoBean extends ConfigInfoBean {

    static Map<String, VhDataType> myVhayuTypeMap = createVhTypeMap();

    static Map<String,DataType> myStreambaseTypeMap = createSbTypeMap();

    private static Map<String, VhDataType> createVhTypeMap() 
    {
        final Map<String, VhDataType> map = new HashMap<String, VhDataType>();

        map.put("t_double", VhDataType.t_double);
        map.put("t_float", VhDataType.t_float);
        map.put("t_u64", VhDataType.t_u64);
        map.put("t_u32", VhDataType.t_u32);
        map.put("t_s32", VhDataType.t_s32);
        map.put("t_string", VhDataType.t_string);
        map.put("t_VHTime", VhDataType.t_VHTime);

        return map;
    }

    /**
     * Both tables use the same seven keys. t_float is widened to DOUBLE, and unsigned t_u32 goes
     * to LONG because its range exceeds a 32-bit int, while signed t_s32 stays INT. t_VHTime is
     * carried as LONG.
     */
    private static Map<String,DataType> createSbTypeMap()
    {
        final Map<String,DataType> map = new HashMap<String,DataType>();

        map.put("t_double", DataType.DOUBLE);
        map.put("t_float", DataType.DOUBLE);
        map.put("t_u64", DataType.LONG);
        map.put("t_u32", DataType.LONG);
        map.put("t_s32", DataType.INT);
        map.put("t_string", DataType.STRING);
        map.put("t_VHTime", DataType.LONG);

        return map;
    }

    /**
     * Returns null for any string outside the seven keys, as HashMap.get does, and
     * getStreambaseDataType behaves the same way.
     */
    final VhDataType getVhayuDataType(final String vhayuStringType)
    {
        return myVhayuTypeMap.get(vhayuStringType);
    }

    final DataType getStreambaseDataType(final String vhayuStringType)
    {
        return myStreambaseTypeMap.get(vhayuStringType);
    }

    private Map<String, SchemaPortInfo> mySchemaPortInfoMap;

    private List<SchemaPortInfo> mySchemaPortInfoList;

    final void setPortSchemaInfoMapping(final Map<String, SchemaPortInfo> schemaPortMap) 
    {
        this.mySchemaPortInfoMap = schemaPortMap;
    }

    /**
     * Looks up by schema name. setPortSchemaInfoMapping must have been called first, because until
     * then the map field is null.
     */
    final SchemaPortInfo getSchemaPortInfo(final String schemaName) 
    {
        return this.mySchemaPortInfoMap.get(schemaName);
    }

    final void setSchemaPortInfoList(final List<SchemaPortInfo> schemaPortInfoList) {
        this.mySchemaPortInfoList = schemaPortInfoList;
    }

    /**
     * Looks up by zero-based list position, and a port outside 0 to size-1 makes List.get throw
     * IndexOutOfBoundsException.
     */
    final SchemaPortInfo getSchemaPortInfo(final int port) 
    {

        return this.mySchemaPortInfoList.get(port);
    }

    /**
     * Defaults to 500000. The setter stores any value unchanged, including zero or a negative
     * number.
     */
    private int myTuplesQueueSize = 500000;

    final void setTupleQueueSize(final int queueSize) 
    {
        this.myTuplesQueueSize = queueSize;
    }

    final int getTupleQueueSize() 
    {
        return this.myTuplesQueueSize;
    }

    private int myStatsOutInterval = 5 * 1000;

    final void setStatsOutInterval(final int time) 
    {
        this.myStatsOutInterval = time;
    }

    final int getStatsOutInterval() 
    {
        return this.myStatsOutInterval;
    }

    /**
     * Has no default and stays null until it is set, unlike the two output formats below, which
     * start at SBTIMESTAMP.
     */
    private InputExchangeTimeFormat myInExchangeTimeFormat;

    private ReceiveTimeFormat myOutReceiveTimeFormat = ReceiveTimeFormat.SBTIMESTAMP;
    private ExchangeTimeFormat myOutExchangeTimeFormat = ExchangeTimeFormat.SBTIMESTAMP;

    final void setReceiveTimeFormat(final ReceiveTimeFormat format) 
    {
        this.myOutReceiveTimeFormat = format;
    }

    final ReceiveTimeFormat getReceiveTimeFormat() 
    {
        return this.myOutReceiveTimeFormat;
    }

    final void setExchangeTimeFormat(final ExchangeTimeFormat format) 
    {
        this.myOutExchangeTimeFormat = format;
    }

    final ExchangeTimeFormat getExchangeTimeFormat() 
    {
        return this.myOutExchangeTimeFormat;
    }

    final void setInputExchangeTimeFormat(final InputExchangeTimeFormat format) 
    {
        this.myInExchangeTimeFormat = format;
    }

    final InputExchangeTimeFormat getInputExchangeTimeFormat() 
    {
        return this.myInExchangeTimeFormat;
    }

}
