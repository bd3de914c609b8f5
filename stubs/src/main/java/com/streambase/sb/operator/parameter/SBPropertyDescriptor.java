// Stand-in for the StreamBase server API: describes one settable property of an operator.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A JavaBeans property descriptor with the extra facts a property editor shows: whether the
 * property may be left unset, and its layout hints. Building one for a name that has no accessors
 * on the bean class fails with IntrospectionException.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {

	/**
	 * A property with the accessors get&lt;name&gt; (or is&lt;name&gt;) and set&lt;name&gt;.
	 */
	public SBPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
		super(name, beanClass);
	}

	/**
	 * A property with the named accessors.
	 */
	public SBPropertyDescriptor(String name, Class<?> beanClass, String getter, String setter) throws IntrospectionException {
		super(name, beanClass, getter, setter);
	}

	/**
	 * Marks the property as one that may be left unset (the descriptor's value "optional").
	 */
	public SBPropertyDescriptor optional() {
		setValue("optional", Boolean.TRUE);
		return this;
	}

	public SBPropertyDescriptor displayName(String name) {
		setDisplayName(name);
		return this;
	}

	public SBPropertyDescriptor description(String text) {
		setShortDescription(text);
		return this;
	}

	/**
	 * Keeps the layout hints as the descriptor's value "uiHints".
	 */
	public SBPropertyDescriptor setUIHints(UIHints hints) {
		setValue("uiHints", hints);
		return this;
	}
}
