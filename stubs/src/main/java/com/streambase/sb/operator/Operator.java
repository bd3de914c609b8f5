// Stand-in for the StreamBase server API: the base class of every operator the host runs.
// The host's own part (loading, starting, feeding and stopping an operator) is in AdapterRunner.
package com.streambase.sb.operator;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * An operator: typechecked, initialised, fed tuples on its input ports, and shut down by the host.
 * It sends tuples to its output ports and runs its registered runnables while the host lets it.
 */
public abstract class Operator {

	/** Log levels an operator can set on its logger. */
	public enum LogLevel {
		ERROR, WARN, INFO, DEBUG, TRACE
	}

	/** The icons an operator can offer. */
	public enum IconKind {
		CANVAS_OVERLAY_ICON, PALETTE_ICON_LARGE, PALETTE_ICON_SMALL
	}

	/** The run state the host keeps for the operator. */
	enum State {
		NOT_RUNNING, RUNNING, SUSPENDED
	}

	/** A runnable the operator asked the host to run, with how it wants to be stopped. */
	static final class RegisteredRunnable {

		private final Runnable myRunnable;
		private final boolean myInterruptOnShutdown;

		private RegisteredRunnable(Runnable runnable, boolean interruptOnShutdown) {
			myRunnable = runnable;
			myInterruptOnShutdown = interruptOnShutdown;
		}

		Runnable getRunnable() {
			return myRunnable;
		}

		boolean getInterruptOnShutdown() {
			return myInterruptOnShutdown;
		}
	}

	private volatile State myState = State.NOT_RUNNING;
	private volatile PrintStream myOut;
	private final Map<Integer, Schema> myInputSchemas = new ConcurrentHashMap<Integer, Schema>();
	private final Map<Integer, Schema> myOutputSchemas = new ConcurrentHashMap<Integer, Schema>();
	private final List<RegisteredRunnable> myRunnables = new ArrayList<RegisteredRunnable>();
	private int myInputPortHint;
	private int myOutputPortHint;
	private String myDisplayName;
	private String myShortDisplayName;

	/**
	 * The logger named after the operator's class. Safe to call from field initialisers.
	 */
	public Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}

	/**
	 * Sets the level of the given logger.
	 *
	 * @throws IllegalArgumentException when the logger is not one whose level can be set
	 */
	public void setLogLevel(Logger logger, LogLevel level) {
		if (!(logger instanceof ch.qos.logback.classic.Logger)) {
			throw new IllegalArgumentException(MessageFormat.format("The level of logger {0} cannot be set", logger.getName()));
		}
		((ch.qos.logback.classic.Logger) logger).setLevel(Level.toLevel(level.name()));
	}

	/**
	 * The port counts that getPortCounts() gives when the operator does not override it.
	 */
	public void setPortHints(int inputPorts, int outputPorts) {
		myInputPortHint = inputPorts;
		myOutputPortHint = outputPorts;
	}

	public PortCounts getPortCounts() {
		return new PortCounts(myInputPortHint, myOutputPortHint);
	}

	public void setDisplayName(String name) {
		myDisplayName = name;
	}

	public String getDisplayName() {
		return myDisplayName;
	}

	public void setShortDisplayName(String name) {
		myShortDisplayName = name;
	}

	/**
	 * Checks the settings and input schemas and sets the output schemas.
	 */
	public abstract void typecheck() throws TypecheckException;

	/**
	 * Called once after typecheck, before the operator runs. The host keeps nothing to prepare
	 * here; operators override it and call super.init().
	 */
	public void init() throws StreamBaseException {
	}

	/**
	 * Called once after the registered runnables have stopped. Nothing to release at this level.
	 */
	public void shutdown() {
	}

	/** Called before the operator is suspended. Nothing to do at this level. */
	public void suspend() {
	}

	/** Called after the operator was suspended. Nothing to do at this level. */
	public void suspended() {
	}

	/** Called before the operator resumes. Nothing to do at this level. */
	public void resume() {
	}

	/** Called after the operator resumed. Nothing to do at this level. */
	public void resumed() {
	}

	/**
	 * Handles one tuple that arrived on an input port.
	 */
	public abstract void processTuple(int port, Tuple tuple) throws StreamBaseException;

	/**
	 * The icon of the given kind; null for an operator that offers none.
	 */
	public URL getIconResource(IconKind kind) {
		return null;
	}

	public void setOutputSchema(int port, Schema schema) {
		myOutputSchemas.put(port, schema);
	}

	/**
	 * The schema of an output port, or null when none was set.
	 */
	public Schema getOutputSchema(int port) {
		return myOutputSchemas.get(port);
	}

	/**
	 * The schema of an input port, or null when the port has none.
	 */
	public Schema getInputSchema(int port) {
		return myInputSchemas.get(port);
	}

	/**
	 * @throws TypecheckException when the operator does not have exactly count input ports
	 */
	public void requireInputPortCount(int count) throws TypecheckException {
		int inputPorts = getPortCounts().getNumInputPorts();
		if (inputPorts != count) {
			throw new TypecheckException(MessageFormat.format("{0} input ports required, {1} found",
					String.valueOf(count), String.valueOf(inputPorts)));
		}
	}

	/**
	 * Asks the host to run the runnable in its own thread once the operator is running.
	 *
	 * @param interruptOnShutdown whether the thread is interrupted when it has not stopped shortly
	 *            after shouldRun() turned false
	 */
	public void registerRunnable(Runnable runnable, boolean interruptOnShutdown) {
		synchronized (myRunnables) {
			myRunnables.add(new RegisteredRunnable(runnable, interruptOnShutdown));
		}
	}

	public boolean isRunning() {
		return myState == State.RUNNING;
	}

	public boolean isSuspended() {
		return myState == State.SUSPENDED;
	}

	/**
	 * Whether runnables should keep going: true while running or suspended.
	 */
	public boolean shouldRun() {
		State state = myState;
		return state == State.RUNNING || state == State.SUSPENDED;
	}

	/**
	 * Sends the tuple to an output port. The tuple is written out at once, so the caller may reuse it.
	 *
	 * @throws StreamBaseException when the port has no output schema
	 */
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
		if (getOutputSchema(port) == null) {
			throw new StreamBaseException(MessageFormat.format("Output port {0} has no schema", String.valueOf(port)));
		}
		printLine(MessageFormat.format("port {0}: {1}", String.valueOf(port), tuple.toDelimitedString(',')));
	}

	/**
	 * Reports an error on the host's error output.
	 */
	public void sendErrorOutput(String message) {
		printLine(MessageFormat.format("error: {0}", message));
	}

	/**
	 * Opens the named resource, a file relative to the working folder.
	 *
	 * @throws ResourceNotFoundException when there is no name or the file cannot be opened
	 */
	public InputStream getResourceContents(String name) throws StreamBaseException {
		if (name == null) {
			throw new ResourceNotFoundException("No resource name given");
		}
		try {
			return new FileInputStream(name);
		} catch (FileNotFoundException e) {
			throw new ResourceNotFoundException(MessageFormat.format("Resource {0} not found: {1}", name, e.getMessage()));
		}
	}

	// Host-side hooks, used by AdapterRunner only.

	void setOutput(PrintStream out) {
		myOut = out;
	}

	void setInputSchema(int port, Schema schema) {
		myInputSchemas.put(port, schema);
	}

	void setState(State state) {
		myState = state;
	}

	List<RegisteredRunnable> getRegisteredRunnables() {
		synchronized (myRunnables) {
			return new ArrayList<RegisteredRunnable>(myRunnables);
		}
	}

	private void printLine(String line) {
		PrintStream out = myOut;
		synchronized (out) {
			out.println(line);
			out.flush();
		}
	}
}
