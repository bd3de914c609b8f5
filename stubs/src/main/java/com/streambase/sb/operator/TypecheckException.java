// Stand-in for the StreamBase server API: an operator's settings or schemas do not fit.
package com.streambase.sb.operator;

import com.streambase.sb.StreamBaseException;

/**
 * Thrown by typecheck() when the operator cannot run with its settings and schemas.
 */
public class TypecheckException extends StreamBaseException {

	private static final long serialVersionUID = 1L;

	public TypecheckException(String message) {
		super(message);
	}
}
