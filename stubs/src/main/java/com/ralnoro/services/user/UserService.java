/*
 * Stand-in for the platform user service (com.ralnoro.services.user): users are the Person
 * objects of the in-memory metadata store (matched by Name, or by a Login's UserID). The
 * server's host and port (default 127.0.0.1:8561) are only reported back; no network is used.
 */
package com.ralnoro.services.user;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIServer;

public class UserService implements UserServiceInterface {

	private String host = "127.0.0.1";
	private int port = 8561;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public UserContextInterface getUser(String name) throws ServiceException {
		MdRepository store = MdRepository.getInstance();
		CMetadata person = store.findPerson(name);
		if (person == null) {
			for (CMetadata login : store.search("Login", null)) {
				if (name != null && name.equals(login.getAttribute("UserID")) && login.hasAssociation("AssociatedIdentity")) {
					person = login.getAssociation("AssociatedIdentity").get(0);
					break;
				}
			}
		}
		if (person == null) {
			throw new ServiceException("Unknown user: " + name);
		}
		return new UserContext(name, new OMIServer(store, host, port, person));
	}
}
