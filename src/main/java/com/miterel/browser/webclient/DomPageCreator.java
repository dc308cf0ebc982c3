package com.miterel.browser.webclient;

import com.gargoylesoftware.htmlunit.DefaultPageCreator;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;

/** Makes every HTML page that a WebClient loads, those of its frames too, a DomPage. */
public class DomPageCreator extends DefaultPageCreator {
	@Override
	protected HtmlPage createHtmlPage(WebResponse webResponse, WebWindow webWindow) throws IOException {
		DomPage page = new DomPage(webResponse, webWindow);
		webWindow.setEnclosedPage(page);
		getHtmlParser().parse(webResponse, page, false, false);
		return page;
	}
}
