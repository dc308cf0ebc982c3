package com.miterel.browser.webclient.publisher;

public interface IFrameNameGenerator {
	/** The local name given to frame number id. */
	String genName(int id);
}
