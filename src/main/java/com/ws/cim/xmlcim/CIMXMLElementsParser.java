package com.ws.cim.xmlcim;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <P>Reads the CIM-XML elements (DSP0201) of a request into CIM objects. Each method is called with the reader on
 * the start tag of its element and returns with the reader on that element's end tag.</P>
 */
public final class CIMXMLElementsParser
{
	/** The flavor attributes of a qualifier, in the order of their flavor bits. */
	public static final String[] FLAVORS = {"OVERRIDABLE", "TOSUBCLASS", "TOINSTANCE", "TRANSLATABLE"};

	/** The flavor bits of a qualifier that gives no flavor attribute: OVERRIDABLE and TOSUBCLASS. */
	public static final int DEFAULT_FLAVOR = 3;

	/** The attributes of SCOPE, in the order of the scope bits of a qualifier declaration. */
	public static final String[] SCOPES = {"CLASS", "ASSOCIATION", "REFERENCE", "PROPERTY", "METHOD", "PARAMETER", "INDICATION"};

	private CIMXMLElementsParser() {}

	/** An element read whole: its name, attributes, child elements and text. */
	private static final class Element
	{
		final String mName;
		final Map<String, String> mAttributes = new HashMap<>();
		final List<Element> mChildren = new ArrayList<>();
		final StringBuilder mText = new StringBuilder();

		Element(final String name) {mName = name;}

		String get(final String attribute) {return mAttributes.get(attribute);}

		/** The first child named name or name.SOMETHING, or null. */
		Element child(final String name)
		{
			// The dot form means child("VALUE") also finds VALUE.ARRAY, VALUE.REFERENCE,
			// VALUE.REFARRAY and VALUE.NULL, whichever comes first.
			for (final Element c : mChildren) {if (c.mName.equals(name) || c.mName.startsWith(name + ".")) {return c;}}
			return null;
		}
	}

	/**
	 * Reads the whole element, children included, and leaves the reader on its own end tag.
	 * Attributes are keyed by local name, so a prefix is dropped. Only the element's own text is
	 * kept. Comments and processing instructions are skipped.
	 */
	private static Element read(final XMLStreamReader reader) throws XMLStreamException
	{
		final Element e = new Element(reader.getLocalName());
		for (int i = 0; i < reader.getAttributeCount(); ++i) {e.mAttributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));}
		// Nested end tags are used up by the recursive calls, so the first END_ELEMENT seen here
		// belongs to this element.
		for (int event = reader.next(); XMLStreamConstants.END_ELEMENT != event; event = reader.next())
		{
			if (XMLStreamConstants.START_ELEMENT == event) {e.mChildren.add(read(reader));}
			else if (XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event) {e.mText.append(reader.getText());}
		}
		return e;
	}

	/** LOCALNAMESPACEPATH: the namespace, its NAMESPACE names joined by '/'. */
	public static String parseLocalNamespacePath(final XMLStreamReader reader) throws XMLStreamException {return namespace(read(reader));}

	/** LOCALCLASSPATH: the class path, with the scheme, host and port of path. */
	public static CIMObjectPath parseLocalClassPath(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{	return path(read(reader), path);}

	/** LOCALINSTANCEPATH: the instance path, with the scheme, host and port of path. */
	public static CIMObjectPath parseLocalInstancePath(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{	return path(read(reader), path);}

	/** VALUE.REFERENCE: the path referred to, with what it does not give taken from path. */
	public static CIMObjectPath parseValueReference(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{	return path(read(reader), path);}

	/** CLASSNAME: the class path, with the scheme, host, port and namespace of path. */
	public static CIMObjectPath parseClassName(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{	return path(read(reader), path);}

	/** INSTANCENAME: the instance path and its keys, with the scheme, host, port and namespace of path. */
	public static CIMObjectPath parseInstanceName(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{	return path(read(reader), path);}

	/** VALUE: its text read as type, never null; the boolean is kept from the caller's form. */
	public static Object parseValue(final XMLStreamReader reader, final CIMDataType type, final boolean unused) throws XMLStreamException
	{	return value(read(reader), type, null);}

	/** VALUE.ARRAY: the values read as type, a String[] for strings; the boolean is kept from the caller's form. */
	public static Object parseValueArray(final XMLStreamReader reader, final CIMDataType type, final boolean unused) throws XMLStreamException
	{	return value(read(reader), type, null);}

	/** QUALIFIER.DECLARATION: the qualifier type in the namespace of path; the int is kept from the caller's form. */
	public static CIMQualifierType parseQualifierType(final XMLStreamReader reader, final CIMObjectPath path, final int unused)
			throws XMLStreamException
	{
		final Element e = read(reader);
		// ISARRAY absent reads as scalar.
		final CIMDataType type = new CIMDataType(e.get("TYPE"), "true".equalsIgnoreCase(e.get("ISARRAY")), null);
		final Element scope = e.child("SCOPE");
		// No SCOPE element means no scope bits at all.
		return new CIMQualifierType(named(path, e.get("NAME"), null), type, content(e, type, path), (null == scope) ? 0 : bits(scope, SCOPES, 0),
				bits(e, FLAVORS, DEFAULT_FLAVOR));
	}

	/** CLASS: the class, with the scheme, host, port and namespace of path. */
	public static CIMClass parseClass(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{
		final Element e = read(reader);
		final List<CIMMethod> methods = new ArrayList<>();
		for (final Element m : e.mChildren)
		{
			if (!"METHOD".equals(m.mName)) {continue;}
			final List<CIMParameter> parameters = new ArrayList<>();
			for (final Element p : m.mChildren)
			{
				// The prefix match takes PARAMETER and its .ARRAY, .REFERENCE and .REFARRAY forms
				// alike.
				if (p.mName.startsWith("PARAMETER")) {parameters.add(new CIMParameter(p.get("NAME"), type(p), qualifiers(p)));}
			}
			methods.add(new CIMMethod(m.get("NAME"), type(m), qualifiers(m), parameters.toArray(new CIMParameter[0]),
					"true".equalsIgnoreCase(m.get("PROPAGATED"))));
		}
		return new CIMClass(named(path, e.get("NAME"), null), e.get("SUPERCLASS"), qualifiers(e), properties(e, path),
				methods.toArray(new CIMMethod[0]));
	}

	/** INSTANCE: the instance, its path without keys. */
	public static CIMInstance parseInstance(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{
		final Element e = read(reader);
		return new CIMInstance(named(path, e.get("CLASSNAME"), null), properties(e, path));
	}

	/** VALUE.NAMEDINSTANCE: the instance with the path of its INSTANCENAME. */
	public static CIMInstance parseValueNamedInstance(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{
		final Element e = read(reader);
		// Both INSTANCENAME and INSTANCE must be present; path() and properties() read them
		// without a null check.
		return new CIMInstance(path(e.child("INSTANCENAME"), path), properties(e.child("INSTANCE"), path));
	}

	/** PARAMVALUE: the argument, its value null when none is given. */
	public static CIMArgument parseParamValue(final XMLStreamReader reader, final CIMObjectPath path) throws XMLStreamException
	{
		final Element e = read(reader);
		final Element v = e.child("VALUE");
		// With no value child the name is empty, so the type is PARAMTYPE, or string, and scalar.
		final String name = (null == v) ? "" : v.mName;
		final boolean reference = name.startsWith("VALUE.REF");
		// "ARRAY" at the end covers both VALUE.ARRAY and VALUE.REFARRAY.
		final CIMDataType type = new CIMDataType(reference ? "reference" : (null == e.get("PARAMTYPE")) ? "string" : e.get("PARAMTYPE"),
				name.endsWith("ARRAY"), null);
		return new CIMArgument(e.get("NAME"), type, content(e, type, path));
	}

	private static String namespace(final Element e)
	{
		final StringBuilder ns = new StringBuilder();
		// Every child counts as a NAMESPACE: "root" then "cimv2" gives "root/cimv2".
		for (final Element n : e.mChildren) {ns.append((0 == ns.length()) ? "" : "/").append(n.get("NAME"));}
		return ns.toString();
	}

	/**
	 * Keeps the scheme, host, port and namespace of p; the object name and keys are replaced, even
	 * by null.
	 */
	private static CIMObjectPath named(final CIMObjectPath p, final String objectName, final CIMProperty[] keys)
	{	return new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), p.getNamespace(), objectName, keys);}

	/** The path that e gives, taking from p what it does not give. */
	private static CIMObjectPath path(final Element e, CIMObjectPath p)
	{
		// Other elements are walked child by child in document order, each step building on the
		// path the step before gave. So an INSTANCEPATH sets the host, then the namespace, then
		// the class and keys.
		switch (e.mName)
		{
			case "HOST":
				return new CIMObjectPath(p.getScheme(), e.mText.toString().trim(), p.getPort(), p.getNamespace(), p.getObjectName(), p.getKeys());
			case "LOCALNAMESPACEPATH":
				return new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), namespace(e), p.getObjectName(), p.getKeys());
			case "CLASSNAME":
				return named(p, e.get("NAME"), null);
			case "INSTANCENAME":
				final List<CIMProperty> keys = new ArrayList<>();
				for (final Element k : e.mChildren)
				{
					// Each KEYBINDING must have a child, a KEYVALUE or a VALUE.REFERENCE.
					final Element v = k.mChildren.get(0);
					if ("VALUE.REFERENCE".equals(v.mName))
					{
						final CIMObjectPath ref = path(v, p);
						// A reference key is typed with the class of the path it refers to.
						keys.add(new CIMProperty(k.get("NAME"), new CIMDataType("reference", false, ref.getObjectName()), ref, null, false));
						continue;
					}
					// TYPE wins when present. Without it, only VALUETYPE "boolean" changes the
					// type, so a numeric key with no TYPE stays a string.
					final String type = (null != v.get("TYPE")) ? v.get("TYPE") : "boolean".equals(v.get("VALUETYPE")) ? "boolean" : "string";
					final CIMDataType t = new CIMDataType(type, false, null);
					keys.add(new CIMProperty(k.get("NAME"), t, value(v, t, p), null, false));
				}
				return named(p, e.get("CLASSNAME"), keys.toArray(new CIMProperty[0]));
			default:
				for (final Element c : e.mChildren) {p = path(c, p);}
				return p;
		}
	}

	/** The type of a PROPERTY, PARAMETER or METHOD element and their .ARRAY, .REFERENCE and .REFARRAY forms. */
	private static CIMDataType type(final Element e)
	{
		final boolean reference = e.mName.endsWith(".REFERENCE") || e.mName.endsWith(".REFARRAY");
		// endsWith("ARRAY") takes both .ARRAY and .REFARRAY; REFERENCECLASS is passed whatever the
		// form.
		return new CIMDataType(reference ? "reference" : e.get("TYPE"), e.mName.endsWith("ARRAY"), e.get("REFERENCECLASS"));
	}

	/**
	 * Attribute i stands for bit 1 << i. An absent attribute takes its bit from defaults, and a
	 * present one sets it only for "true" in any case. With FLAVORS, TOINSTANCE="true" alone gives
	 * 3 | 4 = 7, and TOSUBCLASS="false" alone gives 1.
	 */
	private static int bits(final Element e, final String[] attributes, final int defaults)
	{
		int bits = 0;
		for (int i = 0; i < attributes.length; ++i)
		{
			final String v = e.get(attributes[i]);
			if ((null == v) ? (0 != (defaults & (1 << i))) : "true".equalsIgnoreCase(v)) {bits |= 1 << i;}
		}
		return bits;
	}

	private static CIMQualifier[] qualifiers(final Element e)
	{
		final List<CIMQualifier> qualifiers = new ArrayList<>();
		for (final Element q : e.mChildren)
		{
			if ("QUALIFIER".equals(q.mName))
			{
				// A qualifier is an array only by having a VALUE.ARRAY child; it has no ISARRAY
				// attribute.
				final CIMDataType type = new CIMDataType(q.get("TYPE"), null != q.child("VALUE.ARRAY"), null);
				// Qualifier values are read with no base path.
				qualifiers.add(new CIMQualifier(q.get("NAME"), type, content(q, type, null), bits(q, FLAVORS, DEFAULT_FLAVOR)));
			}
		}
		return qualifiers.toArray(new CIMQualifier[0]);
	}

	private static CIMProperty[] properties(final Element e, final CIMObjectPath path)
	{
		final List<CIMProperty> properties = new ArrayList<>();
		for (final Element p : e.mChildren)
		{
			// Takes PROPERTY, PROPERTY.ARRAY and PROPERTY.REFERENCE alike.
			if (p.mName.startsWith("PROPERTY"))
			{
				final CIMDataType type = type(p);
				properties.add(new CIMProperty(p.get("NAME"), type, content(p, type, path), qualifiers(p), "true".equalsIgnoreCase(p.get("PROPAGATED"))));
			}
		}
		return properties.toArray(new CIMProperty[0]);
	}

	/** The value of the first VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY child of e, or null. */
	private static Object content(final Element e, final CIMDataType type, final CIMObjectPath path)
	{
		final Element v = e.child("VALUE");
		// A VALUE.NULL child is found too and reads as null through value().
		return (null == v) ? null : value(v, type, path);
	}

	private static Object value(final Element v, final CIMDataType type, final CIMObjectPath path)
	{
		switch (v.mName)
		{
			case "VALUE.ARRAY":
			case "VALUE.REFARRAY":
				final List<Object> values = new ArrayList<>();
				// VALUE.NULL members stay as null entries, keeping the positions of the others.
				for (final Element c : v.mChildren) {values.add("VALUE.NULL".equals(c.mName) ? null : value(c, type, path));}
				// Only references and strings get a typed array; numbers and booleans come back as
				// Object[] of their boxed types.
				return values.toArray("VALUE.REFARRAY".equals(v.mName) ? new CIMObjectPath[0] : "string".equals(type.getName()) ? new String[0] : new Object[0]);
			case "VALUE.REFERENCE":
				// Parts the reference does not give are taken from path.
				return path(v, path);
			case "VALUE":
			case "KEYVALUE":
				return scalar(v.mText.toString(), type.getName());
			default:
				// VALUE.NULL and any other form read as null.
				return null;
		}
	}

	/**
	 * Unsigned types go to the next wider Java type: uint8 to Short, uint16 to Integer, so "255"
	 * as uint8 gives Short 255. Unparseable numbers throw the unchecked NumberFormatException.
	 */
	private static Object scalar(final String text, final String type)
	{
		final String t = text.trim();
		switch (type)
		{
			// Any text but "true", in any case, reads as false.
			case "boolean": return Boolean.valueOf(t);
			case "sint8": return Byte.valueOf(t);
			case "uint8":
			case "sint16": return Short.valueOf(t);
			case "uint16":
			case "sint32": return Integer.valueOf(t);
			case "uint32": return new UnsignedInteger32(t);
			case "sint64": return Long.valueOf(t);
			case "uint64": return new BigInteger(t);
			case "real32": return Float.valueOf(t);
			case "real64": return Double.valueOf(t);
			// Strings and other types keep their text untrimmed; the trim is only for parsing.
			default: return text;
		}
	}
}
