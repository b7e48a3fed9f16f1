package com.ws.wbem.server.adapters.coma.common;

import com.sun.net.httpserver.HttpExchange;
import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.jserver.embed.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Wrapper class around the com.sun.net.HttpExchange class, implementing the RequestHandler.HttpConnection interface.
 */
public class HttpConnectionImpl implements HttpConnection
{
    private final HttpExchange exchange;
    private HttpPrincipal principal;
    private Headers rspHeaders, reqHeaders;
    
    /**
     * Creation-time constructor
     * @param http    a valid com.sun.net.httpserver.HTTPExchange object
     * @throws NullPointerException (if the http object is null)
     */
    public HttpConnectionImpl(final HttpExchange http) throws NullPointerException
    {
        if (null == http){throw new NullPointerException("Exchange must not be null");}
        
        exchange = http;
        principal = null;
        this.rspHeaders = this.reqHeaders = null;
    }
    
    /**
     * Close the connection
     */
    @Override
    public void close() {exchange.close();}
    
    /**
     * Return the com.sun.net.HttpExchange attribute
     * @param name    a String name
     * @return an object corresponding to the attribute name
     */
    public Object getAttribute(final String name) {return exchange.getAttribute(name);}
    
    /**
     * Return a socket representing the local (i.e. "server", since we're running in a server context) socket
     * @return a socket address (inet socket address) corresponding to the local server's socket on this connection
     */
    @Override
    public InetSocketAddress getLocalAddress() {return exchange.getLocalAddress();}
    
    /**
     * Returns the HttpPrincipal for this connection.  If an authenticator was used, this Principal will
     * be a valid authenticated principal
     * @return an HttpPrincipal representing the entity on the other end of the socket, or null without an authenticator
     */
    public HttpPrincipal getPrincipal()
    {
        // Caching happens only once the exchange has a principal. Until then every call returns
        // null and checks the exchange again.
        if (null == principal && null != exchange.getPrincipal()){principal = new HttpPrincipalImpl(exchange.getPrincipal());}
        return principal;
    }
    
    /**
     * Get the protocol associated with the exchange (likely HTTP)
     * @return a valid string indicating the protocol
     */
    @Override
    public String getProtocol() {return exchange.getProtocol();}
    
    /**
     * Return the raw exchange/http connection object (com.sun.net.HttpExchange)
     * @return the wrapped com.sun.net.HttpExchange object
     */
    @Override
    public HttpExchange getRawConnectionObject() {return exchange;}
    
    /**
     * Return a socket representing the remote client socket
     * @return a socket address (inet socket address) corresponding to the remote socket on this connection
     */
    @Override
    public InetSocketAddress getRemoteAddress() {return exchange.getRemoteAddress();}
    
    /**
     * Get the InputStream into which the client request may be read.
     * @return an InputStream with an active connection
     */
    @Override
    public InputStream getRequestBody() {return exchange.getRequestBody();}
    
    /**
     * Return the Request Headers currently available.  This may not be all of the headers, for example if the request
     * is still in progress.
     * @return a collection of currently-available headers (in our Headers wrapper).
     */
    @Override
    public Headers getRequestHeaders()
    {
        if (null == reqHeaders) {reqHeaders = new HeadersImpl(exchange.getRequestHeaders());}
        return reqHeaders;
    }
    
    /**
     * Get the request method
     * @return a String representing the request method
     */
    public String getRequestMethod() {return exchange.getRequestMethod();}
    
    /**
     * Return the URI
     * @return a valid URI object
     */
    public URI getRequestURI() {return exchange.getRequestURI();}
    
    /**
     * Get the OutputStream to which the response should be written.
     * @return an OutputStream with an active connection
     */
    @Override
    public OutputStream getResponseBody() {return exchange.getResponseBody();}
    
    /**
     * Get the response code
     * @return a valid response code
     */
    public int getResponseCode() {return exchange.getResponseCode();}
    
    /**
     * Return the Response Headers currently available.  This may not be all of the headers, for example if the request
     * is still in progress.
     * @return a collection of currently-available headers (in our Headers wrapper).
     */
    @Override
    public Headers getResponseHeaders()
    {
        if (null == rspHeaders) {rspHeaders = new HeadersImpl(exchange.getResponseHeaders());}
        return rspHeaders;
    }
    
    /**
     * Send the response headers.
     * @param responseCode The response code
     * @param contentLength The content length.
     * @throws IOException (upon exception)
     */
    @Override
    public void sendResponseHeaders(final int responseCode, final long contentLength) throws IOException
    {	exchange.sendResponseHeaders(responseCode, contentLength);}

    /**
     * Set the attribute corresponding to the specified key to corresponding value
     * @param name a String name
     * @param obj an Object corresponding to the attribute name
     */
    public void setAttribute(final String name, final Object obj) {exchange.setAttribute(name, obj);}
    
    /**
     * Set the input/output stream from/to which the data is to be read/written
     * @param i an InputStream from which data can be read
     * @param o an OutputStream to which data can be written
     */
    public void setStreams(final InputStream i, final OutputStream o) {exchange.setStreams(i, o);}
}
