/*
 * Stand-in for the metadata server itself: the ONE in-memory object store that both client
 * API families (com.ralnoro.metadata.remote and com.ralnoro.services.information) read and
 * write. It is filled from a small XML data file, named by the system property
 * "ralnoro.metadata.file" (a file path), else the classpath resource
 * com/ralnoro/metadata/remote/metadata.xml. Format (see README "Stand-ins"):
 *
 *   <Metadata ReposId="A0000001">
 *     <Person Id="p1" Name="sasadm" Password="secret" UserClass="Trusted">   object: type = tag,
 *       <IdentityGroups>                                                       attributes = attributes
 *         <IdentityGroup ObjectRef="g1"/>                                     association: child element,
 *       </IdentityGroups>                                                      holding objects or
 *     </Person>                                                                ObjectRef references to an Id
 *     <IdentityGroup Id="g1" Name="SASAdministrators" GroupType=""/>
 *   </Metadata>
 */
package com.ralnoro.metadata.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MdRepository {

	public static final String FILE_PROPERTY = "ralnoro.metadata.file";
	public static final String DEFAULT_RESOURCE = "com/ralnoro/metadata/remote/metadata.xml";

	private static MdRepository instance;

	private final String reposId;
	private final Map<String, CMetadata> objects = new LinkedHashMap<String, CMetadata>();
	private final MdObjectStore objectStore;
	private int counter;

	public MdRepository(String reposId) {
		this.reposId = reposId;
		this.objectStore = new MdObjectStore(new MdFactoryImpl(this));
	}

	/** The store of this run, loaded on first use from the file the system property names. */
	public static synchronized MdRepository getInstance() {
		if (instance == null) {
			String file = System.getProperty(FILE_PROPERTY);
			try {
				instance = (file != null && file.length() > 0) ? load(new File(file)) : loadDefault();
			} catch (Exception e) {
				throw new IllegalStateException("Unable to load the metadata data file " + (file != null ? file : DEFAULT_RESOURCE), e);
			}
		}
		return instance;
	}

	/** Replaces the store of this run by one loaded from the given data file. */
	public static synchronized MdRepository reload(File file) throws IOException, MdException {
		instance = load(file);
		return instance;
	}

	private static MdRepository loadDefault() throws IOException, MdException {
		InputStream in = MdRepository.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE);
		if (in == null) {
			throw new IOException("Resource not found: " + DEFAULT_RESOURCE);
		}
		try {
			return load(in);
		} finally {
			in.close();
		}
	}

	public static MdRepository load(File file) throws IOException, MdException {
		InputStream in = new FileInputStream(file);
		try {
			return load(in);
		} finally {
			in.close();
		}
	}

	public static MdRepository load(InputStream in) throws IOException, MdException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new MdException("Unreadable metadata data file", e);
		}
		Element root = doc.getDocumentElement();
		String id = root.getAttribute("ReposId");
		MdRepository repository = new MdRepository(id.length() > 0 ? id : "A0000001");
		List<Object[]> refs = new ArrayList<Object[]>();
		for (Element child : children(root)) {
			repository.read(child, refs);
		}
		for (Object[] ref : refs) {
			CMetadata target = repository.objects.get(ref[2]);
			if (target == null) {
				throw new MdException("ObjectRef " + ref[2] + " names no object");
			}
			((CMetadata) ref[0]).getAssociation((String) ref[1]).add(target);
		}
		return repository;
	}

	private CMetadata read(Element element, List<Object[]> refs) throws MdException {
		String id = element.getAttribute("Id");
		CMetadata object = create(element.getTagName(), id.length() > 0 ? id : null);
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (!"Id".equals(attr.getNodeName()) && !"MetadataUpdated".equals(attr.getNodeName())) {
				object.setAttribute(attr.getNodeName(), attr.getNodeValue());
			}
		}
		if (element.hasAttribute("MetadataUpdated")) {
			object.setAttribute("MetadataUpdated", element.getAttribute("MetadataUpdated"));
		}
		for (Element association : children(element)) {
			AssociationList list = object.getAssociation(association.getTagName());
			for (Element member : children(association)) {
				String ref = member.getAttribute("ObjectRef");
				if (ref.length() > 0) {
					refs.add(new Object[] {object, association.getTagName(), ref});
				} else {
					list.add(read(member, refs));
				}
			}
		}
		return object;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	public String getReposId() {
		return reposId;
	}

	MdObjectStore getObjectStore() {
		return objectStore;
	}

	/** Creates and stores a new object of the given type. */
	public synchronized CMetadata newObject(String type, String name) throws MdException {
		CMetadata object = create(type, null);
		if (name != null) {
			object.setAttribute("Name", name);
		}
		return object;
	}

	private synchronized CMetadata create(String type, String id) throws MdException {
		if (id == null) {
			do {
				id = reposId + "." + type.substring(0, Math.min(2, type.length())).toUpperCase() + String.format("%06d", ++counter);
			} while (objects.containsKey(id));
		} else if (objects.containsKey(id)) {
			throw new MdException("Duplicate object id " + id);
		}
		CMetadata object;
		if ("DeployedComponent".equals(type)) {
			object = new DeployedComponent(this, type, id);
		} else if ("SoftwareComponent".equals(type) || "ServerContext".equals(type)) {
			object = new SoftwareComponent(this, type, id);
		} else if ("ServerComponent".equals(type)) {
			object = new ServerComponent(this, type, id);
		} else if ("PropertySet".equals(type)) {
			object = new PropertySet(this, type, id);
		} else if ("Property".equals(type)) {
			object = new Property(this, type, id);
		} else if ("AuthenticationDomain".equals(type)) {
			object = new AuthenticationDomain(this, type, id);
		} else {
			object = new CMetadata(this, type, id);
		}
		objects.put(id, object);
		return object;
	}

	public synchronized CMetadata get(String id) {
		return objects.get(id);
	}

	public synchronized boolean contains(CMetadata object) {
		return objects.get(object.getId()) == object;
	}

	/** The objects of a type (all types for null or "*") that the select accepts. */
	public synchronized List<CMetadata> search(String type, MdSelect select) {
		List<CMetadata> found = new ArrayList<CMetadata>();
		for (CMetadata object : objects.values()) {
			if ((type == null || "*".equals(type) || type.equals(object.getType()))
					&& (select == null || select.matches(object))) {
				found.add(object);
			}
		}
		return found;
	}

	synchronized void remove(CMetadata object) {
		objects.remove(object.getId());
		for (CMetadata other : objects.values()) {
			for (AssociationList list : other.getAssociations()) {
				list.removeOneSide(object);
			}
		}
	}

	/**
	 * The Person whose Name, or one of whose Logins' UserID, is the user, if the password is
	 * that Person's Password (or that Login's Password); otherwise null.
	 */
	public synchronized CMetadata authenticate(String user, String password) {
		if (user == null) {
			return null;
		}
		for (CMetadata object : objects.values()) {
			if ("Person".equals(object.getType()) && user.equals(object.getName())
					&& password != null && password.equals(object.getAttribute("Password"))) {
				return object;
			}
			if ("Login".equals(object.getType()) && user.equals(object.getAttribute("UserID"))
					&& password != null && password.equals(object.getAttribute("Password"))
					&& object.hasAssociation("AssociatedIdentity")) {
				return object.getAssociation("AssociatedIdentity").get(0);
			}
		}
		return null;
	}

	/** The Person of the given name, or null. */
	public synchronized CMetadata findPerson(String name) {
		for (CMetadata object : objects.values()) {
			if ("Person".equals(object.getType()) && name != null && name.equals(object.getName())) {
				return object;
			}
		}
		return null;
	}
}
