// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A named element of a given CIM type: the common part of properties, qualifiers, methods, parameters and arguments.
 */
public class CIMTypedElement
{
	private final String mName;
	private final CIMDataType mDataType;

	/**
	 * @param name the element's name
	 * @param dataType its CIM type
	 */
	public CIMTypedElement(final String name, final CIMDataType dataType)
	{
		mName = name;
		mDataType = dataType;
	}

	/** @return the element's name */
	public String getName() {return mName;}

	/** @return the element's CIM type */
	public CIMDataType getDataType() {return mDataType;}
}
