// Stand-in for the StreamBase server API: how a property editor lays out a property.
package com.streambase.sb.operator.parameter;

/**
 * Layout hints for a property: the tab it is shown on.
 */
public class UIHints {

	private String myTab;

	private UIHints() {
	}

	public static UIHints create() {
		return new UIHints();
	}

	/**
	 * Puts the property on the named tab.
	 */
	public UIHints setTab(String tab) {
		myTab = tab;
		return this;
	}
}
