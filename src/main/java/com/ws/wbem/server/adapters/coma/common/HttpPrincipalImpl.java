package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.jserver.embed.HttpPrincipal;

/**
 * Wrapper class around the HttpsServer HttpPrincipal class, implementing the RequestHandler.Httpprincipal interface.
 */
public class HttpPrincipalImpl implements HttpPrincipal
{
    private final com.sun.net.httpserver.HttpPrincipal principal;
    
    /**
     * Creation-time constructor
     * @param thePrincipal    a valid com.sun.net.httpserver HttpPrincipal object
     * @throws NullPointerException (if the thePrincipal object is null)
     */
    public HttpPrincipalImpl(final com.sun.net.httpserver.HttpPrincipal thePrincipal) throws NullPointerException
    {
        // Fails when the object is built, not on the first name lookup.
        if (null == thePrincipal){throw new NullPointerException("Principle can not be null");}
        principal = thePrincipal;
    }
    
    /**
     * Returns the name of this principal
     */
    public String getName() {return principal.getName();}
    
    /**
     * Returns the realm of this principal
     */
    public String getRealm() {return principal.getRealm();}
    
    /**
     * Returns the username with which this
     * Principal was created.
     */
    public String getUsername() {return principal.getUsername();}
}
