// Stand-in for the StreamBase server API: the base class of an adapter that sends data out.
package com.streambase.sb.adapter;

import com.streambase.sb.operator.Operator;

/**
 * An operator that takes the tuples of its input ports and writes them outside.
 */
public abstract class OutputAdapter extends Operator {
}
