/*
 * Describes the configurable properties of UTSSOutputAdapter to the StreamBase framework by
 * returning one descriptor per property. Each descriptor pairs a property name of
 * UTSSOutputAdapter with a display name, a description and a tab placement given by a UIHints
 * object. Descriptors marked optional() may be left unset, while the rest carry no such mark. The
 * two resource-file descriptors name their getter and setter methods explicitly, and the log level
 * descriptor is bound to the Operator.LogLevel enum.
 */
package com.dortevan.sb.adapter.velocityanalytics.utss;

import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.streambase.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.streambase.sb.operator.parameter.SBPropertyDescriptor;
import com.streambase.sb.operator.parameter.SBSimpleBeanInfo;
import com.streambase.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Custom property descriptors for this operator.
 */
public class UTSSOutputAdapterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Builds a new array and new UIHints objects on each call, so nothing is shared between calls.
     * The method declares IntrospectionException, so a descriptor that fails to build ends the
     * call instead of being dropped from the array.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each tab hint is created once and reused by every descriptor placed on that tab. A tab's
        // label is therefore written in only one place, and every property on that tab uses the
        // same label. Eleven descriptors, from ConnectOnStartup through LogLevel, use this tab.
        UIHints adapterPropTab = UIHints.create().setTab("Adapter Properties");
        // Only the PortToFRDefMapping descriptor uses this tab.
        UIHints portTab = UIHints.create().setTab("Port Management");
        // Nine descriptors use this tab, from UTSSRecoveryLog through StatsInterval.
        UIHints advancedPropTab = UIHints.create().setTab("Advanced Properties");

        // Holds 21 descriptors. Five are marked optional: ConnectOnStartup, ControlPortEnable,
        // StatsPortEnable, LogLevel and UTSSRecoveryLog. LogLevel uses JavaEnumPropertyDescriptor,
        // so its values come from the Operator.LogLevel constants. The PortToFRDefMapping format,
        // port<Number>=<Flex Record Definition Name>, matches what
        // OutputAdapterConfigInfoReader.parseFile reads. parseFile splits each entry at its first
        // '=' and trims both sides, so "port0 = COSP" assigns schema name COSP to port 0. It
        // numbers ports from port0, throws if an entry lacks '=', and throws if a port has two
        // entries or none.
        SBPropertyDescriptor d[] = {

                new SBPropertyDescriptor("ConnectOnStartup", UTSSOutputAdapter.class).optional()
                        .displayName("Connect On Startup")
                        .setUIHints(adapterPropTab)
                        .description("Enable connection to Search Engine on start up"),

                new SBPropertyDescriptor("ControlPortEnable", UTSSOutputAdapter.class).optional()
                        .displayName("Enable Control Port")
                        .setUIHints(adapterPropTab)
                        .description("Enables a control input port that can enable or disable a port. "
                                + "The status port is enabled if control port is enabled"),

                new SBPropertyDescriptor("StatsPortEnable", UTSSOutputAdapter.class).optional()
                        .displayName("Enable Statistics Port")
                        .setUIHints(adapterPropTab)
                        .description("Enables a statistics output port"),

                new SBPropertyDescriptor("PortNum", UTSSOutputAdapter.class)
                        .displayName("Number of Input Ports")
                        .setUIHints(adapterPropTab)
                        .description("Number of input ports excluding the control port if it is enabled"),

                new SBPropertyDescriptor("Url", UTSSOutputAdapter.class)
                        .displayName("JDBC URL")
                        .setUIHints(adapterPropTab)
                        .description("JDBC connection URL"),

                new SBPropertyDescriptor("User", UTSSOutputAdapter.class)
                        .displayName("User Name")
                        .setUIHints(adapterPropTab)
                        .description("Database user name"),

                new SBPropertyDescriptor("Password", UTSSOutputAdapter.class)
                        .displayName("Password")
                        .setUIHints(adapterPropTab)
                        .description("Database password"),

                new SBPropertyDescriptor("UTSSPath", UTSSOutputAdapter.class)
                        .displayName("UTSS Path")
                        .setUIHints(adapterPropTab)
                        .description("UTSS path on the machine where Search Engine is running"),

                new SBPropertyDescriptor("UTSSName", UTSSOutputAdapter.class)
                        .displayName("UTSS Name")
                        .setUIHints(adapterPropTab)
                        .description("UTSS name"),

                new ResourceFilePropertyDescriptor("VhayuFlexRecFile", UTSSOutputAdapter.class, "getVhayuFlexRecFile", "setVhayuFlexRecFile")
                        .displayName("Flex Record XML File")
                        .setUIHints(adapterPropTab)
                        .description("Path to the flex record xml file"),

                 new JavaEnumPropertyDescriptor("LogLevel", UTSSOutputAdapter.class, Operator.LogLevel.class).optional()
                         .displayName("Log Level")
                         .setUIHints(adapterPropTab)
                         .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value"),

                new SBPropertyDescriptor("UTSSRecoveryLog", UTSSOutputAdapter.class).optional()
                        .displayName("UTSS Recovery Log")
                        .setUIHints(advancedPropTab)
                        .description("Enable or disable recovery log"),

                new SBPropertyDescriptor("CompressionLevel", UTSSOutputAdapter.class)
                        .displayName("UTSS Compression Level")
                        .setUIHints(advancedPropTab)
                        .description("Sets the compression level for UTSS"),

                new SBPropertyDescriptor("UTSSBackupInterval", UTSSOutputAdapter.class)
                        .displayName("UTSS Backup Interval")
                        .setUIHints(advancedPropTab)
                        .description("Set the UTSS backup interval time (minutes)"),

                new SBPropertyDescriptor("BatchSize", UTSSOutputAdapter.class)
                        .displayName("Batch Size")
                        .setUIHints(advancedPropTab)
                        .description("Batch size for JDBC prepared statement"),

                new SBPropertyDescriptor("FlushInterval", UTSSOutputAdapter.class)
                        .displayName("Flush Interval")
                        .setUIHints(advancedPropTab)
                        .description("Maximum time interval in milli seconds between consecutive data writes"),

                new SBPropertyDescriptor("SQLConnections", UTSSOutputAdapter.class)
                        .displayName("Connections")
                        .setUIHints(advancedPropTab)
                        .description("Number of database connections"),

                new SBPropertyDescriptor("ReconnectInterval", UTSSOutputAdapter.class)
                        .displayName("Reconnect Interval")
                        .setUIHints(advancedPropTab)
                        .description("Time interval in milli seconds between consecutive connection validation checks. "
                                + "Reconnection is activated when connection to the Search Engine is lost"),

                new SBPropertyDescriptor("ConnectionRetries", UTSSOutputAdapter.class)
                        .displayName("Connection Retries")
                        .setUIHints(advancedPropTab)
                        .description("Number of connection retries (0 or -ve for unlimited). "
                                + "When this numer is reached, automatic reconnection is stopped"),

                new SBPropertyDescriptor("StatsInterval", UTSSOutputAdapter.class)
                        .displayName("Statistics Interval")
                        .setUIHints(advancedPropTab)
                        .description("Time interval in milli seconds between consecutive statistics output data"),

                 new ResourceFilePropertyDescriptor("PortToFRDefMapping",
                                 UTSSOutputAdapter.class, "getPortToFRDefMapping", "setPortToFRDefMapping")
                         .displayName("Port to Flex Record Mapping")
                         .setUIHints(portTab)
                         .description("Port to Flex record definition name mapping. "
                                 + "Mapping is specified as port<Number>=<Flex Record Definition Name>")
        };
        // Returns the array exactly as built, with the descriptors in the order they are declared
        // above.
        return d;
    }
}
