// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A method of a class.
 */
public class CIMMethod extends CIMTypedElement
{
	private final CIMQualifier[] mQualifiers;
	private final CIMParameter[] mParameters;
	private final boolean mPropagated;

	/**
	 * @param name the method's name
	 * @param dataType the type it returns
	 * @param qualifiers its qualifiers
	 * @param parameters its parameters
	 * @param propagated whether it is inherited from a superclass
	 */
	public CIMMethod(final String name, final CIMDataType dataType, final CIMQualifier[] qualifiers, final CIMParameter[] parameters,
			final boolean propagated)
	{
		super(name, dataType);
		mQualifiers = qualifiers;
		mParameters = parameters;
		mPropagated = propagated;
	}

	/** @return the qualifiers */
	public CIMQualifier[] getQualifiers() {return mQualifiers;}

	/** @return the parameters */
	public CIMParameter[] getParameters() {return mParameters;}

	/** @return whether the method is inherited from a superclass */
	public boolean isPropagated() {return mPropagated;}
}
