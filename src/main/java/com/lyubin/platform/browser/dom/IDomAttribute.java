/*
 * A node attribute as a name and value; DOMUtils matches names ignoring case.
 */
package com.lyubin.platform.browser.dom;

public interface IDomAttribute {
	String getDomAttrName();

	String getDomAttrValue();
}
