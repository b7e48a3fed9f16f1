// Stand-in for the JSR 48 API (javax.wbem), which no registry here serves: only the members this project calls.
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Carries out the extrinsic methods of a class.
 */
public interface MethodProvider
{
	/**
	 * @param path the instance or class the method is called on
	 * @param methodName the method's name
	 * @param in the input arguments
	 * @param out filled with the output arguments, sized to the method's parameters
	 * @return the method's return value
	 * @throws WBEMException when the call fails
	 */
	Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument[] in, CIMArgument[] out) throws WBEMException;
}
