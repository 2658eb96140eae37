/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a SoftwareComponent, ServerComponent or DeployedComponent. Its
 * server properties (DataServerInterface) are the Properties of the component and of its
 * PropertySets, with SERVER, PORT and AUTHDOMAIN taken from its first SourceConnections
 * connection (HostName, Port, Domain).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.servers.DataServerInterface;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OMRServer extends OMRMetadata implements ServerInterface, DataServerInterface {

	OMRServer(CMetadata entity) {
		super(entity);
	}

	public String getClassIdentifier() {
		return entity.getAttribute("ClassIdentifier");
	}

	public List getPropertySets() {
		return wrap(entity.getAssociation("PropertySets"));
	}

	public String getHost() {
		CMetadata connection = firstConnection();
		return connection != null ? connection.getAttribute("HostName") : null;
	}

	public List getDependentComponents() {
		return wrap(entity.getAssociation("DependentComponents"));
	}

	public void addSourceConnection(TCPIPConnectionInterface connection) {
		entity.getAssociation("SourceConnections").add(connection.getRepositoryEntity());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<MetadataInterface> getSourceConnections() {
		return (List) wrap(entity.getAssociation("SourceConnections"));
	}

	public void addKeyword(String keyword) throws ServiceException {
		try {
			entity.getAssociation("Keywords").add(entity.getRepository().newObject("Keyword", keyword));
		} catch (MdException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public void addProperty(PropertyInterface property) {
		entity.getAssociation("Properties").add(property.getRepositoryEntity());
	}

	public List<PropertyInterface> getProperties() {
		return getObjectProperties();
	}

	public Map<String, String> getServerProperties() throws ServiceException, RemoteException {
		Map<String, String> properties = new HashMap<String, String>();
		if (entity instanceof SoftwareComponent) {
			try {
				ConfigurablePropertiesUtil.getObjectProperties((SoftwareComponent) entity, properties, properties);
			} catch (MdException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		CMetadata connection = firstConnection();
		if (connection != null) {
			properties.put("SERVER", connection.getAttribute("HostName"));
			properties.put("PORT", connection.getAttribute("Port"));
			if (connection.hasAssociation("Domain")) {
				properties.put("AUTHDOMAIN", connection.getAssociation("Domain").get(0).getName());
			}
		}
		return properties;
	}

	private CMetadata firstConnection() {
		return entity.hasAssociation("SourceConnections") ? entity.getAssociation("SourceConnections").get(0) : null;
	}
}
