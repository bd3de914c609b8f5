// Stand-in for the StreamBase server API: how many input and output ports an operator has.
package com.streambase.sb.operator;

/**
 * The number of input and output ports of an operator.
 */
public class PortCounts {

	private final int myInputPorts;
	private final int myOutputPorts;

	public PortCounts(int inputPorts, int outputPorts) {
		myInputPorts = inputPorts;
		myOutputPorts = outputPorts;
	}

	public int getNumInputPorts() {
		return myInputPorts;
	}

	public int getNumOutputPorts() {
		return myOutputPorts;
	}
}
