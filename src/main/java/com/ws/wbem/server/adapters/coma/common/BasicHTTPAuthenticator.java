package com.ws.wbem.server.adapters.coma.common;

import com.sun.net.httpserver.BasicAuthenticator;

/**
 * Subclass of the com.sun.net.httpserver.BasicAuthenticator that returns true no matter what.
 */
public class BasicHTTPAuthenticator extends BasicAuthenticator
{
    /**
     * The realm "wbem@" is sent in the Basic challenge and becomes the realm of any HttpPrincipal.
     */
    public BasicHTTPAuthenticator() {super("wbem@");}
    
    /**
     * Returns true no matter what.
     * @param username    String representing a user name
     * @param password    String representing a user's password
     * @return boolean value (whether or not the user's credentials pass)
     */
    @Override
    public boolean checkCredentials(String username, String password) {return true;}
}
