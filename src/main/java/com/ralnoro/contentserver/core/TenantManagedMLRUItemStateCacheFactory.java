package com.ralnoro.contentserver.core;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.jackrabbit.core.cache.CacheManager;
import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.state.ItemState;
import org.apache.jackrabbit.core.state.ItemStateCache;
import org.apache.jackrabbit.core.state.ManagedMLRUItemStateCacheFactory;

/**
 * Item state cache factory whose caches keep one managed cache per tenant: node ids repeat from
 * tenant to tenant (the root node, the system nodes), so a state is only found again by the
 * tenant that cached it.
 */
public class TenantManagedMLRUItemStateCacheFactory extends ManagedMLRUItemStateCacheFactory {

    public TenantManagedMLRUItemStateCacheFactory(CacheManager cacheMgr) {
        super(cacheMgr);
    }

    /**
     * Each cache handed out is a wrapper. The real caches come from newTenantCache, one per
     * tenant.
     */
    public ItemStateCache newItemStateCache() {
        return new TenantItemStateCache();
    }

    /**
     * Calls the superclass factory, so every tenant cache is one of its managed caches.
     */
    private ItemStateCache newTenantCache() {
        return super.newItemStateCache();
    }

    /**
     * Hands each call to the cache of the current tenant, created on first use.
     */
    private class TenantItemStateCache implements ItemStateCache {
        private final Map<Integer, ItemStateCache> caches = new HashMap<Integer, ItemStateCache>();

        /**
         * The wrapper is locked only for the lookup; the call on the tenant cache runs outside
         * that lock.
         */
        private synchronized ItemStateCache getTenantCache() {
            Integer tenantId = TenantHolder.get().getId();
            ItemStateCache cache = caches.get(tenantId);
            if (cache == null) {
                cache = newTenantCache();
                caches.put(tenantId, cache);
            }
            return cache;
        }

        public boolean isCached(ItemId id) {
            return getTenantCache().isCached(id);
        }

        public ItemState retrieve(ItemId id) {
            return getTenantCache().retrieve(id);
        }

        public ItemState[] retrieveAll() {
            return getTenantCache().retrieveAll();
        }

        public void cache(ItemState state) {
            getTenantCache().cache(state);
        }

        public void evict(ItemId id) {
            getTenantCache().evict(id);
        }

        /**
         * Clears only the current tenant's cache; the other tenants keep their states.
         */
        public void evictAll() {
            getTenantCache().evictAll();
        }

        public boolean isEmpty() {
            return getTenantCache().isEmpty();
        }

        /**
         * Disposes the caches of every tenant, not just the current one.
         */
        public synchronized void dispose() {
            for (ItemStateCache cache : caches.values()) {
                cache.dispose();
            }
            caches.clear();
        }
    }
}
