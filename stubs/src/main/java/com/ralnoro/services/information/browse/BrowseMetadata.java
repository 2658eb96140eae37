/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.browse): the
 * read view of one object of the in-memory metadata store.
 */
package com.ralnoro.services.information.browse;

import com.ralnoro.metadata.remote.CMetadata;

import java.util.ArrayList;
import java.util.List;

public class BrowseMetadata implements BrowseMetadataInterface {

	private final CMetadata entity;

	public BrowseMetadata(CMetadata entity) {
		this.entity = entity;
	}

	public String getReposId() {
		return entity.getId();
	}

	public String getName() {
		return entity.getName();
	}

	public Object get(String name) {
		if (entity.hasAssociation(name)) {
			return wrap(entity.getAssociation(name));
		}
		return entity.getAttribute(name);
	}

	public List<BrowseMetadataInterface> getMembers() {
		return wrap(entity.getAssociation("Members"));
	}

	public String getISEntityKey() {
		return entity.getId() + "/" + entity.getType();
	}

	public static List<BrowseMetadataInterface> wrap(List<CMetadata> objects) {
		List<BrowseMetadataInterface> list = new ArrayList<BrowseMetadataInterface>();
		for (CMetadata object : new ArrayList<CMetadata>(objects)) {
			list.add(new BrowseMetadata(object));
		}
		return list;
	}
}
