package com.ws.wbem.client.adapter.common;

/**
 * TLS settings of an HTTPS endpoint: the keystore that holds the server's key and certificate, and the cipher suites.
 */
public class TLSInfo
{
	private final String mKeyStore, mPassword;
	private final String[] mCiphers;

	/**
	 * @param keyStore the keystore file
	 * @param password the password of the keystore and its key
	 * @param ciphers the cipher suites to enable, or null for the JDK's defaults
	 */
	public TLSInfo(final String keyStore, final String password, final String[] ciphers)
	{
		mKeyStore = keyStore;
		mPassword = password;
		// The array is kept as passed, so later changes by the caller show through.
		mCiphers = ciphers;
	}

	/** @return the keystore file */
	public String getKeyStore() {return mKeyStore;}

	/** @return the password of the keystore and its key */
	public String getPassword() {return mPassword;}

	/** @return the cipher suites to enable, or null for the JDK's defaults */
	public String[] getCiphers() {return mCiphers;}
}
