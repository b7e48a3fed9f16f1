// Stand-in for the host WBEM server, which is not part of this project: only what the adapter uses.
package com.ws.wbem.jserver.embed;

import java.security.Principal;

/**
 * The user an HTTP request was authenticated as.
 */
public interface HttpPrincipal extends Principal
{
}
