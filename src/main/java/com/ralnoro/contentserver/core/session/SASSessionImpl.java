package com.ralnoro.contentserver.core.session;

import com.ralnoro.contentserver.core.SASItemManager;
import com.ralnoro.framework.commons.holders.TenantHolder;
import com.ralnoro.services.security.login.OMIServerPrincipal;

import java.security.Principal;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.security.auth.Subject;

import org.apache.jackrabbit.core.ItemManager;
import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.XASessionImpl;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.security.SystemPrincipal;
import org.apache.jackrabbit.core.security.authentication.AuthContext;
import org.apache.jackrabbit.core.security.principal.AdminPrincipal;
import org.apache.jackrabbit.core.session.SessionContext;

public class SASSessionImpl extends XASessionImpl {
	private static final Principal adminPrincipal = new AdminPrincipal("admin");
	/**
	 * Counts nested doAdmin calls; while it is above zero isAdmin returns true.
	 */
	private AtomicInteger actingAdmin = new AtomicInteger (0);
	/**
	 * Computed once in the constructor from the subject as it was at login.
	 */
	private boolean isSystemOrAdmin = false;

    public SASSessionImpl(RepositoryContext repositoryContext, AuthContext loginContext,
            WorkspaceConfig wspConfig) throws AccessDeniedException, RepositoryException {
    	this(repositoryContext, loginContext.getSubject(), wspConfig);
    }

    /**
     * Constructor.
     *
     * @param repositoryContext the repository context this session was obtained from
     * @param subject    authenticated subject
     * @param wspConfig  workspace configuration
     * @throws AccessDeniedException if the subject is not granted access to
     *                               the given workspace
     * @throws RepositoryException   if another error occurs
     */
    public SASSessionImpl(RepositoryContext repositoryContext, Subject subject,
                WorkspaceConfig wspConfig)
            throws AccessDeniedException, RepositoryException {
        super(repositoryContext, subject, wspConfig);
    	isSystemOrAdmin = isSystemOrAdmin(subject);
    }
    
    protected SessionContext createSessionContext(RepositoryContext repositoryContext, SessionImpl session,
            WorkspaceConfig wspConfig) throws RepositoryException {
        return new SASSessionContext(repositoryContext, session, wspConfig);
    }
    
    protected ItemManager createItemManager() {
    	ItemManager mgr = new SASItemManager(context);
    	context.getItemStateManager().addListener(mgr);
    	return mgr;
    }
    /**
     * A null subject is never treated as system or admin.
     */
    public static boolean isSystemOrAdmin(Subject subject) {
    	if (subject == null)
    		return false;
    	Set<OMIServerPrincipal> principals = null;
    	if(!(principals = (subject.getPrincipals(OMIServerPrincipal.class))).isEmpty() ) {
    		for (OMIServerPrincipal p : principals) {
	            // The user class is a comma-separated list; for example " trusted , Foo" matches
	            // on the keyword "trusted", since surrounding spaces and case are ignored.
	            String[] keywords =  p.getUserClass().split(",");
	            for (int k = 0; k < keywords.length; k++) {
	                String keyword = keywords[k].trim();
	                if (keyword.equalsIgnoreCase("Unrestricted") ||
	                    keyword.equalsIgnoreCase("Trusted"))
	                    return true;
	            }
    		}
     	}	
		return (!subject.getPrincipals(SystemPrincipal.class).isEmpty() ||
				!subject.getPrincipals(AdminPrincipal.class).isEmpty());
    }
	
	public void doAdmin() {
		// Has no effect on a read-only subject, and then the counter is not incremented either.
		if ((!isAdmin() || !isSystem()) && !subject.isReadOnly()) {
			// The principal set holds the shared admin principal only once, so nested calls add it
			// a single time while the counter keeps rising.
			subject.getPrincipals().add(adminPrincipal);
			actingAdmin.getAndIncrement();
		}
	}
	
	public void endAdmin() {
		if ((!isAdmin() || !isSystem()) && 
				actingAdmin.get() > 0 && !subject.isReadOnly()) {
			// The shared principal is removed only when the counter drops back to zero, so the
			// outermost doAdmin scope keeps its rights.
			if (actingAdmin.decrementAndGet() == 0)
				subject.getPrincipals().remove(adminPrincipal);
		}
	}
	
	@Override
	public boolean isAdmin() {
		if (actingAdmin != null && actingAdmin.get() > 0) 
			return true;
		else 
			return isSystemOrAdmin;
	}
	
	@Override
    public synchronized void logout() {
        super.logout();
        // Clears the tenant bound to the calling thread, so later tenant lookups on this thread no
        // longer see this session's tenant. A system session that the repository opens and closes
        // inside a user's work (access control events) leaves it in place.
        if (subject.getPrincipals(SystemPrincipal.class).isEmpty())
        	TenantHolder.clear();
    }
}
