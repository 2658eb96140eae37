/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a Property; new OMRProperty() makes a new Property in the store.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;

public class OMRProperty extends OMRMetadata implements PropertyInterface {

	public OMRProperty() {
		super(newEntity("Property", null));
	}

	OMRProperty(CMetadata entity) {
		super(entity);
	}

	public void setName(String name) {
		entity.setName(name);
	}

	public String getKey() {
		String key = entity.getAttribute("PropertyName");
		return key != null ? key : entity.getName();
	}

	public void setKey(String key) {
		entity.setAttribute("PropertyName", key);
	}

	public String getValue() {
		return entity.getAttribute("DefaultValue");
	}

	public void setValue(String value) {
		entity.setAttribute("DefaultValue", value);
	}
}
