/*
 * Implements Jackrabbit's security manager contract by handing each call to a
 * SASDefaultSecurityManager kept per tenant id. The tenant is the one TenantHolder holds at call
 * time. init records the repository and forces creation for the tenant current then. Every later
 * call looks up, or creates and initializes, the manager for whichever tenant is current. Creation
 * needs repo to be both a TenantRepositoryImpl and a RepositoryImpl, so init must run before any
 * other method.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.security.auth.Subject;

import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.security.AMContext;
import org.apache.jackrabbit.core.security.AccessManager;
import org.apache.jackrabbit.core.security.JackrabbitSecurityManager;
import org.apache.jackrabbit.core.security.authentication.AuthContext;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;
import org.apache.jackrabbit.core.security.principal.PrincipalProviderRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantSecurityManager implements JackrabbitSecurityManager {

    private static Logger log = LoggerFactory.getLogger(TenantSecurityManager.class);

    /**
     * A map used to keep track of the tenant specific SecurityManager instances.
     * {@link SASDefaultSecurityManager}
     */
    private final Map<Integer, SASDefaultSecurityManager> initializedSecurityManagers = new HashMap<Integer, SASDefaultSecurityManager>();

    /**
     * This contains the reference to the repository.
     */
    private Repository repo;

    @Override
    public synchronized void init(Repository repository, Session systemSession) throws RepositoryException {

        // Must be set before getTenantSecurityManager runs, because creating a tenant manager
        // reads repo. The systemSession argument is not used; each tenant manager gets its own
        // system session instead.
        this.repo = repository;

        // invoke the method just to make sure the security manager for the
        // current tenant is initialized.
        getTenantSecurityManager();
    }

    @Override
    public void close() {
        // Only the current tenant's manager is closed; managers of other tenants stay open. If
        // this tenant has none yet, one is created and initialized first.
        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        secMan.close();
    }

    @Override
    public void dispose(String workspaceName) {
        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        secMan.dispose(workspaceName);
    }

    @Override
    public AccessManager getAccessManager(Session session, AMContext amContext) throws RepositoryException {
        // Access checks use the current tenant's manager, so the session must be used while its
        // own tenant is set in TenantHolder.
        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        return secMan.getAccessManager(session, amContext);
    }

    @Override
    public AuthContext getAuthContext(Credentials creds, Subject subject, String workspaceName) throws RepositoryException {

        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        return secMan.getAuthContext(creds, subject, workspaceName);
    }

    @Override
    public PrincipalManager getPrincipalManager(Session session) throws RepositoryException {
        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        return secMan.getPrincipalManager(session);
    }

    @Override
    public String getUserID(Subject subject, String workspaceName) throws RepositoryException {
        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        return secMan.getUserID(subject, workspaceName);
    }

    @Override
    public UserManager getUserManager(Session session) throws RepositoryException {
        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        return secMan.getUserManager(session);
    }

    public PrincipalProviderRegistry getPrincipalProviderRegistry() {

        SASDefaultSecurityManager secMan = getTenantSecurityManager();

        return secMan.getPrincipalProviderRegistry();
    }

    public PrincipalProvider createUserPrincipalProvider(Session systemSession) throws RepositoryException {
        return getTenantSecurityManager().createUserPrincipalProvider(systemSession);
    }

    /**
     * This method handles the master map that will be used to keep track of the tenant specific security manager instances.
     * The instance is cached only once its initialization succeeded; a failed one is not kept, so
     * the next call tries again.
     */
    private SASDefaultSecurityManager getTenantSecurityManager() {
        // Locks the map rather than this object, so two threads of the same tenant cannot each
        // build and store a manager.
        synchronized (initializedSecurityManagers) {

            // Integer keys compare by value, so this boxed id finds the entry stored under an
            // equal id below.
            SASDefaultSecurityManager secMan = initializedSecurityManagers.get(new Integer(TenantHolder.get().getId()));
            if (secMan == null) {
                // create a new SASDefaultSecurityManager
                secMan = new SASDefaultSecurityManager();

                // The casts throw ClassCastException, not RepositoryException, when repo is not
                // both a TenantRepositoryImpl and a RepositoryImpl; that exception is not caught
                // here.
                try {

                    if (log.isDebugEnabled()) {
                        log.debug("Creating new security manager for tenant id = " + TenantHolder.get().getId());
                    }

                    // Initialize with the system session of the repository's default workspace
                    secMan.init(repo,
                            ((TenantRepositoryImpl) repo).getSystemSession(((RepositoryImpl) repo).getConfig().getDefaultWorkspaceName()));
                } catch (RepositoryException e) {
                    log.error(e.getMessage(), e);
                    // Wrapped as an unchecked exception because callers such as close and dispose
                    // cannot throw RepositoryException.
                    throw new IllegalStateException(e.getMessage(), e);
                }

                // Reads the tenant id again; it matches the lookup key because the same thread
                // keeps the same tenant set in TenantHolder.
                initializedSecurityManagers.put(new Integer(TenantHolder.get().getId()), secMan);
            }
            return secMan;
        }
    }
}
