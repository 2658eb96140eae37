/*
 * Builds a Jackrabbit system session that uses the content server's session context and item
 * manager. create makes a read-only subject carrying only the SystemPrincipal and no credentials,
 * then passes it to the constructor. The two factory overrides supply a SASSessionContext, which
 * captures the current tenant, and a SASItemManager that listens to the session's item state
 * changes.
 */
package com.ralnoro.contentserver.core.session;

import com.ralnoro.contentserver.core.SASItemManager;

import java.util.Collections;

import javax.jcr.RepositoryException;
import javax.security.auth.Subject;

import org.apache.jackrabbit.core.ItemManager;
import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.SystemSession;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.security.SystemPrincipal;
import org.apache.jackrabbit.core.session.SessionContext;

/**
 * System session of the current tenant, with the same session context and item manager as the
 * users' SASSessionImpl.
 */
public class SASSystemSession extends SystemSession {

	public static SystemSession create(RepositoryContext repositoryContext, WorkspaceConfig wspConfig)
			throws RepositoryException {
		// The first argument, true, makes the subject read-only.
		Subject subject = new Subject(true, Collections.singleton(new SystemPrincipal()),
				Collections.emptySet(), Collections.emptySet());
		return new SASSystemSession(repositoryContext, subject, wspConfig);
	}

	protected SASSystemSession(RepositoryContext repositoryContext, Subject subject,
			WorkspaceConfig wspConfig) throws RepositoryException {
		super(repositoryContext, subject, wspConfig);
	}

	protected SessionContext createSessionContext(RepositoryContext repositoryContext, SessionImpl session,
			WorkspaceConfig wspConfig) throws RepositoryException {
		// The tenant is taken from TenantHolder here, so create must run while the intended tenant
		// is set.
		return new SASSessionContext(repositoryContext, session, wspConfig);
	}

	protected ItemManager createItemManager() {
		ItemManager mgr = new SASItemManager(context);
		// Registered on the session's item state manager so it receives the item state
		// notifications.
		context.getItemStateManager().addListener(mgr);
		return mgr;
	}
}
