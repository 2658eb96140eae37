/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): the
 * metadata server of the in-memory store, as seen by one logged-on user. Host and port are
 * those the user service was configured with; no network is used.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.OMRMetadata;
import com.ralnoro.services.user.UserIdentity;
import com.ralnoro.services.user.UserIdentityInterface;

import java.util.ArrayList;
import java.util.List;

public class OMIServer implements MetadataServerInterface {

	private final MdRepository store;
	private final String host;
	private final int port;
	private final CMetadata person;

	public OMIServer(MdRepository store, String host, int port, CMetadata person) {
		this.store = store;
		this.host = host;
		this.port = port;
		this.person = person;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** A metadata client logged on as this server's user. */
	public MdFactory getMdFactory() {
		MdFactoryImpl factory = new MdFactoryImpl(store);
		factory.getConnection().connectAs(person);
		return factory;
	}

	public List search(FilterInterface filter) throws ServiceException {
		return OMRMetadata.wrap(filter.select(store));
	}

	public MetadataInterface fetch(String key, boolean refresh) throws ServiceException {
		return OMRMetadata.wrap(find(store, key));
	}

	/** The object of the key "Id" or "Id/Type". */
	static CMetadata find(MdRepository store, String key) throws ServiceException {
		String id = key;
		String type = null;
		int slash = key.indexOf('/');
		if (slash >= 0) {
			id = key.substring(0, slash);
			type = key.substring(slash + 1);
		}
		CMetadata object = store.get(id);
		if (object == null || (type != null && !type.equals(object.getType()))) {
			throw new ServiceException("Object not found: " + key);
		}
		return object;
	}

	public List<UserIdentityInterface> getLoginsForAuthDomain(String domain) {
		List<UserIdentityInterface> logins = new ArrayList<UserIdentityInterface>();
		for (CMetadata login : store.search("Login", null)) {
			if (login.hasAssociation("Domain") && domain.equals(login.getAssociation("Domain").get(0).getName())) {
				logins.add(new UserIdentity(login.getAttribute("UserID"), login.getAttribute("Password")));
			}
		}
		return logins;
	}

	@Override
	public String toString() {
		return "OMIServer[" + host + ":" + port + ", " + person.getName() + "]";
	}
}
