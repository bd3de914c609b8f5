// Stand-in for the StreamBase server's part: loads one adapter, sets its properties, feeds it
// tuples from text lines, prints what it sends, and shuts it down.
package com.streambase.sb.operator;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Timestamp;
import com.streambase.sb.Tuple;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one adapter the way the server would.
 * <p>
 * Settings (a .properties file): a key naming a property descriptor of the adapter's BeanInfo sets
 * that property through the descriptor's write method (int, boolean, String, String[] with one entry
 * a line, enums by constant name). A key input&lt;N&gt; gives input port N's schema as
 * "name type, name type" with the types string, int, long, double and timestamp (any case).
 * <p>
 * Input lines: "suspend", "resume", or "&lt;port&gt; &lt;v1&gt;,&lt;v2&gt;,..." with one value per
 * field of the port's schema (an empty value is null; a timestamp is written as
 * yyyy-MM-dd HH:mm:ss.SSSZ). Blank lines are skipped.
 * <p>
 * Output lines: "port &lt;N&gt;: &lt;values&gt;" for each tuple sent, "error: &lt;message&gt;" for
 * each error output and each input line that fails.
 */
public class AdapterRunner {

	/** How long a runnable registered with interruptOnShutdown gets to stop before it is interrupted. */
	private static final long SHUTDOWN_GRACE_MILLIS = 1000;
	private static final Pattern INPUT_KEY = Pattern.compile("input([0-9]+)");

	private final Logger myLogger = LoggerFactory.getLogger(AdapterRunner.class);
	private final Operator myAdapter;
	private final List<Thread> myThreads = new ArrayList<Thread>();
	private final List<Boolean> myInterruptFlags = new ArrayList<Boolean>();

	/**
	 * Creates the adapter, sets its properties and input schemas from the settings, and connects its
	 * output to out.
	 */
	public AdapterRunner(String adapterClassName, Properties settings, PrintStream out) throws Exception {
		Class<? extends Operator> adapterClass;
		try {
			adapterClass = Class.forName(adapterClassName).asSubclass(Operator.class);
		} catch (ClassNotFoundException e) {
			throw new StreamBaseException(MessageFormat.format("Adapter class {0} not found", adapterClassName));
		}
		try {
			myAdapter = adapterClass.getDeclaredConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
		myAdapter.setOutput(out);
		applySettings(adapterClass, settings);
	}

	public Operator getAdapter() {
		return myAdapter;
	}

	/**
	 * Typechecks and initialises the adapter, marks it running and starts its registered runnables.
	 */
	public void start() throws StreamBaseException {
		myAdapter.typecheck();
		myAdapter.init();
		myAdapter.setState(Operator.State.RUNNING);
		int index = 0;
		for (Operator.RegisteredRunnable registered : myAdapter.getRegisteredRunnables()) {
			Thread thread = new Thread(registered.getRunnable(), MessageFormat.format("{0}-runnable-{1}",
					myAdapter.getClass().getSimpleName(), String.valueOf(index++)));
			myThreads.add(thread);
			myInterruptFlags.add(registered.getInterruptOnShutdown());
			thread.start();
		}
		myLogger.info(MessageFormat.format("{0} is running", myAdapter.getClass().getName()));
	}

	/**
	 * Handles one line of input: "suspend", "resume" or "&lt;port&gt; &lt;values&gt;". A line that
	 * fails is reported as "error: &lt;message&gt;".
	 */
	public void line(String line) {
		if (line.isBlank()) {
			return;
		}
		String text = line.strip();
		try {
			if (text.equals("suspend")) {
				suspend();
			} else if (text.equals("resume")) {
				resume();
			} else {
				sendTuple(text);
			}
		} catch (StreamBaseException | IllegalArgumentException e) {
			myAdapter.sendErrorOutput(e.getMessage());
		}
	}

	/**
	 * Stops the runnables (shouldRun() turns false, each thread is joined; one registered with
	 * interruptOnShutdown is interrupted when it has not stopped within a short grace period), then
	 * calls the adapter's shutdown().
	 */
	public void shutdown() {
		myAdapter.setState(Operator.State.NOT_RUNNING);
		try {
			for (int index = 0; index < myThreads.size(); ++index) {
				Thread thread = myThreads.get(index);
				if (myInterruptFlags.get(index)) {
					thread.join(SHUTDOWN_GRACE_MILLIS);
					if (thread.isAlive()) {
						myLogger.info(MessageFormat.format("Interrupting {0}", thread.getName()));
						thread.interrupt();
					}
				}
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			myLogger.warn("Interrupted while waiting for the adapter's runnables to stop");
		}
		myAdapter.shutdown();
		myLogger.info(MessageFormat.format("{0} is shut down", myAdapter.getClass().getName()));
	}

	/**
	 * Arguments: &lt;adapter class&gt; &lt;settings .properties file&gt;. Runs the adapter, feeds it
	 * the lines of standard input until its end, then shuts it down.
	 */
	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("error: Usage: AdapterRunner <adapter class> <settings .properties file>");
			System.exit(1);
		}
		AdapterRunner runner = null;
		try {
			Properties settings = new Properties();
			try (Reader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
				settings.load(reader);
			} catch (IOException e) {
				throw new StreamBaseException(MessageFormat.format("Unable to read settings file {0}: {1}", args[1], e.toString()));
			}
			runner = new AdapterRunner(args[0], settings, System.out);
			runner.start();
		} catch (Exception e) {
			synchronized (System.out) {
				System.out.println(MessageFormat.format("error: {0}", e.getMessage()));
				System.out.flush();
			}
			System.exit(1);
		}
		try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = input.readLine()) != null) {
				runner.line(line);
			}
		} catch (IOException e) {
			runner.myAdapter.sendErrorOutput(MessageFormat.format("Unable to read standard input: {0}", e.getMessage()));
		}
		runner.shutdown();
		System.exit(0);
	}

	private void suspend() throws StreamBaseException {
		if (!myAdapter.isRunning()) {
			throw new StreamBaseException("Cannot suspend: the adapter is not running");
		}
		myAdapter.suspend();
		myAdapter.setState(Operator.State.SUSPENDED);
		myAdapter.suspended();
	}

	private void resume() throws StreamBaseException {
		if (!myAdapter.isSuspended()) {
			throw new StreamBaseException("Cannot resume: the adapter is not suspended");
		}
		myAdapter.resume();
		myAdapter.setState(Operator.State.RUNNING);
		myAdapter.resumed();
	}

	private void sendTuple(String text) throws StreamBaseException {
		int space = text.indexOf(' ');
		if (space < 0) {
			throw new StreamBaseException(MessageFormat.format("Cannot read line \"{0}\": expected suspend, resume or <port> <values>", text));
		}
		String portText = text.substring(0, space);
		int port;
		try {
			port = Integer.parseInt(portText);
		} catch (NumberFormatException e) {
			throw new StreamBaseException(MessageFormat.format("Bad port {0}", portText));
		}
		Schema schema = myAdapter.getInputSchema(port);
		if (schema == null) {
			throw new StreamBaseException(MessageFormat.format("Input port {0} has no schema", portText));
		}
		String[] values = text.substring(space + 1).split(",", -1);
		if (values.length != schema.getFieldCount()) {
			throw new StreamBaseException(MessageFormat.format("{0} takes {1} values, the line has {2}",
					schema.getName(), String.valueOf(schema.getFieldCount()), String.valueOf(values.length)));
		}
		Tuple tuple = schema.createTuple();
		for (int index = 0; index < values.length; ++index) {
			setValue(tuple, index, values[index]);
		}
		myAdapter.processTuple(port, tuple);
	}

	private static void setValue(Tuple tuple, int index, String value) throws StreamBaseException {
		if (value.isEmpty()) {
			tuple.setNull(index);
			return;
		}
		Schema.Field field = tuple.getSchema().getField(index);
		try {
			switch (field.getDataType()) {
			case STRING:
				tuple.setString(index, value);
				break;
			case INT:
				tuple.setInt(index, Integer.parseInt(value.strip()));
				break;
			case LONG:
				tuple.setLong(index, Long.parseLong(value.strip()));
				break;
			case DOUBLE:
				tuple.setDouble(index, Double.parseDouble(value.strip()));
				break;
			case TIMESTAMP:
				tuple.setTimestamp(index, new Timestamp(new SimpleDateFormat(Timestamp.FORMAT).parse(value.strip())));
				break;
			}
		} catch (NumberFormatException | ParseException e) {
			throw new StreamBaseException(MessageFormat.format("Bad {0} value \"{1}\" for field {2}",
					field.getDataType(), value, field.getName()));
		}
	}

	private void applySettings(Class<? extends Operator> adapterClass, Properties settings) throws Exception {
		BeanInfo beanInfo = Introspector.getBeanInfo(adapterClass);
		Map<String, PropertyDescriptor> descriptors = new HashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
			descriptors.put(descriptor.getName(), descriptor);
		}
		for (String key : new TreeSet<String>(settings.stringPropertyNames())) {
			String value = settings.getProperty(key);
			Matcher inputKey = INPUT_KEY.matcher(key);
			if (inputKey.matches()) {
				int port = Integer.parseInt(inputKey.group(1));
				myAdapter.setInputSchema(port, parseSchema(key, value));
				continue;
			}
			PropertyDescriptor descriptor = descriptors.get(key);
			if (descriptor == null || descriptor.getWriteMethod() == null) {
				throw new StreamBaseException(MessageFormat.format("{0} is not a property of {1}", key, adapterClass.getName()));
			}
			try {
				descriptor.getWriteMethod().invoke(myAdapter, convert(descriptor, value));
			} catch (InvocationTargetException e) {
				throw unwrap(e);
			}
			myLogger.debug(MessageFormat.format("Property {0} set", key));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(PropertyDescriptor descriptor, String value) throws StreamBaseException {
		Class<?> type = descriptor.getPropertyType();
		try {
			if (type == String.class) {
				return value;
			} else if (type == String[].class) {
				return value.split("\n");
			} else if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value.strip());
			} else if (type == boolean.class || type == Boolean.class) {
				String flag = value.strip();
				if (!flag.equalsIgnoreCase("true") && !flag.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException(flag);
				}
				return Boolean.valueOf(flag);
			} else if (type.isEnum()) {
				return Enum.valueOf((Class<? extends Enum>) type, value.strip());
			}
		} catch (IllegalArgumentException e) {
			throw new StreamBaseException(MessageFormat.format("Bad value \"{0}\" for property {1} of type {2}",
					value, descriptor.getName(), type.getSimpleName()));
		}
		throw new StreamBaseException(MessageFormat.format("Property {0} has type {1}, which the runner cannot set",
				descriptor.getName(), type.getName()));
	}

	private static Schema parseSchema(String key, String value) throws StreamBaseException {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (String fieldText : value.split(",")) {
			String[] parts = fieldText.strip().split("\\s+");
			if (parts.length != 2) {
				throw new StreamBaseException(MessageFormat.format("Bad field \"{0}\" in {1}: expected <name> <type>", fieldText.strip(), key));
			}
			DataType type;
			try {
				type = DataType.valueOf(parts[1].toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new StreamBaseException(MessageFormat.format("Unknown type {0} in {1}", parts[1], key));
			}
			fields.add(Schema.createField(type, parts[0]));
		}
		return new Schema(key, fields);
	}

	private static Exception unwrap(InvocationTargetException e) {
		Throwable cause = e.getCause();
		if (cause instanceof Exception) {
			return (Exception) cause;
		}
		return e;
	}
}
