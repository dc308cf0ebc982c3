/*
 * An indexed list of nodes, read from zero below getDomLength.
 */
package com.lyubin.platform.browser.dom;

public interface IDomNodeList {
	int getDomLength();

	IDomNode domItem(int index);
}
