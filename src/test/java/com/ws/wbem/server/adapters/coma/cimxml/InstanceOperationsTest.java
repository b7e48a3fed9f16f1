/*
 * Checks qualifier declarations and the instance life cycle by posting CIM-XML and matching the
 * response text. The qualifier test sets, reads, lists and deletes one declaration, looking it up
 * by its name in other case. The instance test creates two keyed classes and an instance holding
 * each CIM scalar type, an array with a null and a reference. It then reads, enumerates, modifies
 * with a property list and deletes that instance, checking the error codes along the way.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Qualifier declarations and the instance life cycle.
 */
public class InstanceOperationsTest extends CIMXMLTestSupport
{
	@Test
	public void qualifierDeclarations() throws Exception
	{
		// Array qualifier with non-default flavor and scope; the test expects it back unchanged.
		final String declaration = "<QUALIFIER.DECLARATION NAME=\"Units\" TYPE=\"string\" ISARRAY=\"true\" TOSUBCLASS=\"false\" TRANSLATABLE=\"true\">"
				+ "<SCOPE PROPERTY=\"true\" METHOD=\"true\"></SCOPE>" + array("m", "s") + "</QUALIFIER.DECLARATION>";
		ok(call("SetQualifier", "QualifierDeclaration", declaration));
		// Looked up as units against the declared Units, so qualifier names must match regardless
		// of case.
		assertTrue(call("GetQualifier", "QualifierName", value("units")).contains("<IRETURNVALUE>" + declaration + "</IRETURNVALUE>"));
		assertTrue(call("EnumerateQualifiers").contains("<IRETURNVALUE>" + declaration + "</IRETURNVALUE>"));
		ok(call("DeleteQualifier", "QualifierName", value("Units")));
		assertTrue(call("GetQualifier", "QualifierName", value("Units")).contains(error(6)));
		// Deleting again also reports not found.
		assertTrue(call("DeleteQualifier", "QualifierName", value("Units")).contains(error(6)));
	}

	@Test
	public void instanceLifeCycle() throws Exception
	{
		ok(call("CreateClass", "NewClass", keyedClass("T_Thing", null, "")));
		// T_Part is a subclass of T_Thing, so enumerating T_Thing later includes the T_Part
		// instance.
		ok(call("CreateClass", "NewClass", keyedClass("T_Part", "T_Thing", "")));
		// Values sit at the edges of their types: the top of uint8, uint16, uint32 and uint64, the
		// last passed as a string because it exceeds a Java long; the sint32 array holds 1 and a
		// null.
		final String values = property("S8", "sint8", -8) + property("U8", "uint8", 255) + property("S16", "sint16", -16) + property("U16", "uint16", 65535)
				+ property("S32", "sint32", -32) + property("U32", "uint32", 4294967295L) + property("S64", "sint64", -64)
				+ property("U64", "uint64", "18446744073709551615") + property("R32", "real32", 1.5) + property("R64", "real64", 2.25E-10)
				+ property("B", "boolean", "TRUE") + property("C", "char16", "x") + property("D", "datetime", "20261212101500.000000+000")
				+ "<PROPERTY.ARRAY NAME=\"A\" TYPE=\"sint32\"><VALUE.ARRAY><VALUE>1</VALUE><VALUE.NULL></VALUE.NULL></VALUE.ARRAY></PROPERTY.ARRAY>";
		// Opening of the reference property, kept apart so the same prefix can be matched in the
		// GetInstance output.
		final String reference = "<PROPERTY.REFERENCE NAME=\"R\" REFERENCECLASS=\"T_Part\"><VALUE.REFERENCE>";
		final String a = instanceName("T_Thing", "Name", "a");
		// The reference names T_Part p before that instance exists; the returned path gives each
		// key value an added TYPE attribute, which the replace builds into the expected text.
		assertTrue(ok(createInstance("T_Thing", property("Name", "string", "a") + values + reference + instanceName("T_Part", "Name", "p")
				+ "</VALUE.REFERENCE></PROPERTY.REFERENCE>")).contains("<IRETURNVALUE>" + a.replace("\"string\"", "\"string\" TYPE=\"string\"") + "</IRETURNVALUE>"));
		final String got = call("GetInstance", "InstanceName", a);
		// All properties come back in sent order, and the reference value opens with an
		// INSTANCEPATH instead of the sent INSTANCENAME.
		assertTrue(got, got.contains("<INSTANCE CLASSNAME=\"T_Thing\">" + property("Name", "string", "a") + values + reference + "<INSTANCEPATH>"));
		assertTrue(got.contains("<INSTANCENAME CLASSNAME=\"T_Part\"><KEYBINDING NAME=\"Name\"><KEYVALUE VALUETYPE=\"string\" TYPE=\"string\">p</KEYVALUE>"));
		// Code 11 for a duplicate key, then 5 for an unknown class.
		assertTrue(createInstance("T_Thing", property("Name", "string", "a")).contains(error(11)));
		assertTrue(createInstance("T_None", property("Name", "string", "a")).contains(error(5)));

		ok(createInstance("T_Part", property("Name", "string", "p")));
		// PropertyList Name limits the output to the key, so S8 must be absent; the count of two
		// shows the subclass instance p is included.
		final String listed = call("EnumerateInstances", "ClassName", className("T_Thing"), "PropertyList", array("Name"));
		assertEquals(listed, 2, count(listed, "<VALUE.NAMEDINSTANCE>"));
		assertTrue(listed.contains(property("Name", "string", "p")) && !listed.contains("S8"));
		assertEquals(2, count(call("EnumerateInstanceNames", "ClassName", className("T_Thing")), "<INSTANCENAME"));

		// Carries new values for both S8 and U8, but the call's PropertyList names only S8.
		final String modified = "<VALUE.NAMEDINSTANCE>" + a + "<INSTANCE CLASSNAME=\"T_Thing\">" + property("S8", "sint8", 1) + property("U8", "uint8", 2)
				+ "</INSTANCE></VALUE.NAMEDINSTANCE>";
		ok(call("ModifyInstance", "ModifiedInstance", modified, "PropertyList", array("S8")));
		final String changed = call("GetInstance", "InstanceName", a, "PropertyList", array("S8", "U8"));
		// Only S8 changed; U8 kept 255 because it was outside the PropertyList.
		assertTrue(changed, changed.contains(property("S8", "sint8", 1) + property("U8", "uint8", 255) + "</INSTANCE>"));

		// T_Part still has instance p, so the deletion is refused with code 9.
		assertTrue(call("DeleteClass", "ClassName", className("T_Part")).contains(error(9)));
		ok(call("DeleteInstance", "InstanceName", a));
		// Once deleted, the get, delete and modify calls all report not found.
		assertTrue(call("GetInstance", "InstanceName", a).contains(error(6)));
		assertTrue(call("DeleteInstance", "InstanceName", a).contains(error(6)));
		assertTrue(call("ModifyInstance", "ModifiedInstance", modified).contains(error(6)));
	}
}
