// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver;

/**
 * The server's name and version.
 */
public final class JServerSettings
{
	private JServerSettings() {}

	/** @return the server's name */
	public static String getImplementationTitle() {return "WBEMServer";}

	/** @return the server's version, or null when it is not known */
	public static String getVersion() {return JServerSettings.class.getPackage().getImplementationVersion();}
}
