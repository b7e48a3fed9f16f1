// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver.embed;

import javax.security.auth.Subject;

/**
 * Handles the requests of one protocol.
 */
public interface RequestHandler
{
	/** @return the handler's name */
	String getHandlerName();

	/**
	 * @param connection the request and its response
	 * @param subject the client's credentials, or null to take them from the request
	 */
	void handle(HttpConnection connection, Subject subject);
}
