/*
 * Checks the HTTP layer: a GET, an unauthenticated POST and an authenticated POST of a fixed
 * EnumerateClassNames message, each read back through send as status, Server header and body. A
 * second test makes a throwaway PKCS12 key store with keytool and opens an HTTPS port whose client
 * trusts only that store. It then walks a port through a duplicate start, stop, restart and a
 * start that fails on an unknown cipher. The last test posts a method name the server does not
 * know.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ws.wbem.client.adapter.common.TLSInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.wbem.WBEMException;

import org.junit.Test;

/**
 * The HTTP and HTTPS endpoint and the answer to operations the parser does not list.
 */
public class EndpointTest extends CIMXMLTestSupport
{
	/**
	 * Complete message built by hand rather than through call, so send can post it with or without
	 * credentials.
	 */
	private static final String ENUMERATE = "<?xml version=\"1.0\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\">"
			+ "<SIMPLEREQ><IMETHODCALL NAME=\"EnumerateClassNames\">" + NS + "</IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";

	/**
	 * Uses the path / rather than the /cimom path that post uses; the tests expect the same
	 * service there.
	 */
	private HttpURLConnection open() throws Exception {return (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/").openConnection();}

	@Test
	public void onlyAuthenticatedPostIsServed() throws Exception
	{
		// GET is refused with 405 and an explanatory body, and it has no Server header, which send
		// prints as null.
		assertEquals("405\nnull\nOnly HTTP 'POST' is supported.", send(open(), "GET", "u", null));
		// Without an Authorization header the answer is 401; the same body with user u is served,
		// with a Server header beginning WBEMServer.
		assertTrue(send(open(), "POST", null, ENUMERATE).startsWith("401\n"));
		final String r = send(open(), "POST", "u", ENUMERATE);
		assertTrue(r, r.startsWith("200\nWBEMServer") && r.contains("<IMETHODRESPONSE NAME=\"EnumerateClassNames\"><IRETURNVALUE>"));
	}

	@Test
	public void httpsPortsStartStopAndCheckCiphers() throws Exception
	{
		// The name includes the current nano time, so separate runs do not clash in the shared
		// temp directory.
		final File keyStore = new File(System.getProperty("java.io.tmpdir"), "cimxml-test-" + System.nanoTime() + ".p12");
		keyStore.deleteOnExit();
		// keytool must exit with 0 after making an RSA key pair with a self-signed certificate for
		// localhost, whose subject alternative name lets host name checks pass.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(), "-storepass",
				"secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-alias", "wbem").inheritIO().start().waitFor());
		final int port = freePort();
		mService.createListeningPort(port, "localhost", new TLSInfo(keyStore.getPath(), "secret", null));
		// The client trusts only the generated store, so the handshake works without a public
		// certificate authority.
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(keyStore, "secret".toCharArray()));
		final SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		final HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		assertTrue(send(c, "POST", "u", ENUMERATE).startsWith("200\nWBEMServer"));
		try
		{
			// A second start on a port that is already listening must throw CIM_ERR_FAILED.
			mService.createListeningPort(port, "localhost", null);
			fail("a started port was started again");
		}
		catch (WBEMException e)
		{	assertEquals(WBEMException.CIM_ERR_FAILED, e.getID());}
		// After a stop the same port number can be started again, this time as plain HTTP.
		mService.deleteListeningPort(port);
		mService.createListeningPort(port, "localhost", null);
		mService.deleteListeningPort(port);
		try
		{
			// An unknown cipher name must make the start throw; the catch then starts the port as
			// plain HTTP, which would throw if the failed attempt had left the port bound.
			mService.createListeningPort(port, "localhost", new TLSInfo(keyStore.getPath(), "secret", new String[]{"TLS_NO_SUCH_CIPHER"}));
			fail("a port with an unknown cipher was reported started");
		}
		catch (WBEMException e)
		{	mService.createListeningPort(port, "localhost", null);}
		mService.deleteListeningPort(port);
	}

	/**
	 * Code 7 is not supported in the CIM status codes, returned inside an IMETHODRESPONSE that
	 * repeats the requested name.
	 */
	@Test
	public void unlistedIntrinsicMethodIsNotSupported() throws Exception
	{	assertTrue(call("FrobnicateClass").contains("<IMETHODRESPONSE NAME=\"FrobnicateClass\">" + error(7)));}
}
