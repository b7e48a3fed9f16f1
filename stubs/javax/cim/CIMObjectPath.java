// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

import java.util.Objects;

/**
 * The path of a CIM class, instance or qualifier type: scheme, host, port, namespace, object name and, for
 * an instance, its keys.
 */
public class CIMObjectPath
{
	private final String mScheme, mHost, mPort, mNamespace, mObjectName;
	private final CIMProperty[] mKeys;

	/**
	 * @param scheme the scheme (http or https)
	 * @param host the host
	 * @param port the port
	 * @param namespace the namespace, such as root/cimv2
	 * @param objectName the class or qualifier name
	 * @param keys the key properties of an instance; null or empty for a class
	 */
	public CIMObjectPath(final String scheme, final String host, final String port, final String namespace, final String objectName,
			final CIMProperty[] keys)
	{
		mScheme = scheme;
		mHost = host;
		mPort = port;
		mNamespace = namespace;
		mObjectName = objectName;
		mKeys = (null == keys) ? new CIMProperty[0] : keys;
	}

	/** @return the scheme */
	public String getScheme() {return mScheme;}

	/** @return the host */
	public String getHost() {return mHost;}

	/** @return the port */
	public String getPort() {return mPort;}

	/** @return the namespace */
	public String getNamespace() {return mNamespace;}

	/** @return the class or qualifier name */
	public String getObjectName() {return mObjectName;}

	/** @return the keys, empty for a class */
	public CIMProperty[] getKeys() {return mKeys;}

	/**
	 * Two paths are equal when namespace, object name (in any case) and keys are; scheme, host and port are not compared.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof CIMObjectPath)) {return false;}
		final CIMObjectPath p = (CIMObjectPath) o;
		if (!Objects.equals(mNamespace, p.mNamespace) || !String.valueOf(mObjectName).equalsIgnoreCase(String.valueOf(p.mObjectName))
				|| mKeys.length != p.mKeys.length) {return false;}
		for (final CIMProperty key : mKeys)
		{
			boolean found = false;
			for (final CIMProperty other : p.mKeys)
			{
				final Object v = key.getValue();
				found |= key.getName().equalsIgnoreCase(other.getName())
						&& ((v instanceof CIMObjectPath) ? v.equals(other.getValue()) : String.valueOf(v).equals(String.valueOf(other.getValue())));
			}
			if (!found) {return false;}
		}
		return true;
	}

	@Override
	public int hashCode() {return Objects.hash(mNamespace, String.valueOf(mObjectName).toLowerCase());}
}
