package com.ralnoro.svcs.backup.dao;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.OMRServerContext;
import com.ralnoro.svcs.backup.client.BackupServiceException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the server contexts (application servers) of the configuration directories.
 */
public class ConfigDirHelper {

	/**
	 * The server contexts registered in the metadata server, by repository id. Which of them lie
	 * on the host's tier is decided by the caller from their directories.
	 */
	public Map getConfiguredContexts(String hostName, ServerInterface server) throws BackupServiceException {
		// Each repository's list keeps the order in which the search returned its contexts.
		Map<String, List<OMRServerContext>> contexts = new HashMap<String, List<OMRServerContext>>();
		try {
			Filter filter = new Filter();
			filter.setType("ServerContext");
			for (Object found : server.search(filter)) {
				// Every result of a ServerContext search must be an OMRServerContext; any other
				// type throws ClassCastException, which is not wrapped.
				OMRServerContext context = (OMRServerContext) found;
				String reposId = context.getRepository().getId();
				// The first context of a repository creates its list; later ones are appended to
				// it.
				if (!contexts.containsKey(reposId)) {
					contexts.put(reposId, new ArrayList<OMRServerContext>());
				}
				contexts.get(reposId).add(context);
			}
		} catch (ServiceException e) {
			// Both failure types are wrapped, so callers only handle BackupServiceException.
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		return contexts;
	}
}
