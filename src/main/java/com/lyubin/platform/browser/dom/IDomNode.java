/*
 * A document tree node: walked down by children, up by parent, with tag, attributes and text.
 */
package com.lyubin.platform.browser.dom;

public interface IDomNode {
	IDomNodeList getDomChildNodes();

	String getTagName();

	IDomAttributesMap getDomAttributesMap();

	boolean hasDomChildren();

	String getDomNodeText();

	IDomNode getDomParentNode();
}
