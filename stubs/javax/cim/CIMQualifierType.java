// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A qualifier declaration: type, default value, scope and flavor of a qualifier.
 */
public class CIMQualifierType extends CIMTypedElement
{
	private final CIMObjectPath mPath;
	private final Object mValue;
	private final int mScope, mFlavor;

	/**
	 * @param path its path: namespace and qualifier name
	 * @param dataType its CIM type
	 * @param value its default value (may be null)
	 * @param scope its scope bits
	 * @param flavor its flavor bits
	 */
	public CIMQualifierType(final CIMObjectPath path, final CIMDataType dataType, final Object value, final int scope, final int flavor)
	{
		super(path.getObjectName(), dataType);
		mPath = path;
		mValue = value;
		mScope = scope;
		mFlavor = flavor;
	}

	/** @return the path: namespace and qualifier name */
	public CIMObjectPath getObjectPath() {return mPath;}

	/** @return the default value, or null */
	public Object getValue() {return mValue;}

	/** @return the scope bits */
	public int getScope() {return mScope;}

	/** @return the flavor bits */
	public int getFlavor() {return mFlavor;}
}
