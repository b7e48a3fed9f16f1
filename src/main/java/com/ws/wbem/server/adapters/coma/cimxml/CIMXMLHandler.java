/*
 * Serves CIM-XML requests from the JDK HTTP server. The exchange-level handle accepts only POST
 * and M-POST, wraps the exchange in an HttpConnectionImpl, and adds a Server header. The
 * connection-level handle then builds a WBEMServerAuthentication from the scheme, locales, subject
 * and addresses, and hands it to a per-request CIMXMLRequestStreamParser bound to the shared
 * wbemServer.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.server.adapters.coma.common.CommonHTTPHandler;
import com.ws.wbem.server.adapters.coma.common.HttpConnectionImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.logging.Level;

import javax.security.auth.Subject;

public class CIMXMLHandler extends CommonHTTPHandler implements HttpHandler, RequestHandler
{
	public CIMXMLHandler(final WBEMServer wserver)
	{	super(wserver);}
	
	public String getHandlerName() {return("CIM-XML");}
	
	public void handle(final HttpConnection connection, final Subject subject)
	{
		try
		{
			final String protString = connection.getProtocol();
			// For a protocol such as "HTTP/1.1" this yields "HTTP", lowercased below to "http"; a
			// protocol with no '/' makes substring throw, which the catch below logs before the
			// connection is closed.
			final String scheme = protString.substring(0, protString.indexOf('/'));
			final Locale[] locales = getLocales(connection.getRequestHeaders());
			// A caller-supplied subject takes precedence; otherwise the credentials are parsed
			// from the Authorization header.
			final Subject newSubj = (null != subject) ? subject : getSubject(connection.getRequestHeaders());
			
			final WBEMServerAuthentication operationContext =
					new WBEMServerAuthentication(newSubj,locales,
							connection.getRemoteAddress().getHostString(), scheme.toLowerCase(),
							connection.getLocalAddress().getHostString(),
							Integer.toString(connection.getLocalAddress().getPort()));
			final CIMXMLRequestStreamParser parser = new CIMXMLRequestStreamParser(wbemServer);
			
			parser.parseSimpleRequest(connection, operationContext);
		}
		catch (Throwable t)
		{
			// Out-of-memory is logged without the throwable, so no stack trace is attached.
			if (t instanceof OutOfMemoryError)
			{	mLogger.warning("The server ran out of memory parsing response document.");}
			else
			{	mLogger.log(Level.WARNING, "Caught exception parsing response document: ", t );}
		}
		finally
		{
			// Closing runs whether parsing succeeded or failed; a close failure is only logged,
			// with its stack trace only when FINE is enabled.
			try
			{	connection.close();}
			catch (Throwable t2)
			{mLogger.log(Level.INFO, "Exception closing connection from client, non-fatal - " + t2, mLogger.isLoggable(Level.FINE) ? t2 : null );}
		}
	}
	
	@Override
	public void handle(final HttpExchange exchange) throws IOException
	{
		final String className = this.getClass().getSimpleName();
		// The thread carries the client host while busy and is reset to "idle" in the finally
		// block.
		Thread.currentThread().setName(className + " - " + exchange.getRemoteAddress().getHostString());
		try
		{
			final String message = "Only HTTP 'POST' is supported.";
			if (!exchange.getRequestMethod().equals("M-POST") && !exchange.getRequestMethod().equals("POST"))
			{
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, message.getBytes().length);
				try
				{	exchange.getResponseBody().write(message.getBytes());}
				catch (IOException ioex)
				{	mLogger.log(Level.FINEST, "Exception writing error response (expected)", ioex);}
				// The rejected exchange is closed here because it never reaches the
				// connection-level close.
				exchange.close();
			}
			else
			{
				final HttpConnection connection = new HttpConnectionImpl(exchange);
				this.addServerHeader(connection.getResponseHeaders());
				// A null subject makes the connection-level handle build one from the
				// Authorization header.
				handle(connection, null);
			}
		}
		finally
		{	Thread.currentThread().setName(className + " - idle");}
	}
}
