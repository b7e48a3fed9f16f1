// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * An argument of an extrinsic method call: a parameter's name, type and value.
 */
public class CIMArgument extends CIMTypedElement
{
	/**
	 * Unlike javax.cim, where CIMArgument is generic, the value here is a plain Object.
	 */
	private final Object mValue;

	/**
	 * @param name the parameter's name
	 * @param dataType its CIM type
	 * @param value its value (may be null)
	 */
	public CIMArgument(final String name, final CIMDataType dataType, final Object value)
	{
		super(name, dataType);
		mValue = value;
	}

	/** @return the value, or null */
	public Object getValue() {return mValue;}
}
