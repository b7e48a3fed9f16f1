// Stand-in for the JSR 48 API (javax.wbem), which no registry here serves: only the members this project calls.
package javax.wbem.client;

/**
 * The password given in a request's credentials.
 */
public class PasswordCredential
{
	private final String mPassword;

	/** @param password the password */
	public PasswordCredential(final String password) {mPassword = password;}
}
