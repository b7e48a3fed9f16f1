// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A property of a class or instance, or a key of an instance path.
 */
public class CIMProperty extends CIMTypedElement
{
	private final Object mValue;
	private final CIMQualifier[] mQualifiers;
	private final boolean mPropagated;

	/**
	 * @param name the property's name
	 * @param dataType its CIM type
	 * @param value its value (may be null)
	 * @param qualifiers its qualifiers
	 * @param propagated whether it is inherited from a superclass
	 */
	public CIMProperty(final String name, final CIMDataType dataType, final Object value, final CIMQualifier[] qualifiers, final boolean propagated)
	{
		super(name, dataType);
		mValue = value;
		mQualifiers = qualifiers;
		mPropagated = propagated;
	}

	/** @return the value, or null */
	public Object getValue() {return mValue;}

	/** @return the qualifiers */
	public CIMQualifier[] getQualifiers() {return mQualifiers;}

	/** @return whether the property is inherited from a superclass */
	public boolean isPropagated() {return mPropagated;}
}
