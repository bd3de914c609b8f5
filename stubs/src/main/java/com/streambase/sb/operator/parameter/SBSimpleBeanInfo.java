// Stand-in for the StreamBase server API: the BeanInfo base class of an operator's property sheet.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.text.MessageFormat;

/**
 * Serves an operator's property descriptors to java.beans.Introspector. A subclass named
 * &lt;Operator&gt;BeanInfo in the operator's package builds the descriptors.
 */
public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {

	/**
	 * The operator's property descriptors.
	 *
	 * @throws IntrospectionException when a descriptor names a property without accessors
	 */
	public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

	/**
	 * The descriptors of getPropertyDescriptorsChecked().
	 *
	 * @throws IllegalStateException when they cannot be built
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			return getPropertyDescriptorsChecked();
		} catch (IntrospectionException e) {
			throw new IllegalStateException(MessageFormat.format("Property descriptors of {0} cannot be built: {1}",
					getClass().getName(), e.getMessage()), e);
		}
	}
}
