/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): one metadata
 * object of the in-memory store (MdRepository). It has a type (Person, IdentityGroup,
 * SoftwareComponent, Tree, ...), an id, string attributes (Name, ClassIdentifier, ...) and
 * named associations to other objects (Members, PropertySets, ...).
 */
package com.ralnoro.metadata.remote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CMetadata implements FastMetadata {

	/** Format of MetadataCreated and MetadataUpdated, in GMT. */
	public static final String DATE_FORMAT = "ddMMMyyyy:HH:mm:ss";

	private final MdRepository repository;
	private final String type;
	private final String id;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Map<String, AssociationList> associations = new LinkedHashMap<String, AssociationList>();

	protected CMetadata(MdRepository repository, String type, String id) {
		this.repository = repository;
		this.type = type;
		this.id = id;
		String now = formatDate(new Date());
		attributes.put("MetadataCreated", now);
		attributes.put("MetadataUpdated", now);
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return getAttribute("Name");
	}

	public void setName(String name) {
		setAttribute("Name", name);
	}

	public String getAttribute(String name) {
		if ("Id".equals(name)) {
			return id;
		}
		synchronized (repository) {
			return attributes.get(name);
		}
	}

	public void setAttribute(String name, String value) {
		synchronized (repository) {
			touch();
			attributes.put(name, value);
		}
	}

	/** The named association; an empty one is made on first use. */
	public AssociationList getAssociation(String name) {
		synchronized (repository) {
			AssociationList list = associations.get(name);
			if (list == null) {
				list = new AssociationList(this, name);
				associations.put(name, list);
			}
			return list;
		}
	}

	public boolean hasAssociation(String name) {
		synchronized (repository) {
			AssociationList list = associations.get(name);
			return list != null && !list.isEmpty();
		}
	}

	List<AssociationList> getAssociations() {
		return new ArrayList<AssociationList>(associations.values());
	}

	public MdObjectStore getObjectStore() {
		return repository.getObjectStore();
	}

	public MdRepository getRepository() {
		return repository;
	}

	/** Marks the object as changed now. */
	public void touch() {
		attributes.put("MetadataUpdated", formatDate(new Date()));
	}

	/** Removes the object from the store and from every association that holds it. */
	public void delete() {
		repository.remove(this);
	}

	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}

	@Override
	public String toString() {
		return type + "[" + id + ", " + getName() + "]";
	}
}
