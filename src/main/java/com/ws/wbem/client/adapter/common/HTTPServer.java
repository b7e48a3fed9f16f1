package com.ws.wbem.client.adapter.common;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * An HTTP or HTTPS endpoint on the JDK's HTTP server.
 */
public class HTTPServer
{
	private final TLSInfo mTLSInfo;
	/**
	 * The paths keep their order of setting, and setting a path again replaces its pair of handler
	 * and authenticator. Only pairs set before start() are used.
	 */
	private final Map<String, Object[]> mHandlers = new LinkedHashMap<>();
	private HttpServer mServer;

	/** @param tlsInfo the TLS settings, or null for plain HTTP */
	public HTTPServer(final TLSInfo tlsInfo) {mTLSInfo = tlsInfo;}

	/**
	 * Sets the handler of a path, used from the start on.
	 * @param path the URL path
	 * @param handler its handler
	 * @param authenticator what checks the credentials, or null
	 */
	public void setURLHandler(final String path, final HttpHandler handler, final Authenticator authenticator)
	{	mHandlers.put(path, new Object[]{handler, authenticator});}

	/**
	 * Starts listening.
	 * @param host the host to bind to, or null for all
	 * @param port the port
	 * @throws Exception if the port or the keystore cannot be opened
	 */
	public void start(final String host, final int port) throws Exception
	{
		final InetSocketAddress address = (null == host) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
		// A backlog of 0 leaves the queue length to the system default.
		if (null == mTLSInfo) {mServer = HttpServer.create(address, 0);}
		else
		{
			// The same password opens the keystore and its key.
			final char[] password = mTLSInfo.getPassword().toCharArray();
			final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(mTLSInfo.getKeyStore()), password), password);
			final SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and random source mean the JDK defaults; clients are not asked
			// for certificates.
			context.init(keys.getKeyManagers(), null, null);
			final HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context)
			{
				@Override
				public void configure(final HttpsParameters params)
				{
					// Runs for each connection: the context's defaults, with the suites replaced
					// only when some are given.
					final SSLParameters ssl = context.getDefaultSSLParameters();
					if (null != mTLSInfo.getCiphers()) {ssl.setCipherSuites(mTLSInfo.getCiphers());}
					params.setSSLParameters(ssl);
				}
			});
			mServer = server;
		}
		for (final Map.Entry<String, Object[]> handler : mHandlers.entrySet())
		{	mServer.createContext(handler.getKey(), (HttpHandler) handler.getValue()[0]).setAuthenticator((Authenticator) handler.getValue()[1]);}
		// A cached pool: one thread for each exchange in progress, with no upper bound.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	/** Stops listening. */
	public void stop() {mServer.stop(0);}
}
