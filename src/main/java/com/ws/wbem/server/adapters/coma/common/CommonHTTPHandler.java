package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.server.adapters.coma.cimxml.CIMXMLHandler;

import java.util.Locale;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.xml.bind.DatatypeConverter;

public class CommonHTTPHandler
{
	/**
	 * Named after the cimxml package, so all handlers built on this class log under one logger.
	 */
	protected static final Logger mLogger = Logger.getLogger(CIMXMLHandler.class.getPackage().getName());
	protected final WBEMServer wbemServer;
	
	/**
	 * Constructor.
	 * 
	 * @param wserver The valid server to which the adapter belongs.
	 */
	public CommonHTTPHandler(final WBEMServer wserver)
	{	wbemServer = wserver;}
	//	=================================================================================================================
	//	  Support Methods (Protected)
	//	-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Add HTTP Server header
	 * 
	 * @param headers response headers
	 */
	protected void addServerHeader(final Headers headers)
	{
		final String ver = JServerSettings.getVersion();
		// When no version is set, the header value is the title followed by a trailing space.
		headers.addHeader("Server", JServerSettings.getImplementationTitle() + " " + ((null == ver) ? "" : ver));
	}
	
	/**
	 * Extract and return any locales found in the "Accept-Language" header.
	 * 
	 * @param reqHeaders Header from the request
	 * @return Locales found in the request "Accept-Language" header.
	 */
	protected Locale[] getLocales(final Headers reqHeaders)
	{
		// get the 'Accept-Language' locales... i.e. "en-US" is locale = new locale ("en", "US"), or "fr" is locale = new Locale("fr")
		Locale[] locales = null;
		String acceptLanguage = reqHeaders.getFirstHeaderValue("Accept-Language");
		if (null != acceptLanguage)
		{
			final String[] locstrs = acceptLanguage.split(",");
			locales = new Locale[locstrs.length];
			for (int locc = 0; locc < locstrs.length; ++locc)
			{
				final String[] langs = locstrs[locc].split(";")[0].trim().split("-");
				if (1 == langs.length) {locales[locc] = new Locale(langs[0]);}
				else if (2 == langs.length) {locales[locc] = new Locale(langs[0], langs[1]);}
			}
		}
		return (locales);
	}
	
	/**
	 * Extract and return any Authorization headers found that describe the credentials.
	 * 
	 * @param reqHeaders Header from the request
	 * @return The subject created from the credentials
	 */
	protected Subject getSubject(final Headers reqHeaders)
	{
		final Subject subj = new Subject();
		final String auth = reqHeaders.getFirstHeaderValue("Authorization");
		if (null != auth)
		{
			int sep = auth.indexOf(' ');
			if (-1 != sep)
			{
				final String type = auth.substring(0, sep);
				if (type.equals("Basic"))
				{
					final String cred = auth.substring(++sep);
					final byte[] encred = DatatypeConverter.parseBase64Binary(cred);
					final String decoded = new String(encred);
					// The decoded text must contain ':'. The first ':' separates the user from the
					// password, so the password may itself contain ':'. Example: "user:pa:ss"
					// gives user "user" and password "pa:ss".
					sep = decoded.indexOf(':');
					final String username = decoded.substring(0, sep);
					final String password = decoded.substring(++sep);
					subj.getPrincipals().add(new UserPrincipal(username));
					subj.getPrivateCredentials().add(new PasswordCredential(password));
				}
			}
		}
		return subj;
	}
}
