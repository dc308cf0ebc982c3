package com.miterel.browser;

public interface INodeIdent {
	/** The node's number, unique within its page. */
	int getNodeIdent();
}
