/*
 * Stand-in for the metadata server's client utilities (com.ralnoro.metadata.util): the
 * configuration properties of a component, read from its Properties and from the
 * SetProperties of its PropertySets (key PropertyName, else Name; value DefaultValue). A
 * property with the attribute Private="true" goes to the private map, any other to the public one.
 */
package com.ralnoro.metadata.util;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SoftwareComponent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

public final class ConfigurablePropertiesUtil {

	private ConfigurablePropertiesUtil() {
	}

	public static void getObjectProperties(SoftwareComponent component, Map<String, String> publicProperties,
			Map<String, String> privateProperties) throws MdException, RemoteException {
		if (component == null) {
			throw new MdException("No component");
		}
		add(component.getAssociation("Properties"), publicProperties, privateProperties);
		for (CMetadata set : new ArrayList<CMetadata>(component.getPropertySets(true))) {
			add(set.getAssociation("SetProperties"), publicProperties, privateProperties);
		}
	}

	private static void add(java.util.List<CMetadata> properties, Map<String, String> publicProperties,
			Map<String, String> privateProperties) {
		for (CMetadata property : new ArrayList<CMetadata>(properties)) {
			String key = property.getAttribute("PropertyName");
			if (key == null) {
				key = property.getName();
			}
			Map<String, String> target = "true".equalsIgnoreCase(property.getAttribute("Private")) ? privateProperties : publicProperties;
			target.put(key, property.getAttribute("DefaultValue"));
		}
	}
}
