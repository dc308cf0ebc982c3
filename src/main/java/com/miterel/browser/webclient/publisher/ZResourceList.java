/*
 * Holds no state or methods; callers pass a fresh one to serialize.
 */
package com.miterel.browser.webclient.publisher;

public class ZResourceList {
}
