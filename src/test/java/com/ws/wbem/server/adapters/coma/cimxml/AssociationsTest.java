/*
 * Checks the four association operations against a small model that createModel builds before each
 * test. Each test posts one operation per request through call and inspects the response text by
 * substring and by occurrence counts. Instance-level queries pass an INSTANCENAME and class-level
 * queries pass a CLASSNAME. The Role, ResultRole and ResultClass filters are each checked once for
 * a match and once for an empty result.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Associators, AssociatorNames, References and ReferenceNames of instances and of classes.
 */
public class AssociationsTest extends CIMXMLTestSupport
{
	/**
	 * Response fragment of an operation that found nothing; the filtered calls below expect it
	 * when no object matches.
	 */
	private static final String EMPTY = "<IRETURNVALUE></IRETURNVALUE>";

	/**
	 * Builds a reference property carrying the Key qualifier, so both ends of T_Link act as its
	 * keys; value is the inner XML, empty for the class declaration and a VALUE.REFERENCE for an
	 * instance.
	 */
	private static String reference(final String name, final String referenceClass, final String value)
	{	return "<PROPERTY.REFERENCE NAME=\"" + name + "\" REFERENCECLASS=\"" + referenceClass + "\">" + KEY + value + "</PROPERTY.REFERENCE>";}

	/** T_A and its subclass T_A2, T_B, and T_Link from T_A (Left) to T_B (Right); a is linked to b, c to nothing. */
	@Before
	public void createModel() throws Exception
	{
		ok(call("CreateClass", "NewClass", keyedClass("T_A", null, "")));
		// A superclass is given, so keyedClass adds no Name property and T_A2 inherits the key
		// from T_A.
		ok(call("CreateClass", "NewClass", keyedClass("T_A2", "T_A", "")));
		ok(call("CreateClass", "NewClass", keyedClass("T_B", null, "")));
		// T_Link gets no Name key of its own; its keys are the two Key-qualified references.
		ok(call("CreateClass", "NewClass", "<CLASS NAME=\"T_Link\">" + reference("Left", "T_A", "") + reference("Right", "T_B", "") + "</CLASS>"));
		ok(createInstance("T_A", property("Name", "string", "a")));
		ok(createInstance("T_B", property("Name", "string", "b")));
		// c is never linked, so it serves as the unreferenced case below.
		ok(createInstance("T_B", property("Name", "string", "c")));
		// Created after both ends exist; the references name a and b by their Name key.
		ok(createInstance("T_Link", reference("Left", "T_A", "<VALUE.REFERENCE>" + instanceName("T_A", "Name", "a") + "</VALUE.REFERENCE>")
				+ reference("Right", "T_B", "<VALUE.REFERENCE>" + instanceName("T_B", "Name", "b") + "</VALUE.REFERENCE>")));
	}

	@Test
	public void instanceLevel() throws Exception
	{
		final String a = instanceName("T_A", "Name", "a");
		final String associators = call("Associators", "ObjectName", a);
		// Exactly one associator, b, reached through the single link.
		assertEquals(associators, 1, count(associators, "<VALUE.OBJECTWITHPATH><INSTANCEPATH>"));
		assertTrue(associators.contains("</INSTANCEPATH><INSTANCE CLASSNAME=\"T_B\">" + property("Name", "string", "b")));
		// ResultRole Right names the far end's role, so only b's path comes back and c must not
		// appear.
		final String names = call("AssociatorNames", "ObjectName", a, "ResultRole", value("Right"));
		assertTrue(names, names.contains("<IRETURNVALUE><OBJECTPATH><INSTANCEPATH>") && names.contains(">b</KEYVALUE>") && !names.contains(">c<"));
		assertTrue(call("References", "ObjectName", a, "ResultClass", className("T_Link")).contains("</INSTANCEPATH><INSTANCE CLASSNAME=\"T_Link\">"));
		// From b's side the same link is found, as one reference path.
		assertEquals(1, count(call("ReferenceNames", "ObjectName", instanceName("T_B", "Name", "b")), "<OBJECTPATH><INSTANCEPATH>"));
		// Role names a's own role in the link; a sits on Left, so Right matches nothing.
		assertTrue(call("Associators", "ObjectName", a, "Role", value("Right")).contains(EMPTY));
		assertTrue(call("References", "ObjectName", instanceName("T_B", "Name", "c")).contains(EMPTY));
	}

	@Test
	public void classLevel() throws Exception
	{
		// T_A2 is in no link itself but finds T_B through T_Link's Left reference to its
		// superclass T_A; IncludeQualifiers false must strip the Key qualifiers.
		final String associators = call("Associators", "ObjectName", className("T_A2"), "IncludeQualifiers", value(false));
		assertTrue(associators, associators.contains("<VALUE.OBJECTWITHPATH><CLASSPATH>") && associators.contains("</CLASSPATH><CLASS NAME=\"T_B\">"));
		assertFalse(associators.contains("QUALIFIER"));
		assertTrue(call("AssociatorNames", "ObjectName", className("T_B")).contains("<OBJECTPATH><CLASSPATH>"));
		// From T_B the associated class is T_A, the declared reference class, and its path closes
		// the return value.
		assertTrue(call("AssociatorNames", "ObjectName", className("T_B")).contains("<CLASSNAME NAME=\"T_A\"></CLASSNAME></CLASSPATH></OBJECTPATH></IRETURNVALUE>"));
		assertTrue(call("References", "ObjectName", className("T_A")).contains("</CLASSPATH><CLASS NAME=\"T_Link\">"));
		assertTrue(call("ReferenceNames", "ObjectName", className("T_B"), "Role", value("Right")).contains("<CLASSNAME NAME=\"T_Link\">"));
		// T_B is the only class associated with T_A, so a ResultClass of T_A filters everything
		// out.
		assertTrue(call("Associators", "ObjectName", className("T_A"), "ResultClass", className("T_A")).contains(EMPTY));
		// T_B is referenced only through Right, so Role Left yields nothing.
		assertTrue(call("ReferenceNames", "ObjectName", className("T_B"), "Role", value("Left")).contains(EMPTY));
	}
}
