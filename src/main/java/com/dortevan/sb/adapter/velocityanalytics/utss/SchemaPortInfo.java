package com.dortevan.sb.adapter.velocityanalytics.utss;

import com.streambase.sb.Schema;

import java.util.concurrent.atomic.AtomicBoolean;

//Class for schema and port number mapping to managing multiple schemas
class SchemaPortInfo {

    private String mySchemaName;

    private Schema mySchema;

    /**
     * Zero-based port index, as set by the reader.
     */
    private int myPort;

    /**
     * Held in an AtomicBoolean so that a change made by one thread is seen by other threads
     * reading the flag.
     */
    private AtomicBoolean myDisablePortFlag;

    // Constructor
    SchemaPortInfo() {
        // Every port starts enabled.
        myDisablePortFlag = new AtomicBoolean(false);
    }

    // Setter for schema name
    void setSchemaName(String schemaName) {
        mySchemaName = schemaName;
    }

    // Getter for schema name
    String getSchemaName() {
        return mySchemaName;
    }

    // Setter for Schema
    void setSchema(Schema schema) {
        mySchema = schema;
    }

    // Getter for Schema
    Schema getSchema() {
        return mySchema;
    }

    // Setter for port
    void setPort(int port) {
        myPort = port;
    }

    // Getter for port
    int getPort() {
        return myPort;
    }

    // Setter for disable port flag
    void setDisablePort(boolean flag) {
        myDisablePortFlag.set(flag);
    }

    // Getter for disable port flag
    boolean getDisablePort() {
        return myDisablePortFlag.get();
    }
}
