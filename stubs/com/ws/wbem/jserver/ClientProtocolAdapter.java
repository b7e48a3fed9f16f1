// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.common.TLSInfo;

import javax.wbem.WBEMException;

/**
 * A protocol adapter that the server starts.
 */
public interface ClientProtocolAdapter
{
	/** @return the protocol's name */
	String getProtocolName();

	/** @param server the server the adapter hands operations to */
	void initialize(WBEMServer server);

	/**
	 * @param port the port to listen on
	 * @param host the host to bind to, or null for all
	 * @param tlsInfo the TLS settings, or null for plain HTTP
	 * @throws WBEMException if the port cannot be started
	 */
	void createListeningPort(int port, String host, TLSInfo tlsInfo) throws WBEMException;
}
