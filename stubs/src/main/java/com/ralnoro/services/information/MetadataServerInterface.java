/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): the
 * metadata server's identity calls.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserIdentityInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface MetadataServerInterface extends ServerInterface {

	/** The Logins whose Domain is the authentication domain of that name (UserID and Password). */
	List<UserIdentityInterface> getLoginsForAuthDomain(String domain) throws ServiceException, RemoteException;
}
