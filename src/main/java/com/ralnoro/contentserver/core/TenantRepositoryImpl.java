/*
 * Extends the Jackrabbit repository so one repository instance serves many tenants, each
 * identified by the id in TenantHolder. A login takes the tenant from the credentials. The first
 * login for a tenant then runs a one-time setup: file system, virtual item state providers, search
 * indexes and listeners, the SAS namespace and privileges, three mixin node types and default
 * principals. Only after that does the base login run. The factory overrides replace the item
 * state manager, version manager, node type registry, observation dispatcher, lock manager and
 * workspace info with tenant-aware versions. Per-tenant maps here and in TenantWorkspaceInfo are
 * keyed by the current tenant id, so TenantHolder must be set before these methods run.
 */
package com.ralnoro.contentserver.core;

import com.ralnoro.contentserver.commons.SASDavConstants;
import com.ralnoro.contentserver.core.data.TenantGarbageCollector;
import com.ralnoro.contentserver.core.lock.SASLockManagerImpl;
import com.ralnoro.contentserver.core.nodetype.TenantNodeTypeRegistry;
import com.ralnoro.contentserver.core.nodetype.TenantVirtualNodeTypeStateManager;
import com.ralnoro.contentserver.core.observation.TenantObservationDispatcher;
import com.ralnoro.contentserver.core.query.lucene.TenantSearchIndex;
import com.ralnoro.contentserver.core.session.SASSessionImpl;
import com.ralnoro.contentserver.core.session.SASSystemSession;
import com.ralnoro.contentserver.security.SASCredentials;
import com.ralnoro.contentserver.security.SASUserManagerImpl;
import com.ralnoro.contentserver.security.TenantPrivilegeRegistry;
import com.ralnoro.contentserver.security.TenantSecurityManager;
import com.ralnoro.contentserver.util.DistributedLock;
import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;
import com.ralnoro.services.security.login.OMIServerPrincipal;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.nodetype.PropertyDefinitionTemplate;
import javax.jcr.observation.Event;
import javax.jcr.observation.ObservationManager;
import javax.jcr.security.Privilege;
import javax.security.auth.Subject;

import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.apache.jackrabbit.api.security.authorization.PrivilegeManager;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SearchManager;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.SystemSession;
import org.apache.jackrabbit.core.config.PersistenceManagerConfig;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.VersioningConfig;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.gc.GarbageCollector;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.fs.FileSystemException;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.lock.LockManagerImpl;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistry;
import org.apache.jackrabbit.core.nodetype.virtual.VirtualNodeTypeStateManager;
import org.apache.jackrabbit.core.observation.DelegatingObservationDispatcher;
import org.apache.jackrabbit.core.observation.ObservationDispatcher;
import org.apache.jackrabbit.core.persistence.IterablePersistenceManager;
import org.apache.jackrabbit.core.persistence.PersistenceManager;
import org.apache.jackrabbit.core.security.authentication.AuthContext;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;
import org.apache.jackrabbit.core.state.ISMLocking;
import org.apache.jackrabbit.core.state.ItemStateException;
import org.apache.jackrabbit.core.state.SharedItemStateManager;
import org.apache.jackrabbit.core.version.InternalVersionManagerImpl;
import org.apache.jackrabbit.spi.commons.name.NameConstants;
import com.ralnoro.contentserver.commons.SpecialNameChars;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantRepositoryImpl extends RepositoryImpl {
    private static Logger log = LoggerFactory.getLogger(TenantRepositoryImpl.class);    

    /**
     * Tenant ids whose one-time setup in init finished. A missing entry or false means init runs
     * the setup again on the next login for that tenant.
     */
    private Map<Integer, Boolean> tenantInitialized = new HashMap<Integer, Boolean>();
    /**
     * Principal providers cached per tenant id by getCreateUserPrincipalProvider, guarded by
     * synchronizing on this map.
     */
    private Map<Integer, PrincipalProvider> createUserPrincipalProviders = new HashMap<Integer, PrincipalProvider>();

    protected TenantRepositoryImpl(RepositoryConfig repConfig)
            throws RepositoryException {
        super(repConfig);
        // The tenant-managed cache factory is put into the context after the base constructor
        // returns. Item state managers built later from context.getItemStateCacheFactory(), such
        // as those in createItemStateManager and createVersionManager, use it.
        TenantManagedMLRUItemStateCacheFactory cacheFactory =
            new TenantManagedMLRUItemStateCacheFactory(getCacheManager());

        context.setItemStateCacheFactory(cacheFactory);
    }

    /**
     * Relabels the tenant already in TenantHolder as "Server" before building the repository,
     * keeping the same tenant id. TenantHolder.get() must return a non-null identifier here, or
     * the getId() call throws a NullPointerException.
     */
    public static TenantRepositoryImpl create(RepositoryConfig config)
                                               throws RepositoryException {
        TenantHolder.set(new TenantIdentifier(TenantHolder.get().getId(), "Server"));
        return new TenantRepositoryImpl(config);
    }

    protected void initStartupWorkspaces() throws RepositoryException {
        // initialize tenant privilege registry
        // before standard implementation
        TenantPrivilegeRegistry tenantPrivilegeRegistry =
            new TenantPrivilegeRegistry(context.getNamespaceRegistry(),
                                        context.getFileSystem());

        // The cluster node is the event channel only when clustering is configured; without one
        // the privilege registry works locally.
        if (context.getClusterNode() != null) {
            tenantPrivilegeRegistry.setEventChannel(context.getClusterNode());
        }
        // The tenant privilege registry has to be in the context before
        // super.initStartupWorkspaces() runs, so that startup workspaces use it rather than a
        // default registry.
        context.setPrivilegeRegistry(tenantPrivilegeRegistry);
        super.initStartupWorkspaces();
    }

    protected WorkspaceInfo getWorkspaceInfo(String workspaceName)
                                              throws NoSuchWorkspaceException,
                                                     RepositoryException {
        return super.getWorkspaceInfo(workspaceName);
    }

    protected SharedItemStateManager createItemStateManager(PersistenceManager persistMgr,
                                                            boolean usesReferences,
                                                            ISMLocking locking)
                                                            throws ItemStateException {
        return new TenantSharedItemStateManager(persistMgr, context.getRootNodeId(),
                                                context.getNodeTypeRegistry(),
                                                true, context.getItemStateCacheFactory(),
                                                locking, context.getNodeIdFactory());
    }

    /**
     * Sets the tenant for the calling code, makes sure that tenant is set up, and then hands the
     * possibly unwrapped credentials to the base login.
     */
    public Session login(Credentials credentials, String workspaceName)
            throws LoginException, NoSuchWorkspaceException, RepositoryException {
        Credentials creds = credentials;
        // SASCredentials carry the tenant id and wrap simple credentials. The tenant comes from
        // them and only the inner credentials go on to the base login. Other credentials keep the
        // tenant already in TenantHolder.
        if (credentials instanceof SASCredentials) {
            SASCredentials sasCreds = (SASCredentials)credentials;
            TenantHolder.set(new TenantIdentifier(sasCreds.getTenant(), "Server"));
            creds = sasCreds.getSimpleCredentials();
        } else TenantHolder.set(new TenantIdentifier(TenantHolder.get().getId(), "Server"));
        // init must run before super.login. Session creation calls checkExists, which uses
        // per-tenant workspace state that the first login of a tenant sets up here.
        init(workspaceName);

        return super.login(creds, workspaceName);
    }

    /**
     * One-time setup per tenant, run at most once per tenant id while it succeeds. It is
     * serialized by this method's monitor and by DistributedLock. For example, the first login of
     * tenant 7 finds no map entry and runs the setup; later logins of tenant 7 skip it, while
     * tenant 8 still gets its own run. If any step throws, the tenant is not marked and the next
     * login retries.
     */
    private synchronized void init(String wsName) throws NoSuchWorkspaceException, RepositoryException {
        String workspaceName = wsName;
        // A null workspace name means the configured default workspace, the same one the base
        // login falls back to.
        if (workspaceName == null) {
            workspaceName = repConfig.getDefaultWorkspaceName();
        }
        if (this.tenantInitialized == null)
            this.tenantInitialized = new HashMap<Integer, Boolean>();
        Boolean initialized = this.tenantInitialized.get(new Integer(TenantHolder.get().getId()));
        if (initialized == null || !initialized.booleanValue()) {
            try {
                // The lock is taken inside the try so the finally block always releases it, even
                // when setup fails part way.
                DistributedLock.lock();
                log.info("Initializing new tenant id = " + TenantHolder.get().getId());
                TenantWorkspaceInfo wsInfo = (TenantWorkspaceInfo) getWorkspaceInfo(workspaceName);
                // Initializing the workspace file system tells a new tenant from an existing one.
                // Success means fresh storage, so fullInit is true. An IllegalStateException means
                // it was already initialized, so fullInit stays false. A FileSystemException
                // aborts the setup.
                boolean fullInit = false;
                try {
                    wsInfo.getFileSystem().init();
                    fullInit = true;
                } catch (IllegalStateException ise) {
                    // file system already initialized
                } catch (FileSystemException fse) {
                    throw new RepositoryException("Failed to initialize file system", fse);
                }
                // Version storage and node type definitions are attached as virtual item state
                // providers to this workspace's shared item state manager. The search setup below
                // depends on these being present.
                wsInfo.getItemStateProvider()
                    .addVirtualItemStateProvider(
                        context.getInternalVersionManager().getVirtualItemStateProvider());

                // fully initialize virtual item state provider for node types
                wsInfo.getItemStateProvider().
                    addVirtualItemStateProvider(virtNTMgr.getVirtualItemStateProvider());

                // depends on startup workspaces being initialized
                // with their respective virtual item state providers
                SearchManager searchMgr = super.getSystemSearchManager(super.getWorkspaceNames()[0]);
                // searchMgr is the system search manager of the first workspace name the
                // repository reports. workspaceSearchMgr belongs to the workspace being logged
                // into. Both are cast to TenantSearchIndex below.
                SearchManager workspaceSearchMgr = wsInfo.getSearchManager();
                try {
                    // New index data is created only for a tenant whose file system was just
                    // initialized. An existing tenant keeps its indexes, but the listeners are
                    // still registered on each run of this setup.
                    if (fullInit) {
                        ((TenantSearchIndex) searchMgr.getQueryHandler()).initNewTenant();
                        ((TenantSearchIndex) workspaceSearchMgr.getQueryHandler()).initNewTenant();
                    }
                    // The system search manager listens only below /jcr:system and the workspace
                    // search manager listens from the root, both deep, with no uuid or node type
                    // filter and local events included. An IOException while creating a tenant
                    // index is logged and rethrown, so the tenant is not marked initialized.
                    ObservationManager obsMgr =
                        getSystemSession(workspaceName).getWorkspace().getObservationManager();
                    obsMgr.addEventListener(searchMgr, Event.NODE_ADDED | Event.NODE_REMOVED
                                            | Event.PROPERTY_ADDED | Event.PROPERTY_REMOVED
                                            | Event.PROPERTY_CHANGED,
                                            "/" + getSystemSession(workspaceName).getJCRName(NameConstants.JCR_SYSTEM),
                                             true, null, null, false);
                    obsMgr.addEventListener(workspaceSearchMgr, Event.NODE_ADDED | Event.NODE_REMOVED
                                            | Event.PROPERTY_ADDED | Event.PROPERTY_REMOVED
                                            | Event.PROPERTY_CHANGED,
                                            "/",
                                             true, null, null, false);
                } catch (IOException ioe) {
                    log.error("failed to index new tenant", ioe);
                    throw new RepositoryException("failed to index new tenant", ioe);
                }

                // This is the same per-tenant system session used for the listeners above.
                // refresh(false) discards any pending changes so the registrations below start
                // from persisted state.
                SessionImpl systemSession = getSystemSession(workspaceName);
                systemSession.refresh(false);
                // The privileges need the SAS namespace, which registerSASPrivileges adds first
                // when missing.
                registerSASPrivileges(systemSession);
                NodeTypeManager ntMan = systemSession.getWorkspace().getNodeTypeManager();

                // Each of the three mixins is registered only when absent, so a re-run of setup
                // for an existing tenant does not try to register it twice. enforce-versionable
                // has a boolean property defaulting to false; owner and auto-version each have one
                // string property.
                if (!ntMan.hasNodeType("enforce-versionable")) {
                    NodeTypeTemplate nodeType = ntMan.createNodeTypeTemplate();
                    nodeType.setName("enforce-versionable");
                    nodeType.setMixin(true);
                    PropertyDefinitionTemplate customProperty = ntMan.createPropertyDefinitionTemplate();
                    customProperty.setName("jcr:enforce-versionable");
                    customProperty.setRequiredType(PropertyType.BOOLEAN);
                    customProperty.setDefaultValues(new Value[] {systemSession.getValueFactory().createValue(false)});
                    nodeType.getPropertyDefinitionTemplates().add(customProperty);
                    ntMan.registerNodeType(nodeType, false);
                }

                if (!ntMan.hasNodeType("owner")) {
                    NodeTypeTemplate nodeType = ntMan.createNodeTypeTemplate();
                    nodeType.setName("owner");
                    nodeType.setMixin(true);
                    PropertyDefinitionTemplate customProperty = ntMan.createPropertyDefinitionTemplate();
                    customProperty.setName("jcr:owner");
                    customProperty.setRequiredType(PropertyType.STRING);
                    nodeType.getPropertyDefinitionTemplates().add(customProperty);
                    ntMan.registerNodeType(nodeType, false);
                }

                if (!ntMan.hasNodeType("auto-version")) {
                    NodeTypeTemplate nodeType = ntMan.createNodeTypeTemplate();
                    nodeType.setName("auto-version");
                    nodeType.setMixin(true);
                    PropertyDefinitionTemplate customProperty = ntMan.createPropertyDefinitionTemplate();
                    customProperty.setName("jcr:auto-version");
                    customProperty.setRequiredType(PropertyType.STRING);
                    nodeType.getPropertyDefinitionTemplates().add(customProperty);
                    ntMan.registerNodeType(nodeType, false);
                }

                // the tenant's user manager loads the users and groups it keeps in step with
                UserManager userMgr = systemSession.getUserManager();
                if (userMgr instanceof SASUserManagerImpl) {
                    ((SASUserManagerImpl) userMgr).loadDefaultPrincipals(systemSession);
                }

                // Marking the tenant last means it counts as initialized only after every step
                // above has succeeded.
                initialized = new Boolean(true);
                this.tenantInitialized.put(new Integer(TenantHolder.get().getId()), initialized);
            } finally {
                DistributedLock.unlock();
            }
        }
    }

    /**
     * Makes sure the SAS namespace and eight SAS privileges exist, registering only those missing.
     * The read, write, delete and admin privileges aggregate built-in JCR privileges, while the
     * four inherit ones have no aggregates. All are registered as non-abstract.
     */
    private void registerSASPrivileges(SessionImpl adminSession) throws RepositoryException {
        NamespaceRegistry nsReg = adminSession.getWorkspace().getNamespaceRegistry();
        // The namespace is looked up by prefix alone; when the prefix is found, its URI is not
        // compared.
        String[] prefixes = nsReg.getPrefixes();
        boolean sasPrefixExists = false;
        for (int i = 0; i < prefixes.length; i++) {
          if (prefixes[i].equals(SASDavConstants.NAMESPACE.getPrefix())) sasPrefixExists = true;
        }
        if (!sasPrefixExists)
            nsReg.registerNamespace(SASDavConstants.NAMESPACE.getPrefix(), SASDavConstants.NAMESPACE.getURI());

        PrivilegeManager pm = ((JackrabbitWorkspace)adminSession.getWorkspace()).getPrivilegeManager();
        // Registered privileges are compared by their prefixed names, while new ones are
        // registered under the expanded {uri}local form.
        Privilege[] registeredPrivs = pm.getRegisteredPrivileges();
        List<String> registeredPrivNames = new ArrayList<String>();
        for (int i = 0; i < registeredPrivs.length; i++) registeredPrivNames.add(registeredPrivs[i].getName());

        if (!registeredPrivNames.contains("SASDAV:read")) {
            String[] aggPrivs = {Privilege.JCR_READ, Privilege.JCR_READ_ACCESS_CONTROL};
            // read aggregates jcr:read and jcr:readAccessControl, so granting it also allows
            // reading access control entries.
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}read", false, aggPrivs);
        }
        if (!registeredPrivNames.contains("SASDAV:write")) {
            // write covers version, lock and node type management, adding child nodes and
            // modifying properties, but not removal. Removal is granted separately by delete.
            String[] aggPrivs = {Privilege.JCR_VERSION_MANAGEMENT,
                Privilege.JCR_LOCK_MANAGEMENT,
                Privilege.JCR_NODE_TYPE_MANAGEMENT,
                Privilege.JCR_ADD_CHILD_NODES,
                Privilege.JCR_MODIFY_PROPERTIES};
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}write", false, aggPrivs);
        }
        if (!registeredPrivNames.contains("SASDAV:delete")) {
            String[] aggPrivs = {Privilege.JCR_REMOVE_NODE, Privilege.JCR_REMOVE_CHILD_NODES};
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}delete", false, aggPrivs);
        }
        if (!registeredPrivNames.contains("SASDAV:admin")) {
            String[] aggPrivs = {Privilege.JCR_READ_ACCESS_CONTROL,
                Privilege.JCR_MODIFY_ACCESS_CONTROL};
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}admin", false, aggPrivs);
        }
        if (!registeredPrivNames.contains("SASDAV:inherit-read"))
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read", false, null);
        if (!registeredPrivNames.contains("SASDAV:inherit-write"))
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write", false, null);
        if (!registeredPrivNames.contains("SASDAV:inherit-delete"))
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete", false, null);
        if (!registeredPrivNames.contains("SASDAV:inherit-admin"))
            pm.registerPrivilege("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin", false, null);
    }    

    /**
     * Every workspace info is a TenantWorkspaceInfo, which the casts in init,
     * getCreateUserPrincipalProvider and createDataStoreGarbageCollector rely on.
     */
    protected WorkspaceInfo createWorkspaceInfo(WorkspaceConfig wspConfig) {
        return new TenantWorkspaceInfo(wspConfig);
    }

    public SystemSession getSystemSession(String workspaceName)
            throws NoSuchWorkspaceException, RepositoryException {
        return super.getSystemSession(workspaceName);
    }

    /**
     * Looks for the first OMIServerPrincipal in the subject with a non-empty name and, if there is
     * one, looks that name up through the tenant's create-user principal provider. A subject with
     * no such principal, or only empty names, skips the lookup.
     */
    private void checkExists(Subject subject, String workspaceName)
                                          throws NoSuchWorkspaceException,
                                                 AccessDeniedException,
                                                 RepositoryException {
        Set<Principal> principals = subject.getPrincipals();
        String username = "";
        Iterator<Principal> it = principals.iterator();
        while (it.hasNext()) {
            Principal p = it.next();
            if (p instanceof OMIServerPrincipal) {
                username = p.getName();
                if (!username.equals("")) break;
            }
        }

        // The name is passed through SpecialNameChars.encode before the lookup. The returned
        // principal is not kept, so the call matters only for what the provider does while looking
        // it up.
        if (!username.equals("")) getCreateUserPrincipalProvider(workspaceName).
          getPrincipal(SpecialNameChars.encode(username));
    }

    /**
     * Returns the cached provider for the current tenant or builds one from the workspace's
     * create-user system session. The cache key is the tenant id alone, so the workspace named on
     * a tenant's first call decides which session every later call for that tenant uses.
     */
    private PrincipalProvider getCreateUserPrincipalProvider(String workspaceName)
                                              throws NoSuchWorkspaceException,
                                                     RepositoryException {
        synchronized (this.createUserPrincipalProviders) {
            PrincipalProvider pp =
                this.createUserPrincipalProviders.get(TenantHolder.get().getId());
            if (pp == null) {
                Session systemSession =
                    ((TenantWorkspaceInfo)getWorkspaceInfo(workspaceName)).getCreateUserSystemSession();

                pp =
                    ((TenantSecurityManager)context.getSecurityManager()).createUserPrincipalProvider(systemSession);

                this.createUserPrincipalProviders.put(TenantHolder.get().getId(), pp);
            }
            return pp;
        }
    }

    /**
     * Both session factories run checkExists on the login subject before building the SAS session.
     * An exception from the principal lookup therefore stops the login before any session exists.
     */
    protected SessionImpl createSessionInstance(AuthContext loginContext,
                                                WorkspaceConfig wspConfig)
            throws AccessDeniedException, RepositoryException {
        checkExists(loginContext.getSubject(), wspConfig.getName());
        return new SASSessionImpl(context, loginContext, wspConfig);
    }

    protected SessionImpl createSessionInstance(Subject subject,
                                                WorkspaceConfig wspConfig)
            throws AccessDeniedException, RepositoryException {
        checkExists(subject, wspConfig.getName());
        return new SASSessionImpl(context, subject, wspConfig);
    }

    /**
     * The tenant version manager takes its file system and item state locking from the versioning
     * config. It also gets the shared cache factory and this repository.
     */
    protected InternalVersionManagerImpl createVersionManager(VersioningConfig vConfig,
                                                              DelegatingObservationDispatcher
                                                              delegatingDispatcher)
            throws RepositoryException {
        FileSystem fs = vConfig.getFileSystem();
        ISMLocking ismLocking = vConfig.getISMLocking();

        return new TenantInternalVersionManagerImpl(vConfig, fs, context.getNodeTypeRegistry(),
                                                    delegatingDispatcher, SYSTEM_ROOT_NODE_ID,
                                                    VERSION_STORAGE_NODE_ID, ACTIVITIES_NODE_ID,
                                                    context.getItemStateCacheFactory(), ismLocking,
                                                    context.getNodeIdFactory(), this);
    }

    protected VirtualNodeTypeStateManager createVirtualNodeTypeStateManager(NodeTypeRegistry ntReg,
                                                                            DelegatingObservationDispatcher
                                                                            dispatcher,
                                                                            NodeId nodeTypesId,
                                                                            NodeId systemRootId) {
        return new TenantVirtualNodeTypeStateManager(ntReg, dispatcher, nodeTypesId, systemRootId);
    }

    protected PersistenceManager createPersistenceManager(File homeDir,
                                                          FileSystem fs,
                                                          PersistenceManagerConfig pmConfig)
                                                          throws RepositoryException {
        return super.createPersistenceManager(homeDir, fs, pmConfig);
    }

    protected NodeTypeRegistry createNodeTypeRegistry() throws RepositoryException {
        return new TenantNodeTypeRegistry(context.getNamespaceRegistry(),
                                          context.getFileSystem());
    }

    public LockManagerImpl getLockManager(String workspaceName)
                                          throws NoSuchWorkspaceException,
                                                 RepositoryException {
        // A session works on the lock manager of its tenant.
        LockManagerImpl lockMgr = super.getLockManager(workspaceName);
        // Lock managers of any other type are returned unchanged.
        return lockMgr instanceof SASLockManagerImpl ? ((SASLockManagerImpl) lockMgr).getTenantLockManager() : lockMgr;
    }

    /**
     * Builds a data store garbage collector over every persistence manager: the version manager's
     * at index 0, then one per workspace in getWorkspaceNames order. For example, with two
     * workspaces the list holds three managers and the sessions array two.
     */
    public GarbageCollector createDataStoreGarbageCollector()
                                          throws RepositoryException {
        ArrayList<PersistenceManager> pmList = new ArrayList<PersistenceManager>();
        PersistenceManager pm;
        // Internal version manager
        InternalVersionManagerImpl vm = context.getInternalVersionManager();
        pm = vm.getPersistenceManager();
        pmList.add(pm);
        // Workspaces
        Session sessions[];
        String[] wspNames = getWorkspaceNames();
        sessions = new Session[wspNames.length];
        for (int i = 0; i < wspNames.length; i++) {
            String wspName = wspNames[i];
            TenantWorkspaceInfo wspInfo = (TenantWorkspaceInfo)getWorkspaceInfo(wspName);
            // Each workspace gets a fresh system session for the collector, and the workspace is
            // marked active and initialized so its persistence manager is available.
            SessionImpl systemSession = SystemSession.create(context, wspInfo.getConfig());
            wspInfo.setActive(true);
            wspInfo.initialize();
            sessions[i] = systemSession;
            pm = wspInfo.getPersistenceManager();
            pmList.add(pm);
        }
        IterablePersistenceManager[] ipmList = new IterablePersistenceManager[pmList.size()];
        for (int i=0; i<pmList.size(); i++) {
            pm = pmList.get(i);
            // If any manager is not iterable, the whole array is replaced by null and the
            // collector receives null instead of a partial list.
            if (pm instanceof IterablePersistenceManager) ipmList[i] = (IterablePersistenceManager) pm;
            else { ipmList = null; break; }
        }
        return new TenantGarbageCollector(context, context.getDataStore(), ipmList, sessions);
    }

    /**
     * Workspace info that keeps per-tenant system sessions and builds the tenant observation
     * dispatcher and SAS lock manager.
     */
    protected class TenantWorkspaceInfo extends WorkspaceInfo {
        /**
         * System sessions handed out by getSystemSession, one per tenant id.
         */
        private Map<Integer, SystemSession> initializedSystemSessions = new HashMap<Integer, SystemSession>();
        /**
         * A separate system session per tenant id, used only to build the create-user principal
         * providers.
         */
        private Map<Integer, SystemSession> createUserSystemSessions = new HashMap<Integer, SystemSession>();

        protected TenantWorkspaceInfo(WorkspaceConfig config) {
            super(config);
        }

        protected FileSystem getFileSystem() {
            return super.getFileSystem();
        }

        /**
         * The workspace must already be initialized; otherwise an IllegalStateException is thrown
         * before any session is created. The per-tenant session is then created once under this
         * object's monitor and reused.
         */
        protected SystemSession getSystemSession() throws RepositoryException {
            if (!isInitialized()) {
                throw new IllegalStateException("workspace '" + getName() + "' not initialized");
            }
            synchronized(this) {
                SystemSession ret = null;
                if ((ret = this.initializedSystemSessions.get(new Integer(TenantHolder.get().getId()))) == null) {
                    ret = SASSystemSession.create(context, getConfig());
                    this.initializedSystemSessions.put(new Integer(TenantHolder.get().getId()), ret);
                }
                return ret;
            }
        }

        /**
         * Unlike getSystemSession, this does not check whether the workspace is initialized. It
         * locks the map itself rather than this object, so it does not contend with
         * getSystemSession.
         */
        protected SystemSession getCreateUserSystemSession() throws RepositoryException {
            synchronized (this.createUserSystemSessions) {
                SystemSession ret = null;
                if ((ret = this.createUserSystemSessions.get(new Integer(TenantHolder.get().getId()))) == null) {
                    ret = SASSystemSession.create(context, getConfig());
                    this.createUserSystemSessions.put(new Integer(TenantHolder.get().getId()), ret);
                }
                return ret;
            }
        }

        protected ObservationDispatcher createObservationDispatcher() {
            return new TenantObservationDispatcher();
        }

        protected SearchManager getSearchManager() throws RepositoryException {
            return super.getSearchManager();
        }

        protected SharedItemStateManager getItemStateProvider() throws RepositoryException {
            return super.getItemStateProvider();
        }

        /**
         * The lock manager is built with the system session of whichever tenant is current when it
         * is created. That call needs the workspace to be initialized, as getSystemSession
         * requires.
         */
        protected LockManagerImpl createLockManager() throws RepositoryException {
            return new SASLockManagerImpl(getSystemSession(), getFileSystem(),
                                          TenantRepositoryImpl.this.context.getExecutor());
        }

        public PersistenceManager getPersistenceManager() throws RepositoryException {
            return super.getPersistenceManager();
        }

        protected final boolean initialize() throws RepositoryException {
            return super.initialize();
        }
    }
}
