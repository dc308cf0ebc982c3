package com.miterel.browser.webclient;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.DomAttr;
import com.gargoylesoftware.htmlunit.html.DomDocumentType;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlFrame;
import com.lyubin.platform.browser.dom.IDomAttribute;
import com.lyubin.platform.browser.dom.IDomAttributesMap;
import com.lyubin.platform.browser.dom.IDomNode;
import com.lyubin.platform.browser.dom.IDomNodeList;
import com.miterel.browser.INodeIdent;

import java.util.ArrayList;
import java.util.List;

/** An HtmlUnit node of a DomPage (element, text, comment) seen as an IDomNode. */
public class DomNodeAdapter implements IDomNode, INodeIdent {
	/** Nodes as IDomNodes: a DomPage is one itself. */
	static class NodeList implements IDomNodeList {
		private final List<? extends DomNode> nodes;

		NodeList(List<? extends DomNode> nodes) {
			this.nodes = nodes;
		}

		@Override
		public int getDomLength() {
			return nodes.size();
		}

		@Override
		public IDomNode domItem(int index) {
			return adapt(nodes.get(index));
		}
	}

	/** The attributes of an element in document order; none for other nodes. */
	static class AttributesMap implements IDomAttributesMap {
		private final List<DomAttr> attributes = new ArrayList<DomAttr>();

		AttributesMap(DomNode node) {
			if (node instanceof DomElement)
				attributes.addAll(((DomElement) node).getAttributesMap().values());
		}

		@Override
		public int getDomLength() {
			return attributes.size();
		}

		@Override
		public IDomAttribute domItem(int index) {
			final DomAttr attribute = attributes.get(index);
			return new IDomAttribute() {
				@Override
				public String getDomAttrName() {
					return attribute.getName();
				}

				@Override
				public String getDomAttrValue() {
					return attribute.getValue();
				}
			};
		}
	}

	private final DomNode node;

	public DomNodeAdapter(DomNode node) {
		this.node = node;
	}

	static IDomNode adapt(DomNode node) {
		if (node == null || node instanceof IDomNode)
			return (IDomNode) node;
		return new DomNodeAdapter(node);
	}

	/** The node's children; a frame's one child is the DomPage loaded into it. */
	private List<? extends DomNode> getChildren() {
		if (node instanceof HtmlFrame) {
			List<DomNode> children = new ArrayList<DomNode>();
			Page page = ((HtmlFrame) node).getEnclosedPage();
			if (page instanceof DomPage)
				children.add((DomPage) page);
			return children;
		}
		return node.getChildNodes();
	}

	@Override
	public IDomNodeList getDomChildNodes() {
		return new NodeList(getChildren());
	}

	@Override
	public String getTagName() {
		// A doctype's node name is the root's tag name ("html"), which it must not answer
		if (node instanceof DomDocumentType)
			return "#doctype";
		return node.getNodeName();
	}

	@Override
	public IDomAttributesMap getDomAttributesMap() {
		return new AttributesMap(node);
	}

	@Override
	public boolean hasDomChildren() {
		return !getChildren().isEmpty();
	}

	@Override
	public String getDomNodeText() {
		return node.getNodeValue();
	}

	@Override
	public IDomNode getDomParentNode() {
		return adapt(node.getParentNode());
	}

	@Override
	public int getNodeIdent() {
		return ((DomPage) node.getPage()).getNodeIdent(node);
	}
}
