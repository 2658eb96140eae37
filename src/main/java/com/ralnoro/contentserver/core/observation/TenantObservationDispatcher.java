/*
 * Splits JCR observation by tenant. Each public method looks up the dispatcher for the tenant
 * bound to the calling thread in TenantHolder, then either runs the inherited behaviour or
 * forwards the call to that dispatcher. The tenant active when this instance is built maps to this
 * instance itself. Any other tenant gets a plain ObservationDispatcher, created on its first call
 * and kept for the life of this object, so consumers, queued events and disposal stay separate per
 * tenant.
 */
package com.ralnoro.contentserver.core.observation;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.jackrabbit.core.observation.EventConsumer;
import org.apache.jackrabbit.core.observation.EventStateCollection;
import org.apache.jackrabbit.core.observation.ObservationDispatcher;
import org.apache.jackrabbit.core.state.ChangeLog;

/**
 * Dispatcher that delegates to a separate dispatcher per tenant; the tenant
 * active at construction time is served by this instance itself.
 */
public class TenantObservationDispatcher extends ObservationDispatcher {
	/**
	 * Keyed by tenant id. The only value of this class's own type is this instance, which is why
	 * the instanceof checks below single out the constructing tenant.
	 */
	private Map<Integer, ObservationDispatcher> tenantDispatchers;
	/**
	 * Set once the map exists; getTenantDispatcher checks it before touching the map.
	 */
	private boolean initialized = false;
	
	public TenantObservationDispatcher() {
		super();
		initializeDispatchersCache();
	}
	
	/**
	 * Synchronized and guarded by the null check so the map is created and seeded only once; the
	 * seed entry binds the current thread's tenant to this instance.
	 */
	private synchronized void initializeDispatchersCache() {
		if (this.tenantDispatchers == null) {
			this.tenantDispatchers = new HashMap<Integer, ObservationDispatcher> ();
			this.tenantDispatchers.put(TenantHolder.get().getId(), this);
			initialized = true;
		}
	}
	
	public void dispose() {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		// True only for this instance, so super.dispose() runs for the constructing tenant, while
		// any other tenant disposes only its own delegate and leaves the other entries in the map
		// untouched.
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.dispose();
		} else { 
			dispatcher.dispose();
		}
	}

	public Set<EventConsumer> getAsynchronousConsumers() {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			return super.getAsynchronousConsumers();
		} else { 
			return dispatcher.getAsynchronousConsumers();
		}
	}

	public Set<EventConsumer> getSynchronousConsumers() {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			return super.getSynchronousConsumers();
		} else { 
			return dispatcher.getSynchronousConsumers();
		}
	}
	
	/**
	 * Like the other methods, run picks its target from the tenant bound to the thread that calls
	 * it, so that thread must have the intended tenant in TenantHolder.
	 */
	public void run() {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.run();
		} else {
			dispatcher.run();
		}
	}
	
	public void prepareEvents(EventStateCollection events) {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.prepareEvents(events);
		} else {
			dispatcher.prepareEvents(events);
		}
	}
	
	public void prepareDeleted(EventStateCollection events, ChangeLog changes) {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.prepareDeleted(events, changes);
		} else {
			dispatcher.prepareDeleted(events, changes);
		}
	}
	
	/**
	 * Events go only to consumers that were added while the same tenant was bound, because
	 * addConsumer routes through the same lookup.
	 */
	public void dispatchEvents(EventStateCollection events) {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.dispatchEvents(events);
		} else {
			dispatcher.dispatchEvents(events);
		}
	}
	
	public void delayIfEventQueueOverloaded() {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.delayIfEventQueueOverloaded();
		} else {
			dispatcher.delayIfEventQueueOverloaded();
		}
	}
	
	
	public void addConsumer(EventConsumer consumer) {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.addConsumer(consumer);
		} else {
			dispatcher.addConsumer(consumer);
		}
	}
	
	public void removeConsumer(EventConsumer consumer) {
		ObservationDispatcher dispatcher = getTenantDispatcher();
		if(dispatcher instanceof TenantObservationDispatcher) {
			super.removeConsumer(consumer);
		} else {
			dispatcher.removeConsumer(consumer);
		}
	}
	
	/**
	 * Example: the first call under tenant 7 stores a new ObservationDispatcher under key 7, and
	 * later calls under tenant 7 get that same object.
	 */
	private ObservationDispatcher getTenantDispatcher() {
		ObservationDispatcher ret;
		
		// Fallback for a call made before the map exists; the constructor normally sets it up.
		if(!initialized)
			initializeDispatchersCache();
		
		// The lookup, the null check and the put run under the map's lock, so a new tenant
		// gets exactly one dispatcher.
		synchronized (this.tenantDispatchers) {
			ret = this.tenantDispatchers.get(TenantHolder.get().getId());
			if(ret == null) {
				ret = new ObservationDispatcher();
				this.tenantDispatchers.put(TenantHolder.get().getId(), ret);
			}
		}
		
		return ret;
	}
}
