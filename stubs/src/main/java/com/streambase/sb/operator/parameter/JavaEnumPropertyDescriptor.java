// Stand-in for the StreamBase server API: describes a property that takes the constants of an enum.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.text.MessageFormat;

/**
 * A property whose value is one constant of the given enum.
 */
public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {

	/**
	 * @throws IntrospectionException when the property has no accessors or its type is not enumClass
	 */
	public JavaEnumPropertyDescriptor(String name, Class<?> beanClass, Class<? extends Enum<?>> enumClass) throws IntrospectionException {
		super(name, beanClass);
		if (getPropertyType() != enumClass) {
			throw new IntrospectionException(MessageFormat.format("Property {0} is of type {1}, not {2}",
					name, getPropertyType().getName(), enumClass.getName()));
		}
	}
}
