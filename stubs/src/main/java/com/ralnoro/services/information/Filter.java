/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): a search
 * of the metadata store by type and attribute conditions.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdRepository;

import java.util.ArrayList;
import java.util.List;

public class Filter implements FilterInterface {

	private String type;
	private int flags;
	private FilterComponent component;

	public Filter() {
	}

	/** A search of every type for objects whose attribute compares to the value. */
	public Filter(String attribute, int operator, String value) {
		this.component = new FilterComponent(attribute, operator, value);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOMRFlags(int flags) {
		this.flags = flags;
	}

	public void setFilterComponent(FilterComponent component) {
		this.component = component;
	}

	public List<CMetadata> select(MdRepository repository) {
		List<CMetadata> found = new ArrayList<CMetadata>();
		for (CMetadata object : repository.search(type, null)) {
			if (component == null || component.accept(object)) {
				found.add(object);
			}
		}
		return found;
	}
}
