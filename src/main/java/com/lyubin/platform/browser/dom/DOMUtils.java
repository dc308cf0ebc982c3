package com.lyubin.platform.browser.dom;

public class DOMUtils {
	/** The value of the node's attribute of that name, or null when it has none. */
	public static String getAttributeValue(IDomNode node, String name) {
		IDomAttributesMap attributes = node.getDomAttributesMap();
		int ncount = attributes.getDomLength();
		for (int i = 0; i < ncount; i++) {
			IDomAttribute attribute = attributes.domItem(i);
			if (name.equalsIgnoreCase(attribute.getDomAttrName()))
				return attribute.getDomAttrValue();
		}
		return null;
	}
}
