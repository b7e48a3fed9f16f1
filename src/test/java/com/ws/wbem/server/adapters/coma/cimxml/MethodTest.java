/*
 * Checks that an extrinsic Add call over CIM-XML reaches a registered method provider. Two classes
 * share the same Add declaration, and only T_Calc gets a provider. Each POSTed METHODCALL is
 * checked by substring against the expected METHODRESPONSE. The calls cover a normal result with
 * an output parameter, an error thrown by the provider, and a class with no provider.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertTrue;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import org.junit.Test;

/**
 * Extrinsic method calls handed to a method provider.
 */
public class MethodTest extends CIMXMLTestSupport
{
	private static final String METHOD = "<METHOD NAME=\"Add\" TYPE=\"uint32\"><PARAMETER NAME=\"A\" TYPE=\"uint32\"></PARAMETER>"
			+ "<PARAMETER NAME=\"B\" TYPE=\"uint32\"></PARAMETER><PARAMETER NAME=\"Product\" TYPE=\"uint32\"></PARAMETER></METHOD>";

	private String add(final String path, final long a, final long b) throws Exception
	{
		return post("<METHODCALL NAME=\"Add\">" + path + "<PARAMVALUE NAME=\"A\" PARAMTYPE=\"uint32\">" + value(a) + "</PARAMVALUE>"
				+ "<PARAMVALUE NAME=\"B\" PARAMTYPE=\"uint32\">" + value(b) + "</PARAMVALUE></METHODCALL>");
	}

	@Test
	public void methodCallsReachTheProvider() throws Exception
	{
		ok(call("CreateClass", "NewClass", keyedClass("T_Calc", null, METHOD)));
		ok(call("CreateClass", "NewClass", keyedClass("T_Plain", null, METHOD)));
		// Reads A and B by position from in, because add always sends A before B. For 2 and 3 it
		// returns 5 and puts Product 6 into out[0], which are the values the first call expects.
		mServer.registerMethodProvider("T_Calc", (path, method, in, out) ->
		{
			final long a = ((UnsignedInteger32) in[0].getValue()).longValue(), b = ((UnsignedInteger32) in[1].getValue()).longValue();
			if (0 == a) {throw new WBEMException(WBEMException.CIM_ERR_FAILED, "A is 0");}
			out[0] = new CIMArgument("Product", CIMDataType.UINT32_T, new UnsignedInteger32(a * b));
			return new UnsignedInteger32(a + b);
		});
		final String calc = "<LOCALCLASSPATH>" + NS + className("T_Calc") + "</LOCALCLASSPATH>";
		assertTrue(add(calc, 2, 3).contains("<METHODRESPONSE NAME=\"Add\"><RETURNVALUE PARAMTYPE=\"uint32\"><VALUE>5</VALUE></RETURNVALUE>"
				+ "<PARAMVALUE NAME=\"Product\" PARAMTYPE=\"uint32\"><VALUE>6</VALUE></PARAMVALUE></METHODRESPONSE>"));
		// A zero A makes the provider throw CIM_ERR_FAILED, code 1, and its message must come back
		// as the error's DESCRIPTION.
		assertTrue(add(calc, 0, 3).contains("<METHODRESPONSE NAME=\"Add\">" + error(1) + " DESCRIPTION=\"A is 0\""));
		// T_Plain declares Add but has no provider, so the call must fail with code 7,
		// CIM_ERR_NOT_SUPPORTED. This call also sends an instance path rather than a class path.
		assertTrue(add("<LOCALINSTANCEPATH>" + NS + instanceName("T_Plain", "Name", "x") + "</LOCALINSTANCEPATH>", 2, 3).contains(error(7)));
	}
}
