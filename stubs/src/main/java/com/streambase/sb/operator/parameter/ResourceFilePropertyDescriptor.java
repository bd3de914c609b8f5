// Stand-in for the StreamBase server API: describes a property that names a resource file.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * A property whose value names a resource file (or, for a String[] property, lines of text kept
 * like one).
 */
public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor {

	public ResourceFilePropertyDescriptor(String name, Class<?> beanClass, String getter, String setter) throws IntrospectionException {
		super(name, beanClass, getter, setter);
	}
}
