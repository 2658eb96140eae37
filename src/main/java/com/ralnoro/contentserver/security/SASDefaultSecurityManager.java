/*
 * Extends the Jackrabbit default security manager so that init ensures the built-in groups exist.
 * These are jcr:all, jcr:authenticated, jcr:unauthenticated, jcr:owner and SASUSERS, the groups
 * that SASACLProvider looks up. Both principal providers are built from SASSecurityManagerConfig's
 * principal provider config, whose provider class must offer a (Session, UserManagerImpl,
 * Properties) constructor. System sessions and user managers come from TenantRepositoryImpl, so
 * the repository must be of that type.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.contentserver.core.config.PrincipalProviderConfig;
import com.ralnoro.contentserver.core.config.SASSecurityManagerConfig;

import java.lang.reflect.Field;
import java.util.Properties;

import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.DefaultSecurityManager;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;
import org.apache.jackrabbit.core.security.principal.PrincipalProviderRegistry;
import org.apache.jackrabbit.core.security.user.UserManagerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SASDefaultSecurityManager extends DefaultSecurityManager {

    private Logger log = LoggerFactory.getLogger(SASDefaultSecurityManager.class);

    /**
     * Set in init and used by createDefaultGroups to save; it is null before init.
     */
    Session systemSession;

    public synchronized void init(Repository repository, Session systemSession) throws RepositoryException {
        // The superclass is initialised first; the field is then set, because createDefaultGroups
        // reads it.
        super.init(repository, systemSession);
        this.systemSession = systemSession;
        createDefaultGroups();
    }

    /**
     * make sure built-in principals exist
     * @throws javax.jcr.RepositoryException if an error occurs
     */
    private void createDefaultGroups() throws RepositoryException {
        // Calls the DefaultSecurityManager version explicitly, not the tenant-aware override
        // further down.
        UserManager userMgr = super.getSystemUserManager(null);
        // Each group is created only if it is absent, so running init again adds nothing.
        if (userMgr.getAuthorizable("jcr:all") == null ) {
            userMgr.createGroup("jcr:all");
        }
        if(userMgr.getAuthorizable("jcr:authenticated") == null ) {
            userMgr.createGroup("jcr:authenticated");
        }
        if(userMgr.getAuthorizable("jcr:unauthenticated") == null) {
            userMgr.createGroup("jcr:unauthenticated");
        }
        if(userMgr.getAuthorizable("jcr:owner") == null) {
            userMgr.createGroup("jcr:owner");
        }
        if(userMgr.getAuthorizable("SASUSERS") == null) {
            userMgr.createGroup("SASUSERS");
        }
        // Saves only when the user manager does not save on its own and changes are pending.
        if (!userMgr.isAutoSave() && systemSession.hasPendingChanges()) {
            systemSession.save();
        }
    }

    protected PrincipalProvider createDefaultPrincipalProvider(Properties[] moduleConfig)
        throws RepositoryException {
        try {
            // Reads the private systemUserManager field of DefaultSecurityManager through
            // reflection; if that field is renamed, removed or cannot be made accessible, the
            // catch turns the failure into a RepositoryException.
            Field systemUserManagerField = DefaultSecurityManager.class.getDeclaredField("systemUserManager");
            systemUserManagerField.setAccessible(true);
            UserManagerImpl um = (UserManagerImpl)systemUserManagerField.get(this);
            PrincipalProviderConfig ppConfig =
                ((SASSecurityManagerConfig) getConfig()).getPrincipalProviderConfig();
            Class<?>[] paramTypes = new Class[]{
                    Session.class,
                    UserManagerImpl.class,
                    Properties.class
            };
            Properties params = ppConfig.getParameters();
            // The parameter types select the provider constructor, and the values are matched to
            // them in order; getSystemSession may return null, and that null is passed on as well.
            PrincipalProvider principalProvider = ppConfig.getPrincipalProvider(PrincipalProvider.class, paramTypes, getSystemSession(), um, params);
            // init receives an empty Properties object; the configured parameters reach the
            // provider only through its constructor.
            principalProvider.init(new Properties());
            return principalProvider;
        } catch (Exception e) {
            log.error("Error creating SASDefaultSecurityManager", e);
            // Any failure, including a bad cast of the config, is rethrown with its message and
            // cause.
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    public PrincipalProvider createUserPrincipalProvider(Session systemSession)
            throws RepositoryException {
        try {
            PrincipalProviderConfig ppConfig =
                ((SASSecurityManagerConfig) getConfig()).getPrincipalProviderConfig();
            Class<?>[] paramTypes = new Class[]{
                    Session.class,
                    UserManagerImpl.class,
                    Properties.class
            };
            Properties params = ppConfig.getParameters();
            // Same as above, but the given session and its own user manager are used; the cast to
            // SessionImpl fails inside the try and is also wrapped.
            PrincipalProvider principalProvider = ppConfig.getPrincipalProvider(PrincipalProvider.class, paramTypes, systemSession, ((SessionImpl)systemSession).getUserManager(), params);
            principalProvider.init(new Properties());
            return principalProvider;
        } catch (Exception e) {
            log.error("Error creating SASDefaultSecurityManager", e);
            throw new RepositoryException(e.getMessage(), e);
        }
    }


    protected UserManager getSystemUserManager(String workspaceName)
            throws RepositoryException {
        // Each workspace's user manager comes from that workspace's system session in
        // TenantRepositoryImpl.
        return ((TenantRepositoryImpl)getRepository()).getSystemSession(workspaceName).getUserManager();
    }
    public PrincipalProviderRegistry getPrincipalProviderRegistry() {
        // Returns the superclass registry unchanged.
        return super.getPrincipalProviderRegistry();
    }

    /**
     * Returns the system session of the default workspace, or null if it
     * cannot be obtained.
     */
    protected Session getSystemSession() {
        try {
            // Uses the default workspace name from the repository config; both the
            // missing-workspace case and any other RepositoryException lead to null.
            return ((TenantRepositoryImpl)getRepository()).getSystemSession(((RepositoryImpl)getRepository()).getConfig().getDefaultWorkspaceName());
        } catch (NoSuchWorkspaceException e) {
            return null;
        } catch (RepositoryException e) {
            return null;
        }
    }
}
