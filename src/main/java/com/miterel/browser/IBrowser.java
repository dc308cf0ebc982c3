/*
 * Declares no members, so implementing it asks nothing of a class.
 */
package com.miterel.browser;

public interface IBrowser {
}
