// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver;

import java.util.Locale;

import javax.security.auth.Subject;

/**
 * The context of an operation: who asks, and the endpoint the request came in on.
 */
public class WBEMServerAuthentication
{
	private final String mScheme, mServerHost, mPort;

	/**
	 * @param subject the client's credentials
	 * @param locales the client's languages
	 * @param clientHost the client's host
	 * @param scheme the scheme, http or https
	 * @param serverHost the server's host
	 * @param port the server's port
	 */
	public WBEMServerAuthentication(final Subject subject, final Locale[] locales, final String clientHost, final String scheme,
			final String serverHost, final String port)
	{
		mScheme = scheme;
		mServerHost = serverHost;
		mPort = port;
	}

	/** @return the scheme, http or https */
	public String getScheme() {return mScheme;}

	/** @return the server's host */
	public String getServerHost() {return mServerHost;}

	/** @return the server's port */
	public String getPort() {return mPort;}
}
