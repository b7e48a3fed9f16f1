package com.ws.wbem.server.adapters.coma.common;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.HTTPServer;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.WBEMServer;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Base class for HTTP based protocol services.
 */
public abstract class ProtocolServiceHTTP implements ClientProtocolAdapter
{
    /**
     * The logger for this class
     */
    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
    
    protected final String            mProtocolName;
    
    protected WBEMServer              mServer;
	
	/**
	 * Must be called before any listening port is created, because setRequestHandler hands mServer
	 * to the new handler.
	 */
	public void initialize(final WBEMServer server) {mServer= server;}
	
    // Started servers keyed by port number
    private final Map<String, HTTPServer> mServerMap;

    /**
     * Creation-time constructor.
     * @param protocolName - string representing the protocol
     */
    public ProtocolServiceHTTP(final String protocolName) throws Exception
    {
        mProtocolName = protocolName;
        mLogger = Logger.getLogger("com.ws.wbem.jserver");
        mServerMap = new ConcurrentHashMap<>();
    }
	
	public abstract void setRequestHandler(HTTPServer server);
    //	=================================================================================================================
    //  ClientProtocolAdapter Interface
    //	-----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a started server listening on the specified port
     * @param port the port to listen on and create the server
     * @param host the host to bind the server to
     * @param tlsInfo TLS settings for the server; if null, plain http is used
     * @throws WBEMException if a server is already started on the port or the server could not be started
     */
    public void createListeningPort(final int port, final String host, final TLSInfo tlsInfo) throws WBEMException
    {
    	// The port is formatted as a number here and may be grouped, e.g. 5989 prints as "5,989".
    	// Later messages use String.valueOf to avoid that.
    	final String debugMsg = new MessageFormat("createListeningPort called for {0} {1}").format(new Object[]{getProtocolName(), port});
		mLogger.info(debugMsg);
			if (null != mServerMap.get(String.valueOf(port)))
    		{
    			final String msg = "Cannot start " + port + "TCPProtocolEndpoint because a TCPProtocolEndpoint "
    					+ "with those values is already started";
    			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg);
    		}
			String srvType = ((null == tlsInfo) ? "http" : "https");
			// Any failure, including the null-server case below, is rethrown as one CIM_ERR_FAILED
			// carrying the cause's message. The map changes only on success.
			try
			{
				final HTTPServer httpServer = startServer(port, host, tlsInfo);
				
				// startServer returns null only when the TLS cipher list is rejected.
				if (null != httpServer)
				{
	        		mLogger.log(Level.INFO, "{0} Protocol Endpoint now listening on {1} port {2}", new Object[]{mProtocolName, srvType, String.valueOf(port)});
					mServerMap.put(String.valueOf(port), httpServer);
				}
				else
				{	throw new WBEMException(WBEMException.CIM_ERR_FAILED, "the server could not be started");}
			}
			catch (Throwable t)
			{
	        	final String msg =
	        			new MessageFormat("Caught exception when starting {0} Protocol Endpoint on {1} port {2}:\n{3}").
	        				format(new Object[]{mProtocolName, srvType, String.valueOf(port), t.getMessage()});
	        	mLogger.log(Level.SEVERE, msg);
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg);
			}
    }
    
    /**
     * Create an HTTP Server.
     * @param port the port to listen on and create the server
     * @param host the host to bind the server to
     * @param tlsInfo TLS settings for the server; if null, plain http is used
     * @return an httpServer or null if the server could not be started
     * @throws Exception if the server could not be started
     */
    private HTTPServer startServer(final int port, final String host, final TLSInfo tlsInfo) throws Exception
    {
        if (null != tlsInfo)
        {
            final String errorString = CipherUtilities.validateCiphers(tlsInfo.getCiphers());
            if(null != errorString)
            {
                mLogger.severe
                (
                    "Could not start " + mProtocolName + " protocol service because the SettingData instances " +
                    "contains the following invalid ciphers:" +
                    errorString
                );
                return null;
            }
        }
		
        final HTTPServer jsrv = new HTTPServer(tlsInfo);
		setRequestHandler(jsrv);
		jsrv.start(host,port);
		return jsrv;
    }
    
    /**
     * Stops and removes the server listening on the specified port, if any.
     * @param port the port of the server
     */
    public void deleteListeningPort(final int port)
    {	final HTTPServer server = mServerMap.remove(String.valueOf(port)); if (null != server) server.stop();}
}
