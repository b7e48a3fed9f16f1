package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.jserver.embed.Headers;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Wrapper class around the HttpsServer Headers class, implementing the RequestHandler.Headers interface.
 */
public class HeadersImpl implements Headers
{
    private final com.sun.net.httpserver.Headers headers;
    
    /**
     * Creation-time constructor
     * @param theHeaders    a valid com.sun.net.httpserver Headers object
     * @throws NullPointerException (if the theHeaders object is null)
     */
    public HeadersImpl(final com.sun.net.httpserver.Headers theHeaders) throws NullPointerException
    {
        // Fails when the object is built, not later on the first header access.
        if (null == theHeaders){throw new NullPointerException("Headers can not be null");}
        headers = theHeaders;
    }
    
    /**
     * Add a header entry to the current headers.
     * @param theKey   The header key.
     * @param newValue The new header value.
     */
    @Override
    public void addHeader(final String theKey, final String newValue) {headers.add(theKey, newValue);}
    
    /**
     * Determine whether or not the headers contain the specified header key.
     * @param theKey The header key.
     * @return TRUE if found, FALSE if not.
     */
    public boolean containsHeader(final String theKey) {return (headers.containsKey(theKey));}
    
    /**
     * Return the first header value given the specified key.
     * @param theKey The header key.
     * @return The first corresponding header value.
     */
    @Override
    public String getFirstHeaderValue(final String theKey) {return headers.getFirst(theKey);}
    
    /**
     * Get the list of header values given the specified key.
     * @param theKey The header key.
     * @return The list of corresponding header values.
     */
    public List<String> getHeader(final String theKey) {return headers.get(theKey);}
    
    /**
     * Get header keys.
     * @return The set of headers keys.
     */
    public Set<String> HeaderSet() {return headers.keySet();}
    
    /**
     * Access the headers container.
     * @return TRUE if there are no headers, FALSE if there are.
     */
    public boolean isEmpty() {return headers.isEmpty();}
    
    /**
     * Remove a header key and value pair from the headers container given the specified header key.
     * @param theKey The header key.
     * @return The list of corresponding header values.
     */
    public List<String> remove(final String theKey) {return headers.remove(theKey);}
    
    /**
     * Access the number of headers in the headers container.
     * @return The number in the headers container.
     */
    public int size() {return headers.size();}
    
    /**
     * Get header values.
     * @return The collection of values for each header key
     */
    public Collection<List<String>> values() {return headers.values();}
}
