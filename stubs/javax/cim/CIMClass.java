// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A CIM class: its path, superclass, qualifiers, properties and methods.
 */
public class CIMClass
{
	private final CIMObjectPath mPath;
	private final String mSuperClassName;
	private final CIMQualifier[] mQualifiers;
	private final CIMProperty[] mProperties;
	private final CIMMethod[] mMethods;

	/**
	 * @param path its path: namespace and class name
	 * @param superClassName its superclass, or null
	 * @param qualifiers its qualifiers
	 * @param properties its properties
	 * @param methods its methods
	 */
	public CIMClass(final CIMObjectPath path, final String superClassName, final CIMQualifier[] qualifiers, final CIMProperty[] properties,
			final CIMMethod[] methods)
	{
		mPath = path;
		mSuperClassName = superClassName;
		mQualifiers = qualifiers;
		mProperties = properties;
		mMethods = methods;
	}

	/** @return the path: namespace and class name */
	public CIMObjectPath getObjectPath() {return mPath;}

	/** @return the class name */
	public String getName() {return mPath.getObjectName();}

	/** @return the superclass name, or null */
	public String getSuperClassName() {return mSuperClassName;}

	/** @return the qualifiers */
	public CIMQualifier[] getQualifiers() {return mQualifiers;}

	/** @return the properties */
	public CIMProperty[] getProperties() {return mProperties;}

	/** @return the methods */
	public CIMMethod[] getMethods() {return mMethods;}
}
