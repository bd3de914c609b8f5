// Stand-in for the StreamBase server API: the base class of an adapter that brings data in.
package com.streambase.sb.adapter;

import com.streambase.sb.operator.Operator;

/**
 * An operator that takes data from outside and sends it to its output ports.
 */
public abstract class InputAdapter extends Operator {
}
