/*
 * Turns each CIM operation of one request into a call on the server and builds the CIM-XML reply
 * in memory, then sends it. The constructor opens CIM, MESSAGE and SIMPLERSP. Each operation
 * method goes through respond, which asks the server first and only then writes the response
 * element, holding either the result or an ERROR built from the WBEMException. close ends the
 * document and sends it, so the calls must come in the order constructor, operations, close. The
 * Open operations run the whole query at once and keep an iterator over its results in a map
 * shared by every writer; the Pull and CloseEnumeration operations of later requests read that map
 * by the context id.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.ws.cim.xmlcim.CIMXMLElementsParser;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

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
import javax.cim.CIMTypedElement;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * <P>Hands each CIM operation of a request to the server and writes the CIM-XML response (DSP0200, DSP0201): the
 * result, or an ERROR with the code of the server's {@link WBEMException}. The authentication is the operation
 * context that every server call is given.</P>
 */
public class CIMXMLResponseStreamWriter
{
	/** The open enumerations by their context id. */
	private static final Map<String, Iterator<?>> mContexts = new ConcurrentHashMap<>();

	/**
	 * Source of context ids: incrementAndGet gives "1", then "2" and so on, one number for each
	 * Open call across all writers, taken even when the server call then fails.
	 */
	private static final AtomicLong mLastContext = new AtomicLong();

	private final WBEMServer mServer;
	private final HttpConnection mConnection;
	/**
	 * Passed as the first argument of every server call this writer makes.
	 */
	private final WBEMServerAuthentication mAuthentication;
	/**
	 * The whole document is buffered here so that close can give its exact length before sending
	 * it.
	 */
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	/**
	 * Writes into mBody; it is created once for each response and closed by close.
	 */
	private final XMLStreamWriter mWriter;

	/** Writes what goes inside the response element. */
	private interface Content {void write() throws XMLStreamException;}

	/** Asks the server. */
	private interface Call<T> {T run() throws WBEMException;}

	/** Writes one object. */
	private interface Item<T> {void write(T t) throws XMLStreamException;}

	/**
	 * Starts the response document.
	 * @param messageID the request's message id
	 * @param server the server that carries out the operations
	 * @param connection the connection the response goes to
	 * @param authentication the operation context
	 * @throws XMLStreamException if the document cannot be written
	 */
	public CIMXMLResponseStreamWriter(final String messageID, final WBEMServer server, final HttpConnection connection,
			final WBEMServerAuthentication authentication) throws XMLStreamException
	{
		mServer = server;
		mConnection = connection;
		mAuthentication = authentication;
		// The UTF-8 here must agree with the declaration on the next line and with the charset
		// that close sends.
		mWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(mBody, "UTF-8");
		mWriter.writeStartDocument("UTF-8", "1.0");
		// The three elements opened here stay open through every operation; writeEndDocument in
		// close writes their end tags.
		start("CIM", "CIMVERSION", "2.0", "DTDVERSION", "2.0");
		start("MESSAGE", "ID", messageID, "PROTOCOLVERSION", "1.0");
		start("SIMPLERSP");
	}

	/**
	 * Ends the document and sends it as the HTTP response. The body is flushed, not closed: closing it would close the
	 * request too, which the parser still reads to its end; the handler closes the connection.
	 * @throws XMLStreamException if it cannot be sent
	 */
	public void close() throws XMLStreamException
	{
		// writeEndDocument closes CIM, MESSAGE and SIMPLERSP, along with any element still open.
		mWriter.writeEndDocument();
		// Closing an XMLStreamWriter does not close the stream under it, so mBody stays readable
		// for the copy below.
		mWriter.close();
		mConnection.getResponseHeaders().addHeader("Content-Type", "application/xml; charset=\"utf-8\"");
		mConnection.getResponseHeaders().addHeader("CIMOperation", "MethodResponse");
		try
		{
			// The status is 200 even when the body holds an ERROR, since CIM errors travel inside
			// the XML; the length is the byte count of the buffered document.
			mConnection.sendResponseHeaders(200, mBody.size());
			// The body is copied in one go, after the headers, which have to go out first.
			mBody.writeTo(mConnection.getResponseBody());
			mConnection.getResponseBody().flush();
		}
		catch (IOException e)
		{	throw new XMLStreamException(e);}
	}

	/** Answers the intrinsic method with an ERROR. */
	public void writeException(final WBEMOperation operation, final String methodName, final CIMObjectPath path, final WBEMException exception)
			throws XMLStreamException
	{	respond("IMETHODRESPONSE", methodName, () -> {throw exception;});}

	/** GetClass: the CLASS. */
	public void getClass(final CIMObjectPath path, final boolean localOnly, final boolean includeQualifiers) throws XMLStreamException
	{	respond("GetClass", () -> ret(List.of(mServer.getClass(mAuthentication, path, localOnly, includeQualifiers)), this::writeClass));}

	/** EnumerateClasses: a CLASS for each subclass. */
	public void enumerateClasses(final CIMObjectPath path, final boolean deep, final boolean localOnly, final boolean includeQualifiers)
			throws XMLStreamException
	{	respond("EnumerateClasses", () -> ret(mServer.enumerateClasses(mAuthentication, path, deep, localOnly, includeQualifiers), this::writeClass));}

	/** EnumerateClassNames: a CLASSNAME for each subclass. */
	public void enumerateClassNames(final CIMObjectPath path, final boolean deep) throws XMLStreamException
	{	respond("EnumerateClassNames", () -> ret(mServer.enumerateClasses(mAuthentication, path, deep, true, false), c -> empty("CLASSNAME", "NAME", c.getName())));}

	/** CreateClass. */
	public void createClass(final CIMClass c) throws XMLStreamException
	{	respond("CreateClass", () -> {mServer.createClass(mAuthentication, c); return null;});}

	/** ModifyClass. */
	public void modifyClass(final CIMClass c) throws XMLStreamException
	{	respond("ModifyClass", () -> {mServer.modifyClass(mAuthentication, c); return null;});}

	/** DeleteClass. */
	public void deleteClass(final CIMObjectPath path) throws XMLStreamException
	{	respond("DeleteClass", () -> {mServer.deleteClass(mAuthentication, path); return null;});}

	/** GetQualifier: the QUALIFIER.DECLARATION named by the path. */
	public void getQualifierType(final CIMObjectPath path) throws XMLStreamException
	{	respond("GetQualifier", () -> ret(List.of(mServer.getQualifierType(mAuthentication, path)), this::writeQualifierType));}

	/** EnumerateQualifiers: a QUALIFIER.DECLARATION for each. */
	public void enumerateQualifierTypes(final CIMObjectPath path) throws XMLStreamException
	{	respond("EnumerateQualifiers", () -> ret(mServer.enumerateQualifierTypes(mAuthentication, path), this::writeQualifierType));}

	/** SetQualifier. */
	public void setQualifierType(final CIMQualifierType type) throws XMLStreamException
	{	respond("SetQualifier", () -> {mServer.setQualifierType(mAuthentication, type); return null;});}

	/** DeleteQualifier of the qualifier named by the path. */
	public void deleteQualifierType(final CIMObjectPath path) throws XMLStreamException
	{	respond("DeleteQualifier", () -> {mServer.deleteQualifierType(mAuthentication, path); return null;});}

	/** CreateInstance: the new INSTANCENAME. */
	public void createInstance(final CIMInstance instance) throws XMLStreamException
	{	respond("CreateInstance", () -> ret(List.of(mServer.createInstance(mAuthentication, instance)), this::writeInstanceName));}

	/** GetInstance: the INSTANCE. */
	public void getInstance(final CIMObjectPath path, final String[] propertyList) throws XMLStreamException
	{	respond("GetInstance", () -> ret(List.of(mServer.getInstance(mAuthentication, path, propertyList)), this::writeInstance));}

	/** EnumerateInstances: a VALUE.NAMEDINSTANCE for each instance of the class and its subclasses. */
	public void enumerateInstances(final CIMObjectPath path, final String[] propertyList) throws XMLStreamException
	{
		// Each instance is written as its INSTANCENAME followed by the INSTANCE, the order that
		// VALUE.NAMEDINSTANCE needs.
		respond("EnumerateInstances", () -> ret(mServer.enumerateInstances(mAuthentication, path, propertyList), i ->
		{
			start("VALUE.NAMEDINSTANCE");
			writeInstanceName(i.getObjectPath());
			writeInstance(i);
			end();
		}));
	}

	/** EnumerateInstanceNames: an INSTANCENAME for each instance of the class and its subclasses. */
	public void enumerateInstanceNames(final CIMObjectPath path) throws XMLStreamException
	{	respond("EnumerateInstanceNames", () -> ret(mServer.enumerateInstances(mAuthentication, path, null), i -> writeInstanceName(i.getObjectPath())));}

	/** ModifyInstance: only the properties in the property list, when there is one. */
	public void modifyInstance(final CIMInstance instance, final String[] propertyList) throws XMLStreamException
	{	respond("ModifyInstance", () -> {mServer.modifyInstance(mAuthentication, instance, propertyList); return null;});}

	/** DeleteInstance. */
	public void deleteInstance(final CIMObjectPath path) throws XMLStreamException
	{	respond("DeleteInstance", () -> {mServer.deleteInstance(mAuthentication, path); return null;});}

	/** ExecQuery: a VALUE.OBJECTWITHPATH for each instance selected. */
	public void execQuery(final CIMObjectPath path, final String query, final String language) throws XMLStreamException
	{	respond("ExecQuery", () -> ret(mServer.execQuery(mAuthentication, path, query, language), this::writeObjectWithPath));}

	/** Associators of a class: a VALUE.OBJECTWITHPATH for each class. */
	public void associatorClasses(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final boolean includeQualifiers) throws XMLStreamException
	{
		// Class form: includeQualifiers is passed through and no property list is given.
		respond("Associators", () -> ret(mServer.associators(mAuthentication, path, assocClass, resultClass, role, resultRole, includeQualifiers, null),
				this::writeObjectWithPath));
	}

	/** Associators of an instance: a VALUE.OBJECTWITHPATH for each instance. */
	public void associatorInstances(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String[] propertyList) throws XMLStreamException
	{
		// Instance form: qualifiers are asked for, and the caller's property list limits the
		// properties.
		respond("Associators", () -> ret(mServer.associators(mAuthentication, path, assocClass, resultClass, role, resultRole, true, propertyList),
				this::writeObjectWithPath));
	}

	/** AssociatorNames of a class: an OBJECTPATH for each class. */
	public void associatorClassNames(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final boolean includeQualifiers, final boolean includeClassOrigin) throws XMLStreamException
	{	associatorInstanceNames(path, assocClass, resultClass, role, resultRole);}

	/** AssociatorNames of an instance: an OBJECTPATH for each instance. */
	public void associatorInstanceNames(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole) throws XMLStreamException
	{
		// The names form asks for no qualifiers and no property list, and only the paths of the
		// results are written; associatorClassNames also ends up here.
		respond("AssociatorNames", () -> ret(mServer.associators(mAuthentication, path, assocClass, resultClass, role, resultRole, false, null),
				this::writeObjectPath));
	}

	/** References of a class: a VALUE.OBJECTWITHPATH for each association class. */
	public void referenceClasses(final CIMObjectPath path, final String resultClass, final String role, final boolean includeQualifiers)
			throws XMLStreamException
	{	respond("References", () -> ret(mServer.references(mAuthentication, path, resultClass, role, includeQualifiers, null), this::writeObjectWithPath));}

	/** References of an instance: a VALUE.OBJECTWITHPATH for each association instance. */
	public void referenceInstances(final CIMObjectPath path, final String resultClass, final String role, final String[] propertyList)
			throws XMLStreamException
	{	respond("References", () -> ret(mServer.references(mAuthentication, path, resultClass, role, true, propertyList), this::writeObjectWithPath));}

	/** ReferenceNames of a class: an OBJECTPATH for each association class. */
	public void referenceClassNames(final CIMObjectPath path, final String resultClass, final String role) throws XMLStreamException
	{	referenceInstanceNames(path, resultClass, role);}

	/** ReferenceNames of an instance: an OBJECTPATH for each association instance. */
	public void referenceInstanceNames(final CIMObjectPath path, final String resultClass, final String role) throws XMLStreamException
	{	respond("ReferenceNames", () -> ret(mServer.references(mAuthentication, path, resultClass, role, false, null), this::writeObjectPath));}

	/** OpenEnumerateInstances. */
	public void enumerateInstances(final CIMObjectPath path, final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{
		// Results are answered as VALUE.INSTANCEWITHPATH, the path and then the instance, through
		// writeItem.
		open("OpenEnumerateInstances", filterQuery, continueOnError, maxObjectCount, "VALUE.INSTANCEWITHPATH",
				() -> mServer.enumerateInstances(mAuthentication, path, propertyList));
	}

	/** OpenEnumerateInstancePaths. */
	public void enumerateInstanceNames(final CIMObjectPath path, final String filterQueryLanguage, final String filterQuery,
			final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{
		// The instances are fetched whole, but only their paths are written, as INSTANCEPATH.
		open("OpenEnumerateInstancePaths", filterQuery, continueOnError, maxObjectCount, "INSTANCEPATH",
				() -> mServer.enumerateInstances(mAuthentication, path, null));
	}

	/** OpenAssociatorInstances. */
	public void associators(final CIMObjectPath path, final String assocClass, final String resultClass, final String role, final String resultRole,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout,
			final boolean continueOnError, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{
		open("OpenAssociatorInstances", filterQuery, continueOnError, maxObjectCount, "VALUE.INSTANCEWITHPATH",
				() -> mServer.associators(mAuthentication, path, assocClass, resultClass, role, resultRole, true, propertyList));
	}

	/** OpenAssociatorInstancePaths. */
	public void associatorNames(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout,
			final boolean continueOnError, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{
		open("OpenAssociatorInstancePaths", filterQuery, continueOnError, maxObjectCount, "INSTANCEPATH",
				() -> mServer.associators(mAuthentication, path, assocClass, resultClass, role, resultRole, false, null));
	}

	/** OpenReferenceInstances. */
	public void references(final CIMObjectPath path, final String resultClass, final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError,
			final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{
		open("OpenReferenceInstances", filterQuery, continueOnError, maxObjectCount, "VALUE.INSTANCEWITHPATH",
				() -> mServer.references(mAuthentication, path, resultClass, role, true, propertyList));
	}

	/** OpenReferenceInstancePaths. */
	public void referenceNames(final CIMObjectPath path, final String resultClass, final String role, final String filterQueryLanguage,
			final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjectCount)
			throws XMLStreamException
	{
		open("OpenReferenceInstancePaths", filterQuery, continueOnError, maxObjectCount, "INSTANCEPATH",
				() -> mServer.references(mAuthentication, path, resultClass, role, false, null));
	}

	/** OpenQueryInstances: the instances selected, each as INSTANCE. */
	public void execQueryInstances(final CIMObjectPath path, final String query, final String language, final boolean returnQueryResultClass,
			final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjectCount, final CIMClass[] unused)
			throws XMLStreamException
	{
		// No filter query is passed, so open checks only continueOnError for this operation.
		open("OpenQueryInstances", null, continueOnError, maxObjectCount, "INSTANCE", () ->
		{
			// This is thrown inside the call that open runs, so respond answers with an ERROR and
			// no context is stored, though a context number has already been used up.
			if (returnQueryResultClass) {throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "ReturnQueryResultClass");}
			return mServer.execQuery(mAuthentication, path, query, language);
		});
	}

	/** PullInstancesWithPath. */
	public void getInstancesWithPath(final CIMObjectPath path, final String context, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{	respond("PullInstancesWithPath", () -> pull(context, maxObjectCount, "VALUE.INSTANCEWITHPATH"));}

	/** PullInstancePaths. */
	public void getInstancePaths(final CIMObjectPath path, final String context, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{	respond("PullInstancePaths", () -> pull(context, maxObjectCount, "INSTANCEPATH"));}

	/** PullInstances. */
	public void getInstances(final CIMObjectPath path, final String context, final UnsignedInteger32 maxObjectCount) throws XMLStreamException
	{	respond("PullInstances", () -> pull(context, maxObjectCount, "INSTANCE"));}

	/** CloseEnumeration. */
	public void closeEnumeration(final CIMObjectPath path, final String context) throws XMLStreamException
	{
		respond("CloseEnumeration", () ->
		{
			// A null id, or one not in the map, gives INVALID_ENUMERATION_CONTEXT. This includes a
			// context that pull already dropped at its end, so closing after EndOfSequence TRUE is
			// an error.
			if ((null == context) || (null == mContexts.remove(context)))
			{	throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);}
			// Null content: on success the IMETHODRESPONSE is written empty.
			return null;
		});
	}

	/** An extrinsic method call: METHODRESPONSE with the RETURNVALUE and a PARAMVALUE for each output argument. */
	public void invokeMethod(final CIMObjectPath path, final String methodName, final CIMArgument[] in, final CIMArgument[] unused)
			throws XMLStreamException
	{
		// Handed to the server as its output list; whatever it holds when the content is written
		// is answered as PARAMVALUEs after the RETURNVALUE.
		final List<CIMArgument> out = new ArrayList<>();
		respond("METHODRESPONSE", methodName, () ->
		{
			// The call runs inside respond's call, so a WBEMException from the method becomes an
			// ERROR within METHODRESPONSE.
			final CIMArgument result = mServer.invokeMethod(mAuthentication, path, methodName, in, out);
			return () ->
			{
				// PARAMTYPE is the name of the result's data type; writeValue then writes nothing
				// for a null value.
				start("RETURNVALUE", "PARAMTYPE", result.getDataType().getName());
				writeValue(result.getValue());
				end();
				for (final CIMArgument a : out) {paramValue(a.getName(), a.getDataType().getName(), a.getValue());}
			};
		});
	}

	//	=================================================================================================================
	//	  Support Methods (Private)
	//	-----------------------------------------------------------------------------------------------------------------

	private void respond(final String name, final Call<Content> call) throws XMLStreamException {respond("IMETHODRESPONSE", name, call);}

	/** Asks the server through call, then writes the response element with what it gives, or with the ERROR. */
	private void respond(final String element, final String name, final Call<Content> call) throws XMLStreamException
	{
		// The server is asked before anything is written, so a failed call leaves no partial
		// element and the response holds only the ERROR.
		Content content;
		try
		{	content = call.run();}
		catch (WBEMException e)
		{	content = () -> empty("ERROR", "CODE", String.valueOf(e.getID()), "DESCRIPTION", e.getMessage());}
		start(element, "NAME", name);
		// Null content, which the calls that return nothing give, writes an empty response
		// element.
		if (null != content) {content.write();}
		end();
	}

	/** IRETURNVALUE with each of the items. */
	private <T> Content ret(final Collection<? extends T> items, final Item<T> item)
	{
		// The write is deferred: the items are only written when respond calls write inside the
		// open response element, after the server call has succeeded. An XMLStreamException while
		// writing them is not turned into an ERROR.
		return () ->
		{
			start("IRETURNVALUE");
			for (final T t : items) {item.write(t);}
			end();
		};
	}

	/** Runs the full operation, keeps its results under a new context, and answers the first of them. */
	private void open(final String name, final String filterQuery, final boolean continueOnError, final UnsignedInteger32 maxObjectCount,
			final String form, final Call<List<?>> call) throws XMLStreamException
	{
		respond(name, () ->
		{
			// Both unsupported options are rejected before the server is asked, and each is
			// answered as an ERROR.
			if (null != filterQuery) {throw new WBEMException(WBEMException.CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED, "FilterQuery");}
			if (continueOnError) {throw new WBEMException(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, "ContinueOnError");}
			// The counter is incremented before the call runs, so a failed call still uses up a
			// number.
			final String context = String.valueOf(mLastContext.incrementAndGet());
			// The call runs before put, so a server failure stores nothing; on success the whole
			// result list has been fetched and only an iterator over it is kept.
			mContexts.put(context, call.run().iterator());
			// The Open answers the first batch itself. For example, 5 results with MaxObjectCount
			// 2 give 2 now with EndOfSequence FALSE; two Pulls of 2 then give 2, and then the last
			// 1 with TRUE, and that last pull drops the context.
			return pull(context, maxObjectCount, form);
		});
	}

	/** Takes up to maxObjectCount (null counts as 0) more results of a context, dropping it at the end. */
	private Content pull(final String context, final UnsignedInteger32 maxObjectCount, final String form) throws WBEMException
	{
		// ConcurrentHashMap.get throws on a null key, so the null check comes before the lookup; a
		// null or unknown id becomes INVALID_ENUMERATION_CONTEXT.
		final Iterator<?> results = (null == context) ? null : mContexts.get(context);
		if (null == results) {throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);}
		final List<CIMInstance> items = new ArrayList<>();
		// A null or 0 count takes nothing, and the reply only reports the context and whether it
		// is already at its end; each result is cast to CIMInstance.
		for (long n = (null == maxObjectCount) ? 0 : maxObjectCount.longValue(); (n > 0) && results.hasNext(); --n) {items.add((CIMInstance) results.next());}
		// The end is judged by the iterator, not by the count: with 4 results left and a count of
		// 4, the same reply already says EndOfSequence TRUE.
		final boolean end = !results.hasNext();
		// The context is dropped at once, so later Pulls or a CloseEnumeration with this id get
		// INVALID_ENUMERATION_CONTEXT.
		if (end) {mContexts.remove(context);}
		return () ->
		{
			ret(items, i -> writeItem(form, i)).write();
			// The id is still sent when the context has just been dropped; EndOfSequence is
			// written as TRUE or FALSE through format.
			paramValue("EnumerationContext", "string", context);
			paramValue("EndOfSequence", "boolean", end);
		};
	}

	/**
	 * INSTANCE writes the instance alone and INSTANCEPATH writes the path alone; any other form,
	 * here VALUE.INSTANCEWITHPATH, wraps the path and then the instance in an element of that
	 * name.
	 */
	private void writeItem(final String form, final CIMInstance i) throws XMLStreamException
	{
		if ("INSTANCE".equals(form)) {writeInstance(i);}
		else if ("INSTANCEPATH".equals(form)) {writePath(i.getObjectPath());}
		else
		{
			start(form);
			writePath(i.getObjectPath());
			writeInstance(i);
			end();
		}
	}

	/**
	 * The attributes alternate name and value, so their count must be even; a pair whose value is
	 * null is left out, which is how optional attributes are dropped throughout this class.
	 */
	private void start(final String element, final String... attributes) throws XMLStreamException
	{
		mWriter.writeStartElement(element);
		for (int i = 0; i < attributes.length; i += 2) {if (null != attributes[i + 1]) {mWriter.writeAttribute(attributes[i], attributes[i + 1]);}}
	}

	private void end() throws XMLStreamException {mWriter.writeEndElement();}

	/**
	 * Writes an element with no content, such as CLASSNAME, NAMESPACE or VALUE.NULL.
	 */
	private void empty(final String element, final String... attributes) throws XMLStreamException
	{
		start(element, attributes);
		end();
	}

	/**
	 * writeCharacters escapes the text, so values that contain '<' or '&' keep the document well
	 * formed.
	 */
	private void text(final String element, final String text) throws XMLStreamException
	{
		start(element);
		mWriter.writeCharacters(text);
		end();
	}

	/**
	 * Booleans become TRUE or FALSE; every other value goes through String.valueOf.
	 */
	private static String format(final Object value) {return (value instanceof Boolean) ? value.toString().toUpperCase() : String.valueOf(value);}

	/** Writes, as attributes, the bits that differ from the defaults. */
	private void bits(final String[] attributes, final int bits, final int defaults) throws XMLStreamException
	{
		// This must run right after start and before any child or text, since it writes
		// attributes. For example, with the default flavor 3, flavor 5 differs in bits 1 and 2, so
		// TOSUBCLASS="false" and TOINSTANCE="true" are written; CIMXMLElementsParser.bits reads
		// these back to 5 with the same default.
		for (int i = 0; i < attributes.length; ++i)
		{
			if (0 != ((bits ^ defaults) & (1 << i))) {mWriter.writeAttribute(attributes[i], (0 != (bits & (1 << i))) ? "true" : "false");}
		}
	}

	/**
	 * A null value gives a PARAMVALUE with no value child.
	 */
	private void paramValue(final String name, final String type, final Object value) throws XMLStreamException
	{
		start("PARAMVALUE", "NAME", name, "PARAMTYPE", type);
		writeValue(value);
		end();
	}

	/**
	 * An Object array becomes VALUE.ARRAY, or VALUE.REFARRAY for a CIMObjectPath array, with each
	 * element written through this method and VALUE.NULL for a null element. A path becomes
	 * VALUE.REFERENCE, and null writes nothing.
	 */
	private void writeValue(final Object value) throws XMLStreamException
	{
		if (value instanceof Object[])
		{
			start((value instanceof CIMObjectPath[]) ? "VALUE.REFARRAY" : "VALUE.ARRAY");
			for (final Object v : (Object[]) value)
			{
				if (null == v) {empty("VALUE.NULL");}
				else {writeValue(v);}
			}
			end();
		}
		else if (value instanceof CIMObjectPath)
		{
			start("VALUE.REFERENCE");
			writePath((CIMObjectPath) value);
			end();
		}
		else if (null != value) {text("VALUE", format(value));}
	}

	/** INSTANCEPATH for a path with keys, else CLASSPATH. */
	private void writePath(final CIMObjectPath path) throws XMLStreamException
	{
		// A path with keys names an instance; a path without keys names a class.
		final boolean instance = 0 != path.getKeys().length;
		start(instance ? "INSTANCEPATH" : "CLASSPATH");
		start("NAMESPACEPATH");
		text("HOST", path.getHost());
		start("LOCALNAMESPACEPATH");
		// Each '/'-separated part becomes one NAMESPACE; for example, "root/cimv2" gives NAMESPACE
		// root and then cimv2, which the parser joins back with '/'.
		for (final String ns : path.getNamespace().split("/")) {empty("NAMESPACE", "NAME", ns);}
		end();
		end();
		// The keys go in INSTANCENAME; a class path only names the class.
		if (instance) {writeInstanceName(path);}
		else {empty("CLASSNAME", "NAME", path.getObjectName());}
		end();
	}

	private void writeInstanceName(final CIMObjectPath path) throws XMLStreamException
	{
		start("INSTANCENAME", "CLASSNAME", path.getObjectName());
		for (final CIMProperty key : path.getKeys())
		{
			start("KEYBINDING", "NAME", key.getName());
			// A reference key is written as VALUE.REFERENCE in place of a KEYVALUE.
			if (key.getValue() instanceof CIMObjectPath) {writeValue(key.getValue());}
			else
			{
				final String type = key.getDataType().getName();
				// VALUETYPE is boolean for boolean, string for string, char16 and datetime
				// (whole-name matches only), and numeric for every other type, such as uint16.
				// TYPE gives the exact type, which the parser prefers when it reads the key back.
				start("KEYVALUE", "VALUETYPE", "boolean".equals(type) ? "boolean" : type.matches("string|char16|datetime") ? "string" : "numeric", "TYPE", type);
				mWriter.writeCharacters(format(key.getValue()));
				end();
			}
			end();
		}
		end();
	}

	/**
	 * The results of association and query operations are classes or instances; anything that is
	 * not a class is taken as an instance here.
	 */
	private static CIMObjectPath pathOf(final Object o)
	{	return (o instanceof CIMClass) ? ((CIMClass) o).getObjectPath() : ((CIMInstance) o).getObjectPath();}

	private void writeObjectPath(final Object o) throws XMLStreamException
	{
		start("OBJECTPATH");
		writePath(pathOf(o));
		end();
	}

	/**
	 * The path comes before the object, the order that VALUE.OBJECTWITHPATH needs.
	 */
	private void writeObjectWithPath(final Object o) throws XMLStreamException
	{
		start("VALUE.OBJECTWITHPATH");
		writePath(pathOf(o));
		if (o instanceof CIMClass) {writeClass((CIMClass) o);}
		else {writeInstance((CIMInstance) o);}
		end();
	}

	/** Starts the element of a property, parameter or method, with its .ARRAY, .REFERENCE or .REFARRAY form. */
	private void startTyped(final String element, final CIMTypedElement e, final boolean propagated) throws XMLStreamException
	{
		final CIMDataType t = e.getDataType();
		final boolean reference = t.isReference();
		// The suffix follows the type. An array of uint8 gives PROPERTY.ARRAY with TYPE uint8; a
		// reference gives .REFERENCE with REFERENCECLASS in place of TYPE; a reference array gives
		// .REFARRAY. PROPAGATED is written only when it is true. CIMXMLElementsParser.type
		// reverses this.
		start(element + (reference ? (t.isArray() ? ".REFARRAY" : ".REFERENCE") : (t.isArray() ? ".ARRAY" : "")), "NAME", e.getName(),
				reference ? "REFERENCECLASS" : "TYPE", reference ? t.getReferenceClassName() : t.getName(), "PROPAGATED", propagated ? "true" : null);
	}

	private void writeQualifiers(final CIMQualifier[] qualifiers) throws XMLStreamException
	{
		for (final CIMQualifier q : qualifiers)
		{
			// The flavor attributes follow start directly and come before the value, since
			// attributes cannot follow content.
			start("QUALIFIER", "NAME", q.getName(), "TYPE", q.getDataType().getName());
			bits(CIMXMLElementsParser.FLAVORS, q.getFlavor(), CIMXMLElementsParser.DEFAULT_FLAVOR);
			writeValue(q.getValue());
			end();
		}
	}

	private void writeProperty(final CIMProperty p) throws XMLStreamException
	{
		startTyped("PROPERTY", p, p.isPropagated());
		writeQualifiers(p.getQualifiers());
		writeValue(p.getValue());
		end();
	}

	private void writeClass(final CIMClass c) throws XMLStreamException
	{
		// SUPERCLASS is left out for a class without one; the children follow in the order
		// qualifiers, properties, then methods.
		start("CLASS", "NAME", c.getName(), "SUPERCLASS", c.getSuperClassName());
		writeQualifiers(c.getQualifiers());
		for (final CIMProperty p : c.getProperties()) {writeProperty(p);}
		for (final CIMMethod m : c.getMethods())
		{
			startTyped("METHOD", m, m.isPropagated());
			writeQualifiers(m.getQualifiers());
			for (final CIMParameter p : m.getParameters())
			{
				// Parameters are written with their qualifiers but without a value, and never as
				// propagated.
				startTyped("PARAMETER", p, false);
				writeQualifiers(p.getQualifiers());
				end();
			}
			end();
		}
		end();
	}

	private void writeInstance(final CIMInstance i) throws XMLStreamException
	{
		// No qualifiers are written for an instance itself; its properties still carry their own.
		start("INSTANCE", "CLASSNAME", i.getClassName());
		for (final CIMProperty p : i.getProperties()) {writeProperty(p);}
		end();
	}

	private void writeQualifierType(final CIMQualifierType type) throws XMLStreamException
	{
		// ISARRAY appears only for array types.
		start("QUALIFIER.DECLARATION", "NAME", type.getName(), "TYPE", type.getDataType().getName(), "ISARRAY", type.getDataType().isArray() ? "true" : null);
		bits(CIMXMLElementsParser.FLAVORS, type.getFlavor(), CIMXMLElementsParser.DEFAULT_FLAVOR);
		start("SCOPE");
		// The scope default is 0, so only the scopes that are set are written, each as true.
		bits(CIMXMLElementsParser.SCOPES, type.getScope(), 0);
		end();
		// The default value comes after SCOPE.
		writeValue(type.getValue());
		end();
	}
}
