/*
 * Stand-in for the platform framework's metadata helpers (com.ralnoro.framework.services.metadata):
 * reading attributes, associations and Property values of browsed metadata objects.
 */
package com.ralnoro.framework.services.metadata;

import com.ralnoro.services.information.browse.BrowseMetadataInterface;

import java.util.List;

public final class BrowseMetadataUtil {

	private BrowseMetadataUtil() {
	}

	/** The first object of the association with the given Name; null if none or bmi is null. */
	public static BrowseMetadataInterface getBrowseMetadataObjectByName(BrowseMetadataInterface bmi, String association, String name) {
		List<BrowseMetadataInterface> members = getAssociation(bmi, association);
		if (members != null) {
			for (BrowseMetadataInterface member : members) {
				if (name.equals(member.getName())) {
					return member;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static List<BrowseMetadataInterface> getAssociation(BrowseMetadataInterface bmi, String association) {
		if (bmi == null) {
			return null;
		}
		Object value = bmi.get(association);
		return value instanceof List ? (List<BrowseMetadataInterface>) value : null;
	}

	public static String getAttribute(BrowseMetadataInterface bmi, String attribute) {
		if (bmi == null) {
			return null;
		}
		Object value = bmi.get(attribute);
		return value instanceof String ? (String) value : null;
	}

	/** The DefaultValue of the object's Property whose PropertyName (else Name) is given; null if none. */
	public static String getStringProperty(BrowseMetadataInterface bmi, String propertyName) {
		List<BrowseMetadataInterface> properties = getAssociation(bmi, "Properties");
		if (properties != null) {
			for (BrowseMetadataInterface property : properties) {
				String key = getAttribute(property, "PropertyName");
				if (key == null) {
					key = property.getName();
				}
				if (propertyName.equals(key)) {
					return getAttribute(property, "DefaultValue");
				}
			}
		}
		return null;
	}

	public static Boolean getBooleanProperty(BrowseMetadataInterface bmi, String propertyName) {
		String value = getStringProperty(bmi, propertyName);
		return value == null ? null : Boolean.valueOf(value.trim());
	}
}
