/*
 * Routes every observation call to an ObservationDispatcher chosen by the tenant id read from
 * TenantHolder at the moment of the call, so each tenant has its own consumers and event flow. The
 * tenant current at construction is served by this object's inherited state. Every other tenant
 * gets a plain ObservationDispatcher, created lazily and cached in a map that is shared across
 * threads under this object's monitor. Each public override looks up the tenant's dispatcher and
 * either runs the superclass code or forwards the call to it.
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
 * ObservationDispatcher implementation for multi-tenancy. Delegates each call
 * to the dispatcher of the current tenant, creating one on first use.
 *
 */
public class TenantObservationDispatcher extends ObservationDispatcher
{
    /**
     * Tenant id to dispatcher. The one entry that points at this instance marks the tenant handled
     * by the superclass implementation. The map is only read or written inside the two
     * synchronized methods.
     */
    private Map<Integer, ObservationDispatcher> tenantDispatchers;

    /**
     * A tenant must already be set in TenantHolder here, because its id becomes the key for this
     * instance.
     */
    public TenantObservationDispatcher()
    {
        initializeDispatchersCache();
    }

    /**
     * The null test keeps a repeated call from replacing a map that already holds tenant entries.
     */
    private synchronized void initializeDispatchersCache()
    {
        if (tenantDispatchers == null)
        {
            tenantDispatchers = new HashMap<Integer, ObservationDispatcher>();
            tenantDispatchers.put(new Integer(TenantHolder.get().getId()), this);
        }
    }

    /**
     * Only the current tenant's dispatcher is disposed; other tenants' dispatchers stay in the map
     * and keep running. The instanceof branch used here and in every method below calls super
     * rather than dispatcher.dispose(), because for this instance that call would re-enter this
     * override and recurse without end.
     */
    public void dispose()
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.dispose();       
        }
        else
        {
            dispatcher.dispose();
        }
    }

    public Set<EventConsumer> getAsynchronousConsumers()
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            return super.getAsynchronousConsumers();        
        }
        else
        {
            return dispatcher.getAsynchronousConsumers();
        }
    }

    public Set<EventConsumer> getSynchronousConsumers()
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            return super.getSynchronousConsumers();        
        }
        else
        {
            return dispatcher.getSynchronousConsumers();
        }
    }

    /**
     * The tenant is taken from whichever thread executes run, so that thread's TenantHolder
     * decides which dispatcher runs.
     */
    public void run()
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.run();        
        }
        else
        {
            dispatcher.run();
        }
    }

    public void prepareEvents(EventStateCollection events)
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.prepareEvents(events);        
        }
        else
        {
            dispatcher.prepareEvents(events);
        }
    }

    public void prepareDeleted(EventStateCollection events, ChangeLog changes)
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.prepareDeleted(events, changes);        
        }
        else
        {
            dispatcher.prepareDeleted(events, changes);
        }
    }

    public void dispatchEvents(EventStateCollection events)
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.dispatchEvents(events);        
        }
        else
        {
            dispatcher.dispatchEvents(events);
        }
    }

    public void delayIfEventQueueOverloaded()
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.delayIfEventQueueOverloaded();        
        }
        else
        {
            dispatcher.delayIfEventQueueOverloaded();
        }
    }

    /**
     * A consumer added under tenant A sits only in A's dispatcher, so events dispatched while
     * tenant B is current never reach it.
     */
    public void addConsumer(EventConsumer consumer)
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.addConsumer(consumer);        
        }
        else
        {
            dispatcher.addConsumer(consumer);
        }
    }

    public void removeConsumer(EventConsumer consumer)
    {
        ObservationDispatcher dispatcher = getTenantDispatcher();
        if (dispatcher instanceof TenantObservationDispatcher)
        {
            super.removeConsumer(consumer);        
        }
        else
        {
            dispatcher.removeConsumer(consumer);
        }
    }

    /**
     * Looks up the current tenant's id and creates a dispatcher the first time that id is seen.
     * For example, the first call under tenant 7 stores a new dispatcher under key 7, and later
     * calls under 7 return that same object. Tenants with equal ids share one dispatcher.
     */
    private synchronized ObservationDispatcher getTenantDispatcher()
    {
        // Covers a call that arrives before the constructor body has filled the field, which Java
        // leaves null until then.
        if (tenantDispatchers == null)
        {
            initializeDispatchersCache();
        }
        ObservationDispatcher ret = tenantDispatchers.get(new Integer(TenantHolder.get().getId()));
        if (ret == null)
        {
            // A plain ObservationDispatcher fails the instanceof test in the callers, so calls for
            // this tenant are forwarded to it.
            ret = new ObservationDispatcher();
            tenantDispatchers.put(new Integer(TenantHolder.get().getId()), ret);
        }
        return ret;
    }
}
