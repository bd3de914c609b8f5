/*
 * Writes tuples from a configurable number of data input ports into a UTSS store through a
 * UTSSWriter, and can also take text commands on one extra control input port and emit statistics
 * and status tuples on optional output ports. typecheck must run first: validateAndSetValues
 * copies checked parameters into a fresh OutputAdapterConfigInfoBean,
 * OutputAdapterConfigInfoReader fills in per-port schema info from the flex record mapping, and
 * the input schemas are matched against those schemas to build the RecordInfo list that the writer
 * is created from. init then registers the run() loop and, if Connect On Startup is set, starts
 * the writer. processTuple passes data tuples to addQuery and control tuples to processCommand,
 * while run() periodically copies the UTSSWriterStats counters to the statistics port.
 */
package com.dortevan.sb.adapter.velocityanalytics.utss;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.adapter.OutputAdapter;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.PortCounts;
import com.streambase.sb.operator.TypecheckException;
import com.dortevan.sb.adapter.velocityanalytics.utsswriter.FieldInfo;
import com.dortevan.sb.adapter.velocityanalytics.utsswriter.RecordInfo;
import com.dortevan.sb.adapter.velocityanalytics.utsswriter.UTSSWriter;
import com.dortevan.sb.adapter.velocityanalytics.utsswriter.UTSSWriterStats;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Velocity Analytics UTSS SQL Output Adapter 
 * @see OutputAdapter
 */
public class UTSSOutputAdapter extends OutputAdapter implements Parameterizable, Runnable {

	public static final long serialVersionUID = 1296564554055L;
	
	/**
	 * Taken from the operator's logger when the object is built; init later applies the configured
	 * log level to it.
	 */
	private Logger				myLogger	= getLogger();
	/**
	 * Statistics output port index; stays -1 unless typecheck enables the statistics port, which
	 * sets it to 0.
	 */
	private int 				myStatsPort;
	/**
	 * Status output port index for the 'status' command; -1 when the control port is off,
	 * otherwise 1 if the statistics port holds 0, else 0.
	 */
	private int 				myStatusPort;
	/**
	 * Copied from the config bean in typecheck; when true, processTuple reads the symbol from the
	 * port's SYMBOL field, otherwise it passes a null symbol to addQuery.
	 */
	private boolean				myEnableSymbolHashingFlag;
	
	/**
	 * Created in typecheck and used by init, shutdown, suspend, resume and every control command,
	 * so those rely on typecheck having run first.
	 */
	private UTSSWriter				myUTSSWriter;
	/**
	 * Created fresh in each validateAndSetValues call and handed to the bean; run() reads its
	 * counters by index.
	 */
	private UTSSWriterStats		myUTSSWriterStats;
	/**
	 * Rebuilt on every typecheck; holds the validated parameters, the per-port schema info and, at
	 * the end, the RecordInfo list.
	 */
	private OutputAdapterConfigInfoBean		myOutputAdapterConfigInfoBean;
	
	// Adapter parameters.
	private boolean 			myConnectOnStartup, myControlPortEnable, myStatsPortEnable, myEnableRecoveryLog;
	private Operator.LogLevel	myLogLevel;
	private String 				myVhayuFlexRecFile, myUrl, myUser, myPassword, myUTSSPath, myUTSSName;
	/**
	 * myNumOfPorts counts only data input ports; when enabled, the control port is the input port
	 * whose index equals this count.
	 */
	private int 				myNumOfPorts, myStatsInterval, myBatchSize, myFlushInterval, mySQLConnections, 
								myReconnectInterval, myConnectionRetries, myUTSSBackupInterval, myCompressionLevel;
	/**
	 * Entries such as "port0=Trade", syntax-checked in validateAndSetValues and handed to the
	 * config reader in typecheck.
	 */
	private String[]			myPortToFRDefMapping;
	
	
	/**
	 * Sets the default parameter values
	 */
	public UTSSOutputAdapter() {
		// Set all the default values
		setConnectOnStartup(true);
		setControlPortEnable(false);
		setStatsPortEnable(false);
		setPortNum(1);
		setLogLevel(Operator.LogLevel.INFO);
		setUrl("");
		setUser("");
		setPassword("");
		setUTSSPath("");
		setUTSSName("");
		setBatchSize(1000);
		setFlushInterval(10000);
		setSQLConnections(1);
		setReconnectInterval(1000);
		// No range check is applied to this value later, so -1 reaches the bean unchanged.
		setConnectionRetries(-1);
		setStatsInterval(5000);
		// Uses the port count set just above, so it has to come after setPortNum.
		setPortHints(getPortNum(), 0);
		setUTSSRecoveryLog(false);
		setUTSSBackupInterval(0);
		setCompressionLevel(0);
		setDisplayName("TIBCO StreamBase Output Adapter for Velocity Analytics UTSS");
		setShortDisplayName("Velocity Analytics UTSS");
		myEnableSymbolHashingFlag = false;
		// The -1 port indices mean "not in use" until typecheck assigns them.
		myStatsPort = -1;
		myStatusPort = -1;
	}

	@Override
	public void typecheck() throws TypecheckException {

		final int nPort = getPortNum();
		
		// Set parameters and verify with destination database
		try {
			// Must come first, because it creates the bean that the reader fills and the writer is
			// built from.
			validateAndSetValues();
			OutputAdapterConfigInfoReader	adapterInfoReader = new OutputAdapterConfigInfoReader(this, myOutputAdapterConfigInfoBean);
			// Fills the bean's per-port SchemaPortInfo entries, which the field matching below
			// reads through getSchemaPortInfo.
			adapterInfoReader.parseFile(getPortToFRDefMapping(), getVhayuFlexRecFile(), getPortNum());
			
			// Reading whether symbol hashing is enabled or not from config bean
			myEnableSymbolHashingFlag = myOutputAdapterConfigInfoBean.getEnableSymbolHashing();
			
			// Built only after the bean is fully populated by validation and parsing.
			myUTSSWriter = new UTSSWriter(myOutputAdapterConfigInfoBean);
			
			// Verify connection at typecheck time
			if(getConnectOnStartup()) {
				// Without Connect On Startup the connection is not checked here; it is made later
				// by a 'connect' or 'reconnect' command.
				myUTSSWriter.checkConnection();
			}
			
		} catch(Exception e) {
			// Any failure in validation, parsing or the connection check surfaces as a
			// TypecheckException with the same message.
			myLogger.error(e.getMessage());
			throw new TypecheckException(e.getMessage() );
		}
		
		// Enable statistics output port
		if (getStatsPortEnable()) {
			myStatsPort = 0;

			List<Schema.Field> fields = new ArrayList<Schema.Field>();
			// One LONG field per statistic, named by getStatMessage, in the same index order that
			// run() uses with getStat.
			for (int iCount = 0; iCount < UTSSWriterStats.getStatSize(); iCount++) {
				fields.add(Schema.createField(DataType.LONG, UTSSWriterStats.getStatMessage(iCount)));
			}

			Schema schema = new Schema(null, fields);
			setOutputSchema(myStatsPort, schema);
		}

		// Enable control port
		if (getControlPortEnable()) {
			// With both extra ports on, statistics use output 0 and status uses output 1; with
			// only the control port on, status uses output 0.
			myStatusPort = (myStatsPort >= 0) ? myStatsPort + 1 : 0;
			// The control port is the extra input after the data ports, at index nPort, so nPort +
			// 1 inputs are required.
			requireInputPortCount(nPort + 1);
			Schema schema = getInputSchema(nPort);
			if (schema == null || schema.getFieldCount() != 1 || schema.getField(0).getDataType() != DataType.STRING) {
				throw new TypecheckException(MessageFormat.format("Invalid input schema for control port{0}. It must have exactly one string field.", getPortNum()));
			}
			else {
				// The name is compared ignoring case, so "Command" or "COMMAND" is accepted.
				if(!schema.getField(0).getName().equalsIgnoreCase("command")) {
					throw new TypecheckException("Field name for control port must be 'command'");
				}
			}

			// Two string fields that the 'status' command fills as label/value pairs.
			List<Schema.Field> fields = new ArrayList<Schema.Field>();
			fields.add(Schema.createField(DataType.STRING, "Description"));
			fields.add(Schema.createField(DataType.STRING, "Status"));
			schema = new Schema(null, fields);
			setOutputSchema(myStatusPort, schema);
		}
		else {
			// startUTSSWriter is only called from init when Connect On Startup is set, or from the
			// 'connect' and 'reconnect' commands, so at least one of these two options must be on.
			if(!getConnectOnStartup()) {
				throw new TypecheckException("'Connect On Startup' must be enabled if 'Control Port' is disabled");
			}
			requireInputPortCount(nPort);
		}
		
		// One RecordInfo per data port, in port order; processTuple looks it up by input port
		// index.
		List<RecordInfo> recordInfoList = new ArrayList<RecordInfo>();

		for (int iCount = 0; iCount < nPort; iCount++) {
			List<FieldInfo>	fieldInfoList = new ArrayList<FieldInfo>();

			Schema inputSchema = getInputSchema(iCount);
			SchemaPortInfo schemaPortInfo = myOutputAdapterConfigInfoBean.getSchemaPortInfo(iCount);
			Schema     configSchema = schemaPortInfo.getSchema();

			Schema.Field[] inputFields  = inputSchema.getFields();
			Schema.Field[] dbFields     = configSchema.getFields();

			// -1 means no SYMBOL field has been seen yet on this port.
			int symbolFieldIndex = -1;
			// Every input field must match a configured field by name and type; fieldInfoList
			// follows input schema order, the same order processTuple uses to build fieldValues.
			for (int iJcount = 0; iJcount < inputFields.length; iJcount++) {
				int jCount = 0;
				String fieldName = inputFields[iJcount].getName();
				
				// SYMBOL and TICKTIME field names are matched in upper case.
				if(fieldName.equalsIgnoreCase("SYMBOL")) {
					
					// A second field matching SYMBOL in any case, for example "symbol" after
					// "Symbol", is rejected.
					if(symbolFieldIndex >= 0) {
						throw new TypecheckException(MessageFormat.format("Duplicate SYMBOL field in port{0}", iCount));
					}
					
					symbolFieldIndex = iJcount;
					// Only SYMBOL and TICKTIME are upper-cased before matching; every other name
					// must match the configured name exactly, including case.
					fieldName = fieldName.toUpperCase();
				}
				else if(fieldName.equalsIgnoreCase("TICKTIME")) {
					fieldName = fieldName.toUpperCase();
				}
				
				// jCount is declared outside this loop so the check after it can tell whether a
				// match was found.
				for (; jCount < dbFields.length; jCount++) {

					if (fieldName.equals(dbFields[jCount].getName()) == false) {
						continue;
					}

					if (inputFields[iJcount].getDataType() != dbFields[jCount].getDataType()) {
						throw new TypecheckException(MessageFormat.format("Mismatch field type {0} in port{1}",inputFields[iJcount].getName(), iCount));
					}
					
					// Stores the SQL type code that the bean maps from the configured StreamBase
					// type.
					int type = myOutputAdapterConfigInfoBean.getSQLDataType(dbFields[jCount].getDataType());
					fieldInfoList.add(new FieldInfo(dbFields[jCount].getName(), type));
					break;
				}
				// The loop reaches dbFields.length only when nothing matched; with 3 configured
				// fields and no match, jCount ends at 3 and the port fails.
				if (jCount == dbFields.length) {
					throw new TypecheckException(MessageFormat.format("Mismatch field name {0}",inputFields[iJcount].getName()) );
				}
			}
			
			// Each data port needs exactly one SYMBOL field, since its index is used for symbol
			// hashing.
			if(symbolFieldIndex < 0) {
				throw new TypecheckException(MessageFormat.format("SYMBOL field is mandatory in port{0}", iCount));
			}
			
			// symbolFieldIndex is a position in the input schema, which is also the tuple field
			// index processTuple reads.
			recordInfoList.add(new RecordInfo(schemaPortInfo.getSchemaName(), fieldInfoList, symbolFieldIndex));
		}
		// Stored in the bean for the writer and for processTuple's symbol lookup.
		myOutputAdapterConfigInfoBean.setRecordInfoList(recordInfoList);
	}
	
	
	/**
	 * Print configuration information
	 */
	private void printConfig() {
		myLogger.debug("Printing configuration settings ... ");
		myLogger.debug(MessageFormat.format("url = {0}", myOutputAdapterConfigInfoBean.getURL()));
		myLogger.debug(MessageFormat.format("user = {0}", myOutputAdapterConfigInfoBean.getUser()));
		// The password value is never written to the log.
		myLogger.debug("password = ******");
		myLogger.debug(MessageFormat.format("utsspath = {0}", myOutputAdapterConfigInfoBean.getUTSSPath()));
		myLogger.debug(MessageFormat.format("utssname = {0}", myOutputAdapterConfigInfoBean.getUTSSName()));
		myLogger.debug(MessageFormat.format("batchsize = {0}", myOutputAdapterConfigInfoBean.getBatchSize()));
		myLogger.debug(MessageFormat.format("flushinterval = {0}", myOutputAdapterConfigInfoBean.getFlushInterval()));
		myLogger.debug(MessageFormat.format("sqlconnections = {0}", myOutputAdapterConfigInfoBean.getSQLConnectionCount()));
		// Equals the SQL connection count, since validateAndSetValues sets both from the same
		// parameter.
		myLogger.debug(MessageFormat.format("sqlwritehandlers = {0}", myOutputAdapterConfigInfoBean.getUTSSWriterThreadsCount()));
		myLogger.debug(MessageFormat.format("autoreconnectinterval = {0}", myOutputAdapterConfigInfoBean.getAutoReconnectDelay()));
		myLogger.debug(MessageFormat.format("connectionretries = {0}", myOutputAdapterConfigInfoBean.getConnectionRetries()));
	}
	

	
	/**
	 * Checks parameters in a fixed order and copies each valid one into a new bean; the first bad
	 * value throws, so later values are not checked on that pass.
	 */
	private void validateAndSetValues() throws TypecheckException {
		
		myOutputAdapterConfigInfoBean = new OutputAdapterConfigInfoBean();
		myUTSSWriterStats = new UTSSWriterStats();
		
		myOutputAdapterConfigInfoBean.setLogger(myLogger);
		
		if (getPortNum() <=  0) {
			throw new TypecheckException("Port number is invalid");
		}
		
		// The constructor defaults URL, user, password, UTSS path and UTSS name to "", so each
		// must be set explicitly or typecheck fails here.
		if (((getUrl() == null) || (getUrl().length() == 0))) {
			throw new TypecheckException("JDBC URL is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setURL(getUrl());
		}

		if (((getUser() == null) || (getUser().length() == 0))) {
			throw new TypecheckException("SQL user is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setUser(getUser());
		}

		if (((getPassword() == null) || (getPassword().length() == 0))) {
			throw new TypecheckException("SQL password is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setPassword(getPassword());
		}
		
		if (((getUTSSPath() == null) || (getUTSSPath().length() == 0))) {
			throw new TypecheckException("UTSS path is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setUTSSPath(getUTSSPath());
		}
		
		if (((getUTSSName() == null) || (getUTSSName().length() == 0))) {
			throw new TypecheckException("UTSS name is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setUTSSName(getUTSSName());
		}
		

		// Zero or negative batch sizes are rejected.
		if (getBatchSize() <=  0) {
			throw new TypecheckException("Batch size is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setBatchSize(getBatchSize());
		}
		
		// UTSS recovery log
		myOutputAdapterConfigInfoBean.setUTSSRecoveryLog(getUTSSRecoveryLog());
		
		// UTSS backup interval
		if(getUTSSBackupInterval() < 0) {
			// 0 is allowed and is the constructor's default.
			throw new TypecheckException("Invalid UTSS backup interval");
		}
		
		myOutputAdapterConfigInfoBean.setUTSSBackupInterval(getUTSSBackupInterval());
		
		// Only levels 0, 1 and 2 are accepted.
		if(getCompressionLevel() < 0 ||  getCompressionLevel() > 2) {
			throw new TypecheckException("Invalid compression level");
		} else {
			myOutputAdapterConfigInfoBean.setCompressionLevel(getCompressionLevel());
		}


		// Flush interval
		if (getFlushInterval() <=  0) {
			throw new TypecheckException("Flush interval is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setFlushInterval(getFlushInterval());
		}

		// SQL connections
		if (getSQLConnections() <=  0) {
			throw new TypecheckException("SQL connections is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setSQLConnectionCount(getSQLConnections());
			// One writer thread is configured per SQL connection.
			myOutputAdapterConfigInfoBean.setUTSSWriterThreadsCount(getSQLConnections());
		}

		// Auto connect interval
		if (getReconnectInterval() <=  0) {
			throw new TypecheckException("Reconnect interval is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setAutoReconnectDelay(getReconnectInterval());
		}
		
		// Passed through without a check, so the default -1 reaches the bean as it is.
		myOutputAdapterConfigInfoBean.setConnectionRetries(getConnectionRetries());
		
		// Symbol hashing is always enabled
		myOutputAdapterConfigInfoBean.setEnableSymbolHashing(true);

		// Stats interval
		if (getStatsInterval() < 0) {
			// 0 is allowed; run() then sends statistics whenever any time has passed, which in
			// practice is on nearly every 10 ms pass of its loop.
			throw new TypecheckException("Statistics interval is invalid");
		}
		else {
			myOutputAdapterConfigInfoBean.setStatsOutInterval(getStatsInterval());
		}

		//Port to flex record name mapping counting
		String[] portToFRDefMapping = getPortToFRDefMapping();
		// There must be at least as many mapping entries as data ports; with 2 ports and one
		// entry, typecheck fails.
		if(portToFRDefMapping.length < getPortNum())
		{
			throw new TypecheckException("Number of port to flex record name mapping cannot be more than the number of ports");
		}
		// Only one digit may follow "port", so "port12=Trade" fails, and find() accepts text
		// before "port" as long as the rest matches, e.g. " port0=Trade".
		Pattern pattern = Pattern.compile("port[0-9]=(.)+");

		// Every entry is checked, including any beyond the port count.
		for(int i = 0; i < portToFRDefMapping.length; i++)
		{
			String portToFRMapping = portToFRDefMapping[i];
			Matcher matcher = pattern.matcher(portToFRMapping);
			if(!matcher.find())
			{
				throw new TypecheckException(MessageFormat.format("Wrong syntax in port to flex record mapping - {0}. Ensure that no empty lines are present below the texts which are case sensitive. For example, port0=Trade", portToFRMapping));	
			}
		}
		//set statistics counters
		myOutputAdapterConfigInfoBean.setUTSSWriterStats(myUTSSWriterStats);
	}
	
	@Override
	public void init() throws StreamBaseException {
		// The base class is initialised before this adapter registers its own thread.
		super.init();
		
		// Register the thread.
		registerRunnable(this, true);

		// Set the Logging level.
		try	{
			// A failure to set the level only logs a warning; startup continues.
			setLogLevel(myLogger, getLogLevel());
		}
		catch (Exception e) {
			myLogger.warn(e.getMessage());
			myLogger.warn("Unable to set log level");
		}
		
		printConfig();
		
		if(getConnectOnStartup()) {
			try {
				// Without Connect On Startup the writer stays stopped until a 'connect' or
				// 'reconnect' command arrives.
				myUTSSWriter.startUTSSWriter();
			} catch (Exception e) {
	    		myLogger.error(e.getMessage());
	    		myLogger.error("Unable to start UTSS writer threads");
	    		// Rethrown so that a writer that cannot start stops the adapter from starting.
	    		throw new StreamBaseException(e.getMessage());
			}
		}
	}

	@Override
	public void shutdown() {
    	try {
    		// Failures are logged but not rethrown, so shutdown always returns normally.
    		myUTSSWriter.shutdownUTSSWriter();
    	} 
    	catch (Exception e) {
    		myLogger.error(e.getMessage());
    		myLogger.error("Error while shutting down the output adapter");
    	}
    }
	
	@Override
	public void resume() {
		// Suspend and resume are passed straight to the writer; resumed and suspended need no
		// extra work.
		myUTSSWriter.resume();
    }
	
	@Override
	public void resumed() {
    }
	
	@Override
	public void suspend() {
		myUTSSWriter.suspend();
    }
	
	@Override
    public void suspended() {
    }
	
	@Override
	public void run() {

		long lastTime = System.currentTimeMillis();
		long currentTime = 0;
		// Created once and reused; every field is overwritten before each send.
		Tuple statsTuple = null;

		if (getStatsPortEnable()) {
			statsTuple = getOutputSchema(myStatsPort).createTuple();
		}

		myLogger.info("Starting to send output to ports ...");
		
		while (shouldRun()) {
			try {
				// currentTime is only refreshed when statistics are on, because of the
				// short-circuit; with a 5000 ms interval, lastTime 1000 and now 6001, the gap 5001
				// is over 5000, so a tuple is sent.
				if ((getStatsPortEnable()) && ((currentTime = System.currentTimeMillis()) - lastTime > myStatsInterval)) {
					lastTime = currentTime;  // Update sent time

					final int nSize = UTSSWriterStats.getStatSize();
					for (int iCount = 0; iCount < nSize; iCount++) {
						statsTuple.setLong(iCount, myUTSSWriterStats.getStat(iCount));
					}
					
					// While suspended the counters are still read and lastTime still moves on, so
					// that interval's statistics are dropped rather than sent later.
					if (!isSuspended()) {
						sendOutput(myStatsPort, statsTuple);
					}
				}

				// The 10 ms sleep sets how finely the statistics interval is checked.
				Utility.sleep(10);
			}
			catch (Exception e) {
				// Errors go to the error output and the loop keeps running.
				sendErrorOutput(e.getMessage());
				myLogger.error(e.getMessage());
			}
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		try {
			// The control port is the input port whose index equals the data port count.
			if (inputPort == myNumOfPorts) {
				// The single command field is trimmed, so leading and trailing spaces are ignored.
				processCommand(tuple.getString(0).trim());
			} else {
				SchemaPortInfo schemaPortInfo = myOutputAdapterConfigInfoBean.getSchemaPortInfo(inputPort);
				// Tuples on unmapped or disabled ports are dropped without any error.
				if(schemaPortInfo == null || schemaPortInfo.getDisablePort() == true) {
					//no flex record mapped to the input port or is disabled
					return;
				}
				
				Schema schema = tuple.getSchema();
				Schema.Field[] fields = schema.getFields();
				final int size = fields.length;
				
				// Values are copied in input schema order, matching the fieldInfoList built in
				// typecheck.
				Object[] fieldValues =  new Object[size];
				for(int i = 0; i < size; i++) {
					fieldValues[i] = tuple.getField(i);
				}
				
				String symbol = null;
				if(myEnableSymbolHashingFlag) {
					// Reads the symbol at the SYMBOL index recorded for this port in typecheck.
					symbol = tuple.getString(myOutputAdapterConfigInfoBean.getRecordInfoList().get(inputPort).getSymbolFieldIndex());
				}
				
				myUTSSWriter.addQuery(symbol, inputPort, fieldValues);
			}
		}
		catch(Exception e) {
			// A failed tuple is reported and logged together with its contents, and it is not
			// retried.
			sendErrorOutput(e.getMessage());
			myLogger.error(e.getMessage());
			myLogger.error("Unable to process tuple " + tuple.toDelimitedString(','));
		}
	}

	/**
	 * Synchronized so that two control commands cannot change port states or the writer at the
	 * same time.
	 */
	private final synchronized void processCommand(String commandStr) {

		// Commands are ignored when the control port is disabled.
		if (!getControlPortEnable()) {
			return;
		}

		try {
			// Splits on single spaces, so "enable  0" with two spaces gives three parts and is
			// rejected as having the wrong number of options.
			String[] commandParams = commandStr.split(" ");

			String command = commandParams[0];

			if (command.equalsIgnoreCase("enable") || command.equalsIgnoreCase("disable") ) {
				if(commandParams.length != 2) {
					sendErrorOutput(MessageFormat.format("Command {0} requires exactly one option", command));
					myLogger.error(MessageFormat.format("Command {0} requires exactly one option", command));
					return;
				}

				String value = commandParams[1];

				// The value is first looked up as a name that may cover several ports; null means
				// it is not a known name.
				List<SchemaPortInfo> schemaPortInfoList = myOutputAdapterConfigInfoBean.getSchemaPortInfoList(value);
				SchemaPortInfo  schemaPortInfo = null;
				int outPort = -1;
				if(schemaPortInfoList == null) {
					// value can be a port name or a port number
					try {
						outPort = Integer.parseInt(value);
						// Port numbers at or above the data port count leave schemaPortInfo null
						// and are reported as unknown.
						if (outPort < getPortNum()) {
							schemaPortInfo = myOutputAdapterConfigInfoBean.getSchemaPortInfo(outPort);
						}
					}
					catch (NumberFormatException e) {
						sendErrorOutput(MessageFormat.format("Unknown value {0} for command {1}", value, command));
						myLogger.error(MessageFormat.format("Unknown value {0} for command {1}", value, command));
						return;
					}

					if(schemaPortInfo == null) {
						sendErrorOutput(MessageFormat.format("Unknown value {0} for command {1}", value, command));
						myLogger.error(MessageFormat.format("Unknown value {0} for command {1}", value, command));
						return;
					}

					// Enabling an already enabled port, or disabling a disabled one, only logs a
					// warning.
					if (command.equalsIgnoreCase("enable")) {
						
						if(schemaPortInfo.getDisablePort() == true) {
							schemaPortInfo.setDisablePort(false);
						} else {
							myLogger.warn(MessageFormat.format("Port {0} is already in enabled state", schemaPortInfo.getPort()));
						}
					} else {
						if(schemaPortInfo.getDisablePort() == true) {
							myLogger.warn(MessageFormat.format("Port {0} is already in disabled state", schemaPortInfo.getPort()));
						} else {
							schemaPortInfo.setDisablePort(true);
						}
					}
				} else {
					// A name lookup applies the command to every port in the returned list.
					int size = schemaPortInfoList.size();
					if (command.equalsIgnoreCase("enable")) {
						for(int i = 0; i < size ; i++) {
							if(schemaPortInfoList.get(i).getDisablePort() == true) {
								schemaPortInfoList.get(i).setDisablePort(false);
							} else {
								myLogger.warn(MessageFormat.format("Port {0} is already in enabled state", schemaPortInfoList.get(i).getPort()));
							}
						}
					} 
					else {
						for(int i = 0; i < size ; i++) {
							if(schemaPortInfoList.get(i).getDisablePort() == true) {
								myLogger.warn(MessageFormat.format("Port {0} is already in disabled state", schemaPortInfoList.get(i).getPort()));
							} else {
								schemaPortInfoList.get(i).setDisablePort(true);
							}
						}
					}
				}
			} else if (command.equalsIgnoreCase("connect")) {

				if(commandParams.length != 1) {
					sendErrorOutput("Command 'connect' connect does not take any options");
					myLogger.error("Command 'connect' connect does not take any options");
					return;
				}

				try {
					// 'connect' only starts the writer if it is not already running.
					if (!myUTSSWriter.isRunning()) {
						myUTSSWriter.startUTSSWriter();
					} else {
						myLogger.warn(MessageFormat.format("{0} is already in connected or retry state", getDisplayName()));
					}
				}
				catch (Exception e) {
		    		sendErrorOutput(e.getMessage());
					myLogger.error(e.getMessage());
					myLogger.error(MessageFormat.format("Unable to start {0}", getDisplayName()));
					return;
				}
			} else if (command.equalsIgnoreCase("disconnect")) {

				if(commandParams.length != 1) {
					sendErrorOutput("Command 'disconnect' connect does not take any options");
					myLogger.error("Command 'disconnect' connect does not take any options");
					return;
				}

				try {
					// 'disconnect' only shuts the writer down if it is running.
					if (myUTSSWriter.isRunning()) {
						myUTSSWriter.shutdownUTSSWriter();
					}
					else {
						myLogger.warn(MessageFormat.format("{0} is already in disconnected state", getDisplayName()));
					}
				}
				catch (Exception e) {
		    		sendErrorOutput(e.getMessage());
					myLogger.error(e.getMessage());
					myLogger.error(MessageFormat.format("Unable to shutdown {0}", getDisplayName()));
					return;
				}
			} else if (command.equalsIgnoreCase("reconnect")) {

				if(commandParams.length != 1) {
					sendErrorOutput("Command 'reconnect' connect does not take any options");
					myLogger.error("Command 'reconnect' connect does not take any options");
					return;
				}
				
				try {
					// 'reconnect' shuts a running writer down, waits 500 ms, then starts it; a
					// stopped writer is simply started.
					if (myUTSSWriter.isRunning()) {
						myUTSSWriter.shutdownUTSSWriter();
						Utility.sleep(500);
					}

					myUTSSWriter.startUTSSWriter();
				} catch (Exception e) {
		    		sendErrorOutput(e.getMessage());
					myLogger.error(e.getMessage());
					myLogger.error(MessageFormat.format("Unable to restart {0}", getDisplayName()));
					return;
				}

			} else if (command.equalsIgnoreCase("status")) {

				if(commandParams.length != 1) {
					// Thrown instead of returning, so the outer catch reports it.
					throw new Exception("Command status does not take any options");
				}

				int nPorts = getPortNum();
				SchemaPortInfo schemaPortInfo = null;
				
				// One tuple is reused: first a Connection row, then one Enabled or Disabled row
				// for each data port.
				Tuple statusOutTuple = getOutputSchema(myStatusPort).createTuple();
				statusOutTuple.setString(0, "Connection");
				statusOutTuple.setString(1, (myUTSSWriter.isConnected()) ? "Connected" : "Disconnected");
				sendOutput(myStatusPort, statusOutTuple);

				for (int iCount = 0; iCount < nPorts; iCount++) {
					schemaPortInfo = myOutputAdapterConfigInfoBean.getSchemaPortInfo(iCount);
					statusOutTuple.setString(0, "Port" + iCount);
					statusOutTuple.setString(1, (schemaPortInfo.getDisablePort() == true) ? "Disabled" : "Enabled");
					sendOutput(myStatusPort, statusOutTuple);
				}
			}
			else {
				sendErrorOutput(MessageFormat.format("Unknown command {0} ", command));
				myLogger.error(MessageFormat.format("Unknown command {0} ", command));
				myLogger.info("Supported command words are 'enable <port>', 'disable <port>', 'connect', 'disconnect', 'reconnect' and 'status'");
				myLogger.info("Status output for 'status' command is sent to the status output port");
			}
		}
		catch (Exception e) {
    		sendErrorOutput(e.getMessage());
			myLogger.error(e.getMessage());
			myLogger.error("Unable to process control command ");
		}
	}
	

	@Override
	public PortCounts getPortCounts() {
		// For example, 3 data ports with the control and statistics ports on give 4 inputs and 2
		// outputs.
		int nInPort = getPortNum();
		int nOutPort = 0;
		if(getControlPortEnable()) {
			nInPort++;
			nOutPort++;
		}
		if(getStatsPortEnable()) {
			nOutPort++;
		}
		return new PortCounts(nInPort, nOutPort);
	}
	
	@Override
	public URL getIconResource(Operator.IconKind nIconKind) {
		
		switch (nIconKind)  {
		
		// Icons are loaded relative to this class; other icon kinds get null.
		case CANVAS_OVERLAY_ICON: 	return getClass().getResource("DorteVan24x24.png");
		case PALETTE_ICON_LARGE: 	return getClass().getResource("DorteVan32x32.png");
		case PALETTE_ICON_SMALL: 	return getClass().getResource("DorteVan16x16.png");

		default:					return null;
		}
	}
	
	// Getters and Setters
	public boolean getControlPortEnable() {
		return myControlPortEnable;
	}
	
	public void setControlPortEnable(boolean bControlPortEnable) {
		myControlPortEnable = bControlPortEnable;
	}
	
	public boolean getStatsPortEnable() {
		return myStatsPortEnable;
	}
	
	public void setStatsPortEnable(boolean bStatsPortEnable) {
		myStatsPortEnable = bStatsPortEnable;
	}
	
	/**
	 * Counts data ports only; the control port is not included.
	 */
	public int getPortNum() {
		return myNumOfPorts;
	}
	
	public void setPortNum(int inPortNum) {
		myNumOfPorts = inPortNum;
	}
	
	public String getVhayuFlexRecFile() {
		return myVhayuFlexRecFile;
	}
	
	public void setVhayuFlexRecFile(String inFRFile) {
		myVhayuFlexRecFile = inFRFile;
	}
	
	public Operator.LogLevel getLogLevel() {
		return myLogLevel;
	}
	
	public void setLogLevel(Operator.LogLevel inLogLevel) {
		myLogLevel = inLogLevel;
	}
	
	public boolean getConnectOnStartup() {
		return myConnectOnStartup;
	}
	
	public void setConnectOnStartup(boolean bConnectOnStartup) {
		myConnectOnStartup = bConnectOnStartup;
	}

	
	public String getUrl() {
		return myUrl;
	}

	public void setUrl(String inUrl) {
		myUrl = inUrl;
	}

	public String getUser() {
		return myUser;
	}

	public void setUser(String inUser) {
		myUser = inUser;
	}

	public String getPassword() {
		return myPassword;
	}

	public void setPassword(String inPassword) {
		myPassword = inPassword;
	}
	
	public String getUTSSPath() {
		return myUTSSPath;
	}

	public void setUTSSPath(String inUTSSPath) {
		myUTSSPath = inUTSSPath;
	}
	
	public String getUTSSName() {
		return myUTSSName;
	}
	
	public void setUTSSName(String inUTSSName) {
		myUTSSName = inUTSSName;
	}
	
	public int getBatchSize() {
		return myBatchSize;
	}

	public void setBatchSize(int inBatchSize) {
		myBatchSize = inBatchSize;
	}

	public int getFlushInterval() {
		return myFlushInterval;
	}

	public void setFlushInterval(int inFlushInterval) {
		myFlushInterval = inFlushInterval;
	}

	public int getSQLConnections() {
		return mySQLConnections;
	}

	public void setSQLConnections(int inSQLConnections) {
		mySQLConnections = inSQLConnections;
	}

	public int getReconnectInterval() {
		return myReconnectInterval;
	}

	public void setReconnectInterval(int inReconnectInterval) {
		myReconnectInterval = inReconnectInterval;
	}
	
	public int getConnectionRetries() {
		return myConnectionRetries;
	}

	public void setConnectionRetries(int inConnectionRetries) {
		myConnectionRetries = inConnectionRetries;
	}

	public int getStatsInterval() {
		return myStatsInterval;
	}

	public void setStatsInterval(int inStatsInterval) {
		myStatsInterval = inStatsInterval;
	}
	
	public boolean getUTSSRecoveryLog() {
		return myEnableRecoveryLog;
	}
	
	public void setUTSSRecoveryLog(boolean bEnableRecoveryLog) {
		myEnableRecoveryLog = bEnableRecoveryLog;
	}
	
	public int getUTSSBackupInterval() {
		return myUTSSBackupInterval;
	}

	public void setUTSSBackupInterval(int inBackupInterval) {
		myUTSSBackupInterval = inBackupInterval;
	}

	
	public int getCompressionLevel() {
		return myCompressionLevel;
	}

	public void setCompressionLevel(int inCompLevel) {
		myCompressionLevel = inCompLevel;
	}
	
	public String[] getPortToFRDefMapping() {
		return myPortToFRDefMapping;
	}

	public void setPortToFRDefMapping(String[] inPortToFRDefMapping) {
		myPortToFRDefMapping = inPortToFRDefMapping;
	}
}
