/*
 * Session context that takes the tenant from TenantHolder when the session is created and keeps it
 * for the whole session.
 */
package com.ralnoro.contentserver.core.session;

import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.session.SessionContext;

/**
 * Component context of a content-server session; it records the tenant the session was opened
 * for.
 */
public class SASSessionContext extends SessionContext {

	private final TenantIdentifier tenant;

	public SASSessionContext(RepositoryContext repositoryContext, SessionImpl session,
			WorkspaceConfig workspaceConfig) throws RepositoryException {
		super(repositoryContext, session, workspaceConfig);
		// Read once in the constructor, so the opening thread must already hold the tenant. Later
		// changes to the holder do not alter the stored value.
		this.tenant = TenantHolder.get();
	}

	public TenantIdentifier getTenant() {
		return tenant;
	}
}
