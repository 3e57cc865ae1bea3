/*
 * Single-method contract that takes a server URL and a parameter string and returns a string.
 */
package com.galnodex.sdk;

public interface BaseRequestNode {
	public String Request(String serverUrl, String param);
}
