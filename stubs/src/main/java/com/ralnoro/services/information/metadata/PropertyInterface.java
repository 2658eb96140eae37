/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a Property (Name, PropertyName as key, DefaultValue as value).
 */
package com.ralnoro.services.information.metadata;

public interface PropertyInterface extends MetadataInterface {

	void setName(String name);

	/** The PropertyName, else the Name. */
	String getKey();

	void setKey(String key);

	String getValue();

	void setValue(String value);
}
