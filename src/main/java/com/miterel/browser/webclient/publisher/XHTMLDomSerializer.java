/*
 * Turns a rendered page's DOM into one standalone HTML string with inert markup, plus a separate
 * HTML string for each frame's document. serialize locates the html element and serializes its
 * head, body and frameset children. It then assembles them under a single synthesized base tag.
 * Framesets recurse back into serialize for each frame's inner document, threading one Result
 * whose id counter numbers frames across all nesting levels. Elements are written without scripts,
 * on* attributes or script URLs, and each opening tag is stamped with an identifier built from the
 * node's ident and a page-space suffix. When extended format is requested, a block of highlighting
 * JavaScript is inlined into the head.
 */
package com.miterel.browser.webclient.publisher;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.SgmlPage;
import com.lyubin.platform.browser.dom.DOMUtils;
import com.lyubin.platform.browser.dom.IDomAttribute;
import com.lyubin.platform.browser.dom.IDomAttributesMap;
import com.lyubin.platform.browser.dom.IDomNode;
import com.lyubin.platform.browser.dom.IDomNodeList;
import com.miterel.browser.IBrowser;
import com.miterel.browser.INodeIdent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Holds no per-call state: format and useId are fixed by the constructor, and each serialize call
 * builds its own buffers and Result.
 */
public class XHTMLDomSerializer {
	/**
	 * One entry per frame whose element has a child document: id is its frame number, local is the
	 * generated name written as its src, frame is the frame element, and htmlText is its
	 * serialized document.
	 */
	public static class FrameResult {
		public int id;
		public String local;
		public IDomNode frame;
		public String htmlText;
	}
	/**
	 * Accumulates output across a frame tree: id is the next frame number to hand out, starting at
	 * 1, and frames lists every frame found, parents before their nested frames.
	 */
	public static class Result {
		public Result() {
			id = 1;
			frames = new ArrayList<FrameResult>();
		}
		public List<FrameResult> frames;

		public int id;
		
		public String htmlText;
		
	}
	
	/**
	 * Prepended to the node ident when useId is on, and only for elements that carry no id of
	 * their own.
	 */
	public static final String IDENT_PREFIX = "$ws3$";
	/**
	 * When true, writeNode and its helpers emit indentation and newlines; when false, element
	 * output is run together.
	 */
	private boolean format;
	private static Log log = LogFactory.getLog(XHTMLDomSerializer.class);
	
	/**
	 * Selects the identifier attribute writeAttributes appends: a prefixed id when true, otherwise
	 * ws_id on every element.
	 */
	private boolean useId;

	/**
	 * Sets both flags off, so output is unindented and each element is tagged with ws_id.
	 */
	public XHTMLDomSerializer(IBrowser browser) {
		super();
		this.format = false;
		this.useId = false;
	}	
	
	/**
	 * Same as the six-argument form without the highlight script.
	 */
	public Result serialize(URL baseUrl, ZResourceList resourceList, IDomNode root, IFrameNameGenerator name_generator, 
			String pageSpaceId) {
		return serialize(baseUrl, resourceList, root, name_generator, pageSpaceId, false);
	}
		
	/**
	 * Starts from a fresh Result, so the top-level page's frames are numbered from 1.
	 */
	public Result serialize(URL baseUrl, ZResourceList resourceList, IDomNode root, IFrameNameGenerator name_generator, 
			String pageSpaceId, boolean extendedFormat) {
		return serialize(baseUrl, resourceList, root, name_generator, pageSpaceId, extendedFormat, new Result());
	}

	// Fills the given result, so that a frame's document numbers its frames on from its parent's
	private Result serialize(URL baseUrl, ZResourceList resourceList, IDomNode root, IFrameNameGenerator name_generator, 
			String pageSpaceId, boolean extendedFormat, Result result) {
		StringBuilder buffer = new StringBuilder();
		IDomNode body = null;
		IDomNode head = null;
		IDomNode html = null;
		// A LinkedHashMap keeps framesets in document order, so they are written out in the order
		// they appear.
		Map<IDomNode, String> framesets = new LinkedHashMap<IDomNode, String>();
		// Empty defaults mean a page without head or body children still produces well-formed head
		// and body sections.
		String headerText = "";
		String bodyText = "";
		
		// Only the root's direct children are searched, and the first html element found is used.
		IDomNodeList rootChildren = root.getDomChildNodes();
		int ncount = rootChildren.getDomLength();
		for(int i=0; i<ncount;i++) {
			IDomNode domNode = rootChildren.domItem(i);
			if ("html".equalsIgnoreCase(domNode.getTagName())) {
				html = domNode;
				break;
			}
		}
		
		// Returns the Result without setting htmlText, so a caller reading htmlText, including a
		// parent frame, receives null.
		if (html == null) {
			log.fatal("Invalid structure of the document, Html node not found");
			return result;
		}
			
		// If html has several body or head children, each is serialized and the later one replaces
		// the earlier text.
		IDomNodeList htmlChilds = html.getDomChildNodes();
		ncount = htmlChilds.getDomLength();
		for (int i=0; i<ncount; i++) {
			IDomNode domNode = htmlChilds.domItem(i);
			if ("body".equalsIgnoreCase(domNode.getTagName())) {
				body = domNode;				
				bodyText = serializeBody(baseUrl, resourceList, body, "\t", pageSpaceId);
			} else if ("head".equalsIgnoreCase(domNode.getTagName()))  {
				head = domNode;
				headerText = serializeHead(baseUrl, resourceList, head, "\t", pageSpaceId);
			} else if ("frameset".equalsIgnoreCase(domNode.getTagName())) {
				// Serializing a frameset consumes frame numbers from result.id and appends to
				// result.frames as a side effect, before the page text is assembled.
				framesets.put(domNode, serializeFrameset(baseUrl, resourceList, domNode, "\t", name_generator, result, pageSpaceId));
			}
		}
			
		// Base href is taken from the first base tag;
		// if it is not found, the page URL from the web request is used.
	 	String baseStr = null;
		// The root must actually be an HtmlUnit SgmlPage; the search covers the whole document,
		// not just head, and takes the first base in document order.
		NodeList baseList = ((SgmlPage)root).getElementsByTagName("base");
		if (baseList.getLength() > 0) {
			NamedNodeMap attrs = baseList.item(0).getAttributes();
			if (attrs != null) {
				Attr att = (Attr)attrs.getNamedItem("href");
				if (att != null) {
					baseStr = att.getValue();
				}
			}
		}
			  
		// Also requires root to be a Page, since the request URL comes from its web response.
		if (baseStr == null)
			baseStr = ((Page)root).getWebResponse().getWebRequest().getUrl().toExternalForm();
			
		buffer.append("<html>\n");
		buffer.append("<head>\n");
		// serializeHead skips every original base element, so this escaped tag is the only base in
		// the output.
		buffer.append("\t<base href=\"" + StringEscapeUtils.escapeHtml(baseStr) + "\">\n");
		buffer.append(headerText);
		// Frame documents are always serialized with extendedFormat false, so only the top-level
		// page carries the script.
		if (extendedFormat) {
			buffer.append(makeHighlightScript());
		}
		
		buffer.append("</head>\n\n");
		
		// Frameset markup sits between head and body, each followed by a newline.
		for(Map.Entry<IDomNode, String> e : framesets.entrySet()) {
			buffer.append(e.getValue() + "\n");
		}
		
		// The body tag is always written; when no body element exists it carries no attributes or
		// identifier.
		buffer.append("<body");
		if (body != null)
			writeAttributes(baseUrl, "body", (INodeIdent) body, buffer, body.getDomAttributesMap(), pageSpaceId);				
		buffer.append(">");
		buffer.append(bodyText);
		buffer.append("</body>\n");
		buffer.append("</html>");
		result.htmlText = buffer.toString();
		return result;
	}
	

	/**
	 * Returns JavaScript for drawing dashed, shadowed boxes and labels over elements found by id.
	 * Overlays are added under the element with id divtagplaceholder. createHLHolder and setNodes
	 * manage named holders, and both return status strings that are 'ok' on success. setNodes
	 * empties its holder before redrawing. setVisibleHL toggles every overlay in a holder, and
	 * clearBoundingBoxes empties the placeholder.
	 */
	private String makeHighlightScript() {
		// Box geometry grows the node's offset box by 7 pixels and shifts it 5 up-left, summed
		// through offsetParents and clamped at 0. If moving by adjust would go negative, adjust is
		// negated. For example, offsetLeft 3, offsetWidth 100 and adjust 4 give left -2, clamped
		// to 0; 0-4 is below 0, so adjust becomes -4, left becomes 4, and width becomes 107-8=99.
		// Labels are sized with a global measuring element, and their q1 to q4 values pick the
		// corner.
		return "<script type=\"text/javascript\">\n"+
"function findNode(nodeId) {\n"+
"	return document.getElementById(nodeId);\n"+
"}\n"+
"function drawVerticalLine(line, commonParent) {\n"+
"	var newNode = document.createElement(\"div\");\n"+
"	var newStyle=newNode.style;\n"+
"	newStyle.borderLeft=line.color + ' 3px dashed';\n"+
"	newStyle.width='0 px';\n"+
"	newStyle.height=line.length + 'px';\n"+
"	newStyle.position='absolute';\n"+
"	newStyle.left=line.left + 'px';\n"+
"	newStyle.top=line.top + 'px';\n"+
"	newStyle.zIndex=9999999;\n"+
"	commonParent.appendChild(newNode);\n"+
"}\n"+
"function drawHorizontalLine(line, commonParent) {\n"+
"	var newNode = document.createElement(\"div\");\n"+
"	var newStyle=newNode.style;\n"+
"	newStyle.borderTop=line.color + ' 3px dashed';\n"+
"	newStyle.height='0 px';\n"+
"	newStyle.width=line.length + 'px';\n"+
"	newStyle.position='absolute';\n"+
"	newStyle.left=line.left + 'px';\n"+
"	newStyle.top=line.top + 'px';\n"+
"	newStyle.zIndex=9999999;\n"+
"	commonParent.appendChild(newNode);"+
"}\n"+
"function drawRect(rectangle, commonParent) {\n"+
"	var line = new Object();\n"+
"	line.color=rectangle.color;\n"+
"	line.left=rectangle.left;\n"+
"	line.top=rectangle.top;\n"+
"	line.length=rectangle.height;\n"+
"	line.visible=rectangle.visible;\n"+
"	drawVerticalLine(line, commonParent);\n"+
"	var line = new Object();\n"+
"	line.color=rectangle.color;\n"+
"	line.left=rectangle.left + rectangle.width - 3;\n"+
"	line.top=rectangle.top;\n"+
"	line.length=rectangle.height;\n"+
"	line.visible=rectangle.visible;\n"+
"	drawVerticalLine(line, commonParent);\n"+
"	var line = new Object();\n"+
"	line.color=rectangle.color;\n"+
"	line.left=rectangle.left;\n"+
"	line.top=rectangle.top;\n"+
"	line.length=rectangle.width;\n"+
"	line.visible=rectangle.visible;\n"+
"	drawHorizontalLine(line, commonParent);\n"+
"	var line = new Object();\n"+
"	line.color=rectangle.color;\n"+
"	line.left=rectangle.left;\n"+
"	line.top=rectangle.top + rectangle.height - 3;\n"+
"	line.length=rectangle.width;\n"+
"	line.visible=rectangle.visible;\n"+
"	drawHorizontalLine(line, commonParent);\n"+
"}\n"+
"function drawRectWithShadow(rectangle, commonParent) {\n"+
"	if (rectangle.left < 0) {\n"+
"		rectangle.width += rectangle.left;\n"+
"		rectangle.left=0;\n"+
"	}\n"+
"	if (rectangle.top < 0) {\n"+
"		rectangle.height += rectangle.top;\n"+
"		rectangle.top=0;\n"+
"	}\n"+
"	shadow=new Object();\n"+
"	shadow.left = rectangle.left + 2;\n"+
"	shadow.top = rectangle.top + 2;\n"+
"	shadow.width = rectangle.width;\n"+
"	shadow.height = rectangle.height;\n"+
"	shadow.color=\"#808080\";\n"+
"	shadow.visible=rectangle.visible;\n"+
"	drawRect(shadow, commonParent);\n"+
"	drawRect(rectangle, commonParent);\n"+
"}\n"+
"function drawLabel(label, commonParent) {\n"+
"	var newNode = document.createElement('div');\n"+
"	var newStyle=newNode.style;\n"+
"	newNode.innerHTML=label.text;\n"+
"	newStyle.padding='0px 2px 0px 2px';\n"+
"	newStyle.backgroundColor=label.color;\n"+
"	newStyle.color=label.textColor;\n"+
"	newStyle.position='absolute';\n"+
"	newStyle.margin='0px';\n"+
"	newStyle.fontSize = '10pt';\n"+
"	newStyle.fontFamily = 'Ariel';\n"+
"	newStyle.lineHeight='10pt';\n"+
"	newStyle.zIndex=99999999;\n"+
"	miterel_text_width_measure.innerHTML = label.text;\n"+
"	miterel_text_width_measure.style.fontSize = '10pt';\n"+
"	miterel_text_width_measure.style.fontFamily = 'Ariel';\n"+
"	if (label.labelAlignInside == 'q1') {\n"+
"		newStyle.top = label.top - 13 + 'px';\n"+
"		newStyle.left = label.left - miterel_text_width_measure.clientWidth - 4 + 'px';\n"+
"	} else if (label.labelAlignInside == 'q2') {\n"+
"		newStyle.top = label.top - 13 + 'px';\n"+
"		newStyle.left = label.left + 'px';\n"+
"	} else if (label.labelAlignInside == 'q3') {\n"+
"		newStyle.top=label.top + 'px';\n"+
"		newStyle.left = label.left + 'px';\n"+
"	} else if (label.labelAlignInside == 'q4') {\n"+
"		newStyle.top=label.top + 'px';\n"+
"		newStyle.left=label.left - miterel_text_width_measure.clientWidth  - 2 + 'px';\n"+
"	}\n"+
"	newStyle.width=miterel_text_width_measure.clientWidth + 'px';"+
"	commonParent.appendChild(newNode);\n"+
"}\n"+
"function drawLabelWithShadow(label, commonParent) {\n"+
"	var labelShadow = new Object();\n"+
"	labelShadow.left = label.left + 2;\n"+
"	labelShadow.top = label.top + 2;\n"+
"	labelShadow.text = label.text;\n"+
"	labelShadow.color = '#808080';\n"+
"	labelShadow.textColor = '#808080';\n"+
"	labelShadow.labelAlignInside = label.labelAlignInside;"+
"	labelShadow.labelAlignOutside = label.labelAlignOutside;"+
"	drawLabel(labelShadow, commonParent);\n"+
"	drawLabel(label, commonParent);\n"+
"}\n"+
"function insertBoundingBoxIntoDOM(node) {\n"+
"	placeholder = document.getElementById('divtagplaceholder');\n"+
"	placeholder.appendChild(node);\n"+
"}\n"+
"function createHLHolder(hlID) {\n"+
"	placeholder = document.getElementById('divtagplaceholder');\n"+
"	if (placeholder == null) { return 'placeholder not found'; }\n"+
"	if (document.getElementById(hlID) != null) { return 'ok, already exists'; }\n"+
"	var hlholder = document.createElement('div');\n"+
"	hlholder.id = hlID;\n"+
"	placeholder.appendChild(hlholder);\n"+
"	hlholder.style.position='absolute';\n"+
"	hlholder.style.top='0px';\n"+
"	hlholder.style.left='0px';\n"+
"	if (document.getElementById(hlID) == null) { return 'failed to create node'; }\n"+
"	return 'ok';\n"+
"}\n"+
"function setNodes(hlID, nodes, scrollRequired, adjust, color, textColor, isVisible) {\n"+
"	hlholder = document.getElementById(hlID);\n"+
"	if (hlholder == null) { return 'hlholder not found'; }\n"+
"	while(hlholder.firstChild != null) {\n"+
"		hlholder.removeChild(hlholder.firstChild);\n"+
"	}\n"+
"	for (i = 0; i<nodes.length; ++i) {\n"+
"		node = findNode(nodes[i]);\n"+
"		if (hlholder == null) { return 'node not found' };\n"+
"		if (node != null) {\n"+
"			var r = createBoundingBoxForHL(hlholder, node, scrollRequired, adjust, color, textColor, isVisible);\n"+
"			if (r != 'ok') { return r; }"+
"		}\n"+
"	}"+
"	return 'ok';"+
"}\n"+
"function setVisibleHL(hlID, isVisible) {\n"+
"	hlholder = document.getElementById(hlID);\n"+
"	if (hlholder == null) { return 'hlholder not found'; }\n"+
"	var node = hlholder.firstChild;\n"+
"	while (node != null) {\n"+
"		node.style.visibility = isVisible ? 'visible' : 'hidden';\n"+
"		node = node.nextSibling;\n"+
"	}\n"+
"	return 'ok';\n"+
"}\n"+
"function createBoundingBoxForHL(hlholder, node, scrollRequired, adjust, color, textColor, isVisible) {\n"+
"	var rectangle = new Object();\n"+
"	rectangle.width=node.offsetWidth + 7;\n"+
"	rectangle.height=node.offsetHeight + 7;\n"+
"	rectangle.color=color;\n"+
"	commonParent = document.createElement(\"div\");\n"+
"	rectangle.left = node.offsetLeft - 5;\n"+
"	rectangle.top = node.offsetTop - 5;\n"+
"	var tmpElement = node.offsetParent;\n"+
"	while(tmpElement != null) {\n"+
"		rectangle.left += tmpElement.offsetLeft;\n"+
"		rectangle.top += tmpElement.offsetTop;\n"+
"		tmpElement = tmpElement.offsetParent;\n"+
"	}\n"+
"	rectangle.left = Math.max(rectangle.left, 0);\n"+
"	rectangle.top = Math.max(rectangle.top, 0);\n"+
"	if (rectangle.left - adjust < 0 || rectangle.top - adjust < 0) {\n"+
"		adjust = - adjust;\n"+
"	}\n"+
"	rectangle.left -= adjust;\n"+
"	rectangle.top -= adjust;\n"+
"	rectangle.width += 2*adjust;\n"+
"	rectangle.height += 2*adjust;\n"+
"	rectangle.visible = isVisible;"+
"	drawRectWithShadow(rectangle, commonParent);\n"+
"	hlholder.appendChild(commonParent);\n"+
"	if (scrollRequired) {\n"+
"		scrollToRectangle(rectangle);\n"+
"	}\n"+
"	return 'ok';"+
"}\n"+
"function setLabels(hlID, nodes, scrollRequired, adjust, color, labelText, labelAlignOutside, labelAlignInside) {\n"+
"	hlholder = document.getElementById(hlID);\n"+
"	for (i = 0; i<nodes.length; ++i) {\n"+
"		node = findNode(nodes[i]);\n"+
"		if (hlholder == null) { return 'node not found' };\n"+
"		if (node != null) {\n"+
"			higlightLabelBox(hlholder, node, scrollRequired, adjust, color, labelText, labelAlignOutside, labelAlignInside);\n"+
"		}\n"+
"	}"+
"}\n"+
"function higlightLabelBox(hlholder, node, scrollRequired, adjust, color, labelText, labelAlignOutside, labelAlignInside) {\n"+
"	var rectangle = new Object();\n"+
"	rectangle.width=node.offsetWidth + 7;\n"+
"	rectangle.height=node.offsetHeight + 7;\n"+
"	rectangle.color=color;\n"+
"	commonParent = document.createElement(\"div\");\n"+
"	rectangle.left = node.offsetLeft - 5;\n"+
"	rectangle.top = node.offsetTop - 5;\n"+
"	var tmpElement = node.offsetParent;\n"+
"	while(tmpElement != null) {\n"+
"		rectangle.left += tmpElement.offsetLeft;\n"+
"		rectangle.top += tmpElement.offsetTop;\n"+
"		tmpElement = tmpElement.offsetParent;\n"+
"	}\n"+
"	rectangle.left = Math.max(rectangle.left, 0);\n"+
"	rectangle.top = Math.max(rectangle.top, 0);\n"+
"	if (rectangle.left - adjust < 0 || rectangle.top - adjust < 0) {\n"+
"		adjust = - adjust;\n"+
"	}\n"+
"	rectangle.left -= adjust;\n"+
"	rectangle.top -= adjust;\n"+
"	rectangle.width += 2*adjust;\n"+
"	rectangle.height += 2*adjust;\n"+
"	if(labelText != undefined) {\n"+
"		var label = new Object();\n"+
"		if (labelAlignOutside == 'q1') {\n"+
"			label.top = rectangle.top;\n"+
"			label.left = rectangle.left;\n"+
"		} else if (labelAlignOutside == 'q2') {\n"+
"			label.top = rectangle.top;\n"+
"			label.left = rectangle.left + rectangle.width;\n"+
"		} else if (labelAlignOutside == 'q3') {\n"+
"			label.top = rectangle.top + rectangle.height;\n"+
"			label.left = rectangle.left + rectangle.width;\n"+
"		} else if (labelAlignOutside == 'q4') {\n"+
"			label.top = rectangle.top + rectangle.height;\n"+
"			label.left = rectangle.left;\n"+
"		}\n"+
"		label.text = labelText;\n"+
"		label.color = color;\n"+
"		label.labelAlignInside = labelAlignInside;"+
"		label.textColor = 'white';\n"+
"		drawLabelWithShadow(label, commonParent);\n"+
"	}\n"+
"	hlholder.appendChild(commonParent);\n"+
"	if (scrollRequired) {\n"+
"		scrollToRectangle(rectangle);\n"+
"	}\n"+
"}\n"+
"function createBoundingBox(nodeId, scrollRequired, adjust, color, labelText, labelAlign) {\n"+
"	node = findNode(nodeId);\n"+
"	if (node == null) {\n"+
"		return nodeId + ' not found';\n"+
"	}\n"+
"	var rectangle = new Object();\n"+
"	rectangle.width=node.offsetWidth + 7;\n"+
"	rectangle.height=node.offsetHeight + 7;\n"+
"	rectangle.color=color;\n"+
"	commonParent = document.createElement(\"div\");\n"+
"	rectangle.left = node.offsetLeft - 5;\n"+
"	rectangle.top = node.offsetTop - 5;\n"+
"	var tmpElement = node.offsetParent;\n"+
"	while(tmpElement != null) {\n"+
"		rectangle.left += tmpElement.offsetLeft;\n"+
"		rectangle.top += tmpElement.offsetTop;\n"+
"		tmpElement = tmpElement.offsetParent;\n"+
"	}\n"+
"	rectangle.left = Math.max(rectangle.left, 0);\n"+
"	rectangle.top = Math.max(rectangle.top, 0);\n"+
"	if (rectangle.left - adjust < 0 || rectangle.top - adjust < 0) {\n"+
"		adjust = - adjust;\n"+
"	}\n"+
"	rectangle.left -= adjust;\n"+
"	rectangle.top -= adjust;\n"+
"	rectangle.width += 2*adjust;\n"+
"	rectangle.height += 2*adjust;\n"+
"	drawRectWithShadow(rectangle, commonParent);\n"+
"	if(labelText != undefined) {\n"+
"		var label = new Object();\n"+
"		if (labelAlign == 'right') {\n"+
"			label.left = rectangle.left + rectangle.width - 10;\n"+
"		} else {\n"+
"			label.left = rectangle.left;\n"+
"		}\n"+
"		label.top = rectangle.top;\n"+
"		label.text = labelText;\n"+
"		label.color = color;\n"+
"		label.labelAlignInside = 'q3';\n"+
"		label.textColor = 'white';\n"+
"		drawLabelWithShadow(label, commonParent);\n"+
"	}\n"+
"	insertBoundingBoxIntoDOM(commonParent);\n"+
"	if (scrollRequired) {\n"+
"		scrollToRectangle(rectangle);\n"+
"	}\n"+
"}\n"+
"function clearBoundingBoxes() {\n"+
"	placeholder = document.getElementById('divtagplaceholder');\n"+
"	while(placeholder.firstChild != null) {\n"+
"		placeholder.removeChild(placeholder.firstChild);\n"+
"	}\n"+
"}\n"+
"function scrollToRectangle(r) {\n"+
"	newScrollX = scrollX;\n"+
"	paneWidth = document.body.scrollWidth;\n"+
"	if (r.left + r.width + 10 > scrollX + window.innerWidth) {\n"+
"		newScrollX = r.left + r.width + 30- window.innerWidth;\n"+
"	}\n"+
"	if (r.left - 10 < newScrollX) {\n"+
"		newScrollX = r.left - 30;\n"+
"	}\n"+
"	newScrollY = scrollY;\n"+
"	if (r.top + r.height + 10> newScrollY + window.innerHeight) {\n"+
"		newScrollY = r.top + r.height + 30 - window.innerHeight;\n"+
"	}\n"+
"	if (r.top - 10< newScrollY) {\n"+
"		newScrollY = r.top - 30;\n"+
"	}\n"+
"	window.scroll(newScrollX, newScrollY);\n"+
"}\n"+
"function z(nodeId, scrollRequired, adjust, color) "+
"{"+
"	return nodeId;"+
"}"+
"</script>";
	}

	/**
	 * Appends the node's kept attributes, then its identifier. Attribute values are HTML-escaped
	 * and then quoted, with the quote style chosen by which quote characters remain in the escaped
	 * value.
	 */
	private void writeAttributes(URL baseUrl, String nodeTag, INodeIdent nodeIdent, StringBuilder buffer, IDomAttributesMap domAttributes, String ppsId) {
		int ncount = domAttributes.getDomLength();
		boolean has_id = false;
		for(int i=0; i<ncount; i++) {
			// has_id is set even for attributes filtered out below, so any id attribute suppresses
			// the generated id.
			IDomAttribute attribute = domAttributes.domItem(i);
			String attr = attribute.getDomAttrName();
			if (attr.equalsIgnoreCase("id"))
				has_id = true;
			if (acceptAttr(attr)) {
				// Every anchor href is replaced with javascript:void(0) whatever its value, so
				// links stay in place but cannot navigate.
				if ("a".equalsIgnoreCase(nodeTag) && "href".equalsIgnoreCase(attr)) {
					buffer.append(" href='javascript:void(0)' ");
				} else if (!isScriptUrl(attribute.getDomAttrValue())) {
					buffer.append(" " + attr + "=");
					String value = StringEscapeUtils.escapeHtml(attribute.getDomAttrValue());
					boolean isContainSingleQuote = StringUtils.contains(value, '\'');
					boolean isContainDoubleQuote = StringUtils.contains(value, '"');
					if (isContainSingleQuote && isContainDoubleQuote) {
						value = value.replace('\"', '\'');
						buffer.append("\"" + value + "\"");
					} else if (isContainDoubleQuote) {
						buffer.append("'" + value + "'");
					} else {
						buffer.append("\"" + value + "\"");
					}
				}
			}
		}
		// For example, ident 42 with ppsId "f3" gives ws_id="4…f3" as the plain concatenation
		// "42f3"; in id mode it gives IDENT_PREFIX followed by "42f3".
		if (useId) {
			if (!has_id)
				buffer.append(" id=\"" + IDENT_PREFIX + nodeIdent.getNodeIdent() + ppsId + "\"");
		} else {
			buffer.append(" ws_id=\"" + nodeIdent.getNodeIdent() + ppsId + "\"");		
		}
	}

	/**
	 * Rejects every attribute whose name starts with "on", which covers event handlers; the test
	 * is case-sensitive.
	 */
	private boolean acceptAttr(String attr) {
		if (attr.startsWith("on"))
			return false;
		return true;
	}

	/**
	 * Ignores all characters at or below space, which covers whitespace and control characters,
	 * and lowercases the rest before testing. For example, "\tJava Script:x" becomes
	 * "javascript:x" and is caught.
	 */
	private boolean isScriptUrl(String value) {
		if (value == null)
			return false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c > ' ')
				sb.append(Character.toLowerCase(c));
		}
		String s = sb.toString();
		return s.startsWith("javascript:") || s.startsWith("vbscript:");
	}

	private String commentText(String text) {
		if (text == null)
			return text;
		// Replacement runs until no "--" remains, because a single pass can leave one behind:
		// "---" becomes "- --" and then "- - -".
		while (text.contains("--"))
			text = text.replace("--", "- -");
		// A leading space keeps the written comment from starting as "<!-->" or "<!--->".
		if (text.startsWith(">") || text.startsWith("->"))
			text = " " + text;
		return text;
	}

	/**
	 * Writes frame elements with generated src names and serializes each frame's child document
	 * into result.frames, recursing into nested framesets with the same result and ppsId.
	 */
	private String serializeFrameset(URL baseUrl, ZResourceList resourceList, IDomNode frameset, String indent, IFrameNameGenerator name_generator, Result result, String ppsId) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<frameset");
		writeAttributes(baseUrl, "frameset", (INodeIdent) frameset, buffer, frameset.getDomAttributesMap(), ppsId);
		buffer.append(">\n");
		IDomNodeList childNodes = frameset.getDomChildNodes();
		int ncount = childNodes.getDomLength();
		for(int i=0; i<ncount; i++) {
			IDomNode child = childNodes.domItem(i);
			if ("frame".equalsIgnoreCase(child.getTagName())) {
				buffer.append("<frame");
			
				// The frame's real src is never written; it is replaced by the generator's name
				// for the current frame number.
				String src = name_generator.genName(result.id);
				
				buffer.append(" src='"+src+"'" + "\n");
				buffer.append(">");
				 
				FrameResult frm = new FrameResult();
				frm.frame=child;
				frm.local=src;
				
				URL url = null;
				try {
					url = new URL(DOMUtils.getAttributeValue(child, "src"));
				} catch (MalformedURLException e) {
					try {
						url = new URL("http://localhost");
					} catch (MalformedURLException e1) {
					}
				}
				// Post-increment gives this frame the current number and advances the counter even
				// when the frame has no document. For example, with counter 1 and a first frame
				// holding two inner frames, those get 1, 2 and 3, and the next sibling frame gets
				// 4.
				frm.id = result.id++;
				IDomNodeList children = child.getDomChildNodes();
				if (children.getDomLength() > 0) {
					// A fresh Result seeded with the counter lets the inner document number its
					// own frames, and the counter is copied back afterward. The frame's nodes get
					// the identifier suffix "f" plus its number.
					Result frameResult = new Result();
					frameResult.id = result.id;
					// The frame's first child is taken as its document root, so it must satisfy
					// serialize's page casts.
					frm.htmlText = serialize(url, resourceList, children.domItem(0), name_generator, "f" + frm.id, false, frameResult).htmlText;
					result.id = frameResult.id;
					// This frame is listed before the frames nested inside it, giving a
					// depth-first order.
					result.frames.add(frm);
					result.frames.addAll(frameResult.frames);
				}
			} else if ("frameset".equalsIgnoreCase(child.getTagName())) {
				buffer.append(serializeFrameset(baseUrl, resourceList, child, indent, name_generator, result, ppsId));
			}
		}
		buffer.append("</frameset>\n");
		return buffer.toString();
	}

	private String serializeHead(URL baseUrl, ZResourceList resourceList, IDomNode head, String indent, String ppsId) {
		StringBuilder buffer = new StringBuilder();
		IDomNodeList nodes = head.getDomChildNodes();
		int ncount = nodes.getDomLength();
		for(int i=0; i<ncount; i++) {			
			IDomNode child = nodes.domItem(i);
			// Skipped so the single base tag that serialize synthesizes is the only one in the
			// output.
			if ("base".equalsIgnoreCase(child.getTagName()))
				continue;
			writeNode(baseUrl, resourceList, buffer, child, indent, false, ppsId);
		}
		return buffer.toString();
	}
	
	private String serializeBody(URL baseUrl, ZResourceList resourceList, IDomNode body, String indent, String ppsId) {
		StringBuilder buffer = new StringBuilder();
		IDomNodeList nodes = body.getDomChildNodes();
		int ncount = nodes.getDomLength();
		for(int i=0; i<ncount; i++) {
			IDomNode child = nodes.domItem(i);
			writeNode(baseUrl, resourceList, buffer, child, indent, false, ppsId);
		}
		return buffer.toString();
	}

	/**
	 * Dispatches on the node kind. Text and comments are written directly, script elements are
	 * dropped, and other elements are written as a lowercased opening tag with attributes, then
	 * their children recursively, then a closing tag.
	 */
	private void writeNode(URL baseUrl, ZResourceList resourceList, StringBuilder buffer, IDomNode node, String indent, boolean outputNewline, String ppsId) {
		// Set to false when the first child is not a text node
		boolean textFirst = true;
		if ("#text".equalsIgnoreCase(node.getTagName()))
			writeText(buffer, node, indent, outputNewline);
		else if ("#comment".equalsIgnoreCase(node.getTagName()))
			writeComment(buffer, indent, node);
		else if ("script".equalsIgnoreCase(node.getTagName())) {
			// Scripts are not included
			return;
		} else {
			String nodeTag = node.getTagName().toLowerCase();
			buffer.append((format ? indent : "") + "<" + nodeTag);
			writeAttributes(baseUrl, nodeTag, (INodeIdent) node, buffer, node.getDomAttributesMap(), ppsId);
			buffer.append(">");
			// br, hr, meta and img stop right after their opening tag, so any children they have
			// are not written.
			if (isUnclosedNode(nodeTag))
				return;
				
			if (node.hasDomChildren()) {
				IDomNodeList nodes = node.getDomChildNodes();
				int ncount = nodes.getDomLength();
				for(int i=0; i<ncount; i++) {
					IDomNode child = nodes.domItem(i);
					// textFirst becomes false only when the first child is not text. Later
					// children inherit that value as their outputNewline flag, which controls
					// whether their text gets indentation.
					if (i == 0 && !"#text".equalsIgnoreCase(child.getTagName())) {
						if (format)
							buffer.append("\n");
						textFirst = false;
					}
					writeNode(baseUrl, resourceList, buffer, child, format ? (indent + "\t") : "", textFirst, ppsId);
				}
			}
			// link and meta get no closing tag; link still writes its children. The closing tag
			// uses the node's original-case name, while the opening tag is lowercased.
			if (!isOpenNode(node.getTagName()))
				buffer.append(((textFirst && format) ? "" : indent) + "</" + node.getTagName() + ">" + (format ? "\n" : ""));
		}
	}
	
	/**
	 * Holds lowercase names, matching the lowercased tag isUnclosedNode receives.
	 */
	public static final Set<String> UNCLOSABLE_TAGS = new HashSet<String>(Arrays.asList(new String[]{"br", "hr", "meta", "img"}));
	
	private boolean isUnclosedNode(String nodeTag) {
		return UNCLOSABLE_TAGS.contains(nodeTag);
	}
	
	/**
	 * Matched against the lowercased tag name, so case in the DOM does not matter.
	 */
	private static Set<String> openNodes = new HashSet<String>(Arrays.asList(new String[]{"link", "meta"}));
	private boolean isOpenNode(String tagName) {
		return openNodes.contains(tagName.toLowerCase());
	}
		
	private void writeText(StringBuilder buffer, IDomNode node, String indent, boolean noindent)
	{
		String text = node.getDomNodeText();
		
		// Text inside style and script tags is unescaped, other text is escaped.
		if (node.getDomParentNode() != null
				&& ("style".equalsIgnoreCase(node.getDomParentNode().getTagName()) ||
						"script".equalsIgnoreCase(node.getDomParentNode().getTagName()))) {				
			// Inside style, text is unescaped, and "</" is rewritten as "<\/" so content such as
			// "a</b" cannot close the element early.
			text = StringEscapeUtils.unescapeHtml(text);
			if (text != null)
				text = text.replace("</", "<\\/");
		} else {
			// All other text is HTML-escaped, so markup characters in text nodes stay literal.
			text = StringEscapeUtils.escapeHtml(text);
		}
		// Whitespace-only text nodes are dropped entirely.
		if (!StringUtils.isBlank(text)) {
			buffer.append(((noindent && format )? "" : indent) + text);
		}
	}
	
	private void writeComment(StringBuilder buffer, String indent, IDomNode node)
	{
		// The comment body passes through commentText so that no "--" sequence ends the comment
		// early.
		buffer.append((format ? indent : "") + "<!--" + commentText(node.getDomNodeText()) + "-->" +  (format ? "\n" : ""));
	}
}
