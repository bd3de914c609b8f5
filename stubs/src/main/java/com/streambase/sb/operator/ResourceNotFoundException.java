// Stand-in for the StreamBase server API: a resource an operator asked for is not there.
package com.streambase.sb.operator;

import com.streambase.sb.StreamBaseException;

/**
 * Thrown by Operator.getResourceContents() when the named resource cannot be opened.
 */
public class ResourceNotFoundException extends StreamBaseException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
