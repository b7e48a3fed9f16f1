// Stand-in for the host WBEM server, which is not part of this project: an in-memory repository that does the real work.
package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.server.adapters.coma.cimxml.CIMXMLProtocolService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.wbem.WBEMException;
import javax.wbem.provider.MethodProvider;

/**
 * The host server: a CIM repository in memory, per namespace, of qualifier types, classes and instances, that answers
 * the adapter's operations with DSP0200's errors, and hands extrinsic methods to the registered providers. It accepts
 * every subject, as a sign-in stand-in does.
 */
public class WBEMServer
{
	private static final CIMQualifier[] NONE = new CIMQualifier[0];
	private static final Pattern QUERY = Pattern.compile(
			"\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*(?:(['\"])(.*?)\\3|([\\w.+-]+)))?\\s*", Pattern.CASE_INSENSITIVE);

	private final Map<String, Map<String, CIMQualifierType>> mQualifierTypes = new HashMap<>();
	private final Map<String, Map<String, CIMClass>> mClasses = new HashMap<>();
	private final Map<String, Map<CIMObjectPath, CIMInstance>> mInstances = new HashMap<>();
	private final Map<String, MethodProvider> mProviders = new HashMap<>();

	/** Starts the server with the CIM-XML adapter; args: port [host] [keystore password], HTTPS with a keystore. */
	public static void main(final String[] args) throws Exception
	{
		final CIMXMLProtocolService service = new CIMXMLProtocolService();
		service.initialize(new WBEMServer());
		service.createListeningPort(Integer.parseInt(args[0]), (args.length > 1) ? args[1] : null,
				(args.length > 3) ? new TLSInfo(args[2], args[3], null) : null);
	}


	/** Registers the provider of the extrinsic methods of a class and its subclasses. */
	public synchronized void registerMethodProvider(final String className, final MethodProvider provider) {mProviders.put(key(className), provider);}


	/** The qualifier type named by the path; CIM_ERR_NOT_FOUND. */
	public synchronized CIMQualifierType getQualifierType(final WBEMServerAuthentication auth, final CIMObjectPath path) throws WBEMException
	{	return found(in(mQualifierTypes, path.getNamespace()).get(key(path.getObjectName())), path);}


	/** The namespace's qualifier types. */
	public synchronized List<CIMQualifierType> enumerateQualifierTypes(final WBEMServerAuthentication auth, final CIMObjectPath path)
	{	return new ArrayList<>(in(mQualifierTypes, path.getNamespace()).values());}

	/** Creates or replaces a qualifier type. */
	public synchronized void setQualifierType(final WBEMServerAuthentication auth, final CIMQualifierType type)
	{	in(mQualifierTypes, type.getObjectPath().getNamespace()).put(key(type.getName()), type);}


	/** Deletes the qualifier type named by the path; CIM_ERR_NOT_FOUND. */
	public synchronized void deleteQualifierType(final WBEMServerAuthentication auth, final CIMObjectPath path) throws WBEMException
	{	found(in(mQualifierTypes, path.getNamespace()).remove(key(path.getObjectName())), path);}


	/** The class, with inherited properties and methods unless localOnly; CIM_ERR_NOT_FOUND. */
	public synchronized CIMClass getClass(final WBEMServerAuthentication auth, final CIMObjectPath path, final boolean localOnly,
			final boolean includeQualifiers) throws WBEMException
	{	return resolve(found(stored(path.getNamespace(), path.getObjectName()), path), localOnly, includeQualifiers);}


	/** The (deep: all) subclasses of the class, or of the top when it is empty; CIM_ERR_INVALID_CLASS. */
	public synchronized List<CIMClass> enumerateClasses(final WBEMServerAuthentication auth, final CIMObjectPath path, final boolean deep,
			final boolean localOnly, final boolean includeQualifiers) throws WBEMException
	{
		final String ns = path.getNamespace(), name = path.getObjectName();
		final boolean top = (null == name) || name.isEmpty();
		if (!top && (null == stored(ns, name))) {throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, name);}
		final List<CIMClass> classes = new ArrayList<>();
		for (final CIMClass c : in(mClasses, ns).values())
		{
			if (deep ? (top || (isA(ns, c.getName(), name) && !c.getName().equalsIgnoreCase(name)))
					: top ? (null == c.getSuperClassName()) : name.equalsIgnoreCase(c.getSuperClassName()))
			{	classes.add(resolve(c, localOnly, includeQualifiers));}
		}
		return classes;
	}


	/** CIM_ERR_ALREADY_EXISTS, CIM_ERR_INVALID_SUPERCLASS. */
	public synchronized void createClass(final WBEMServerAuthentication auth, final CIMClass c) throws WBEMException
	{
		if (null != stored(c.getObjectPath().getNamespace(), c.getName())) {throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, c.getName());}
		put(c);
	}


	/** Replaces the class; CIM_ERR_NOT_FOUND, CIM_ERR_INVALID_SUPERCLASS. */
	public synchronized void modifyClass(final WBEMServerAuthentication auth, final CIMClass c) throws WBEMException
	{
		found(stored(c.getObjectPath().getNamespace(), c.getName()), c.getObjectPath());
		put(c);
	}


	/** CIM_ERR_NOT_FOUND, CIM_ERR_CLASS_HAS_CHILDREN, CIM_ERR_CLASS_HAS_INSTANCES. */
	public synchronized void deleteClass(final WBEMServerAuthentication auth, final CIMObjectPath path) throws WBEMException
	{
		final String ns = path.getNamespace(), name = path.getObjectName();
		found(stored(ns, name), path);
		for (final CIMClass c : in(mClasses, ns).values())
		{
			if (name.equalsIgnoreCase(c.getSuperClassName())) {throw new WBEMException(WBEMException.CIM_ERR_CLASS_HAS_CHILDREN, name);}
		}
		for (final CIMInstance i : in(mInstances, ns).values())
		{
			if (name.equalsIgnoreCase(i.getClassName())) {throw new WBEMException(WBEMException.CIM_ERR_CLASS_HAS_INSTANCES, name);}
		}
		in(mClasses, ns).remove(key(name));
	}


	/** Returns the path, keyed by the properties that the class marks Key; CIM_ERR_INVALID_CLASS, CIM_ERR_ALREADY_EXISTS. */
	public synchronized CIMObjectPath createInstance(final WBEMServerAuthentication auth, final CIMInstance instance) throws WBEMException
	{
		final CIMObjectPath p = instance.getObjectPath();
		final CIMClass c = stored(p.getNamespace(), instance.getClassName());
		if (null == c) {throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, instance.getClassName());}
		final List<CIMProperty> keys = new ArrayList<>();
		for (final CIMProperty k : resolve(c, false, true).getProperties())
		{
			for (final CIMQualifier q : k.getQualifiers())
			{
				if ("Key".equalsIgnoreCase(q.getName()) && !Boolean.FALSE.equals(q.getValue()))
				{
					final CIMProperty v = property(instance, k.getName());
					keys.add(new CIMProperty(k.getName(), k.getDataType(), (null == v) ? null : v.getValue(), NONE, false));
				}
			}
		}
		final CIMObjectPath path = new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), p.getNamespace(), c.getName(), keys.toArray(new CIMProperty[0]));
		if (null != in(mInstances, p.getNamespace()).putIfAbsent(path, new CIMInstance(path, instance.getProperties())))
		{	throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, c.getName());}
		return path;
	}


	/** The instance with the listed properties (null: all); CIM_ERR_NOT_FOUND. */
	public synchronized CIMInstance getInstance(final WBEMServerAuthentication auth, final CIMObjectPath path, final String[] propertyList)
			throws WBEMException
	{	return filter(found(in(mInstances, path.getNamespace()).get(path), path), propertyList);}


	/** The instances of the class and its subclasses, with the listed properties; CIM_ERR_INVALID_CLASS. */
	public synchronized List<CIMInstance> enumerateInstances(final WBEMServerAuthentication auth, final CIMObjectPath path,
			final String[] propertyList) throws WBEMException
	{
		final String ns = path.getNamespace();
		if (null == stored(ns, path.getObjectName())) {throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, path.getObjectName());}
		final List<CIMInstance> instances = new ArrayList<>();
		for (final CIMInstance i : in(mInstances, ns).values())
		{
			if (isA(ns, i.getClassName(), path.getObjectName())) {instances.add(filter(i, propertyList));}
		}
		return instances;
	}


	/** Sets the listed properties (null: all that are given); CIM_ERR_NOT_FOUND. */
	public synchronized void modifyInstance(final WBEMServerAuthentication auth, final CIMInstance instance, final String[] propertyList)
			throws WBEMException
	{
		final CIMObjectPath path = instance.getObjectPath();
		final CIMInstance stored = found(in(mInstances, path.getNamespace()).get(path), path);
		final Map<String, CIMProperty> properties = new LinkedHashMap<>();
		for (final CIMProperty p : stored.getProperties()) {properties.put(key(p.getName()), p);}
		for (final CIMProperty p : filter(instance, propertyList).getProperties()) {properties.put(key(p.getName()), p);}
		in(mInstances, path.getNamespace()).put(stored.getObjectPath(), new CIMInstance(stored.getObjectPath(), properties.values().toArray(new CIMProperty[0])));
	}


	/** CIM_ERR_NOT_FOUND. */
	public synchronized void deleteInstance(final WBEMServerAuthentication auth, final CIMObjectPath path) throws WBEMException
	{	found(in(mInstances, path.getNamespace()).remove(path), path);}

	/**
	 * The objects associated with the object at path: for an instance, the stored instances at the other ends of the
	 * associations that refer to it; for a class, the classes at the other ends of the association classes that refer
	 * to it or a superclass.
	 */
	public synchronized List<Object> associators(final WBEMServerAuthentication auth, final CIMObjectPath path, final String assocClass,
			final String resultClass, final String role, final String resultRole, final boolean includeQualifiers, final String[] propertyList)
	{	return associations(path, assocClass, resultClass, role, resultRole, includeQualifiers, propertyList, true);}

	/** The associations that refer to the object at path: stored instances for an instance path, stored classes for a class path. */
	public synchronized List<Object> references(final WBEMServerAuthentication auth, final CIMObjectPath path, final String resultClass,
			final String role, final boolean includeQualifiers, final String[] propertyList)
	{	return associations(path, resultClass, null, role, null, includeQualifiers, propertyList, false);}

	/** Runs SELECT * FROM class [WHERE property = literal] over the instances of the class and its subclasses. */
	public synchronized List<CIMInstance> execQuery(final WBEMServerAuthentication auth, final CIMObjectPath path, final String query,
			final String language) throws WBEMException
	{
		if (!"WQL".equalsIgnoreCase(language) && !"DMTF:CQL".equalsIgnoreCase(language))
		{	throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, language);}
		final Matcher m = QUERY.matcher(String.valueOf(query));
		if (!m.matches()) {throw new WBEMException(WBEMException.CIM_ERR_INVALID_QUERY, query);}
		final List<CIMInstance> instances = new ArrayList<>();
		for (final CIMInstance i : enumerateInstances(auth, new CIMObjectPath(null, null, null, path.getNamespace(), m.group(1), null), null))
		{
			final CIMProperty p = (null == m.group(2)) ? null : property(i, m.group(2));
			final String v = (null == p) ? null : String.valueOf(p.getValue());
			if ((null == m.group(2)) || ((null != v) && ((null != m.group(4)) ? v.equals(m.group(4)) : v.equalsIgnoreCase(m.group(5)))))
			{	instances.add(i);}
		}
		return instances;
	}

	/** Hands an extrinsic method call to the provider registered for the object's class or a superclass. */
	public synchronized CIMArgument invokeMethod(final WBEMServerAuthentication auth, final CIMObjectPath path, final String methodName,
			final CIMArgument[] in, final List<CIMArgument> out) throws WBEMException
	{
		MethodProvider provider = null;
		for (String c = path.getObjectName(); (null != c) && (null == provider); c = superClass(path.getNamespace(), c)) {provider = mProviders.get(key(c));}
		if (null == provider) {throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "No provider for " + path.getObjectName());}
		CIMMethod method = null;
		for (final CIMMethod m : getClass(auth, path, false, false).getMethods()) {method = m.getName().equalsIgnoreCase(methodName) ? m : method;}
		if (null == method) {throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName);}
		final CIMArgument[] outs = new CIMArgument[method.getParameters().length];
		final Object value = provider.invokeMethod(path, method.getName(), in, outs);
		for (final CIMArgument a : outs) {if (null != a) {out.add(a);}}
		return new CIMArgument(method.getName(), method.getDataType(), value);
	}

	private static <K, V> Map<K, V> in(final Map<String, Map<K, V>> repository, final String namespace)
	{	return repository.computeIfAbsent(namespace, n -> new LinkedHashMap<>());}

	private static String key(final String name) {return (null == name) ? null : name.toLowerCase();}

	private static <T> T found(final T object, final CIMObjectPath path) throws WBEMException
	{
		if (null == object) {throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, path.getObjectName());}
		return object;
	}

	private CIMClass stored(final String ns, final String name) {return in(mClasses, ns).get(key(name));}

	private String superClass(final String ns, final String name)
	{
		final CIMClass c = stored(ns, name);
		return (null == c) ? null : c.getSuperClassName();
	}

	private boolean isA(final String ns, final String className, final String ancestor)
	{
		for (String c = className; null != c; c = superClass(ns, c)) {if (c.equalsIgnoreCase(ancestor)) {return true;}}
		return false;
	}

	private void put(final CIMClass c) throws WBEMException
	{
		final String ns = c.getObjectPath().getNamespace();
		if ((null != c.getSuperClassName()) && (null == stored(ns, c.getSuperClassName())))
		{	throw new WBEMException(WBEMException.CIM_ERR_INVALID_SUPERCLASS, c.getSuperClassName());}
		in(mClasses, ns).put(key(c.getName()), c);
	}

	/** The class with, unless localOnly, the properties and methods it inherits, marked propagated. */
	private CIMClass resolve(final CIMClass c, final boolean localOnly, final boolean includeQualifiers)
	{
		final Map<String, CIMProperty> properties = new LinkedHashMap<>();
		final Map<String, CIMMethod> methods = new LinkedHashMap<>();
		for (CIMClass k = c; null != k; k = localOnly ? null : stored(c.getObjectPath().getNamespace(), k.getSuperClassName()))
		{
			final boolean propagated = k != c;
			for (final CIMProperty p : k.getProperties())
			{
				properties.putIfAbsent(key(p.getName()), new CIMProperty(p.getName(), p.getDataType(), p.getValue(),
						includeQualifiers ? p.getQualifiers() : NONE, propagated || p.isPropagated()));
			}
			for (final CIMMethod m : k.getMethods())
			{
				final CIMParameter[] parameters = m.getParameters().clone();
				for (int i = 0; !includeQualifiers && (i < parameters.length); ++i)
				{	parameters[i] = new CIMParameter(parameters[i].getName(), parameters[i].getDataType(), NONE);}
				methods.putIfAbsent(key(m.getName()), new CIMMethod(m.getName(), m.getDataType(), includeQualifiers ? m.getQualifiers() : NONE,
						parameters, propagated || m.isPropagated()));
			}
		}
		return new CIMClass(c.getObjectPath(), c.getSuperClassName(), includeQualifiers ? c.getQualifiers() : NONE,
				properties.values().toArray(new CIMProperty[0]), methods.values().toArray(new CIMMethod[0]));
	}

	private static CIMProperty property(final CIMInstance instance, final String name)
	{
		for (final CIMProperty p : instance.getProperties()) {if (p.getName().equalsIgnoreCase(name)) {return p;}}
		return null;
	}

	private static CIMInstance filter(final CIMInstance instance, final String[] propertyList)
	{
		if (null == propertyList) {return instance;}
		final List<CIMProperty> properties = new ArrayList<>();
		for (final String name : propertyList)
		{
			final CIMProperty p = property(instance, name);
			if (null != p) {properties.add(p);}
		}
		return new CIMInstance(instance.getObjectPath(), properties.toArray(new CIMProperty[0]));
	}

	private static CIMProperty[] properties(final Object o)
	{	return (o instanceof CIMClass) ? ((CIMClass) o).getProperties() : ((CIMInstance) o).getProperties();}

	private static String className(final Object o) {return (o instanceof CIMClass) ? ((CIMClass) o).getName() : ((CIMInstance) o).getClassName();}

	private static boolean isReference(final CIMProperty p) {return p.getDataType().isReference() && !p.getDataType().isArray();}

	private List<Object> associations(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final boolean includeQualifiers, final String[] propertyList, final boolean associators)
	{
		final String ns = path.getNamespace();
		final boolean classLevel = 0 == path.getKeys().length;
		final Map<Object, Object> objects = new LinkedHashMap<>();
		if (classLevel)
		{
			for (final CIMClass c : in(mClasses, ns).values()) {objects.put(key(c.getName()), resolve(c, false, includeQualifiers));}
		}
		else {objects.putAll(in(mInstances, ns));}
		final Set<Object> found = new LinkedHashSet<>();
		for (final Object a : objects.values())
		{
			if ((null != assocClass) && !isA(ns, className(a), assocClass)) {continue;}
			for (final CIMProperty r : properties(a))
			{
				if (!isReference(r) || ((null != role) && !role.equalsIgnoreCase(r.getName()))
						|| (classLevel ? !isA(ns, path.getObjectName(), r.getDataType().getReferenceClassName()) : !path.equals(r.getValue()))) {continue;}
				if (!associators) {found.add(a);}
				for (final CIMProperty p : associators ? properties(a) : new CIMProperty[0])
				{
					final Object t = ((p == r) || !isReference(p) || ((null != resultRole) && !resultRole.equalsIgnoreCase(p.getName()))) ? null
							: objects.get(classLevel ? key(p.getDataType().getReferenceClassName()) : p.getValue());
					if ((null != t) && ((null == resultClass) || isA(ns, className(t), resultClass))) {found.add(t);}
				}
			}
		}
		final List<Object> result = new ArrayList<>();
		for (final Object o : found) {result.add(classLevel ? o : filter((CIMInstance) o, propertyList));}
		return result;
	}
}
