// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver.embed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP exchange: the request and its response.
 */
public interface HttpConnection
{
	/** Ends the exchange. */
	void close();

	/** @return the server's address */
	InetSocketAddress getLocalAddress();

	/** @return the protocol, such as HTTP/1.1 */
	String getProtocol();

	/** @return the underlying exchange */
	Object getRawConnectionObject();

	/** @return the client's address */
	InetSocketAddress getRemoteAddress();

	/** @return the request body */
	InputStream getRequestBody();

	/** @return the request headers */
	Headers getRequestHeaders();

	/** @return the response body */
	OutputStream getResponseBody();

	/** @return the response headers */
	Headers getResponseHeaders();

	/**
	 * @param responseCode the HTTP status
	 * @param contentLength the body's length, 0 for chunked, -1 for none
	 * @throws IOException if they cannot be sent
	 */
	void sendResponseHeaders(int responseCode, long contentLength) throws IOException;
}
