/*
 * Exercises ExecQuery and the open, pull and close enumeration operations over CIM-XML against
 * three instances that are created before each test. Results are checked by counting response
 * fragments and by matching DSP0200 error codes. The pull test threads one EnumerationContext
 * through successive calls, so its steps depend on their order: a context stays valid only until
 * its sequence ends or it is closed.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * ExecQuery and the pulled enumerations.
 */
public class QueryAndEnumerationTest extends CIMXMLTestSupport
{
	/**
	 * Opening tags of each instance that an instance enumeration or pull returns with its path;
	 * they are counted to tell how many instances came back.
	 */
	private static final String WITH_PATH = "<VALUE.INSTANCEWITHPATH><INSTANCEPATH>";

	/** Instances a, b and c of T_Q with Count 1, 2 and 2. */
	@Before
	public void createInstances() throws Exception
	{
		ok(call("CreateClass", "NewClass", keyedClass("T_Q", null, property("Count", "uint32", null))));
		ok(createInstance("T_Q", property("Name", "string", "a") + property("Count", "uint32", 1)));
		ok(createInstance("T_Q", property("Name", "string", "b") + property("Count", "uint32", 2)));
		ok(createInstance("T_Q", property("Name", "string", "c") + property("Count", "uint32", 2)));
	}

	private String query(final String language, final String query) throws Exception
	{	return call("ExecQuery", "QueryLanguage", value(language), "Query", value(query));}

	@Test
	public void execQuery() throws Exception
	{
		// Lower-case select is accepted, and with no WHERE all three instances match.
		assertEquals(3, count(query("WQL", "select * from T_Q"), "<VALUE.OBJECTWITHPATH><INSTANCEPATH>"));
		// Only b and c have Count 2, so two objects come back.
		assertEquals(2, count(query("DMTF:CQL", "SELECT * FROM T_Q WHERE Count = 2"), "<VALUE.OBJECTWITHPATH>"));
		final String one = query("WQL", "SELECT * FROM T_Q WHERE Name = 'a'");
		assertTrue(one, one.contains(property("Count", "uint32", 1)) && 1 == count(one, "<VALUE.OBJECTWITHPATH>"));
		// Only SELECT * is accepted, so a property list gives 15, CIM_ERR_INVALID_QUERY. An
		// unknown language gives 14, CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED.
		assertTrue(query("WQL", "SELECT Name FROM T_Q").contains(error(15)));
		assertTrue(query("XQL", "SELECT * FROM T_Q").contains(error(14)));
	}

	private static String context(final String response)
	{
		// The non-greedy group takes the context text up to the first closing VALUE tag. It is
		// wrapped again with value() so it can be sent back as a parameter.
		final Matcher m = Pattern.compile("NAME=\"EnumerationContext\" PARAMTYPE=\"string\"><VALUE>(.*?)</VALUE>").matcher(response);
		assertTrue(response, m.find());
		return value(m.group(1));
	}

	@Test
	public void openPullAndClose() throws Exception
	{
		// MaxObjectCount 1 returns one instance and leaves two of the three still open, hence
		// EndOfSequence FALSE.
		final String opened = call("OpenEnumerateInstances", "ClassName", className("T_Q"), "MaxObjectCount", value(1));
		assertEquals(opened, 1, count(opened, WITH_PATH));
		assertTrue(opened.contains("<PARAMVALUE NAME=\"EndOfSequence\" PARAMTYPE=\"boolean\"><VALUE>FALSE</VALUE>"));
		final String context = context(opened);
		// Asking for 5 returns the remaining two instances and ends the sequence with TRUE.
		final String pulled = call("PullInstancesWithPath", "EnumerationContext", context, "MaxObjectCount", value(5));
		assertTrue(pulled, 2 == count(pulled, WITH_PATH) && pulled.contains("<VALUE>TRUE</VALUE></PARAMVALUE>"));
		// Once the sequence has ended, the context is no longer valid: 21,
		// CIM_ERR_INVALID_ENUMERATION_CONTEXT.
		assertTrue(call("PullInstancesWithPath", "EnumerationContext", context, "MaxObjectCount", value(5)).contains(error(21)));

		// Without MaxObjectCount the open returns no paths, so the paths arrive only through the
		// following pull.
		final String paths = call("OpenEnumerateInstancePaths", "ClassName", className("T_Q"));
		assertTrue(paths, paths.contains("<IRETURNVALUE></IRETURNVALUE>"));
		assertTrue(call("PullInstancePaths", "EnumerationContext", context(paths), "MaxObjectCount", value(3)).contains("<IRETURNVALUE><INSTANCEPATH>"));
		final String queried = call("OpenQueryInstances", "FilterQuery", value("SELECT * FROM T_Q WHERE Count = 2"), "FilterQueryLanguage", value("WQL"));
		// Closing a context invalidates it as well, so the pull after it gets 21.
		ok(call("CloseEnumeration", "EnumerationContext", context(queried)));
		assertTrue(call("PullInstances", "EnumerationContext", context(queried), "MaxObjectCount", value(1)).contains(error(21)));

		// A filter query on OpenEnumerateInstances must give 25, continuing on error must give 26,
		// and asking for a query result class must give 7, CIM_ERR_NOT_SUPPORTED.
		assertTrue(call("OpenEnumerateInstances", "ClassName", className("T_Q"), "FilterQueryLanguage", value("WQL"), "FilterQuery", value("x")).contains(error(25)));
		assertTrue(call("OpenEnumerateInstances", "ClassName", className("T_Q"), "ContinueOnError", value(true)).contains(error(26)));
		assertTrue(call("OpenQueryInstances", "FilterQuery", value("SELECT * FROM T_Q"), "FilterQueryLanguage", value("WQL"), "ReturnQueryResultClass", value(true))
				.contains(error(7)));
	}
}
