/*
 * Routes every version operation to a version manager chosen by the tenant currently set in
 * TenantHolder. The instance built through the public constructor is the dispatcher: it owns a map
 * from tenant id to manager and serves the tenant that was current when it was built through its
 * own inherited state. For any other tenant it builds a non-dispatching instance on first use,
 * sharing the persistence manager, file system, node type registry, observation dispatcher, node
 * ids, cache factory, locking and id factory. Each overridden method looks up the current tenant's
 * manager and then calls either the inherited code or that manager, so every call must run with
 * the intended tenant set.
 */
package com.ralnoro.contentserver.core;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionException;

import org.apache.jackrabbit.core.cluster.UpdateEventChannel;
import org.apache.jackrabbit.core.config.VersioningConfig;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.NodeIdFactory;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistry;
import org.apache.jackrabbit.core.observation.DelegatingObservationDispatcher;
import org.apache.jackrabbit.core.observation.EventState;
import org.apache.jackrabbit.core.persistence.PersistenceManager;
import org.apache.jackrabbit.core.state.ChangeLog;
import org.apache.jackrabbit.core.state.ISMLocking;
import org.apache.jackrabbit.core.state.ItemStateCacheFactory;
import org.apache.jackrabbit.core.state.NodeState;
import org.apache.jackrabbit.core.state.SharedItemStateManager;
import org.apache.jackrabbit.core.version.InternalActivity;
import org.apache.jackrabbit.core.version.InternalBaseline;
import org.apache.jackrabbit.core.version.InternalVersion;
import org.apache.jackrabbit.core.version.InternalVersionHistory;
import org.apache.jackrabbit.core.version.InternalVersionItem;
import org.apache.jackrabbit.core.version.InternalVersionManagerImpl;
import org.apache.jackrabbit.core.version.NodeStateEx;
import org.apache.jackrabbit.core.version.VersionHistoryInfo;
import org.apache.jackrabbit.core.version.VersioningLock;
import org.apache.jackrabbit.core.virtual.VirtualItemStateProvider;
import org.apache.jackrabbit.spi.Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version manager that keeps one version storage per tenant: the tenant current at construction
 * is served by this instance, every other tenant by a version manager of its own, built on first
 * use on the same persistence manager (which keeps the tenants' rows apart), with its own
 * jcr:versionStorage and jcr:activities nodes, item state manager and virtual provider.
 */
public class TenantInternalVersionManagerImpl extends InternalVersionManagerImpl {
    private static Logger log = LoggerFactory.getLogger(TenantInternalVersionManagerImpl.class);

    /**
     * Maps tenant id to version manager and exists only in the dispatching instance. It stays null
     * in per-tenant instances and while the base constructor runs, and getTenantVersionManager
     * reads null as "serve myself".
     */
    private Map<Integer, TenantInternalVersionManagerImpl> tenantVersionMgrs;

    /**
     * Kept so that getTenantVersionManager can build per-tenant managers from the same arguments
     * that were passed to super; all of those managers share this persistence manager.
     */
    private final PersistenceManager pMgr;
    private final FileSystem fs;
    private final NodeTypeRegistry ntReg;
    private final DelegatingObservationDispatcher obsMgr;
    private final NodeId systemId;
    private final NodeId historiesId;
    private final NodeId activitiesId;
    private final ItemStateCacheFactory cacheFactory;
    private final ISMLocking ismLocking;
    private final NodeIdFactory nodeIdFactory;
    /**
     * Holds the last channel passed to setEventChannel, which is handed to each per-tenant manager
     * created afterwards.
     */
    private UpdateEventChannel eventChannel;

    public TenantInternalVersionManagerImpl(VersioningConfig vConfig, FileSystem fs, NodeTypeRegistry ntReg,
                                            DelegatingObservationDispatcher obsMgr, NodeId systemId,
                                            NodeId historiesId, NodeId activitiesId,
                                            ItemStateCacheFactory cacheFactory, ISMLocking ismLocking,
                                            NodeIdFactory nodeIdFactory, TenantRepositoryImpl repository)
            throws RepositoryException {
        // The persistence manager is created once here from the versioning config and is then
        // shared by every tenant's manager; passing true makes this instance the dispatcher.
        this(repository.createPersistenceManager(vConfig.getHomeDir(), fs, vConfig.getPersistenceManagerConfig()),
             fs, ntReg, obsMgr, systemId, historiesId, activitiesId, cacheFactory, ismLocking, nodeIdFactory, true);
    }

    private TenantInternalVersionManagerImpl(PersistenceManager pMgr, FileSystem fs, NodeTypeRegistry ntReg,
                                             DelegatingObservationDispatcher obsMgr, NodeId systemId,
                                             NodeId historiesId, NodeId activitiesId,
                                             ItemStateCacheFactory cacheFactory, ISMLocking ismLocking,
                                             NodeIdFactory nodeIdFactory, boolean dispatching)
            throws RepositoryException {
        // The base constructor runs before any field below is set and before the map exists, so
        // any overridden method it calls falls back to this instance's own inherited state.
        super(pMgr, fs, ntReg, obsMgr, systemId, historiesId, activitiesId, cacheFactory, ismLocking, nodeIdFactory);
        this.pMgr = pMgr;
        this.fs = fs;
        this.ntReg = ntReg;
        this.obsMgr = obsMgr;
        this.systemId = systemId;
        this.historiesId = historiesId;
        this.activitiesId = activitiesId;
        this.cacheFactory = cacheFactory;
        this.ismLocking = ismLocking;
        this.nodeIdFactory = nodeIdFactory;
        // the manager of another tenant serves that tenant only and does not dispatch
        if (dispatching) {
            tenantVersionMgrs = new HashMap<Integer, TenantInternalVersionManagerImpl>();
            // The tenant that is current during construction is mapped to this instance, so its
            // calls take the inherited code path rather than going through a separate manager.
            tenantVersionMgrs.put(TenantHolder.get().getId(), this);
        }
    }

    /**
     * The version manager of the current tenant (this instance while it is being built).
     */
    private synchronized TenantInternalVersionManagerImpl getTenantVersionManager() {
        // The map is null for a per-tenant manager or during the base constructor; returning this
        // makes every override call super, which ends the delegation chain.
        if (tenantVersionMgrs == null) {
            return this;
        }
        // Lookup and creation happen under this instance's monitor, so the HashMap is never
        // changed concurrently and two threads of the same tenant cannot build two managers for
        // it.
        TenantInternalVersionManagerImpl ret = tenantVersionMgrs.get(TenantHolder.get().getId());
        if (ret == null) {
            try {
                // The new manager is built while its tenant is current in TenantHolder and with
                // dispatching false. Its own overrides therefore always see a null map and run the
                // inherited code.
                ret = new TenantInternalVersionManagerImpl(pMgr, fs, ntReg, obsMgr, systemId, historiesId,
                                                           activitiesId, cacheFactory, ismLocking, nodeIdFactory,
                                                           false);
            } catch (RepositoryException e) {
                log.error("Unable to create the version manager of tenant " + TenantHolder.get().getId(), e);
                // The checked exception is wrapped because this lookup is reached from methods
                // such as hasItem and itemsUpdated, which cannot throw RepositoryException.
                // Nothing is stored for the tenant, so the next call tries again.
                throw new IllegalStateException(e);
            }
            // A manager created after setEventChannel still gets the channel.
            if (eventChannel != null) {
                ret.setEventChannel(eventChannel);
            }
            tenantVersionMgrs.put(TenantHolder.get().getId(), ret);
        }
        return ret;
    }

    private boolean isOwn(TenantInternalVersionManagerImpl mgr) {
        // Uses identity, not equality. When the chosen manager is this one, the caller must use
        // super, because calling the method on this again would dispatch back into the same
        // override without end.
        return mgr == this;
    }

    /**
     * Example: if built while tenant 1 is current, a call with tenant 1 set returns the inherited
     * provider. With tenant 7 set, the first call builds tenant 7's manager and returns its
     * provider, and later calls with tenant 7 reuse that manager.
     */
    public VirtualItemStateProvider getVirtualItemStateProvider() {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getVirtualItemStateProvider() : mgr.getVirtualItemStateProvider();
    }

    public DynamicESCFactory getEscFactory() {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getEscFactory() : mgr.getEscFactory();
    }

    /**
     * New histories are created in the current tenant's version storage, so the node's tenant must
     * be the one set when this is called.
     */
    protected VersionHistoryInfo createVersionHistory(Session session, NodeState node, NodeId copiedFrom)
            throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.createVersionHistory(session, node, copiedFrom)
                          : mgr.createVersionHistory(session, node, copiedFrom);
    }

    /**
     * Activities are created in the storage of the current tenant's manager.
     */
    public NodeId createActivity(Session session, String title) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.createActivity(session, title) : mgr.createActivity(session, title);
    }

    public void removeActivity(Session session, NodeId nodeId) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        if (isOwn(mgr)) {
            super.removeActivity(session, nodeId);
        } else {
            mgr.removeActivity(session, nodeId);
        }
    }

    /**
     * Both hasItem and getItem answer from the current tenant's manager only, whichever tenant the
     * id was first seen under.
     */
    public boolean hasItem(NodeId id) {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.hasItem(id) : mgr.hasItem(id);
    }

    protected InternalVersionItem getItem(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getItem(id) : mgr.getItem(id);
    }

    public NodeId canCheckout(NodeStateEx state, NodeId activityId) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.canCheckout(state, activityId) : mgr.canCheckout(state, activityId);
    }

    public InternalVersion checkin(Session session, NodeStateEx node, Calendar created) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.checkin(session, node, created) : mgr.checkin(session, node, created);
    }

    /**
     * Like every mutating call here, this runs against the manager of the tenant that is current
     * now, not the tenant the history was read under.
     */
    public void removeVersion(Session session, InternalVersionHistory history, Name name)
            throws VersionException, RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        if (isOwn(mgr)) {
            super.removeVersion(session, history, name);
        } else {
            mgr.removeVersion(session, history, name);
        }
    }

    public void removeVersionHistory(Session session, InternalVersionHistory history) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        if (isOwn(mgr)) {
            super.removeVersionHistory(session, history);
        } else {
            mgr.removeVersionHistory(session, history);
        }
    }

    public InternalVersion setVersionLabel(Session session, InternalVersionHistory history, Name version,
                                           Name label, boolean move) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.setVersionLabel(session, history, version, label, move)
                          : mgr.setVersionLabel(session, history, version, label, move);
    }

    /**
     * Update notifications reach only the current tenant's manager; the version items of other
     * tenants' managers are not passed this call.
     */
    public void itemsUpdated(Collection<InternalVersionItem> items) {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        if (isOwn(mgr)) {
            super.itemsUpdated(items);
        } else {
            mgr.itemsUpdated(items);
        }
    }

    /**
     * The channel is recorded before dispatch so that managers built later receive it; this call
     * itself configures only the current tenant's manager.
     */
    public void setEventChannel(UpdateEventChannel eventChannel) {
        this.eventChannel = eventChannel;
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        if (isOwn(mgr)) {
            super.setEventChannel(eventChannel);
        } else {
            mgr.setEventChannel(eventChannel);
        }
    }

    /**
     * Callers of getSharedStateMgr get the current tenant's manager, so version items are read and
     * written through that tenant's state.
     */
    protected SharedItemStateManager getSharedStateMgr() {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getSharedStateMgr() : mgr.getSharedStateMgr();
    }

    /**
     * External changes are applied to the manager of the tenant that is current on the calling
     * thread.
     */
    public void externalUpdate(ChangeLog changes, List<EventState> events, long timestamp, String userData)
            throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        if (isOwn(mgr)) {
            super.externalUpdate(changes, events, timestamp, userData);
        } else {
            mgr.externalUpdate(changes, events, timestamp, userData);
        }
    }

    /**
     * The getters for versions, baselines, activities and histories below all resolve ids against
     * the current tenant's manager only.
     */
    public InternalVersion getVersion(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getVersion(id) : mgr.getVersion(id);
    }

    public InternalBaseline getBaseline(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getBaseline(id) : mgr.getBaseline(id);
    }

    public InternalActivity getActivity(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getActivity(id) : mgr.getActivity(id);
    }

    public InternalVersionHistory getVersionHistory(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getVersionHistory(id) : mgr.getVersionHistory(id);
    }

    public InternalVersionHistory getVersionHistoryOfNode(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getVersionHistoryOfNode(id) : mgr.getVersionHistoryOfNode(id);
    }

    public InternalVersion getHeadVersionOfNode(NodeId id) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getHeadVersionOfNode(id) : mgr.getHeadVersionOfNode(id);
    }

    /**
     * The write lock and the read lock both come from the current tenant's manager, so they guard
     * that tenant's version storage.
     */
    protected VersioningLock.WriteLock acquireWriteLock() {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.acquireWriteLock() : mgr.acquireWriteLock();
    }

    public VersioningLock.ReadLock acquireReadLock() {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.acquireReadLock() : mgr.acquireReadLock();
    }

    public VersionHistoryInfo getVersionHistoryInfoForNode(NodeState node) throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getVersionHistoryInfoForNode(node) : mgr.getVersionHistoryInfoForNode(node);
    }

    /**
     * Finds or creates the node's history in the current tenant's storage, like
     * createVersionHistory above.
     */
    public VersionHistoryInfo getVersionHistory(Session session, NodeState node, NodeId copiedFrom)
            throws RepositoryException {
        TenantInternalVersionManagerImpl mgr = getTenantVersionManager();
        return isOwn(mgr) ? super.getVersionHistory(session, node, copiedFrom)
                          : mgr.getVersionHistory(session, node, copiedFrom);
    }
}
