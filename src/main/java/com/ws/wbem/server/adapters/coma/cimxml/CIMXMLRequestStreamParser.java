/*
 * Reads a CIM-XML request body as a stream of StAX events and gathers the header attributes, the
 * target object path and the named parameters while walking the elements. When the closing
 * IMETHODCALL or METHODCALL tag arrives, it hands the gathered state to a new
 * CIMXMLResponseStreamWriter, which runs the operation against the server and writes the reply.
 * The parse loop keeps its state in local variables: a current object path that later elements
 * refine or replace, a table of intrinsic parameters keyed by the last IPARAMVALUE name, and a
 * list of extrinsic arguments. Small typed lookup helpers turn table entries into the booleans,
 * strings and unsigned integers that the writer calls expect, with a default for each parameter.
 * Header values are stored in instance fields and stay readable through the getters after parsing.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.ws.cim.xmlcim.CIMXMLElementsParser;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.HttpConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <P>Parses a CIM-XML Request and responds. This will also handle {@link javax.cim.CIMObject}
 * types such as {@link javax.cim.CIMInstance}s.</P>
 * 
 */
public class CIMXMLRequestStreamParser
{

    /**
     * <P>The version of the CIM Schema.</P>
     */
    private String                mCIMVersion       = null;

    /**
     * <P>The version of the DTD for CIM-XML.</P>
     */
    private String                mDTDVersion       = null;

    /**
     * <P>The ID of the Message.</P>
     */
    private String                mMessageID        = null;

    /**
     * <P>The protocol or CIM-XML version.</P>
     */
    private String                mProtocolVersion  = null;

    /**
     * Server handed to every response writer created during parsing; each writer carries out the
     * requested operation through it.
     */
    private final WBEMServer      mServer;

    /**
     * <P>This will create a new CIMXMLRequestStreamParser for reading requests.</P>
     * 
     * @param server the WBEMServer to use to perform the operation.
     */
    public CIMXMLRequestStreamParser(WBEMServer server)
    {
        mServer = server;

        // One factory serves the whole parser, and each call to parseSimpleRequest creates a fresh
        // reader from it.
        mFactory = XMLInputFactory.newInstance();
        // Coalescing makes the reader deliver adjacent character data, including CDATA sections,
        // as a single text event, so each value reaches the element parsers in one piece.
        mFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // With external entities unsupported, the reader does not resolve external entity
        // references found in the request document.
        mFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * <P>This will return the CIM Schema Version for this message.</P>
     * 
     * @return the CIM Schema version for this message.
     */
    public String getCIMVersion()
    {
        // Null until a CIM element with a CIMVERSION attribute has been parsed, because
        // getAttributeValue yields null for an absent attribute.
        return mCIMVersion;
    }

    /**
     * <P>This will return the DTD Version for this message.</P>
     * 
     * @return the DTD Version for this message.
     */
    public String getDTDVersion()
    {
        // Taken from the DTDVERSION attribute of the same CIM element as the schema version.
        return mDTDVersion;
    }

    /**
     * <P>This will return the Message ID for this message.</P>
     * 
     * @return the Message ID for this message.
     */
    public String getMessageID()
    {
        // Read from the MESSAGE element's ID attribute and also given to every response writer, so
        // the reply can carry the same ID.
        return mMessageID;
    }

    /**
     * <P>This will return the Protocol Version for this message.</P>
     * 
     * @return the Protocol Version for this message.
     */
    public String getProtocolVersion()
    {
        // Null until a MESSAGE element with a PROTOCOLVERSION attribute has been parsed.
        return mProtocolVersion;
    }

    /**
     * <P>This will actually parse the connection's input stream for requests and respond to the
     * Client through the connection's output stream.</P>
     * 
     * @param connection the connection to read the input and output stream from.
     * @param authentication the Authentication information for this connection.
     * @throws WBEMException if any error occurs while parsing and responding.
     */
    public void parseSimpleRequest(HttpConnection connection, WBEMServerAuthentication authentication) throws WBEMException
    {
        // The whole body is read through one streaming reader, and the method returns only after
        // END_DOCUMENT or an exception.
        InputStream request = connection.getRequestBody();

        // Holds the NAME attribute of the last METHODCALL or IMETHODCALL seen, and it selects the
        // dispatch branch when that element closes.
        String methodName = null;
        // Stays null until an intrinsic method is dispatched, so every error raised before that
        // point reports ENUMERATEINSTANCES as the operation.
        WBEMOperation operation = null;
        // Intrinsic parameters keyed by IPARAMVALUE name. Hashtable refuses null keys and null
        // values, so each put below needs an earlier IPARAMVALUE NAME and a non-null parsed
        // result; otherwise put throws a NullPointerException, which the XMLStreamException
        // handler does not catch.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        // The starting path uses the client's scheme, server host and port from the
        // authentication, with no namespace and an empty object name; later path elements refine
        // or replace it.
        CIMObjectPath objectPath = new CIMObjectPath(authentication.getScheme(), authentication.getServerHost(), authentication.getPort(), null, "", null);
        // Arguments of an extrinsic METHODCALL, kept in document order.
        ArrayList<CIMArgument> invokeParams = new ArrayList<CIMArgument>();

        try
        {
            XMLStreamReader reader = mFactory.createXMLStreamReader(request);
            // Name of the most recent IPARAMVALUE. It is not reset when that element closes, so a
            // later value element outside any IPARAMVALUE is filed under the previous name.
            String paramName = null;
            Object value = null;

            // Only START_ELEMENT and END_ELEMENT events drive the logic; text, comments and other
            // event types fall through the switch untouched.
            for (int event = reader.next(); event != XMLStreamReader.END_DOCUMENT; event = reader.next())
            {
                switch (event)
                {
                    case XMLStreamReader.START_ELEMENT:
                    {
                        QName e = reader.getName();
                        if (null != e)
                        {
                            // Element names are matched by local part only, so a namespace prefix
                            // on a tag does not change the branch taken.
                            if ("CIM".equals(e.getLocalPart()))
                            {
                                // The version attributes are recorded exactly as sent, and nothing
                                // here checks their values.
                                mCIMVersion = reader.getAttributeValue(null, "CIMVERSION");
                                mDTDVersion = reader.getAttributeValue(null, "DTDVERSION");
                            }
                            else if ("MESSAGE".equals(e.getLocalPart()))
                            {
                                mMessageID = reader.getAttributeValue(null, "ID");
                                mProtocolVersion = reader.getAttributeValue(null, "PROTOCOLVERSION");
                            }
                            else if ("METHODCALL".equals(e.getLocalPart()))
                            {
                                // Extrinsic and intrinsic calls store their name in the same
                                // variable, and only the closing tag decides which kind of call is
                                // answered.
                                methodName = reader.getAttributeValue(null, "NAME");
                            }
                            else if ("IMETHODCALL".equals(e.getLocalPart()))
                            {
                                methodName = reader.getAttributeValue(null, "NAME");
                            }
                            else if ("LOCALNAMESPACEPATH".equals(e.getLocalPart()))
                            {
                                // A LOCALNAMESPACEPATH rebuilds the path from scratch, so any
                                // class name or keys gathered before it are dropped; only the
                                // namespace is kept, together with the connection's scheme, host
                                // and port.
                                String namespace = CIMXMLElementsParser.parseLocalNamespacePath(reader);
                                objectPath = new CIMObjectPath(authentication.getScheme(), authentication.getServerHost(), authentication.getPort(), namespace, "", null);
                            }
                            else if ("LOCALCLASSPATH".equals(e.getLocalPart()))
                            {
                                // The current path is passed to the class-path parser, and the
                                // result replaces it as the target of the call.
                                objectPath = CIMXMLElementsParser.parseLocalClassPath(reader, objectPath);
                            }
                            else if ("LOCALINSTANCEPATH".equals(e.getLocalPart()))
                            {
                                // An instance path likewise replaces the target, and the keys it
                                // brings make the association and reference calls take their
                                // instance branches.
                                objectPath = CIMXMLElementsParser.parseLocalInstancePath(reader, objectPath);
                            }
                            else if ("IPARAMVALUE".equals(e.getLocalPart()))
                            {
                                // Records which intrinsic parameter the following value elements
                                // belong to.
                                paramName = reader.getAttributeValue(null, "NAME");
                            }
                            else if ("VALUE".equals(e.getLocalPart()))
                            {
                                // A VALUE that arrives before any IPARAMVALUE is rejected as
                                // malformed XML. Because operation is still null during parsing,
                                // the error names ENUMERATEINSTANCES.
                                if (null != paramName)
                                {
                                    // The parameter name fixes the expected CIM type. For example,
                                    // MaxObjectCount is read as uint32, LocalOnly as boolean, and
                                    // any unlisted name, such as EnumerationContext, Role or
                                    // Query, as string. These match the casts that the typed
                                    // lookup helpers make later.
                                    switch (paramName)
                                    {
                                        case "OperationTimeout":
                                        case "MaxObjectCount":
                                            params.put(paramName, CIMXMLElementsParser.parseValue(reader, CIMDataType.UINT32_T, false));
                                            break;
                                        case "LocalOnly":
                                        case "DeepInheritance":
                                        case "ContinueOnError":
                                        case "IncludeClassOrigin":
                                        case "IncludeQualifiers":
                                        case "EndOfSequence":
                                        case "ReturnQueryResultClass":
                                            params.put(paramName, CIMXMLElementsParser.parseValue(reader, CIMDataType.BOOLEAN_T, false));
                                            break;
                                        case "QualifierName":
                                            // QualifierName does not go into the table. Its string
                                            // becomes the object name of a new path that keeps the
                                            // scheme, host, port and namespace but drops any keys,
                                            // so GetQualifier and DeleteQualifier receive the
                                            // qualifier through objectPath.
                                            objectPath = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(), objectPath.getPort(),
                                                    objectPath.getNamespace(), (String) CIMXMLElementsParser.parseValue(reader, CIMDataType.STRING_T, false), null);
                                            break;
                                        default:
                                            params.put(paramName, CIMXMLElementsParser.parseValue(reader, CIMDataType.STRING_T, false));
                                            break;
                                    }
                                }
                                else
                                    throw WBEMOperationErrors.getOtherFailureException(objectPath, "XML malformed: No name for operation", (null == operation ? WBEMOperation.ENUMERATEINSTANCES
                                            : operation), objectPath.getObjectName());
                            }
                            else if ("VALUE.ARRAY".equals(e.getLocalPart()))
                            {
                                // Arrays are always read as string arrays, whatever the parameter,
                                // and the dispatch code reads PropertyList back by casting it to
                                // String[].
                                params.put(paramName, CIMXMLElementsParser.parseValueArray(reader, CIMDataType.STRING_ARRAY_T, false));
                            }
                            else if ("VALUE.REFERENCE".equals(e.getLocalPart()))
                            {
                                // A reference value is stored under the current parameter name
                                // without changing objectPath.
                                params.put(paramName, CIMXMLElementsParser.parseValueReference(reader, objectPath));
                            }
                            else if ("CLASSNAME".equals(e.getLocalPart()))
                            {
                                // AssocClass and ResultClass act as filters, so only their class
                                // name string is stored and the target path stays as it was. Any
                                // other CLASSNAME, such as the ClassName parameter, becomes the
                                // new target path and is also stored in the table.
                                if ("AssocClass".equals(paramName) || "ResultClass".equals(paramName))
                                {
                                    params.put(paramName, CIMXMLElementsParser.parseClassName(reader, objectPath).getObjectName());
                                }
                                else
                                {
                                    objectPath = CIMXMLElementsParser.parseClassName(reader, objectPath);
                                    params.put(paramName, objectPath);
                                }
                            }
                            else if ("INSTANCENAME".equals(e.getLocalPart()))
                            {
                                // An INSTANCENAME always replaces the target path. For example,
                                // the InstanceName of GetInstance supplies the keys that later
                                // select the instance branches.
                                objectPath = CIMXMLElementsParser.parseInstanceName(reader, objectPath);

                                // The path is stored only when a parameter name is known, because
                                // Hashtable would refuse a null key.
                                if (null != paramName)
                                    params.put(paramName, objectPath);
                            }
                            else if ("QUALIFIER.DECLARATION".equals(e.getLocalPart()))
                            {
                                // Qualifier declarations, classes and instances are stored as
                                // parsed objects under the current name. SetQualifier later casts
                                // its entry to CIMQualifierType, CreateClass and ModifyClass cast
                                // theirs to CIMClass, and CreateInstance and ModifyInstance cast
                                // theirs to CIMInstance.
                                params.put(paramName, CIMXMLElementsParser.parseQualifierType(reader, objectPath, event));
                            }
                            else if ("CLASS".equals(e.getLocalPart()))
                            {
                                params.put(paramName, CIMXMLElementsParser.parseClass(reader, objectPath));
                            }
                            else if ("INSTANCE".equals(e.getLocalPart()))
                            {
                                params.put(paramName, CIMXMLElementsParser.parseInstance(reader, objectPath));
                            }
                            else if ("VALUE.NAMEDINSTANCE".equals(e.getLocalPart()))
                            {
                                params.put(paramName, CIMXMLElementsParser.parseValueNamedInstance(reader, objectPath));
                            }
                            else if ("PARAMVALUE".equals(e.getLocalPart()))
                            {
                                // Each extrinsic argument is parsed as a whole PARAMVALUE element
                                // against the current path.
                                CIMArgument arg = CIMXMLElementsParser.parseParamValue(reader, objectPath);

                                // An argument whose value is null is left out of the invocation
                                // entirely rather than passed on as null.
                                if (null != arg.getValue())
                                    invokeParams.add(arg);
                            }
                        }
                        break;
                    }
                    case XMLStreamReader.END_ELEMENT:
                    {
                        QName e = reader.getName();

                        // The response is produced only when the call element closes, after all
                        // its parameters have been collected; by then objectPath and params hold
                        // their final state.
                        if ("IMETHODCALL".equals(e.getLocalPart()))
                        {
                            // A new writer is created for each call and given the message ID read
                            // earlier, so the MESSAGE element must come before the call for the
                            // reply to carry that ID.
                            CIMXMLResponseStreamWriter writer = new CIMXMLResponseStreamWriter(mMessageID, mServer, connection, authentication);

                            // A closing IMETHODCALL without a NAME attribute also gets an
                            // operation-not-supported reply, with a null method name.
                            if (null != methodName)
                            {
                                // Java allows default to come first, but it still applies only
                                // when no case label matches. An unrecognised intrinsic name
                                // therefore gets an operation-not-supported error reply instead of
                                // a thrown exception.
                                switch (methodName)
                                {
                                    default:
                                        writer.writeException((null == operation ? WBEMOperation.ENUMERATEINSTANCES : operation), methodName, objectPath,
                                                WBEMOperationErrors.getOperationNotSupportedByWBEMServerException(objectPath, methodName, objectPath.getObjectName()));
                                        break;

                                    case "AssociatorNames":
                                        // AssociatorNames and Associators are both recorded as the
                                        // ASSOCIATORS operation.
                                        operation = WBEMOperation.ASSOCIATORS;

                                        // A path without keys names a class, so class-level names
                                        // are returned; a keyed path, such as one INSTANCENAME
                                        // with one key binding, uses the instance-level call. When
                                        // unset, IncludeQualifiers defaults to true and
                                        // IncludeClassOrigin to false, and both are passed only on
                                        // the class branch.
                                        if (0 == objectPath.getKeys().length)
                                            writer.associatorClassNames(objectPath, getStringValueFromTable(params, "AssocClass"), getStringValueFromTable(params,
                                                    "ResultClass"), getStringValueFromTable(params, "Role"), getStringValueFromTable(params, "ResultRole"),
                                                    getBooleanValueFromTable(params, "IncludeQualifiers", true), getBooleanValueFromTable(params, "IncludeClassOrigin", false));
                                        else
                                            writer.associatorInstanceNames(objectPath, getStringValueFromTable(params, "AssocClass"), getStringValueFromTable(params,
                                                    "ResultClass"), getStringValueFromTable(params, "Role"), getStringValueFromTable(params, "ResultRole"));
                                        break;
                                    case "Associators":
                                        operation = WBEMOperation.ASSOCIATORS;

                                        // The same key test applies here. IncludeQualifiers goes
                                        // only to the class form, and PropertyList goes only to
                                        // the instance form.
                                        if (0 == objectPath.getKeys().length)
                                            writer.associatorClasses(objectPath, getStringValueFromTable(params, "AssocClass"), getStringValueFromTable(params,
                                                    "ResultClass"), getStringValueFromTable(params, "Role"), getStringValueFromTable(params, "ResultRole"),
                                                    getBooleanValueFromTable(params, "IncludeQualifiers", true));
                                        else
                                            writer.associatorInstances(objectPath, getStringValueFromTable(params, "AssocClass"), getStringValueFromTable(params,
                                                    "ResultClass"), getStringValueFromTable(params, "Role"), getStringValueFromTable(params, "ResultRole"),
                                                    (null == params.get("PropertyList") ? null : (String[]) params.get("PropertyList")));
                                        break;
                                    case "CloseEnumeration":
                                        operation = WBEMOperation.CLOSEENUMERATION;
                                        // The enumeration context is carried as a string
                                        // parameter, and an absent context reaches the writer as
                                        // null.
                                        writer.closeEnumeration(objectPath, getStringValueFromTable(params, "EnumerationContext"));
                                        break;
                                    case "CreateClass":
                                        operation = WBEMOperation.CREATECLASS;
                                        // A Hashtable lookup of a missing key returns null, so a
                                        // request without NewClass passes null to the writer.
                                        writer.createClass((CIMClass) params.get("NewClass"));
                                        break;
                                    case "CreateInstance":
                                        operation = WBEMOperation.CREATEINSTANCE;
                                        writer.createInstance((CIMInstance) params.get("NewInstance"));
                                        break;
                                    case "SetQualifier":
                                        // SetQualifier is reported under CREATEQUALIFIERTYPE if
                                        // its reply turns into an error.
                                        operation = WBEMOperation.CREATEQUALIFIERTYPE;
                                        writer.setQualifierType((CIMQualifierType) params.get("QualifierDeclaration"));
                                        break;
                                    case "DeleteClass":
                                        operation = WBEMOperation.DELETECLASS;
                                        writer.deleteClass(objectPath);
                                        break;
                                    case "DeleteInstance":
                                        operation = WBEMOperation.DELETEINSTANCE;
                                        writer.deleteInstance(objectPath);
                                        break;
                                    case "DeleteQualifier":
                                        operation = WBEMOperation.DELETEQUALIFIERTYPE;
                                        // The qualifier name reaches this call as the path's
                                        // object name, placed there by the QualifierName branch
                                        // above.
                                        writer.deleteQualifierType(objectPath);
                                        break;
                                    case "EnumerateClassNames":
                                        operation = WBEMOperation.ENUMERATECLASSES;
                                        // DeepInheritance defaults to false when the client omits
                                        // it.
                                        writer.enumerateClassNames(objectPath, getBooleanValueFromTable(params, "DeepInheritance", false));
                                        break;
                                    case "EnumerateClasses":
                                        operation = WBEMOperation.ENUMERATECLASSES;
                                        // Defaults when absent: DeepInheritance false, LocalOnly
                                        // true and IncludeQualifiers true.
                                        writer.enumerateClasses(objectPath, getBooleanValueFromTable(params, "DeepInheritance", false), getBooleanValueFromTable(params,
                                                "LocalOnly", true), getBooleanValueFromTable(params, "IncludeQualifiers", true));
                                        break;
                                    case "EnumerateInstanceNames":
                                        operation = WBEMOperation.ENUMERATEINSTANCES;
                                        writer.enumerateInstanceNames(objectPath);
                                        break;
                                    case "EnumerateInstances":
                                        operation = WBEMOperation.ENUMERATEINSTANCES;
                                        // PropertyList, when present, is the string array taken
                                        // from VALUE.ARRAY; a missing list passes null, which the
                                        // writer receives unchanged.
                                        writer.enumerateInstances(objectPath, (null == params.get("PropertyList") ? null : (String[]) params.get("PropertyList")));
                                        break;
                                    case "EnumerateQualifiers":
                                        operation = WBEMOperation.ENUMERATEQUALIFIERTYPES;
                                        writer.enumerateQualifierTypes(objectPath);
                                        break;
                                    case "ExecQuery":
                                        operation = WBEMOperation.EXECUTEQUERY;
                                        writer.execQuery(objectPath, getStringValueFromTable(params, "Query"), getStringValueFromTable(params, "QueryLanguage"));
                                        break;
                                    case "GetClass":
                                        operation = WBEMOperation.GETCLASS;
                                        writer.getClass(objectPath, getBooleanValueFromTable(params, "LocalOnly", true), getBooleanValueFromTable(params,
                                                "IncludeQualifiers", true));
                                        break;
                                    case "GetInstance":
                                        operation = WBEMOperation.GETINSTANCE;
                                        writer.getInstance(objectPath, (null == params.get("PropertyList") ? null : (String[]) params.get("PropertyList")));
                                        break;
                                    case "GetQualifier":
                                        operation = WBEMOperation.GETQUALIFIERTYPE;
                                        writer.getQualifierType(objectPath);
                                        break;
                                    case "ModifyClass":
                                        operation = WBEMOperation.MODIFYCLASS;
                                        // The modified class is taken from the ModifiedClass
                                        // parameter, and the target path plays no part in this
                                        // call.
                                        writer.modifyClass((CIMClass) params.get("ModifiedClass"));
                                        break;
                                    case "ModifyInstance":
                                        operation = WBEMOperation.MODIFYINSTANCE;
                                        writer.modifyInstance((CIMInstance) params.get("ModifiedInstance"), (null == params.get("PropertyList") ? null : (String[]) params.get("PropertyList")));
                                        break;
                                    case "OpenAssociatorInstancePaths":
                                        operation = WBEMOperation.OPENASSOCIATORS;
                                        // The open operations take optional filter query strings.
                                        // The uint32 helpers pass null when OperationTimeout or
                                        // MaxObjectCount is absent, and ContinueOnError defaults
                                        // to false.
                                        writer.associatorNames(objectPath, getStringValueFromTable(params, "AssocClass"), getStringValueFromTable(params, "ResultClass"),
                                                getStringValueFromTable(params, "Role"), getStringValueFromTable(params, "ResultRole"), getStringValueFromTable(params,
                                                        "FilterQueryLanguage"), getStringValueFromTable(params, "FilterQuery"), getUint32FromTable(params,
                                                                "OperationTimeout", null), getBooleanValueFromTable(params, "ContinueOnError", false),
                                                                getUint32FromTable(params, "MaxObjectCount", null));
                                        break;
                                    case "OpenAssociatorInstances":
                                        operation = WBEMOperation.OPENASSOCIATORS;
                                        writer.associators(objectPath, getStringValueFromTable(params, "AssocClass"), getStringValueFromTable(params, "ResultClass"),
                                                getStringValueFromTable(params, "Role"), getStringValueFromTable(params, "ResultRole"), (null == params.get("PropertyList") ? null
                                                        : (String[]) params.get("PropertyList")), getStringValueFromTable(params, "FilterQueryLanguage"), getStringValueFromTable(
                                                                params, "FilterQuery"), getUint32FromTable(params, "OperationTimeout", null), getBooleanValueFromTable(params,
                                                "ContinueOnError", false), getUint32FromTable(params, "MaxObjectCount", null));
                                        break;
                                    case "OpenEnumerateInstancePaths":
                                        operation = WBEMOperation.OPENENUMERATEINSTANCES;
                                        writer.enumerateInstanceNames(objectPath, getStringValueFromTable(params, "FilterQueryLanguage"), getStringValueFromTable(params,
                                                "FilterQuery"), getUint32FromTable(params, "OperationTimeout", null), getBooleanValueFromTable(params, "ContinueOnError",
                                                        false), getUint32FromTable(params, "MaxObjectCount", null));
                                        break;
                                    case "OpenEnumerateInstances":
                                        operation = WBEMOperation.OPENENUMERATEINSTANCES;
                                        writer.enumerateInstances(objectPath, (null == params.get("PropertyList") ? null : (String[]) params.get("PropertyList")), getStringValueFromTable(
                                                params, "FilterQueryLanguage"), getStringValueFromTable(params, "FilterQuery"), getUint32FromTable(params,
                                                        "OperationTimeout", null), getBooleanValueFromTable(params, "ContinueOnError", false), getUint32FromTable(params,
                                                                "MaxObjectCount", null));
                                        break;
                                    case "OpenQueryInstances":
                                        operation = WBEMOperation.OPENQUERYINSTANCES;
                                        // The query text comes from FilterQuery and its language
                                        // from FilterQueryLanguage. ReturnQueryResultClass
                                        // defaults to false, and the final argument is always
                                        // null.
                                        writer.execQueryInstances(objectPath, getStringValueFromTable(params, "FilterQuery"), getStringValueFromTable(params,
                                                "FilterQueryLanguage"), getBooleanValueFromTable(params, "ReturnQueryResultClass", false), getUint32FromTable(params,
                                                        "OperationTimeout", null), getBooleanValueFromTable(params, "ContinueOnError", false), getUint32FromTable(
                                                                params, "MaxObjectCount", null), null);
                                        break;
                                    case "OpenReferenceInstancePaths":
                                        operation = WBEMOperation.OPENREFERENCES;
                                        writer.referenceNames(objectPath, getStringValueFromTable(params, "ResultClass"), getStringValueFromTable(params, "Role"),
                                                getStringValueFromTable(params, "FilterQueryLanguage"), getStringValueFromTable(params, "FilterQuery"), getUint32FromTable(
                                                        params, "OperationTimeout", null), getBooleanValueFromTable(params, "ContinueOnError", false), getUint32FromTable(
                                                                params, "MaxObjectCount", null));
                                        break;
                                    case "OpenReferenceInstances":
                                        operation = WBEMOperation.OPENREFERENCES;
                                        writer.references(objectPath, getStringValueFromTable(params, "ResultClass"), getStringValueFromTable(params, "Role"), (null == params
                                                .get("PropertyList") ? null : (String[]) params.get("PropertyList")), getStringValueFromTable(params, "FilterQueryLanguage"),
                                                getStringValueFromTable(params, "FilterQuery"), getUint32FromTable(params, "OperationTimeout", null), getBooleanValueFromTable(
                                                        params, "ContinueOnError", false), getUint32FromTable(params, "MaxObjectCount", null));
                                        break;
                                    case "PullInstancePaths":
                                        operation = WBEMOperation.PULLINSTANCES;
                                        // Each pull operation continues an enumeration named by
                                        // its context string, limited per response by
                                        // MaxObjectCount when one is given.
                                        writer.getInstancePaths(objectPath, getStringValueFromTable(params, "EnumerationContext"), getUint32FromTable(params,
                                                "MaxObjectCount", null));
                                        break;
                                    case "PullInstances":
                                        operation = WBEMOperation.PULLINSTANCES;
                                        writer.getInstances(objectPath, getStringValueFromTable(params, "EnumerationContext"), getUint32FromTable(params, "MaxObjectCount",
                                                null));
                                        break;
                                    case "PullInstancesWithPath":
                                        operation = WBEMOperation.PULLINSTANCESWITHPATH;
                                        writer.getInstancesWithPath(objectPath, getStringValueFromTable(params, "EnumerationContext"), getUint32FromTable(params,
                                                "MaxObjectCount", null));
                                        break;
                                    case "ReferenceNames":
                                        operation = WBEMOperation.REFERENCES;
                                        // As with associations, a keyless path selects the class
                                        // form and a keyed path the instance form.
                                        if (0 == objectPath.getKeys().length)
                                            writer.referenceClassNames(objectPath, getStringValueFromTable(params, "ResultClass"), getStringValueFromTable(params, "Role"));
                                        else
                                            writer.referenceInstanceNames(objectPath, getStringValueFromTable(params, "ResultClass"), getStringValueFromTable(params, "Role"));
                                        break;
                                    case "References":
                                        operation = WBEMOperation.REFERENCES;
                                        if (0 == objectPath.getKeys().length)
                                            writer.referenceClasses(objectPath, getStringValueFromTable(params, "ResultClass"), getStringValueFromTable(params, "Role"),
                                                    getBooleanValueFromTable(params, "IncludeQualifiers", true));
                                        else
                                            writer.referenceInstances(objectPath, getStringValueFromTable(params, "ResultClass"), getStringValueFromTable(params, "Role"),
                                                    (null == params.get("PropertyList") ? null : (String[]) params.get("PropertyList")));
                                        break;
                                }
                            }
                            else
                                writer.writeException((null == operation ? WBEMOperation.ENUMERATEINSTANCES : operation), methodName, objectPath, WBEMOperationErrors.getOperationNotSupportedByWBEMServerException(
                                        objectPath, methodName, objectPath.getObjectName()));
                            // The writer is closed after every intrinsic dispatch, including the
                            // error replies.
                            writer.close();
                        }
                        else if ("METHODCALL".equals(e.getLocalPart()))
                        {
                            // An extrinsic call invokes methodName on the gathered path with the
                            // non-null arguments in document order, and its fourth argument is
                            // always null here.
                            CIMXMLResponseStreamWriter writer = new CIMXMLResponseStreamWriter(mMessageID, mServer, connection, authentication);

                            writer.invokeMethod(objectPath, methodName, invokeParams.toArray(new CIMArgument[invokeParams.size()]), null);
                            writer.close();
                        }

                        break;
                    }
                }
            }
            // Reached only when the document ends normally, so any thrown exception skips this
            // close.
            reader.close();
        }
        catch (XMLStreamException xe)
        {
            // Any stream-level parse error is wrapped as a general failure on the current path.
            // The operation named is the last intrinsic call dispatched, or ENUMERATEINSTANCES if
            // none was.
            throw WBEMOperationErrors.getOtherFailureException(objectPath, xe, (null == operation ? WBEMOperation.ENUMERATEINSTANCES : operation), objectPath.getObjectName());
        }
    }

    /**
     * Returns the stored Boolean when present and the default otherwise; a value of another type
     * stored under the same name would cause a ClassCastException. Every name read through this
     * helper is one that the VALUE branch parses as BOOLEAN_T.
     */
    private boolean getBooleanValueFromTable(Hashtable<String, Object> table, String key, boolean defaultValue)
    {
        if (null != table.get(key))
            return ((Boolean) table.get(key)).booleanValue();

        return defaultValue;
    }

    /**
     * Absent string parameters read as null through this overload.
     */
    private String getStringValueFromTable(Hashtable<String, Object> table, String key)
    {
        return getStringValueFromTable(table, key, null);
    }

    /**
     * Casts the stored value to String. Parameters such as Role or Query come from the string
     * default of the VALUE branch, and AssocClass and ResultClass come from the CLASSNAME branch
     * as plain names.
     */
    private String getStringValueFromTable(Hashtable<String, Object> table, String key, String defaultValue)
    {
        if (null != table.get(key))
            return (String) table.get(key);

        return defaultValue;
    }

    /**
     * Every caller passes null as the default, so a missing OperationTimeout or MaxObjectCount
     * reaches the writer as null rather than as zero.
     */
    private UnsignedInteger32 getUint32FromTable(Hashtable<String, Object> table, String key, UnsignedInteger32 defaultValue)
    {
        if (null != table.get(key))
            return (UnsignedInteger32) table.get(key);

        return defaultValue;
    }

    /**
     * XMLInputFactory that creates the XMLStreamReaders
     */
    private final XMLInputFactory mFactory;
}
