/*
 * Gives each tenant its own virtual node type state manager while presenting a single manager to
 * Jackrabbit. The instance built by the repository serves the tenant current at construction; any
 * other tenant, as read from TenantHolder on each call, gets a plain manager created on first use
 * with the same registry, dispatcher and node ids. Every overridden method looks up the current
 * tenant's manager and either runs the inherited behaviour, for the owning tenant, or delegates.
 */
package com.ralnoro.contentserver.core.nodetype;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistry;
import org.apache.jackrabbit.core.nodetype.virtual.VirtualNodeTypeStateManager;
import org.apache.jackrabbit.core.observation.DelegatingObservationDispatcher;
import org.apache.jackrabbit.core.virtual.VirtualItemStateProvider;
import org.apache.jackrabbit.spi.Name;

/**
 * This is the Nodetype state manager that is multi-tenant aware
 */
public class TenantVirtualNodeTypeStateManager extends VirtualNodeTypeStateManager {
	
	/**
	 * Maps tenant id to that tenant's manager; the owning tenant maps to this object itself.
	 */
	private Map<Integer, VirtualNodeTypeStateManager> virtNTMans;
	private NodeTypeRegistry ntReg;
	private DelegatingObservationDispatcher obs;
	private NodeId rootNodeId;
	private NodeId parentId;
	
    public TenantVirtualNodeTypeStateManager(NodeTypeRegistry ntReg,
            DelegatingObservationDispatcher obs, NodeId rootNodeId,
            NodeId parentId) {
		super(ntReg, obs, rootNodeId, parentId);
		this.ntReg = ntReg;
		this.obs = obs;
		this.rootNodeId = rootNodeId;
		this.parentId = parentId;
		this.virtNTMans = new HashMap<Integer, VirtualNodeTypeStateManager>();
		// The constructing tenant is registered as this instance, so its calls take the inherited
		// path instead of building a second manager.
		this.virtNTMans.put(TenantHolder.get().getId(), this);
	}

	@Override
	public synchronized VirtualItemStateProvider getVirtualItemStateProvider() {
		VirtualNodeTypeStateManager virtNTMan = getTenantVirtualNodeTypeStateManager();
		// Only this object is of the tenant subclass, since the map holds only it and plain
		// managers. Calling the override on it again would recurse forever, so super is used for
		// the owning tenant.
		if (virtNTMan instanceof TenantVirtualNodeTypeStateManager) {
			return super.getVirtualItemStateProvider();
		}
		return virtNTMan.getVirtualItemStateProvider();
	}
	
	@Override
	public void nodeTypeRegistered(Name ntName) {
		VirtualNodeTypeStateManager virtNTMan = getTenantVirtualNodeTypeStateManager();
		// Change events reach only the current tenant's manager; other tenants' managers are not
		// updated by this call.
		if (virtNTMan instanceof TenantVirtualNodeTypeStateManager) {
			super.nodeTypeRegistered(ntName);
		} else {
			virtNTMan.nodeTypeRegistered(ntName);
		}
	}
	
	@Override
	public void nodeTypeReRegistered(Name ntName) {
		VirtualNodeTypeStateManager virtNTMan = getTenantVirtualNodeTypeStateManager();
		if (virtNTMan instanceof TenantVirtualNodeTypeStateManager) {
			super.nodeTypeReRegistered(ntName);
		} else {
			virtNTMan.nodeTypeReRegistered(ntName);
		}
	}

	@Override
	public void nodeTypesUnregistered(Collection<Name> names) {
		VirtualNodeTypeStateManager virtNTMan = getTenantVirtualNodeTypeStateManager();
		if (virtNTMan instanceof TenantVirtualNodeTypeStateManager) {
			super.nodeTypesUnregistered(names);
		} else {
			virtNTMan.nodeTypesUnregistered(names);
		}
	}
	
	@Override
	public void setSession(SessionImpl systemSession) {
		VirtualNodeTypeStateManager virtNTMan = getTenantVirtualNodeTypeStateManager();
		if (virtNTMan instanceof TenantVirtualNodeTypeStateManager) {
			super.setSession(systemSession);
		} else {
			virtNTMan.setSession(systemSession);
		}
	}
	
	/**
	 * A tenant with no entry gets a fresh manager, which is added to the map and reused on later
	 * calls. It is removed as a registry listener so it does not receive type change
	 * events.
	 */
	private synchronized VirtualNodeTypeStateManager getTenantVirtualNodeTypeStateManager() {
		// For example, if tenant 1 built this object and tenant 7 calls in, the first call creates
		// and stores a manager for 7, and later calls for 7 get that same one.
		VirtualNodeTypeStateManager ret = this.virtNTMans.get(TenantHolder.get().getId());
		if (ret == null) {
			ret = new VirtualNodeTypeStateManager(this.ntReg, this.obs, this.rootNodeId, this.parentId);
			this.ntReg.removeListener(ret);
			this.virtNTMans.put(TenantHolder.get().getId(), ret);
		}
		
		return ret;
	}
	
}
