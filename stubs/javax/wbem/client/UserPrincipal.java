// Stand-in for the JSR 48 API (javax.wbem), which no registry here serves: only the members this project calls.
package javax.wbem.client;

import java.security.Principal;

/**
 * The user named in a request's credentials.
 */
public class UserPrincipal implements Principal
{
	private final String mName;

	/** @param name the user name */
	public UserPrincipal(final String name) {mName = name;}

	@Override
	public String getName() {return mName;}
}
