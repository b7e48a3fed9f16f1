// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A CIM instance: its path and properties.
 */
public class CIMInstance
{
	private final CIMObjectPath mPath;
	private final CIMProperty[] mProperties;

	/**
	 * @param path its path: namespace, class name and keys
	 * @param properties its properties
	 */
	public CIMInstance(final CIMObjectPath path, final CIMProperty[] properties)
	{
		mPath = path;
		mProperties = properties;
	}

	/** @return the path: namespace, class name and keys */
	public CIMObjectPath getObjectPath() {return mPath;}

	/** @return the class name */
	public String getClassName() {return mPath.getObjectName();}

	/** @return the properties */
	public CIMProperty[] getProperties() {return mProperties;}
}
