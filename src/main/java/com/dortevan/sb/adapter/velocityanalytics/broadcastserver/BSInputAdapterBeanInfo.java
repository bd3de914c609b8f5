/*
 * Describes to the StreamBase tooling the eighteen configurable properties of BSInputAdapter and
 * groups them onto three property tabs. getPropertyDescriptorsChecked builds one descriptor per
 * property, each bound by name to BSInputAdapter, and returns them as an array. Descriptors marked
 * optional() may be left unset, and the rest are required. The enum-backed descriptors take their
 * choices from ReceiveTimeFormat, ExchangeTimeFormat and Operator.LogLevel, and the two
 * resource-file descriptors name their getter and setter explicitly.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.streambase.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.streambase.sb.operator.parameter.SBPropertyDescriptor;
import com.streambase.sb.operator.parameter.SBSimpleBeanInfo;
import com.streambase.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * The name pairs this class with BSInputAdapter under the JavaBeans BeanInfo naming rule, which is
 * the class name plus the BeanInfo suffix.
 */
public class BSInputAdapterBeanInfo extends SBSimpleBeanInfo 
{
    /**
     * Builds a new array on each call. IntrospectionException can arise while a descriptor binds
     * its property name to accessors on BSInputAdapter, so renaming an accessor there means
     * changing the matching name string here.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
    {
        // A descriptor's tab is chosen by the UIHints instance it shares with the others. The Port
        // Management hints are used only by the last descriptor.
        final UIHints adapterPropsTabHints = UIHints.create().setTab("Adapter Properties");
        final UIHints portMgmtTabHints = UIHints.create().setTab("Port Management");
        // Advanced Properties holds six required numeric settings: the socket buffer size, the
        // back-channel retry time-out, the feed handler count, the packet buffer and tuple queue
        // limits (0 means unlimited, per their descriptions), and the statistics interval.
        final UIHints advancedTabHints = UIHints.create().setTab("Advanced Properties");

        // Properties are listed in array order. The first eleven go to Adapter Properties. Of
        // those, ConnectOnStartup, ControlPortEnable, StatsPortEnable and the three enum selectors
        // are optional, while the port count, the local and multicast addresses, the multicast
        // port and the flex record file must be given.
        final SBPropertyDescriptor[] properties = {
                    new SBPropertyDescriptor("ConnectOnStartup",BSInputAdapter.class).optional()
                         .displayName("Connect On Startup").setUIHints(adapterPropsTabHints).description("Enable connection to Broadcast Server on start up"),
            new SBPropertyDescriptor("ControlPortEnable",BSInputAdapter.class).optional()
                         .displayName("Enable Control Port").setUIHints(adapterPropsTabHints).description("Enables a control input port that can enable or disable a port. The status port is also enabled if control port is enabled"),
                         new SBPropertyDescriptor("StatsPortEnable",BSInputAdapter.class).optional()
                         .displayName("Enable Statistics Port").setUIHints(adapterPropsTabHints).description("Enables a statistics output port"),
                         new SBPropertyDescriptor("PortNum",BSInputAdapter.class)
                         .displayName("Number of Output Ports").setUIHints(adapterPropsTabHints).description("Number of output ports excluding the statistics and the status ports"),
                         new SBPropertyDescriptor("LocalIP",BSInputAdapter.class)
                         .displayName("Local IP").setUIHints(adapterPropsTabHints).description("IP of the local machine"),
                         new SBPropertyDescriptor("MulticastIP",BSInputAdapter.class)
                         .displayName("Multicast IP").setUIHints(adapterPropsTabHints).description("Group IP of the multicast"),
                         new SBPropertyDescriptor("MulticastPort",BSInputAdapter.class)
                         .displayName("Multicast Port").setUIHints(adapterPropsTabHints).description("Multicast port"),
                         new ResourceFilePropertyDescriptor("VhayuFlexRecFile",BSInputAdapter.class, "getVhayuFlexRecFile", "setVhayuFlexRecFile")
                         .displayName("Flex Record XML File").setUIHints(adapterPropsTabHints).description("Path to the flex record xml file"),
                         new JavaEnumPropertyDescriptor("ReceiveTimeFormat",BSInputAdapter.class,ReceiveTimeFormat.class).optional()
                         .displayName("ReceiveTime Format").setUIHints(adapterPropsTabHints).description("Sets the time format for ReceiveTime. The ReceiveTime will be emitted in the selected format from the BS Input Adapter."),
                         new JavaEnumPropertyDescriptor("ExchangeTimeFormat",BSInputAdapter.class,ExchangeTimeFormat.class).optional()
                         .displayName("ExchangeTime Format").setUIHints(adapterPropsTabHints).description("Sets the time format of ExchangeTime. The ExchangeTime will be emitted in the selected format from the BS Input Adapter."),
                         new JavaEnumPropertyDescriptor("LogLevel",BSInputAdapter.class,Operator.LogLevel.class).optional()
                         .displayName("Log Level").setUIHints(adapterPropsTabHints)
                         .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value"),

                         new SBPropertyDescriptor("MulticastSocketBufferSize",BSInputAdapter.class)
                         .displayName("Multicast Socket Buffer Size").setUIHints(advancedTabHints).description("Multicast receive socket buffer size in bytes"),
                         new SBPropertyDescriptor("BackChannelRetryTimeOut",BSInputAdapter.class)
                         .displayName("Back Channel Retry Time-out").setUIHints(advancedTabHints).description("Back channel retry time out in milli seconds"),
                         new SBPropertyDescriptor("FeedHandlers",BSInputAdapter.class)
                         .displayName("Feed Handlers").setUIHints(advancedTabHints).description("Number of feed processors"),
                         new SBPropertyDescriptor("MaxPacketBufferSize",BSInputAdapter.class)
                         .displayName("Max Packet Buffer Size").setUIHints(advancedTabHints).description("Maximum number of packets (0 for unlimited) in the packet buffer"),
                         new SBPropertyDescriptor("MaxTupleQueueSize",BSInputAdapter.class)
                         .displayName("Max Tuple Queue Size").setUIHints(advancedTabHints).description("Maximum number of tuples (0 for unlimited) in the tuple queue"),
                         new SBPropertyDescriptor("StatsInterval",BSInputAdapter.class)
                         .displayName("Statistics Interval").setUIHints(advancedTabHints).description("Time interval in milli seconds between consecutive statistics output data"),


            new ResourceFilePropertyDescriptor("PortToFRDefMapping",BSInputAdapter.class, "getPortToFRDefMapping", "setPortToFRDefMapping")
                         .displayName("Port to Flex Record Mapping").setUIHints(portMgmtTabHints).description("Port to Flex record definition name mapping. Mapping is specified as port<Number>=<Flex Record Definition Name>")
        };
        return properties;
    }
}
