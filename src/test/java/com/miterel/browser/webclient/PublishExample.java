/*
 * Loads one page with a WebClient whose HTML pages, frames included, become DomPages, publishes it
 * with XHTMLDomSerializer and prints the text, then each frame's under its local name. The last
 * non-flag argument wins as the location, and --extended anywhere turns on the extended format.
 */
package com.miterel.browser.webclient;

import com.gargoylesoftware.htmlunit.WebClient;
import com.miterel.browser.webclient.publisher.IFrameNameGenerator;
import com.miterel.browser.webclient.publisher.XHTMLDomSerializer;
import com.miterel.browser.webclient.publisher.ZResourceList;

import java.io.File;
import java.net.URL;

/** Runnable example: publishes the page at a file path or URL and prints the copy, then each frame's. */
public class PublishExample {
	public static void main(String[] args) throws Exception {
		boolean extended = false;
		String location = null;
		for (String arg : args) {
			if ("--extended".equals(arg))
				extended = true;
			else
				location = arg;
		}
		// With no location there is nothing to load, so the program exits with status 2.
		if (location == null) {
			System.err.println("usage: PublishExample [--extended] <file path or URL>");
			System.exit(2);
		}
		// An existing file path becomes a file: URL; anything else must parse as a URL, or new URL
		// throws MalformedURLException.
		URL url = new File(location).exists() ? new File(location).toURI().toURL() : new URL(location);
		WebClient webClient = new WebClient();
		try {
			// Must be set before getPage, or the returned page is not a DomPage and the assignment
			// fails.
			webClient.setPageCreator(new DomPageCreator());
			// Script errors are ignored, so a page with broken scripts still gets published.
			webClient.getOptions().setThrowExceptionOnScriptError(false);
			DomPage page = webClient.getPage(url);
			XHTMLDomSerializer.Result result = new XHTMLDomSerializer(null).serialize(url, new ZResourceList(), page,
					new IFrameNameGenerator() {
						@Override
						public String genName(int id) {
							return "frame" + id + ".html";
						}
					}, "", extended);
			System.out.println(result.htmlText);
			for (XHTMLDomSerializer.FrameResult frame : result.frames) {
				System.out.println("\n<!-- frame " + frame.local + " -->");
				System.out.println(frame.htmlText);
			}
		} finally {
			webClient.close();
		}
	}
}
