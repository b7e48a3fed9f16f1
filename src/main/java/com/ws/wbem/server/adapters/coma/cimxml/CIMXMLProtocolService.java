/*
 * Binds CIM-XML handling to each HTTPServer that ProtocolServiceHTTP starts, registering
 * CIMXMLHandler at "/" with BasicHTTPAuthenticator.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.ws.wbem.client.adapter.common.HTTPServer;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.server.adapters.coma.common.BasicHTTPAuthenticator;
import com.ws.wbem.server.adapters.coma.common.ProtocolServiceHTTP;

/**
 * OA adapter for the CIM/XML protocol.
 */
public class CIMXMLProtocolService extends ProtocolServiceHTTP implements ClientProtocolAdapter
{
    public CIMXMLProtocolService() throws Exception
    {	super("CIM-XML");}
    
    @Override
    public String getProtocolName() {return "CIM-XML";}
	
	@Override
	public void setRequestHandler(HTTPServer server)
	{	server.setURLHandler("/", new CIMXMLHandler(mServer), new BasicHTTPAuthenticator());}
	
	public void shutdown() {}
}
