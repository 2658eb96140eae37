/*
 * Routes the work of a workspace's shared item state manager to a manager chosen by the tenant
 * currently set in TenantHolder. The instance the workspace creates serves the tenant that was
 * current at its construction through its inherited state. For any other tenant it builds, on
 * first use, a plain SharedItemStateManager with the same persistence manager, root id, registry,
 * cache factory, locking and id factory, and gives it the event channel and reference-check
 * setting already made. Setters record their value here first so later managers inherit it; reads,
 * updates and listener calls go to the current tenant's manager.
 */
package com.ralnoro.contentserver.core;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.ReferentialIntegrityException;
import org.apache.jackrabbit.core.cluster.UpdateEventChannel;
import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.NodeIdFactory;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistry;
import org.apache.jackrabbit.core.observation.EventStateCollection;
import org.apache.jackrabbit.core.observation.EventStateCollectionFactory;
import org.apache.jackrabbit.core.persistence.PersistenceManager;
import org.apache.jackrabbit.core.state.ChangeLog;
import org.apache.jackrabbit.core.state.ISMLocking;
import org.apache.jackrabbit.core.state.ItemState;
import org.apache.jackrabbit.core.state.ItemStateCacheFactory;
import org.apache.jackrabbit.core.state.ItemStateException;
import org.apache.jackrabbit.core.state.ItemStateListener;
import org.apache.jackrabbit.core.state.NoSuchItemStateException;
import org.apache.jackrabbit.core.state.NodeReferences;
import org.apache.jackrabbit.core.state.SharedItemStateManager;
import org.apache.jackrabbit.core.state.StaleItemStateException;
import org.apache.jackrabbit.core.virtual.VirtualItemStateProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared item state manager of a workspace that keeps one manager per tenant: the tenant current
 * at construction is served by this instance, every other tenant by a manager of its own, built on
 * first use with the same persistence manager (which keeps the tenants' rows apart), so each
 * tenant has its own root node, cache, virtual providers and listeners.
 */
public class TenantSharedItemStateManager extends SharedItemStateManager {
    private static Logger log = LoggerFactory.getLogger(TenantSharedItemStateManager.class);

    /**
     * Maps tenant id to manager and holds this instance under the construction tenant. It is only
     * read or changed under this instance's monitor.
     */
    private final Map<Integer, SharedItemStateManager> tenantStateMgrs = new HashMap<Integer, SharedItemStateManager>();
    /**
     * Records the providers already added for each tenant, compared by identity; this map is
     * guarded by its own monitor.
     */
    private final Map<Integer, Set<VirtualItemStateProvider>> tenantProviders =
        new HashMap<Integer, Set<VirtualItemStateProvider>>();

    private final PersistenceManager persistMgr;
    private final NodeId rootNodeId;
    private final NodeTypeRegistry ntReg;
    private final boolean usesReferences;
    private final ItemStateCacheFactory cacheFactory;
    /**
     * Not final because setISMLocking replaces it; managers built after that call use the new
     * locking.
     */
    private ISMLocking locking;
    private final NodeIdFactory nodeIdFactory;
    private UpdateEventChannel eventChannel;
    /**
     * Stays null until setCheckReferences is called, so new managers keep their default until
     * then.
     */
    private Boolean checkReferences;

    public TenantSharedItemStateManager(PersistenceManager persistMgr, NodeId rootNodeId,
                                        NodeTypeRegistry ntReg, boolean usesReferences,
                                        ItemStateCacheFactory cacheFactory, ISMLocking locking,
                                        NodeIdFactory nodeIdFactory) throws ItemStateException {
        super(persistMgr, rootNodeId, ntReg, usesReferences, cacheFactory, locking, nodeIdFactory);
        this.persistMgr = persistMgr;
        this.rootNodeId = rootNodeId;
        this.ntReg = ntReg;
        this.usesReferences = usesReferences;
        this.cacheFactory = cacheFactory;
        this.locking = locking;
        this.nodeIdFactory = nodeIdFactory;
        // Put after super returns, so the current tenant is then served by the inherited code
        // through isOwn.
        tenantStateMgrs.put(TenantHolder.get().getId(), this);
    }

    /**
     * The manager of the current tenant; a new one has the settings made on this instance.
     */
    private synchronized SharedItemStateManager getTenantStateManager() {
        // Example: if built while tenant 1 is current, the first call with tenant 3 set creates
        // and stores a new manager for 3, and every later call with 3 reuses it. Tenant 1 always
        // gets this instance.
        SharedItemStateManager ret = tenantStateMgrs.get(TenantHolder.get().getId());
        if (ret == null) {
            try {
                ret = new SharedItemStateManager(persistMgr, rootNodeId, ntReg, usesReferences,
                                                 cacheFactory, locking, nodeIdFactory);
            } catch (ItemStateException e) {
                log.error("Unable to create the item state manager of tenant " + TenantHolder.get().getId(), e);
                // Wrapped as unchecked because callers such as hasItemState cannot throw
                // ItemStateException. Nothing is stored, so the next call for this tenant tries
                // again.
                throw new IllegalStateException(e);
            }
            if (eventChannel != null) {
                ret.setEventChannel(eventChannel);
            }
            if (checkReferences != null) {
                ret.setCheckReferences(checkReferences.booleanValue());
            }
            tenantStateMgrs.put(TenantHolder.get().getId(), ret);
        }
        return ret;
    }

    private boolean isOwn(SharedItemStateManager mgr) {
        // When the chosen manager is this instance, the override must call super; calling the
        // method on this again would re-enter the override and dispatch forever.
        return mgr == this;
    }

    public void setCheckReferences(boolean checkReferences) {
        // Recorded before dispatch so that managers built later start with it; managers already
        // built for other tenants are not changed by this call.
        this.checkReferences = Boolean.valueOf(checkReferences);
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.setCheckReferences(checkReferences);
        } else {
            mgr.setCheckReferences(checkReferences);
        }
    }

    public void setEventChannel(UpdateEventChannel eventChannel) {
        this.eventChannel = eventChannel;
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.setEventChannel(eventChannel);
        } else {
            mgr.setEventChannel(eventChannel);
        }
    }

    public void setISMLocking(ISMLocking ismLocking) {
        this.locking = ismLocking;
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.setISMLocking(ismLocking);
        } else {
            mgr.setISMLocking(ismLocking);
        }
    }

    public ItemState getItemState(ItemId id) throws NoSuchItemStateException, ItemStateException {
        SharedItemStateManager mgr = getTenantStateManager();
        // The same item id, such as the root node id, is read from a different manager for each
        // tenant.
        return isOwn(mgr) ? super.getItemState(id) : mgr.getItemState(id);
    }

    public boolean hasItemState(ItemId id) {
        SharedItemStateManager mgr = getTenantStateManager();
        return isOwn(mgr) ? super.hasItemState(id) : mgr.hasItemState(id);
    }

    public NodeReferences getNodeReferences(NodeId id) throws NoSuchItemStateException, ItemStateException {
        SharedItemStateManager mgr = getTenantStateManager();
        return isOwn(mgr) ? super.getNodeReferences(id) : mgr.getNodeReferences(id);
    }

    public boolean hasNodeReferences(NodeId id) {
        SharedItemStateManager mgr = getTenantStateManager();
        return isOwn(mgr) ? super.hasNodeReferences(id) : mgr.hasNodeReferences(id);
    }

    /**
     * Disposes of the managers of every tenant.
     */
    public synchronized void dispose() {
        // Runs under the same monitor as getTenantStateManager, so no manager is added while the
        // map is walked. This instance is skipped in the loop and disposed last through super.
        for (SharedItemStateManager mgr : tenantStateMgrs.values()) {
            if (!isOwn(mgr)) {
                mgr.dispose();
            }
        }
        super.dispose();
    }

    /**
     * A provider already added for the current tenant is not added again (the repository adds the
     * version and node type providers each time it sets up a tenant).
     */
    public void addVirtualItemStateProvider(VirtualItemStateProvider prov) {
        // Synchronized on the provider map rather than on this, and the lock is released before
        // getTenantStateManager takes this instance's monitor.
        synchronized (tenantProviders) {
            Integer tenantId = TenantHolder.get().getId();
            Set<VirtualItemStateProvider> added = tenantProviders.get(tenantId);
            if (added == null) {
                // An identity set, so two distinct provider objects that are equal are both added;
                // only the very same object counts as a repeat.
                added = Collections.newSetFromMap(new IdentityHashMap<VirtualItemStateProvider, Boolean>());
                tenantProviders.put(tenantId, added);
            }
            if (!added.add(prov)) {
                return;
            }
        }
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.addVirtualItemStateProvider(prov);
        } else {
            mgr.addVirtualItemStateProvider(prov);
        }
    }

    public void update(ChangeLog local, EventStateCollectionFactory factory)
            throws ReferentialIntegrityException, StaleItemStateException, ItemStateException {
        // The change log is applied by the current tenant's manager, so the thread must have the
        // tenant of the changed items set.
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.update(local, factory);
        } else {
            mgr.update(local, factory);
        }
    }

    public void externalUpdate(ChangeLog external, EventStateCollection events) {
        // External changes go to whichever tenant is current on the calling thread.
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.externalUpdate(external, events);
        } else {
            mgr.externalUpdate(external, events);
        }
    }

    public void addListener(ItemStateListener listener) {
        // Listeners are kept per tenant. removeListener must run with the same tenant current as
        // the matching addListener, or it reaches another manager's list.
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.addListener(listener);
        } else {
            mgr.addListener(listener);
        }
    }

    public void removeListener(ItemStateListener listener) {
        SharedItemStateManager mgr = getTenantStateManager();
        if (isOwn(mgr)) {
            super.removeListener(listener);
        } else {
            mgr.removeListener(listener);
        }
    }
}
