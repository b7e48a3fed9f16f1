package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertFalse;

import com.ws.wbem.jserver.WBEMServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;

/**
 * Starts a server with the CIM-XML adapter on a free loopback port, as the start does, and posts CIM-XML to it.
 */
public abstract class CIMXMLTestSupport
{
	protected WBEMServer mServer;
	protected CIMXMLProtocolService mService;
	protected int mPort;

	@Before
	public void startServer() throws Exception
	{
		mServer = new WBEMServer();
		mService = new CIMXMLProtocolService();
		mService.initialize(mServer);
		mPort = freePort();
		mService.createListeningPort(mPort, "127.0.0.1", null);
	}

	/**
	 * Every test gets its own server and port, so this frees the port again after each one.
	 */
	@After
	public void stopServer() {mService.deleteListeningPort(mPort);}

	protected static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port; closing the socket releases it for the service
		// to bind.
		try (ServerSocket s = new ServerSocket(0)) {return s.getLocalPort();}
	}

	/** Sends a request; user null sends no credentials. Returns the status, the Server header and the body, one a line. */
	protected static String send(final HttpURLConnection c, final String method, final String user, final String body) throws Exception
	{
		c.setRequestMethod(method);
		// The password is always "p"; these tests only check whether credentials are present.
		if (null != user) {c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":p").getBytes()));}
		if (null != body)
		{
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so those bodies
		// are read from the error stream. That stream can be null, which the next line allows.
		final InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (null != in) {in.transferTo(out);}
		// getHeaderField gives null when the header is missing, which shows up here as the text
		// "null".
		return c.getResponseCode() + "\n" + c.getHeaderField("Server") + "\n" + out.toString(StandardCharsets.UTF_8);
	}

	/** Posts a CIM-XML message body and returns the response body. */
	protected String post(final String call) throws Exception
	{
		final String r = send((HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/cimom").openConnection(), "POST", "u",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"7\" PROTOCOLVERSION=\"1.0\">"
				+ "<SIMPLEREQ>" + call + "</SIMPLEREQ></MESSAGE></CIM>");
		// This drops the first two lines, status and Server header, and keeps the body whole even
		// if it has newlines.
		return r.substring(r.indexOf('\n', r.indexOf('\n') + 1) + 1);
	}

	/** Calls an intrinsic method in root/cimv2 with the IPARAMVALUEs given as name, XML, name, XML ... */
	protected String call(final String method, final String... params) throws Exception
	{
		final StringBuilder b = new StringBuilder("<IMETHODCALL NAME=\"" + method + "\">" + NS);
		// Parameters come in name and XML pairs. An odd count throws on the last name.
		for (int i = 0; i < params.length; i += 2) {b.append("<IPARAMVALUE NAME=\"").append(params[i]).append("\">").append(params[i + 1]).append("</IPARAMVALUE>");}
		return post(b + "</IMETHODCALL>");
	}

	protected static final String NS = "<LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"cimv2\"/></LOCALNAMESPACEPATH>";

	protected static String value(final Object v) {return "<VALUE>" + v + "</VALUE>";}

	protected static String className(final String name) {return "<CLASSNAME NAME=\"" + name + "\"/>";}

	/** An INSTANCENAME with one string key. */
	protected static String instanceName(final String className, final String key, final String value)
	{	return "<INSTANCENAME CLASSNAME=\"" + className + "\"><KEYBINDING NAME=\"" + key + "\"><KEYVALUE VALUETYPE=\"string\">" + value + "</KEYVALUE></KEYBINDING></INSTANCENAME>";}

	protected static String property(final String name, final String type, final Object v)
	{	return "<PROPERTY NAME=\"" + name + "\" TYPE=\"" + type + "\">" + ((null == v) ? "" : value(v)) + "</PROPERTY>";}

	protected static final String KEY = "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>TRUE</VALUE></QUALIFIER>";

	/** A class with a string key Name and the given properties. */
	protected static String keyedClass(final String name, final String superClass, final String properties)
	{
		// Only a root class declares the Name key; a subclass inherits it.
		return "<CLASS NAME=\"" + name + "\"" + ((null == superClass) ? "" : " SUPERCLASS=\"" + superClass + "\"") + ">"
				+ ((null == superClass) ? "<PROPERTY NAME=\"Name\" TYPE=\"string\">" + KEY + "</PROPERTY>" : "") + properties + "</CLASS>";
	}

	/** Creates an instance with the given properties and returns the response. */
	protected String createInstance(final String className, final String properties) throws Exception
	{	return call("CreateInstance", "NewInstance", "<INSTANCE CLASSNAME=\"" + className + "\">" + properties + "</INSTANCE>");}

	protected static String error(final int code) {return "<ERROR CODE=\"" + code + "\"";}

	/** Fails when the response is an ERROR, else returns it. */
	protected static String ok(final String response)
	{
		// Matching "<ERROR" rather than error(code) makes any error code fail the test.
		assertFalse(response, response.contains("<ERROR"));
		return response;
	}

	/**
	 * The -1 limit keeps trailing empty strings, so a match at the very end counts. For example,
	 * "xaxa" split on "a" gives three pieces, which counts 2.
	 */
	protected static int count(final String response, final String part) {return response.split(Pattern.quote(part), -1).length - 1;}

	/**
	 * array("m", "s") gives <VALUE.ARRAY><VALUE>m</VALUE><VALUE>s</VALUE></VALUE.ARRAY>. With no
	 * values it holds one empty VALUE.
	 */
	protected static String array(final String... values) {return "<VALUE.ARRAY>" + value(String.join("</VALUE><VALUE>", values)) + "</VALUE.ARRAY>";}
}
