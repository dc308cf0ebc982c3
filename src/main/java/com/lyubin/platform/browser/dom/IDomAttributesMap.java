/*
 * A node's attributes, read by index from zero below getDomLength.
 */
package com.lyubin.platform.browser.dom;

public interface IDomAttributesMap {
	int getDomLength();

	IDomAttribute domItem(int index);
}
