// Stand-in for the StreamBase server API: the checked exception of the host API.
package com.streambase.sb;

/**
 * A failure reported by or to the host.
 */
public class StreamBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public StreamBaseException(String message) {
		super(message);
	}
}
