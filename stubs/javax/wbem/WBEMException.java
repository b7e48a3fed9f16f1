// Stand-in for the JSR 48 API (javax.wbem), which no registry here serves: only the members this project calls.
package javax.wbem;

/**
 * A failed CIM operation, with its DSP0200 error code.
 */
public class WBEMException extends Exception
{
	/** A general error. */
	public static final int CIM_ERR_FAILED = 1;
	/** The class does not exist. */
	public static final int CIM_ERR_INVALID_CLASS = 5;
	/** The object does not exist. */
	public static final int CIM_ERR_NOT_FOUND = 6;
	/** The operation is not supported. */
	public static final int CIM_ERR_NOT_SUPPORTED = 7;
	/** The class has subclasses. */
	public static final int CIM_ERR_CLASS_HAS_CHILDREN = 8;
	/** The class has instances. */
	public static final int CIM_ERR_CLASS_HAS_INSTANCES = 9;
	/** The superclass does not exist. */
	public static final int CIM_ERR_INVALID_SUPERCLASS = 10;
	/** The object exists already. */
	public static final int CIM_ERR_ALREADY_EXISTS = 11;
	/** The query language is not supported. */
	public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
	/** The query is not valid. */
	public static final int CIM_ERR_INVALID_QUERY = 15;
	/** The method is not declared by the class. */
	public static final int CIM_ERR_METHOD_NOT_FOUND = 17;
	/** The enumeration context is unknown or finished. */
	public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;
	/** A filtered enumeration is not supported. */
	public static final int CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED = 25;
	/** Continuing on error is not supported. */
	public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;

	private final int mID;

	/**
	 * @param id the error code
	 * @param message the description
	 */
	public WBEMException(final int id, final String message)
	{
		super(message);
		mID = id;
	}

	/** @return the error code */
	public int getID() {return mID;}
}
