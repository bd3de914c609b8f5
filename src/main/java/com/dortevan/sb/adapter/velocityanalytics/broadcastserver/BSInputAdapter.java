/*
 * StreamBase input adapter that receives multicast feed records through a MulticastReceiver, turns
 * each record into a tuple for the data output port mapped to its record name, and emits those
 * tuples from its own thread. typecheck checks the parameters and copies them into an
 * InputAdapterConfigInfoBean. It then parses the flex record file into per-port schemas and adds
 * the optional statistics and status ports. init must follow it, because init reads that bean.
 * Receiver threads call processFeedTokens, which converts tokens by the port schema and pushes
 * port-tuple pairs onto a shared concurrent queue that can be bounded by a counter. run drains
 * that queue on the adapter thread and periodically emits receiver statistics, while processTuple
 * handles text commands from the optional control port that enable or disable ports and connect,
 * disconnect or query the receiver.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Timestamp;
import com.streambase.sb.Tuple;
import com.streambase.sb.adapter.InputAdapter;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.PortCounts;
import com.streambase.sb.operator.TypecheckException;
import com.dortevan.reliablemulticast.MulticastReceiver;
import com.dortevan.reliablemulticast.MulticastReceiverStats;
import com.dortevan.reliablemulticast.ProcessFeedInfo;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Implements ProcessFeedInfo so the receiver created in init can hand each parsed record back to
 * this instance, and Runnable so init can register the output loop.
 */
public class BSInputAdapter extends InputAdapter implements Parameterizable, Runnable, ProcessFeedInfo {

	public static final long serialVersionUID = 1296123702985L;
	/**
	 * The same logger is handed to the config bean in validateAndSetValues, so receiver-side
	 * logging follows the level set in init.
	 */
	private Logger myLogger = getLogger();
	private MulticastReceiver myMulticastRec;
	/**
	 * Filled by receiver threads in processFeedTokens and drained only by fillAndOutputTuple; each
	 * entry carries its destination port with the tuple.
	 */
	private ConcurrentLinkedQueue<TupleInfo> myTupleQueue;
	private InputAdapterConfigInfoBean myConfigInfo;
	private MulticastReceiverStats myMulticastRecStats;

	/**
	 * Output port indexes of the statistics and status ports, assigned in typecheck and read by
	 * fillAndOutputTuple and the status command.
	 */
	private int myStatsPort;
	private int myStatusPort;

	/**
	 * Counters shared between receiver threads and the output loop; myTupleQueueSize is only
	 * maintained while myMaxTupleQueueSize is positive.
	 */
	private AtomicInteger myTupleMissOnQOverflowCount;
	private AtomicInteger myTotalTuplesSentOut;
	private AtomicInteger myTupleQueueSize;

	// Parameters
	private InputExchangeTimeFormat myInExchangeTimeFormat;
	private ReceiveTimeFormat myOutReceiveTimeFormat;
	private ExchangeTimeFormat myOutExchangeTimeFormat;
	private Operator.LogLevel myLogLevel;
	/**
	 * One entry per data port in the form portN=RecordName, checked against a pattern in
	 * validateAndSetValues and passed to the config reader.
	 */
	private String myPortToFRDefMappings[];

	private boolean myConnectOnStartup;

	private boolean myControlPortEnable;
	private boolean myStatsPortEnable;

	private String myVhayuFlexRecFile;
	private String myLocalIP;
	private String myMulticastIP;

	private int myNumOfPorts;
	private boolean myRecvTimeInGMTFlag;
	private boolean myExchTimeInGMTFlag;
	private int myMulticastPort;
	private int myMulticastSocketBufferSize;

	private int myBackChannelRetryTimeOut;
	private int myFeedHandlers;
	private int myMaxPacketBufferSize;
	/**
	 * Zero leaves the tuple queue unbounded; a positive value caps queued tuples, and records
	 * arriving at the cap are counted as misses and discarded.
	 */
	private int myMaxTupleQueueSize;
	private int myStatsInterval;

	/**
	 * One converter per feed handler index, selected by the threadNum the receiver passes to
	 * processFeedTokens.
	 */
	private Utility myUtility[];

	/**
	 * The Constructor creates an adapter instance.
	 */
	public BSInputAdapter() throws Exception {

		// Default values: the empty IPs make typecheck fail until both addresses are set, while a
		// zero packet buffer size and a zero tuple queue size pass validation, the latter leaving
		// the queue unbounded.
		setConnectOnStartup(true);
		setControlPortEnable(false);
		setStatsPortEnable(false);

		setLocalIP("");
		setMulticastIP("");
		setMulticastPort(56000);
		setRecvTimeInGMTEnable(false);
		setExchTimeInGMTEnable(false);

		setMulticastSocketBufferSize(1048576);
		setBackChannelRetryTimeOut(500);
		setMaxPacketBufferSize(0);
		setMaxTupleQueueSize(0);
		setFeedHandlers(5);

		setStatsInterval(5000);

		setPortNum(1);
		setInputExchangeTimeFormat(InputExchangeTimeFormat.VHTimeFormat);
		setReceiveTimeFormat(ReceiveTimeFormat.SBTIMESTAMP);
		setExchangeTimeFormat(ExchangeTimeFormat.SBTIMESTAMP);
		setLogLevel(LogLevel.INFO);

		// Port hints cover only the data ports; getPortCounts adds the control, statistics and
		// status ports from their flags.
		setPortHints(0, getPortNum());

		setDisplayName("TIBCO StreamBase Input Adapter for Velocity Analytics Broadcast Server");
		setShortDisplayName("Velocity Analytics Broadcast Server");

		// -1 marks both ports as unassigned until typecheck sets them.
		myStatsPort = -1;
		myStatusPort = -1;
	}

	/**
	 * Validates the parameters, parses the flex record definitions and sets
	 * the output schemas of the data, statistics and status ports.
	 * 
	 * @throws TypecheckException
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// Validation runs first because it builds the config bean the reader is given; a failure
		// in either step is logged and rethrown as a TypecheckException with the same message.
		try {
			// Validate and set parameter values
			validateAndSetValues();
			// Parse the configuration file specified in the
			// 'VhayuFlexRecFile'
			// parameter.
			InputAdapterConfigInfoReader inputAdapterConfigReader = new InputAdapterConfigInfoReader(this, myConfigInfo);
			inputAdapterConfigReader.parseFile(getPortToFRDefMapping(), getVhayuFlexRecFile(), getPortNum());
		} catch (Exception e) {
			myLogger.error(e.getMessage());
			throw new TypecheckException(e.getMessage());
		}

		int nPorts = getPortNum();
		SchemaPortInfo schemaPortInfo;
		Schema schema = null;

		// Each data port index gets the schema the reader stored for it in the config bean.
		for (int index = 0; index < nPorts; ++index) {
			schemaPortInfo = myConfigInfo.getSchemaPortInfo(index);
			setOutputSchema(index, schemaPortInfo.getSchema());
		}

		// The statistics port follows the data ports, so with 3 data ports it is port 3. Its
		// schema has one LONG field per receiver statistic, named by that statistic's message,
		// then the two adapter counters last; fillAndOutputTuple fills the fields in the same
		// order.
		if (getStatsPortEnable()) {
			myStatsPort = nPorts;
			List<Schema.Field> fields = new ArrayList<Schema.Field>();

			int fieldIndex = 0;
			int fieldCount = MulticastReceiverStats.getStatSize();
			for (; fieldIndex < fieldCount; ++fieldIndex) {
				fields.add(Schema.createField(DataType.LONG, MulticastReceiverStats.getStatMessage(fieldIndex)));
			}
			fields.add(Schema.createField(DataType.LONG, "TupleMissOnQOverflow"));
			fields.add(Schema.createField(DataType.LONG, "TotalTuplesSentOut"));
			schema = new Schema(null, fields);
			setOutputSchema(myStatsPort, schema);
		}

		if (getControlPortEnable()) {
			// The status port goes after the statistics port when that exists, otherwise right
			// after the data ports: 3 data ports with statistics give status port 4, and without
			// statistics give 3.
			myStatusPort = (myStatsPort >= 0 ? (myStatsPort + 1) : nPorts);
			requireInputPortCount(1);
			schema = getInputSchema(0);
			// The control input must be a single string field named command, with case ignored;
			// processTuple reads field 0 as the whole command line.
			if (schema == null || schema.getFieldCount() != 1 || schema.getField(0).getDataType() != DataType.STRING) {
				throw new TypecheckException("Invalid input schema for control port. It must have exactly one string field.");
			}

			if (!schema.getField(0).getName().equalsIgnoreCase("command")) {
				throw new TypecheckException("Field name for control port must be 'command'");
			}

			List<Schema.Field> statusPortFields = new ArrayList<Schema.Field>();
			statusPortFields.add(0, Schema.createField(DataType.STRING, "Description"));
			statusPortFields.add(1, Schema.createField(DataType.STRING, "Status"));
			schema = new Schema(null, statusPortFields);
			setOutputSchema(myStatusPort, schema);
		} else {
			// Without a control port no connect command can arrive, and init only starts the
			// receiver when Connect On Startup is set, so the adapter would never receive data.
			if (!getConnectOnStartup()) {
				throw new TypecheckException("'Connect On Startup' must be enabled if 'Control Port' is disabled");
			}
		}
	}

	/**
	 * Logs the values copied into the config bean at debug level; init calls it after applying the
	 * log level.
	 */
	private void printConfig() {
		myLogger.debug("Printing configuration settings ... ");
		myLogger.debug(MessageFormat.format("localip = {0}", myConfigInfo.getLocalIP()));
		myLogger.debug(MessageFormat.format("multicastip = {0}", myConfigInfo.getMulticastIP()));
		myLogger.debug(MessageFormat.format("multicastport = {0}", myConfigInfo.getMulticastPort()));
		myLogger.debug(MessageFormat.format("multicastsocketbuffersize = {0}", myConfigInfo.getMulticastSocketBuffSize()));
		myLogger.debug(MessageFormat.format("backchannelretrytimeout = {0}", myConfigInfo.getBackChannelRetryTimeOut()));
		myLogger.debug(MessageFormat.format("feedhandlers = {0}", myConfigInfo.getFeedProcThreadCount()));
		myLogger.debug(MessageFormat.format("maxpacketbuffersize = {0}", myConfigInfo.getPacketHashMapSize()));
		myLogger.debug(MessageFormat.format("maxtuplequeuesize = {0}", myConfigInfo.getTupleQueueSize()));
		myLogger.debug(MessageFormat.format("statsinterval = {0}", myConfigInfo.getStatsOutInterval()));
	}

	/**
	 * Builds a fresh config bean and statistics object on every typecheck and copies each
	 * parameter after checking its range; the first bad value throws, so later values are not
	 * checked. Local and multicast IPs must be non-empty, the multicast port and socket buffer
	 * size must be positive, and the remaining numbers may be zero but not negative.
	 */
	private void validateAndSetValues() throws TypecheckException {

		myConfigInfo = new InputAdapterConfigInfoBean();
		myMulticastRecStats = new MulticastReceiverStats();

		myConfigInfo.setLogger(getLogger());
		myConfigInfo.setInputExchangeTimeFormat(getInputExchangeTimeFormat());
		myConfigInfo.setReceiveTimeFormat(getReceiveTimeFormat());
		myConfigInfo.setExchangeTimeFormat(getExchangeTimeFormat());

		if (getPortNum() <= 0) {
			throw new TypecheckException("Invalid number of ports");
		}

		if (getLocalIP() == null || getLocalIP().length() == 0) {
			throw new TypecheckException("Missing Local IP");
		} else {
			myConfigInfo.setLocalIP(getLocalIP());
		}

		if (getMulticastIP() == null || getMulticastIP().length() == 0) {
			throw new TypecheckException("Missing multicast IP");
		} else {
			myConfigInfo.setMulticastIP(getMulticastIP());
		}

		if (getMulticastPort() <= 0) {
			throw new TypecheckException("Invalid multicast port. It cannot be less than 0.");
		} else {
			myConfigInfo.setMulticastPort(getMulticastPort());
		}

		if (getMulticastSocketBufferSize() < 1) {
			throw new TypecheckException("Invalid multicast socket buffer size. It must be greater 0.");
		} else {
			myConfigInfo.setMulticastSocketBuffSize(getMulticastSocketBufferSize());
		}

		if (getBackChannelRetryTimeOut() < 0) {
			throw new TypecheckException("Invalid retry time-out. It cannot be negative.");
		} else {
			myConfigInfo.setBackChannelRetryTimeOut(getBackChannelRetryTimeOut());
		}

		if (getFeedHandlers() < 0) {
			throw new TypecheckException("Invalid number of feedHandlers. It cannot be negative.");
		} else {
			myConfigInfo.setFeedProcThreadCount(getFeedHandlers());
		}

		if (getMaxPacketBufferSize() < 0) {
			throw new TypecheckException("Invalid max packet buffer size. It cannot be negative.");
		} else {
			myConfigInfo.setPacketHashMapSize(getMaxPacketBufferSize());
		}

		if (getMaxTupleQueueSize() < 0) {
			throw new TypecheckException("Invalid max tuple queue size. It cannot be negative.");
		} else {
			myConfigInfo.setTupleQueueSize(getMaxTupleQueueSize());
		}

		if (getStatsInterval() < 0) {
			throw new TypecheckException("Invalid statistics interval. It cannot be negative.");
		} else {
			myConfigInfo.setStatsOutInterval(getStatsInterval());
		}

		String portToFRMappings[] = getPortToFRDefMapping();

		// At least one mapping per data port is required; surplus mappings pass this check.
		if (portToFRMappings.length < getPortNum()) {
			throw new TypecheckException("Number of port to flex record name mapping cannot be more than the number of ports");
		}

		// find() looks for the pattern anywhere in the entry, so "port0=Trade" passes while
		// "Trade" and "port0=" fail; every entry is checked, including surplus ones.
		Pattern pattern = Pattern.compile("port[0-9]=(.)+");
		Matcher matcher;
		String portToFRMapping;

		for (int index = 0; index < portToFRMappings.length; ++index) {
			portToFRMapping = portToFRMappings[index];
			matcher = pattern.matcher(portToFRMapping);
			if (!matcher.find()) {
				throw new TypecheckException(MessageFormat.format("Wrong syntax in port to flex record mapping - {0}. "
						+ "Ensure that no empty lines are present below the texts which are case sensitive. For example, port0=Trade", portToFRMapping));
			}
		}

		// The statistics object is shared with the receiver through the bean and read later by
		// fillAndOutputTuple.
		myConfigInfo.setMulticastReceiverStats(myMulticastRecStats);
	}

	/**
	 * When adapter starts running prior to any tuples being received.
	 */
	@Override
	public void init() throws StreamBaseException {
		// registerRunnable makes the adapter run this object's run method, which is the output
		// loop, on its own thread.
		super.init();
		registerRunnable(this, true);

		try {
			// A failure to set the level is only a warning, so init goes on with the logger's
			// current level.
			setLogLevel(myLogger, getLogLevel());
		} catch (Exception e) {
			myLogger.warn(e.getLocalizedMessage());
			myLogger.warn("Unable to set log level");
		}

		try {
			printConfig();
			// The queue, counters and converters are created before the receiver, so
			// processFeedTokens finds them in place once a started receiver begins delivering
			// records.
			myTupleQueue = new ConcurrentLinkedQueue<TupleInfo>();
			myTupleQueueSize = new AtomicInteger(0);
			myTupleMissOnQOverflowCount = new AtomicInteger(0);
			myTotalTuplesSentOut = new AtomicInteger(0);

			// One converter per feed handler; the count comes from the bean filled in
			// validateAndSetValues.
			myUtility = new Utility[myConfigInfo.getFeedProcThreadCount()];
			for (int index = 0; index < myConfigInfo.getFeedProcThreadCount(); ++index) {
				myUtility[index] = new Utility();
			}

			myLogger.info("Creating an instance of MulticastReceiver");
			myMulticastRec = new MulticastReceiver(myConfigInfo, this);

			// With Connect On Startup off, the receiver stays stopped until a connect or reconnect
			// control command.
			if (getConnectOnStartup()) {
				myMulticastRec.startReceiver(true);
			}

		} catch (Exception e) {
			myLogger.error(e.getMessage());
			throw new StreamBaseException(MessageFormat.format("Unable to init {0}. {1}", getDisplayName(), e.getMessage()));
		}
	}

	/**
	 * When adapter is shutting down after all the tuples have been processed
	 * though sendOutput(). This method gets executed.
	 */
	@Override
	public void shutdown() {
		// The null check covers a shutdown after init failed before the receiver was created.
		if ((myMulticastRec != null) && (myMulticastRec.isRunning())) {
			myMulticastRec.shutdownReceiver();
		}
	}

	/**
	 * Sends the queued tuples to their output ports.
	 */
	@Override
	public void run() {
		// Stays in the output loop until shouldRun returns false.
		fillAndOutputTuple();
	}

	@Override
	public void resume() {
	}

	@Override
	public void resumed() {
		// Only a running receiver is resumed; a disconnected one stays disconnected.
		if (myMulticastRec.isRunning()) {
			myMulticastRec.resumeReceiver();
		}
	}

	@Override
	public void suspend() {
		// Only a running receiver is suspended; while the adapter is suspended, the output loop
		// still polls queued tuples but does not send them.
		if (myMulticastRec.isRunning()) {
			myMulticastRec.suspendReceiver();
		}
	}

	@Override
	public void suspended() {
	}

	@Override
	public synchronized void processTuple(int port, Tuple tuple) {
		if (getControlPortEnable()) {
			try {
				// The line is trimmed and split on single spaces, so "disable Trade" gives the
				// command "disable" and the option "Trade"; a double space yields three parts,
				// which the option count check rejects.
				String[] commandParams = tuple.getString(0).trim().split(" ");
				String command = commandParams[0];
				if (command.equalsIgnoreCase("enable") || command.equalsIgnoreCase("disable")) {
					if (commandParams.length != 2) {
						throw new Exception(MessageFormat.format("Command {0} requires exactly one option", command));
					}
					String value = commandParams[1];
					SchemaPortInfo schemaPortInfo;
					// The option is tried first as a record name, then as a data port index below
					// the port count: with two data ports "disable 1" disables port 1, while
					// "disable 5" is reported as unknown.
					schemaPortInfo = myConfigInfo.getSchemaPortInfo(value);
					if (schemaPortInfo == null) {
						try {
							int outPort = Integer.parseInt(value);
							if (outPort < getPortNum()) {
								schemaPortInfo = myConfigInfo.getSchemaPortInfo(outPort);
							}
						} catch (NumberFormatException e) {
							sendErrorOutput(MessageFormat.format("Unknown value {0} for command {1}", value, command));
							myLogger.error(MessageFormat.format("Unknown value {0} for command {1}", value, command));
							return;
						}
						if (schemaPortInfo == null) {
							sendErrorOutput(MessageFormat.format("Unknown value {0} for command {1}", value, command));
							myLogger.error(MessageFormat.format("Unknown value {0} for command {1}", value, command));
							return;
						}
					}
					// Only the flag in the shared port info changes; processFeedTokens stops
					// building tuples for a disabled port and the output loop drops those already
					// queued.
					if (command.equalsIgnoreCase("enable")) {
						if (schemaPortInfo.getDisablePort()) {
							schemaPortInfo.setDisablePort(false);
						} else {
							myLogger.warn(MessageFormat.format("Port {0} is already in enabled state", schemaPortInfo.getPort()));
						}
					} else {
						if (schemaPortInfo.getDisablePort()) {
							myLogger.warn(MessageFormat.format("Port {0} is already in disabled state", schemaPortInfo.getPort()));
						} else {
							schemaPortInfo.setDisablePort(true);
						}
					}
				} else if (command.equalsIgnoreCase("connect")) {
					if ((commandParams.length != 1)) {
						sendErrorOutput("Command 'connect' does not take any options");
						myLogger.error("Command connect does not take any options");
						return;
					}
					try {
						// Starts the receiver only if it is stopped; a second connect just logs a
						// warning.
						if (!myMulticastRec.isRunning()) {
							myMulticastRec.startReceiver();
						} else {
							myLogger.warn(MessageFormat.format("{0} is already in connected state", getDisplayName()));
						}
					} catch (Exception e) {
						sendErrorOutput(e.getMessage());
						myLogger.error(e.getMessage());
						myLogger.error(MessageFormat.format("Unable to start {0}", getDisplayName()));
						return;
					}
				} else if (command.equalsIgnoreCase("disconnect")) {
					if ((commandParams.length != 1)) {
						sendErrorOutput("Command 'disconnect' does not take any options");
						myLogger.error("Command 'disconnect' does not take any options");
						return;
					}
					try {
						// Stops the receiver only if it is running; the output loop keeps draining
						// whatever is already queued.
						if (myMulticastRec.isRunning()) {
							myMulticastRec.shutdownReceiver();
						} else {
							myLogger.warn(MessageFormat.format("{0} is already in disconnected state", getDisplayName()));
						}
					} catch (Exception e) {
						sendErrorOutput(e.getMessage());
						myLogger.error(e.getMessage());
						myLogger.error(MessageFormat.format("Unable to shutdown {0}", getDisplayName()));
						return;
					}
				} else if (command.equalsIgnoreCase("reconnect")) {
					if (commandParams.length == 1) {
						try {
							// A running receiver is stopped and given a pause before restarting;
							// when it was not running, reconnect just starts it.
							if (myMulticastRec.isRunning()) {
								myMulticastRec.shutdownReceiver();
								Utility.sleep(500);
							}
							myMulticastRec.startReceiver();
						} catch (Exception e) {
							sendErrorOutput(e.getMessage());
							myLogger.error(e.getMessage());
							myLogger.error(MessageFormat.format("Unable to restart {0}", getDisplayName()));
							return;
						}
					} else {
						sendErrorOutput("Command 'reconnect' does not take any options");
						myLogger.error("Command 'reconnect' does not take any options");
						return;
					}
				} else if (command.equalsIgnoreCase("status")) {
					if (commandParams.length != 1) {
						// The throw lands in the outer catch, which sends the message to the error
						// output.
						throw new Exception("Command status does not take any options");
					}
					int index;
					int nPorts = getPortNum();
					SchemaPortInfo schemaPortInfo = null;
					// One tuple object is reused: first a Connection row, then one
					// Enabled/Disabled row per data port, each sent to the status port unless the
					// adapter is suspended.
					Tuple outTuple = getOutputSchema(myStatusPort).createTuple();

					outTuple.setString(0, "Connection");
					outTuple.setString(1, myMulticastRec.isRunning() ? "Connected" : "Disconnected");
					if (!isSuspended()) {
						sendOutput(myStatusPort, outTuple);
					}

					for (index = 0; index < nPorts; ++index) {
						schemaPortInfo = myConfigInfo.getSchemaPortInfo(index);
						outTuple.setString(0, "Port" + index);
						outTuple.setString(1, schemaPortInfo.getDisablePort() ? "Disabled" : "Enabled");
						if (!isSuspended()) {
							sendOutput(myStatusPort, outTuple);
						}
					}
				} else {
					// An unknown command goes to the error output, and the supported words are
					// logged as a hint.
					sendErrorOutput(MessageFormat.format("Unknown command {0} ", command));
					myLogger.error(MessageFormat.format("Unknown command {0} ", command));
					myLogger.info("Supported command words are 'enable <port>', 'disable <port>', 'connect', 'disconnect', 'reconnect' and 'status'");
					myLogger.info("Status output for 'status' command is sent to the status output port");
					return;
				}
			} catch (Exception e) {
				sendErrorOutput(e.getMessage());
				myLogger.error(e.getMessage());
				myLogger.error("Unable to process control command ");
				return;
			}
		}
	}

	@Override
	public void processFeedLine(String feedLine) {
	}

	@Override
	public void processFeedTokens(int threadNum, ArrayList<String> feedTokens) {
		if (isRunning()) {
			try {
				// Token 4 holds the record name that selects the output port; unknown names and
				// disabled ports drop the record with no error output.
				SchemaPortInfo schemaPortInfo = myConfigInfo.getSchemaPortInfo(feedTokens.get(4));

				if (schemaPortInfo == null || schemaPortInfo.getDisablePort()) {
					return;
				}

				int port = schemaPortInfo.getPort();
				Schema schema = schemaPortInfo.getSchema();
				Tuple outTuple = getOutputSchema(port).createTuple();
				DataType type;
				String token;

				int fieldCount = schema.getFieldCount();
				int tokenCount = feedTokens.size();
				int fieldIndex;
				int actualFeedIndex;
				FieldInfo fieldInfo;
				List<FieldInfo> fieldInfoList = schemaPortInfo.getFieldInfoList();

				// Each schema field reads the token at its stored field value index; once an index
				// is past the last token, the loop stops and the remaining fields are left unset.
				for (fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {

					type = schema.getField(fieldIndex).getDataType();
					fieldInfo = fieldInfoList.get(fieldIndex);

					actualFeedIndex = fieldInfo.getFieldValueIndex();

					if (actualFeedIndex >= tokenCount) {
						break;
					}

					token = feedTokens.get(actualFeedIndex);

					// An empty token gives a null field instead of a conversion attempt.
					if (token == null || token.length() == 0) {
						outTuple.setNull(fieldIndex);
						continue;
					}

					// recvTime fields use the receive time format and this thread's converter; a
					// null or -1 result counts as a failure, which is logged and leaves the field
					// null.
					if (fieldInfo.getFieldName().equalsIgnoreCase("recvTime")) {
						ReceiveTimeFormat timeFormat = getReceiveTimeFormat();
						boolean conversionSuccess = false;

						switch (timeFormat) {
						case ASCII_LOCAL:
							String localAsciiTime = myUtility[threadNum].getLocalAsciiTime(token);
							if (localAsciiTime != null) {
								outTuple.setString(fieldIndex, localAsciiTime);
								conversionSuccess = true;
							}
							break;

						case ASCII_GMT:
							String gmtAsciiTime = myUtility[threadNum].getGMTAsciiTime(token);
							if (gmtAsciiTime != null) {
								outTuple.setString(fieldIndex, gmtAsciiTime);
								conversionSuccess = true;
							}
							break;

						case VHTIME:
							long vhTime = myUtility[threadNum].getVHTime(token);
							if (vhTime != -1) {
								outTuple.setLong(fieldIndex, vhTime);
								conversionSuccess = true;
							}
							break;

						case SERIALTIME:
							int serialTime = myUtility[threadNum].getSerialTime(token);
							if (serialTime != -1) {
								outTuple.setInt(fieldIndex, serialTime);
								conversionSuccess = true;
							}
							break;

						case SBTIMESTAMP:
							Timestamp sbTimestamp = myUtility[threadNum].getSBTimestamp(token);
							if (sbTimestamp != null) {
								outTuple.setTimestamp(fieldIndex, sbTimestamp);
								conversionSuccess = true;
							}
							break;

						}

						if (!conversionSuccess) {
							myLogger.error("Time format conversion error [" + timeFormat + "] for receiveTime " + token);
							outTuple.setNull(fieldIndex);
						}
						continue;
					} else if (fieldInfo.getFieldName().equalsIgnoreCase("exchTime")) {
						// The leading character of an exchTime token decides its incoming form:
						// 'V' means a numeric VH time follows, 'A' an ascii time follows, and
						// anything else is an integer serial time. A token that fails
						// Long.parseLong or Integer.parseInt throws to the outer catch, which
						// drops the whole record.
						char exchTimeChar = token.charAt(0);

						ExchangeTimeFormat timeFormat = getExchangeTimeFormat();
						boolean conversionSuccess = false;

						if (exchTimeChar == 'V' || exchTimeChar == 'v') {
							long vhTime = Long.parseLong(token.substring(1));

							switch (timeFormat) {
							case ASCII_LOCAL:
								String localAsciiTime = myUtility[threadNum].getLocalAsciiTime(vhTime);
								if (localAsciiTime != null) {
									outTuple.setString(fieldIndex, localAsciiTime);
									conversionSuccess = true;
								}
								break;

							case ASCII_GMT:
								String gmtAsciiTime = myUtility[threadNum].getGMTAsciiTime(vhTime);
								if (gmtAsciiTime != null) {
									outTuple.setString(fieldIndex, gmtAsciiTime);
									conversionSuccess = true;
								}
								break;

							case VHTIME:
								// The incoming value is already a VH time and is passed through
								// unchanged.
								outTuple.setLong(fieldIndex, vhTime);
								conversionSuccess = true;
								break;

							case SERIALTIME:
								int serialTime = Utility.vhTimeToSerial(vhTime);
								if (serialTime != -1) {
									outTuple.setInt(fieldIndex, serialTime);
									conversionSuccess = true;
								}
								break;

							case SBTIMESTAMP:
								Timestamp sbTimestamp = Utility.vhTimeToSBTimestamp(vhTime);
								if (sbTimestamp != null) {
									outTuple.setTimestamp(fieldIndex, sbTimestamp);
									conversionSuccess = true;
								}
								break;

							}

							if (!conversionSuccess) {
								myLogger.error("Time format conversion error [" + timeFormat + "] for exchangeTime-" + vhTime + ". Incoming format- VhayuTime.");
								outTuple.setNull(fieldIndex);
							}

						} else if (exchTimeChar == 'A' || exchTimeChar == 'a') {
							// The 'A' is stripped and "-GMT" is appended before conversion; the
							// ASCII_GMT case emits that suffixed string as it stands.
							token = token.substring(1);
							token = token + "-GMT";

							switch (timeFormat) {
							case ASCII_LOCAL:
								String localAsciiTime = myUtility[threadNum].getLocalAsciiTime(token);
								if (localAsciiTime != null) {
									outTuple.setString(fieldIndex, localAsciiTime);
									conversionSuccess = true;
								}
								break;

							case ASCII_GMT:
								outTuple.setString(fieldIndex, token);
								conversionSuccess = true;
								break;

							case VHTIME:
								long vhTime = myUtility[threadNum].getVHTime(token);
								if (vhTime != -1) {
									outTuple.setLong(fieldIndex, vhTime);
									conversionSuccess = true;
								}
								break;

							case SERIALTIME:
								int serialTime = myUtility[threadNum].getSerialTime(token);
								if (serialTime != -1) {
									outTuple.setInt(fieldIndex, serialTime);
									conversionSuccess = true;
								}
								break;

							case SBTIMESTAMP:
								Timestamp sbTimestamp = myUtility[threadNum].getSBTimestamp(token);
								if (sbTimestamp != null) {
									outTuple.setTimestamp(fieldIndex, sbTimestamp);
									conversionSuccess = true;
								}
								break;

							}

							if (!conversionSuccess) {
								myLogger.error("Time format conversion error [" + timeFormat + "] for exchangeTime - " + token + ". Incoming format - ascii time.");
								outTuple.setNull(fieldIndex);
							}
						} else {
							int serialTime = Integer.parseInt(token);

							switch (timeFormat) {
							case ASCII_LOCAL:
								String localAsciiString = myUtility[threadNum].getLocalAsciiTime(serialTime);
								if (localAsciiString != null) {
									outTuple.setString(fieldIndex, localAsciiString);
									conversionSuccess = true;
								}
								break;

							case ASCII_GMT:
								String gmtAsciiString = myUtility[threadNum].getGMTAsciiTime(serialTime);
								if (gmtAsciiString != null) {
									outTuple.setString(fieldIndex, gmtAsciiString);
									conversionSuccess = true;
								}
								break;

							case VHTIME:
								long vhTime = Utility.serialTimeToVH(serialTime);
								if (vhTime != -1) {
									outTuple.setLong(fieldIndex, vhTime);
									conversionSuccess = true;
								}
								break;

							case SERIALTIME:
								// Serial input to serial output passes through unchanged.
								outTuple.setInt(fieldIndex, serialTime);
								conversionSuccess = true;

								break;

							case SBTIMESTAMP:
								Timestamp sbTimestamp = Utility.serialTimeToSBTimestamp(serialTime);
								if (sbTimestamp != null) {
									outTuple.setTimestamp(fieldIndex, sbTimestamp);
									conversionSuccess = true;
								}
								break;
							}

							if (!conversionSuccess) {
								myLogger.error("Time format conversion error [" + timeFormat + "] for exchangeTime - " + serialTime + ". Incoming format - serial time.");
								outTuple.setNull(fieldIndex);
							}
						}
						continue;
					}

					// Other fields are converted by their schema type; a negative result from the
					// Utility parsers is treated as a failed conversion, logged at debug level and
					// replaced by 0.
					if (type == DataType.DOUBLE) {
						Double dValue = Utility.getDoubleVal(token);
						if (dValue < 0) {
							myLogger.debug("Data type conversion error. Failed to convert '" + token + "' to double");
							dValue = 0.0d;
						}
						outTuple.setDouble(fieldIndex, dValue);
					} else if (type == DataType.INT) {
						int iValue = Utility.getIntVal(token);
						if (iValue < 0) {
							myLogger.debug("Data type conversion error. Failed to convert '" + token + "' to integer");
							iValue = 0;
						}
						outTuple.setInt(fieldIndex, iValue);
					} else if (type == DataType.LONG) {
						// LONG fields whose flex type is t_VHTime go through setVhayuTime, which
						// accepts a 'V'-prefixed number or a string the converter parses.
						if (fieldInfo.getFieldType() == VhDataType.t_VHTime) {
							setVhayuTime(threadNum, fieldIndex, token, outTuple);
						} else {
							long lValue = Utility.getLongVal(token);
							if (lValue < 0) {
								myLogger.debug("Data type conversion error. Failed to convert '" + token + "' to long");
								lValue = 0;
							}
							outTuple.setLong(fieldIndex, lValue);
						}
					} else if (type == DataType.STRING) {
						// Strings are copied verbatim; schema types not handled here are left
						// unset.
						outTuple.setString(fieldIndex, token);
					}
				}

				final TupleInfo tupleInfo = new TupleInfo(port, outTuple);

				// With a maximum of 0 the queue is unbounded and myTupleQueueSize is left alone.
				// With a maximum of 1000 and 1000 queued, the record is counted in the overflow
				// miss counter and discarded.
				if (myMaxTupleQueueSize == 0) {
					myTupleQueue.offer(tupleInfo);
					// This counter counts enqueued tuples, including ones the output loop later
					// drops for a disabled port or suspension.
					myTotalTuplesSentOut.incrementAndGet();
				} else if (myTupleQueueSize.get() < myMaxTupleQueueSize) {
					myTupleQueue.offer(tupleInfo);
					myTupleQueueSize.incrementAndGet();
					myTotalTuplesSentOut.incrementAndGet();
				} else {
					myTupleMissOnQOverflowCount.incrementAndGet();
				}
			} catch (Exception e) {
				// Any exception while building the tuple drops only this record, after reporting
				// it to the error output.
				sendErrorOutput(e.getMessage());
				myLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * Masks the int counter to its unsigned 32-bit value for the LONG statistic field, so a count
	 * that wrapped to -1 reports 4294967295.
	 */
	private final long getTupleMissOnQOverflowCount() {
		return myTupleMissOnQOverflowCount.get() & 0xffffffffL;
	}

	private final long getTotalTuplesSentOut() {
		return myTotalTuplesSentOut.get() & 0xffffffffL;
	}

	/**
	 * An empty value gives null. A 'V' prefix means the rest is a numeric VH time, and otherwise
	 * this thread's converter parses the whole value. A negative result becomes 0 after a debug
	 * log.
	 */
	private final void setVhayuTime(int threadNum, int fieldIndex, String val, Tuple tuple) {
		if (val.length() > 0) {
			final char chr = val.charAt(0);
			long vhtime = 0;

			if (chr == 'V' || chr == 'v') {
				vhtime = Utility.getLongVal(val.substring(1));
			} else {
				vhtime = myUtility[threadNum].getVHTime(val);
			}

			if (vhtime < 0) {
				myLogger.debug("Data type conversion error. Failed to convert '" + val + "' to VHTime");
				vhtime = 0;
			}

			try {
				tuple.setLong(fieldIndex, vhtime);
			} catch (Exception e) {
				sendErrorOutput(e.getMessage());
				myLogger.error(e.getMessage());
				myLogger.error("Unable to set VH time for token " + val);
			}
		} else {
			tuple.setNull(fieldIndex);
		}
	}

	/**
	 * sends Tuple from this adapter to output port.
	 */
	protected void fillAndOutputTuple() {
		// Continuously sends queued tuples and, if enabled, periodic statistics
		// while adapter is running
		long currentTime = 0;
		SchemaPortInfo schemaPortInfo;

		Tuple statsTuple = null;
		// The statistics tuple is created once and overwritten at each interval.
		if (getStatsPortEnable()) {
			statsTuple = getOutputSchema(myStatsPort).createTuple();
		}
		long lastTime = System.currentTimeMillis();

		myLogger.info("Starting to send output to ports ...");

		// Each pass polls at most one tuple and sleeps briefly when the queue is empty instead of
		// spinning; the size counter is decremented only when a bound is set, matching
		// processFeedTokens.
		while (shouldRun()) {
			try {
				TupleInfo tupleInfo = myTupleQueue.poll();

				if (tupleInfo == null) {
					Utility.sleep(0, 100000);
				} else {
					if (myMaxTupleQueueSize > 0) {
						myTupleQueueSize.decrementAndGet();
					}
					final Tuple tuple = tupleInfo.getTuple();
					final int port = tupleInfo.getPort();
					// The port flag is checked again at send time, so a port disabled after its
					// tuples were queued gets none of them; tuples polled while the adapter is
					// suspended are discarded, not kept.
					schemaPortInfo = myConfigInfo.getSchemaPortInfo(port);
					if (!schemaPortInfo.getDisablePort() && !isSuspended()) {
						sendOutput(port, tuple);
					}
				}

				if (getStatsPortEnable()) {
					// The check runs on every pass, so statistics go out on the first pass after
					// the interval: with a 5000 interval and the last send at 10000, a pass at
					// 15001 sends. Empty passes still reach this check, so statistics keep flowing
					// without data.
					if ((currentTime = System.currentTimeMillis()) - lastTime > myStatsInterval) {
						lastTime = currentTime;

						int fieldIndex = 0;
						int fieldCount = MulticastReceiverStats.getStatSize();
						for (; fieldIndex < fieldCount; ++fieldIndex) {
							statsTuple.setLong(fieldIndex, myMulticastRecStats.getStat(fieldIndex));
						}

						// After the loop, fieldIndex equals the statistic count, so the two
						// adapter counters fill the last two fields in the order typecheck
						// declared them.
						statsTuple.setLong(fieldIndex, getTupleMissOnQOverflowCount());
						statsTuple.setLong(fieldIndex + 1, getTotalTuplesSentOut());

						if (!isSuspended()) {
							sendOutput(myStatsPort, statsTuple);
						}
					}
				}
			} catch (Exception e) {
				// An error in one pass is reported and the loop continues with the next.
				sendErrorOutput(e.getMessage());
				myLogger.error(e.getMessage());
			}
		}
	}

	@Override
	public PortCounts getPortCounts() {
		// One input port exists only with the control port; outputs are the data ports plus one
		// each for status and statistics, so 3 data ports with both give 5 outputs.
		int inPort = 0;
		int outPort = getPortNum();
		if (getControlPortEnable()) {
			++inPort;
			++outPort;
		}
		if (getStatsPortEnable()) {
			++outPort;
		}

		return new PortCounts(inPort, outPort);
	}

	@Override
	public URL getIconResource(IconKind iconType) {
		// Icons are loaded from resources beside this class; other icon kinds return null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("DorteVan24x24.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("DorteVan32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("DorteVan16x16.png");
		default:
			return null;
		}
	}

	/**
	 * Bean-style accessors for the adapter parameters; typecheck reads them and copies the checked
	 * values into the config bean.
	 */
	public InputExchangeTimeFormat getInputExchangeTimeFormat() {
		return myInExchangeTimeFormat;
	}

	public void setInputExchangeTimeFormat(InputExchangeTimeFormat timeFormat) {
		myInExchangeTimeFormat = timeFormat;
	}

	public ReceiveTimeFormat getReceiveTimeFormat() {
		return myOutReceiveTimeFormat;
	}

	public void setReceiveTimeFormat(ReceiveTimeFormat timeFormat) {
		myOutReceiveTimeFormat = timeFormat;
	}

	public ExchangeTimeFormat getExchangeTimeFormat() {
		return myOutExchangeTimeFormat;
	}

	public void setExchangeTimeFormat(ExchangeTimeFormat timeFormat) {
		myOutExchangeTimeFormat = timeFormat;
	}

	public boolean getControlPortEnable() {
		return myControlPortEnable;
	}

	public void setControlPortEnable(boolean flag) {
		myControlPortEnable = flag;
	}

	public boolean getStatsPortEnable() {
		return myStatsPortEnable;
	}

	public void setStatsPortEnable(boolean flag) {
		myStatsPortEnable = flag;
	}

	public int getPortNum() {
		return myNumOfPorts;
	}

	public void setPortNum(int numOfPorts) {
		myNumOfPorts = numOfPorts;
	}

	public String getVhayuFlexRecFile() {
		return myVhayuFlexRecFile;
	}

	public void setVhayuFlexRecFile(String flexRecFile) {
		myVhayuFlexRecFile = flexRecFile;
	}

	public void setRecvTimeInGMTEnable(boolean flag) {
		myRecvTimeInGMTFlag = flag;
	}

	public boolean getRecvTimeInGMTEnable() {
		return myRecvTimeInGMTFlag;
	}

	public void setExchTimeInGMTEnable(boolean flag) {
		myExchTimeInGMTFlag = flag;
	}

	public boolean getExchTimeInGMTEnable() {
		return myExchTimeInGMTFlag;
	}

	public LogLevel getLogLevel() {
		return myLogLevel;
	}

	public void setLogLevel(LogLevel level) {
		myLogLevel = level;
	}

	public boolean getConnectOnStartup() {
		return myConnectOnStartup;
	}

	public void setConnectOnStartup(boolean connect) {
		myConnectOnStartup = connect;
	}

	public String[] getPortToFRDefMapping() {
		return myPortToFRDefMappings;
	}

	public void setPortToFRDefMapping(String[] portToFRDefMappings) {
		myPortToFRDefMappings = portToFRDefMappings;
	}

	public String getLocalIP() {
		return myLocalIP;
	}

	public void setLocalIP(String localIP) {
		myLocalIP = localIP;
	}

	public String getMulticastIP() {
		return myMulticastIP;
	}

	public void setMulticastIP(String multicastIP) {
		myMulticastIP = multicastIP;
	}

	public int getMulticastPort() {
		return myMulticastPort;
	}

	public void setMulticastPort(int multicastPort) {
		myMulticastPort = multicastPort;
	}

	public int getMulticastSocketBufferSize() {
		return myMulticastSocketBufferSize;
	}

	public void setMulticastSocketBufferSize(int bufferSize) {
		myMulticastSocketBufferSize = bufferSize;
	}

	public int getBackChannelRetryTimeOut() {
		return myBackChannelRetryTimeOut;
	}

	public void setBackChannelRetryTimeOut(int timeOut) {
		myBackChannelRetryTimeOut = timeOut;
	}

	public int getFeedHandlers() {
		return myFeedHandlers;
	}

	/**
	 * The feed handler count also sizes the converter array in init, so each threadNum the
	 * receiver passes must be below it.
	 */
	public void setFeedHandlers(int feedHandlers) {
		myFeedHandlers = feedHandlers;
	}

	public int getMaxPacketBufferSize() {
		return myMaxPacketBufferSize;
	}

	public void setMaxPacketBufferSize(int bufferSize) {
		myMaxPacketBufferSize = bufferSize;
	}

	public int getMaxTupleQueueSize() {
		return myMaxTupleQueueSize;
	}

	/**
	 * Besides being copied to the bean, this value is read directly by processFeedTokens and
	 * fillAndOutputTuple to choose between bounded and unbounded queueing.
	 */
	public void setMaxTupleQueueSize(int queueSize) {
		myMaxTupleQueueSize = queueSize;
	}

	public int getStatsInterval() {
		return myStatsInterval;
	}

	/**
	 * Milliseconds, compared in the output loop against differences of System.currentTimeMillis.
	 */
	public void setStatsInterval(int statsInterval) {
		myStatsInterval = statsInterval;
	}
}
