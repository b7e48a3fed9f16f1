// Stand-in for the JSR 48 API (javax.cim), which no registry here serves: only the members this project calls.
package javax.cim;

/**
 * A CIM uint32 value.
 */
public class UnsignedInteger32 extends Number
{
	/**
	 * This stub does not override equals or hashCode, unlike the JSR 48 class, so two objects
	 * holding one number are not equal here.
	 */
	private final long mValue;

	/**
	 * @param value a number from 0 to 4294967295
	 * @throws NumberFormatException if it is out of that range
	 */
	public UnsignedInteger32(final long value)
	{
		if (value < 0 || value > 0xFFFFFFFFL) {throw new NumberFormatException("Not a uint32: " + value);}
		mValue = value;
	}

	/**
	 * @param value the decimal text of a number from 0 to 4294967295
	 * @throws NumberFormatException if it is no such number
	 */
	public UnsignedInteger32(final String value) {this(Long.parseLong(value));}

	@Override
	public int intValue() {return (int) mValue;}

	@Override
	public long longValue() {return mValue;}

	@Override
	public float floatValue() {return mValue;}

	@Override
	public double doubleValue() {return mValue;}

	@Override
	public String toString() {return Long.toString(mValue);}
}
