// Stand-in for the StreamBase server API: marks an operator whose properties the host sets.
package com.streambase.sb.operator;

/**
 * Marker: the host sets this operator's properties through its BeanInfo descriptors.
 */
public interface Parameterizable {
}
