/*
 * Checks XHTMLDomSerializer's text for pages served from a MockWebConnection to a WebClient that
 * builds DomPages. Each test registers HTML, loads it with load, serializes a node with publish
 * using fixed frame names and the ident suffix "s1", and asserts on substrings and regular
 * expressions. It covers script and handler removal, base tags, frame publishing and numbering,
 * the extended format and a root without an html child.
 */
package com.miterel.browser.webclient.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.MockWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;
import com.lyubin.platform.browser.dom.IDomNode;
import com.miterel.browser.webclient.DomPage;
import com.miterel.browser.webclient.DomPageCreator;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XHTMLDomSerializerTest {
	/**
	 * Frame n is named "local" + n + ".html", so frame 1 is local1.html, the form the frame
	 * assertions expect.
	 */
	private static final IFrameNameGenerator NAMES = new IFrameNameGenerator() {
		@Override
		public String genName(int id) {
			return "local" + id + ".html";
		}
	};

	/**
	 * JUnit makes a new instance for each test, so each test gets its own connection and client,
	 * and tearDown closes the client.
	 */
	private final MockWebConnection connection = new MockWebConnection();
	private final WebClient webClient = new WebClient();

	@Before
	public void setUp() {
		webClient.setWebConnection(connection);
		webClient.setPageCreator(new DomPageCreator());
	}

	@After
	public void tearDown() {
		webClient.close();
	}

	/**
	 * Any frame source must be registered before this call, because the frames load along with the
	 * page.
	 */
	private DomPage load(String url, String html) throws Exception {
		connection.setResponse(new URL(url), html);
		return webClient.getPage(url);
	}

	private XHTMLDomSerializer.Result publish(IDomNode root, boolean extendedFormat) throws Exception {
		return new XHTMLDomSerializer(null).serialize(new URL("http://localhost/"), new ZResourceList(), root, NAMES,
				"s1", extendedFormat);
	}

	@Test
	public void publishesPageWithoutScripts() throws Exception {
		DomPage page = load("http://localhost/page.html", "<!DOCTYPE html><html><head><title>T</title>"
				+ "<script>var secret = 1; function go() {}</script></head><body onload='go()'>"
				+ "<p class='c' onclick='go()'>a &lt; b</p><a href='next.html'>next</a>"
				+ "<img src='javascript:go()' alt='x'><!-- a -- b -->"
				+ "<script>document.write('<i>written</i>')</script></body></html>");
		String html = publish(page, false).htmlText;

		// The copy starts at html without the doctype, and its head opens with a base tag holding
		// the page's own URL.
		assertTrue(html, html.startsWith("<html>\n<head>\n\t<base href=\"http://localhost/page.html\">\n"));
		// Script elements, their code and every attribute calling go() are dropped.
		assertFalse(html, html.contains("<script"));
		assertFalse(html, html.contains("secret"));
		assertFalse(html, html.contains("go()"));
		assertTrue(html, html.contains("<title ws_id=\""));
		// ws_id follows the kept attributes as digits plus "s1", and escaped text stays escaped.
		assertTrue(html, html.matches("(?s).*<p class=\"c\" ws_id=\"\\d+s1\">a &lt; b.*"));
		// The link's href becomes javascript:void(0) in single quotes, followed by two spaces.
		assertTrue(html, html.contains("<a href='javascript:void(0)'  ws_id="));
		// The javascript: src is dropped while alt stays.
		assertTrue(html, html.matches("(?s).*<img alt=\"x\" ws_id=\"\\d+s1\">.*"));
		// A "--" inside a comment is written as "- -".
		assertTrue(html, html.contains("<!-- a - - b -->"));
		// Markup that a script wrote at load time is in the DOM, so it is published as elements.
		assertTrue(html, html.matches("(?s).*<i ws_id=\"\\d+s1\">written.*"));
		assertTrue(html, html.matches("(?s).*<body ws_id=\"\\d+s1\">.*</body>\n</html>"));

		// Each element has its own ident, and the same one each time the page is published
		Set<String> idents = new HashSet<String>();
		int count = 0;
		Matcher matcher = Pattern.compile("ws_id=\"(\\d+)s1\"").matcher(html);
		while (matcher.find()) {
			idents.add(matcher.group(1));
			count++;
		}
		// Six elements get an ident: title, body, p, a, img and i; html and head get none.
		assertEquals(6, count);
		assertEquals(count, idents.size());
		// The DomPage keeps its idents between calls, so a second publish gives identical text.
		assertEquals(html, publish(page, false).htmlText);
	}

	@Test
	public void baseHrefComesFromBaseTag() throws Exception {
		String html = publish(load("http://localhost/page.html",
				"<html><head><base href='http://localhost/root/'></head><body>x</body></html>"), false).htmlText;
		// A base tag in the page replaces the page URL as the base href.
		assertTrue(html, html.startsWith("<html>\n<head>\n\t<base href=\"http://localhost/root/\">\n</head>"));
	}

	@Test
	public void publishesEachFrameOnItsOwn() throws Exception {
		connection.setResponse(new URL("http://localhost/left.html"), "<html><body><b>left</b></body></html>");
		connection.setResponse(new URL("http://localhost/right.html"), "<html><body><i>right</i></body></html>");
		XHTMLDomSerializer.Result result = publish(load("http://localhost/frames.html", "<html><head></head>"
				+ "<frameset cols='50%,50%'><frame src='left.html'><frame src='right.html'></frameset></html>"), false);

		// Frame srcs become local names in document order, each tag closed on the next line.
		assertTrue(result.htmlText, result.htmlText.matches("(?s).*<frameset cols=\"50%,50%\" ws_id=\"\\d+s1\">\n"
				+ "<frame src='local1.html'\n><frame src='local2.html'\n></frameset>.*"));
		assertEquals(2, result.frames.size());
		XHTMLDomSerializer.FrameResult left = result.frames.get(0);
		XHTMLDomSerializer.FrameResult right = result.frames.get(1);
		assertEquals("local1.html", left.local);
		assertEquals("local2.html", right.local);
		assertTrue(left.htmlText, left.htmlText.contains("<base href=\"http://localhost/left.html\">"));
		// A frame's idents end in fN, its frame number, instead of s1.
		assertTrue(left.htmlText, left.htmlText.matches("(?s).*<b ws_id=\"\\d+f1\">left.*"));
		assertTrue(right.htmlText, right.htmlText.matches("(?s).*<i ws_id=\"\\d+f2\">right.*"));

		// A nested frameset, and a frame whose document is a frameset, have their frames published too
		connection.setResponse(new URL("http://localhost/inner.html"), "<html><frameset rows='*,*'>"
				+ "<frame src='left.html'><frame src='right.html'></frameset></html>");
		// Numbering goes depth first: inner.html is 1, its frames 2 and 3, and the nested
		// frameset's frame 4.
		result = publish(load("http://localhost/outer.html", "<html><frameset rows='*,*'><frame src='inner.html'>"
				+ "<frameset cols='*'><frame src='left.html'></frameset></frameset></html>"), false);
		assertTrue(result.htmlText, result.htmlText.matches("(?s).*<frame src='local1.html'\n><frameset cols=\"\\*\" "
				+ "ws_id=\"\\d+s1\">\n<frame src='local4.html'\n></frameset>\n</frameset>.*"));
		// Frames of frames are listed flat in result.frames, in that numbering order.
		assertEquals(4, result.frames.size());
		assertEquals("local1.html", result.frames.get(0).local);
		assertTrue(result.frames.get(0).htmlText, result.frames.get(0).htmlText.contains("<frame src='local3.html'"));
		assertEquals("local3.html", result.frames.get(2).local);
		assertTrue(result.frames.get(2).htmlText, result.frames.get(2).htmlText.matches("(?s).*<i ws_id=\"\\d+f3\">right.*"));
		assertTrue(result.frames.get(3).htmlText, result.frames.get(3).htmlText.matches("(?s).*<b ws_id=\"\\d+f4\">left.*"));
	}

	@Test
	public void extendedFormatAddsHighlightScriptToHead() throws Exception {
		DomPage page = load("http://localhost/page.html", "<html><body>x</body></html>");
		String extended = publish(page, true).htmlText;
		// The extended format puts a script defining setNodes at the end of head.
		assertTrue(extended, extended.matches("(?s).*<head>.*function setNodes\\(.*</script></head>.*"));
		assertFalse(publish(page, false).htmlText.contains("<script"));
	}

	@Test
	public void rootWithoutHtmlChildGivesEmptyResult() throws Exception {
		DomPage page = load("http://localhost/page.html", "<html><body>x</body></html>");
		// Passing the page's first child as root: a root with no html child gives null text and no
		// frames.
		XHTMLDomSerializer.Result result = publish(page.getDomChildNodes().domItem(0), false);
		assertNull(result.htmlText);
		assertTrue(result.frames.isEmpty());
	}
}
