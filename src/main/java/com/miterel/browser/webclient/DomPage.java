package com.miterel.browser.webclient;

import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.lyubin.platform.browser.dom.IDomAttributesMap;
import com.lyubin.platform.browser.dom.IDomNode;
import com.lyubin.platform.browser.dom.IDomNodeList;

import java.util.HashMap;
import java.util.Map;

/** An HtmlPage that is the IDomNode of its own document, so that XHTMLDomSerializer can publish it. */
public class DomPage extends HtmlPage implements IDomNode {
	private final Map<DomNode, Integer> nodeIdents = new HashMap<DomNode, Integer>();

	public DomPage(WebResponse webResponse, WebWindow webWindow) {
		super(webResponse, webWindow);
	}

	/** The node's ident: counted from 1 in the order that the nodes of this page are first asked for. */
	int getNodeIdent(DomNode node) {
		Integer ident = nodeIdents.get(node);
		if (ident == null) {
			ident = nodeIdents.size() + 1;
			nodeIdents.put(node, ident);
		}
		return ident;
	}

	@Override
	public IDomNodeList getDomChildNodes() {
		return new DomNodeAdapter.NodeList(getChildNodes());
	}

	@Override
	public String getTagName() {
		return getNodeName();
	}

	@Override
	public IDomAttributesMap getDomAttributesMap() {
		return new DomNodeAdapter.AttributesMap(this);
	}

	@Override
	public boolean hasDomChildren() {
		return hasChildNodes();
	}

	@Override
	public String getDomNodeText() {
		return null;
	}

	@Override
	public IDomNode getDomParentNode() {
		return null;
	}
}
