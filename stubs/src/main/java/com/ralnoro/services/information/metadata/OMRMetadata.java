/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): the view of one object of the in-memory metadata store; wrap() picks the view class by type.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepository;
import com.ralnoro.services.information.RepositoryInterface;

import java.util.ArrayList;
import java.util.List;

public class OMRMetadata implements MetadataInterface {

	protected final CMetadata entity;

	protected OMRMetadata(CMetadata entity) {
		this.entity = entity;
	}

	public static OMRMetadata wrap(CMetadata entity) {
		String type = entity.getType();
		if ("Tree".equals(type)) {
			return new OMRFolder(entity);
		} else if ("Property".equals(type)) {
			return new OMRProperty(entity);
		} else if ("PropertySet".equals(type)) {
			return new OMRPropertySet(entity);
		} else if ("ServerContext".equals(type)) {
			return new OMRServerContext(entity);
		} else if ("SoftwareComponent".equals(type) || "ServerComponent".equals(type) || "DeployedComponent".equals(type)) {
			return new OMRServer(entity);
		} else if ("TCPIPConnection".equals(type)) {
			return new OMRTCPIPConnection(entity);
		} else if ("Login".equals(type)) {
			return new OMRLogin(entity);
		}
		return new OMRMetadata(entity);
	}

	public static List<OMRMetadata> wrap(List<CMetadata> entities) {
		List<OMRMetadata> list = new ArrayList<OMRMetadata>();
		for (CMetadata entity : new ArrayList<CMetadata>(entities)) {
			list.add(wrap(entity));
		}
		return list;
	}

	protected static CMetadata newEntity(String type, String name) {
		try {
			return OMIRepository.getStore().newObject(type, name);
		} catch (MdException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getName() {
		return entity.getName();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<PropertyInterface> getObjectProperties() {
		return (List) wrap(entity.getAssociation("Properties"));
	}

	public RepositoryInterface getRepository() {
		return new OMIRepository(entity.getRepository());
	}

	public CMetadata getRepositoryEntity() {
		return entity;
	}

	public void update() throws ServiceException {
		checkExists();
		entity.touch();
	}

	public void delete() throws ServiceException {
		checkExists();
		entity.delete();
	}

	protected void checkExists() throws ServiceException {
		if (!entity.getRepository().contains(entity)) {
			throw new ServiceException("Object not found: " + entity.getId());
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OMRMetadata && ((OMRMetadata) o).entity == entity;
	}

	@Override
	public int hashCode() {
		return entity.hashCode();
	}

	@Override
	public String toString() {
		return entity.toString();
	}
}
