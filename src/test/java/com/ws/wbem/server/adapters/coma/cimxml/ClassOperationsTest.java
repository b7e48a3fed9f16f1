/*
 * Checks class create, get, enumerate, modify and delete by posting CIM-XML through call and
 * comparing the returned XML with the sent declarations, plus the error codes for missing,
 * duplicate, orphaned and still-subclassed classes. The exact comparisons require the server to
 * return a class in the same order and form it was sent. A second test runs the wbemcli
 * command-line client against the same port and compares its printed output; it is skipped when
 * /usr/bin/wbemcli is absent.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

/**
 * Class operations posted as CIM-XML, and Debian's wbemcli as a client.
 */
public class ClassOperationsTest extends CIMXMLTestSupport
{
	/**
	 * Base class with a translatable class qualifier, a key, an array property, a self reference
	 * and a method whose parameter carries an In qualifier made by renaming Key in KEY.
	 */
	private static final String BASE = "<CLASS NAME=\"T_Base\"><QUALIFIER NAME=\"Description\" TYPE=\"string\" TRANSLATABLE=\"true\"><VALUE>Base</VALUE></QUALIFIER>"
			+ "<PROPERTY NAME=\"Name\" TYPE=\"string\">" + KEY + "</PROPERTY><PROPERTY.ARRAY NAME=\"Tags\" TYPE=\"string\"></PROPERTY.ARRAY>"
			+ "<PROPERTY.REFERENCE NAME=\"Peer\" REFERENCECLASS=\"T_Base\"></PROPERTY.REFERENCE><METHOD NAME=\"Run\" TYPE=\"uint32\">"
			+ "<PARAMETER NAME=\"Times\" TYPE=\"uint32\">" + KEY.replace("Key", "In") + "</PARAMETER></METHOD></CLASS>";

	/**
	 * Subclass declaring only Size with a default of 7; everything else is inherited from T_Base.
	 */
	private static final String SUB = "<CLASS NAME=\"T_Sub\" SUPERCLASS=\"T_Base\"><PROPERTY NAME=\"Size\" TYPE=\"uint64\"><VALUE>7</VALUE></PROPERTY></CLASS>";

	@Test
	public void classLifeCycle() throws Exception
	{
		ok(call("CreateClass", "NewClass", BASE));
		ok(call("CreateClass", "NewClass", SUB));
		// The returned class must equal the sent text exactly, so element order and attributes
		// must round-trip.
		assertTrue(call("GetClass", "ClassName", className("T_Base")).contains("<IRETURNVALUE>" + BASE + "</IRETURNVALUE>"));
		// Default GetClass is local only, so T_Sub comes back without its inherited members.
		assertTrue(call("GetClass", "ClassName", className("T_Sub")).contains("<IRETURNVALUE>" + SUB + "</IRETURNVALUE>"));
		final String full = call("GetClass", "ClassName", className("T_Sub"), "LocalOnly", value(false));
		// With LocalOnly false, inherited members appear marked PROPAGATED and keep the key
		// qualifier.
		assertTrue(full, full.contains("<PROPERTY NAME=\"Name\" TYPE=\"string\" PROPAGATED=\"true\">" + KEY) && full.contains("<METHOD NAME=\"Run\" TYPE=\"uint32\" PROPAGATED=\"true\">"));
		assertFalse(call("GetClass", "ClassName", className("T_Base"), "IncludeQualifiers", value(false)).contains("QUALIFIER"));

		// Without ClassName or DeepInheritance only top-level classes are listed, so T_Base is
		// returned alone.
		assertTrue(call("EnumerateClassNames").contains("<IRETURNVALUE>" + "<CLASSNAME NAME=\"T_Base\"></CLASSNAME></IRETURNVALUE>"));
		// Deep inheritance lists T_Sub right after T_Base, closing the list.
		assertTrue(call("EnumerateClassNames", "DeepInheritance", value(true)).contains("\"T_Base\"></CLASSNAME><CLASSNAME NAME=\"T_Sub\"></CLASSNAME></IRETURNVALUE>"));
		// With a ClassName, the subclasses of that class are listed, here T_Sub alone.
		assertTrue(call("EnumerateClassNames", "ClassName", className("T_Base")).contains("<IRETURNVALUE><CLASSNAME NAME=\"T_Sub\"></CLASSNAME></IRETURNVALUE>"));
		assertTrue(call("EnumerateClasses", "ClassName", className("T_Base")).contains("<IRETURNVALUE>" + SUB + "</IRETURNVALUE>"));
		assertTrue(call("EnumerateClasses", "DeepInheritance", value(true)).contains(BASE + SUB));

		// Changes the type of Size from uint64 to string while keeping its value 7.
		final String modified = SUB.replace("uint64", "string");
		ok(call("ModifyClass", "ModifiedClass", modified));
		assertTrue(call("GetClass", "ClassName", className("T_Sub")).contains(modified));

		// Code 6 is not found in the CIM status codes; the following checks use 11 already exists,
		// 10 invalid superclass and 8 class has children.
		assertTrue(call("GetClass", "ClassName", className("T_None")).contains(error(6)));
		assertTrue(call("CreateClass", "NewClass", BASE).contains(error(11)));
		// A copy of SUB renamed to T_Other whose superclass does not exist.
		assertTrue(call("CreateClass", "NewClass", SUB.replace("T_Sub\" SUPERCLASS=\"T_Base", "T_Other\" SUPERCLASS=\"T_None")).contains(error(10)));
		// T_Base still has T_Sub, so deleting it is refused until the subclass is deleted first.
		assertTrue(call("DeleteClass", "ClassName", className("T_Base")).contains(error(8)));
		ok(call("DeleteClass", "ClassName", className("T_Sub")));
		ok(call("DeleteClass", "ClassName", className("T_Base")));
		assertTrue(call("GetClass", "ClassName", className("T_Base")).contains(error(6)));
	}

	/**
	 * Runs wbemcli with the given arguments, merging stderr into the output so a failure message
	 * shows in the assertion; a nonzero exit fails the test. The output is read to the end before
	 * waitFor, so the process cannot block on a full pipe.
	 */
	private String wbemcli(final String... args) throws Exception
	{
		final String[] command = new String[args.length + 1];
		command[0] = "wbemcli";
		System.arraycopy(args, 0, command, 1, args.length);
		final Process p = new ProcessBuilder(Arrays.asList(command)).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void wbemcliShowsClassesAndNames() throws Exception
	{
		// Skips rather than fails where the client is not installed.
		Assume.assumeTrue("wbemcli is installed by .ci/run", new File("/usr/bin/wbemcli").exists());
		// Responses are not checked here; classLifeCycle covers these calls.
		call("CreateClass", "NewClass", BASE);
		call("CreateClass", "NewClass", SUB);
		// User and password travel in the URL, and the namespace root/cimv2 follows the port.
		final String url = "http://u:p@127.0.0.1:" + mPort + "/root/cimv2";
		// The expected listing puts T_Sub's own Size before the inherited Name, Tags and Peer,
		// each with an empty value, and shows no method.
		assertEquals("127.0.0.1:" + mPort + "/root/cimv2:T_Sub\n-Size=\n-Name=\n-Tags=\n-Peer=\n\n", wbemcli("gc", "-nl", url + ":T_Sub"));
		// ecn prints one full class path per line, T_Base before T_Sub.
		assertEquals("127.0.0.1:" + mPort + "/root/cimv2:T_Base\n127.0.0.1:" + mPort + "/root/cimv2:T_Sub\n", wbemcli("ecn", url));
	}
}
