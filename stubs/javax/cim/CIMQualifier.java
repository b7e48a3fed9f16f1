// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A qualifier of a class, property, method or parameter.
 */
public class CIMQualifier extends CIMTypedElement
{
	private final Object mValue;
	private final int mFlavor;

	/**
	 * @param name the qualifier's name
	 * @param dataType its CIM type
	 * @param value its value (may be null)
	 * @param flavor its flavor bits
	 */
	public CIMQualifier(final String name, final CIMDataType dataType, final Object value, final int flavor)
	{
		super(name, dataType);
		mValue = value;
		mFlavor = flavor;
	}

	/** @return the value, or null */
	public Object getValue() {return mValue;}

	/** @return the flavor bits */
	public int getFlavor() {return mFlavor;}
}
