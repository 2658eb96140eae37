/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata.servers):
 * finds the infrastructure data servers (ServerComponent objects) of the metadata store.
 */
package com.ralnoro.services.information.metadata.servers;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepository;
import com.ralnoro.services.information.metadata.OMRMetadata;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

public class SASInfrastructureDataServerUtil {

	private final SessionContextInterface session;

	public SASInfrastructureDataServerUtil(SessionContextInterface session) {
		this.session = session;
	}

	/** The ServerComponent of that Name; ServiceException if there is none. */
	public DataServerInterface getServerByName(String name) throws ServiceException, RemoteException {
		session.getUserContext().getAuthServer();
		for (CMetadata server : OMIRepository.getStore().search("ServerComponent", null)) {
			if (name != null && name.equals(server.getName())) {
				return (DataServerInterface) OMRMetadata.wrap(server);
			}
		}
		throw new ServiceException("Server not found: " + name);
	}
}
