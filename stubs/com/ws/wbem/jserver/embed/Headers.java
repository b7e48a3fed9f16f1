// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver.embed;

/**
 * The headers of a request or response.
 */
public interface Headers
{
	/**
	 * @param key the header's name
	 * @param value a value to add
	 */
	void addHeader(String key, String value);

	/**
	 * @param key the header's name
	 * @return its first value, or null
	 */
	String getFirstHeaderValue(String key);
}
