// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A parameter of a method.
 */
public class CIMParameter extends CIMTypedElement
{
	private final CIMQualifier[] mQualifiers;

	/**
	 * @param name the parameter's name
	 * @param dataType its CIM type
	 * @param qualifiers its qualifiers
	 */
	public CIMParameter(final String name, final CIMDataType dataType, final CIMQualifier[] qualifiers)
	{
		super(name, dataType);
		mQualifiers = qualifiers;
	}

	/** @return the qualifiers */
	public CIMQualifier[] getQualifiers() {return mQualifiers;}
}
