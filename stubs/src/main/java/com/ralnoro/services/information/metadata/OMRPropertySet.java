/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a PropertySet; its properties are the association SetProperties.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;

import java.util.List;

public class OMRPropertySet extends OMRMetadata implements PropertySetInterface {

	OMRPropertySet(CMetadata entity) {
		super(entity);
	}

	public List getSetProperties() {
		return wrap(entity.getAssociation("SetProperties"));
	}

	public void addSetProperty(PropertyInterface property) {
		entity.getAssociation("SetProperties").add(property.getRepositoryEntity());
	}
}
