package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Checks cipher suite names against those the JDK supports.
 */
public final class CipherUtilities
{
	private CipherUtilities() {}

	/**
	 * @param ciphers cipher suite names, or null
	 * @return null when the JDK supports every named suite, else the names it does not support, each after a space
	 * @throws NoSuchAlgorithmException if the JDK has no TLS
	 */
	public static String validateCiphers(final String[] ciphers) throws NoSuchAlgorithmException
	{
		if (null == ciphers) {return null;}
		// Compared exactly, case included, with the default context's supported suites.
		final List<String> supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
		final StringBuilder invalid = new StringBuilder();
		for (final String cipher : ciphers)
		{
			// For {"A", "B"} with only B unsupported the result is " B".
			if (!supported.contains(cipher)) {invalid.append(' ').append(cipher);}
		}
		return (0 == invalid.length()) ? null : invalid.toString();
	}
}
