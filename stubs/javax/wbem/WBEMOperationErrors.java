// Stand-in for the JSR 48 API (javax.wbem), which no registry here serves: only the members this project calls.
package javax.wbem;

import javax.cim.CIMObjectPath;

/**
 * Factories of the exceptions that the adapter reports.
 */
public final class WBEMOperationErrors
{
	private WBEMOperationErrors() {}

	/**
	 * @param path the path the operation was on
	 * @param message what went wrong
	 * @param operation the operation
	 * @param objectName the object it was on
	 * @return a CIM_ERR_FAILED exception
	 */
	public static WBEMException getOtherFailureException(final CIMObjectPath path, final String message, final WBEMOperation operation,
			final String objectName)
	{	return new WBEMException(WBEMException.CIM_ERR_FAILED, operation + " " + objectName + ": " + message);}

	/**
	 * @param path the path the operation was on
	 * @param cause what went wrong
	 * @param operation the operation
	 * @param objectName the object it was on
	 * @return a CIM_ERR_FAILED exception caused by cause
	 */
	public static WBEMException getOtherFailureException(final CIMObjectPath path, final Throwable cause, final WBEMOperation operation,
			final String objectName)
	{	return (WBEMException) getOtherFailureException(path, cause.getMessage(), operation, objectName).initCause(cause);}

	/**
	 * @param path the path the operation was on
	 * @param operation the name of the operation
	 * @param objectName the object it was on
	 * @return a CIM_ERR_NOT_SUPPORTED exception
	 */
	public static WBEMException getOperationNotSupportedByWBEMServerException(final CIMObjectPath path, final String operation,
			final String objectName)
	{	return new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Operation " + operation + " is not supported");}
}
