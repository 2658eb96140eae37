/*
 * Stand-in for the platform's authentication helper (com.ralnoro.svcs.authentication.helper):
 * the metadata user and session of the current thread. The user is the one Spring Security
 * has authenticated in this thread, else the configured default user (property
 * defaultUserName); the user service resolves it in the metadata store.
 */
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.rmi.RemoteException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class FoundationServicesUserSessionFactory implements UserSessionFactory {

	private UserServiceInterface userService;
	private String defaultUserName;

	public void setUserService(UserServiceInterface userService) {
		this.userService = userService;
	}

	public void setDefaultUserName(String defaultUserName) {
		this.defaultUserName = defaultUserName;
	}

	/** The current user; an unknown user is a RemoteException here, as the callers of this class expect. */
	public UserContextInterface getLocalUser() throws RemoteException {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String name = authentication != null && authentication.getName() != null ? authentication.getName() : defaultUserName;
		try {
			if (name == null) {
				throw new ServiceException("No user is logged on");
			}
			return userService.getUser(name);
		} catch (ServiceException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/** The session of the current user; a remote error of the user lookup is a ServiceException here. */
	public SessionContextInterface getLocalSession() throws ServiceException {
		try {
			return new SessionContext(getLocalUser());
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
