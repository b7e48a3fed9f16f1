// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A CIM data type: its DSP0201 name (uint8 ... uint64, sint8 ... sint64, real32, real64, boolean, string, char16,
 * datetime, reference), whether it is an array and, for references, the class referred to.
 */
public class CIMDataType
{
	/** The uint32 type. */
	public static final CIMDataType UINT32_T = new CIMDataType("uint32", false, null);
	/** The boolean type. */
	public static final CIMDataType BOOLEAN_T = new CIMDataType("boolean", false, null);
	/** The string type. */
	public static final CIMDataType STRING_T = new CIMDataType("string", false, null);
	/** The string array type. */
	public static final CIMDataType STRING_ARRAY_T = new CIMDataType("string", true, null);

	private final String mName;
	private final boolean mArray;
	private final String mReferenceClassName;

	/**
	 * @param name the DSP0201 name of the type, or of the array's elements
	 * @param array whether the type is an array
	 * @param referenceClassName for a reference, the class referred to (may be null)
	 */
	public CIMDataType(final String name, final boolean array, final String referenceClassName)
	{
		mName = name;
		mArray = array;
		mReferenceClassName = referenceClassName;
	}

	/** @return the DSP0201 name of the type, or of the array's elements */
	public String getName() {return mName;}

	/** @return whether the type is an array */
	public boolean isArray() {return mArray;}

	/** @return whether the type is a reference or an array of references */
	public boolean isReference() {return "reference".equals(mName);}

	/** @return the class a reference refers to */
	public String getReferenceClassName() {return mReferenceClassName;}
}
