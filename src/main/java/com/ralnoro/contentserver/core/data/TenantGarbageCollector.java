package com.ralnoro.contentserver.core.data;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.Set;
import java.util.TreeSet;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.data.DataStore;
import org.apache.jackrabbit.core.gc.GarbageCollector;
import org.apache.jackrabbit.core.persistence.IterablePersistenceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data store garbage collector of the tenant repository. The persistence managers and sessions it
 * scans serve the current tenant, so {@link #mark()} marks the binaries of the current tenant;
 * the data store is shared, so the caller marks every tenant (setting it in TenantHolder) before
 * the sweep deletes what no tenant marked.
 */
public class TenantGarbageCollector extends GarbageCollector {
    private static Logger log = LoggerFactory.getLogger(TenantGarbageCollector.class);

    /**
     * Used only for the sweep log. TreeSet lists each tenant once in ascending order, however
     * often mark runs for it.
     */
    private final Set<Integer> markedTenants = new TreeSet<Integer>();

    public TenantGarbageCollector(RepositoryContext context, DataStore dataStore,
                                  IterablePersistenceManager[] list, Session[] sessionList) {
        super(context, dataStore, list, toSessionImpls(sessionList));
    }

    /**
     * Every session must be a SessionImpl, or the cast throws ClassCastException. Null entries
     * stay null.
     */
    private static SessionImpl[] toSessionImpls(Session[] sessions) {
        SessionImpl[] ret = new SessionImpl[sessions.length];
        for (int i = 0; i < sessions.length; i++) {
            ret[i] = (SessionImpl) sessions[i];
        }
        return ret;
    }

    public void mark() throws RepositoryException {
        super.mark();
        // Recorded only after super.mark() succeeds, so a tenant whose mark threw is not listed.
        // TenantHolder must hold a tenant.
        markedTenants.add(TenantHolder.get().getId());
    }

    public int sweep() throws RepositoryException {
        // The sweep covers the whole shared data store, so every tenant must already be marked.
        log.info("Deleting the binaries not used by tenants " + markedTenants);
        return super.sweep();
    }
}
