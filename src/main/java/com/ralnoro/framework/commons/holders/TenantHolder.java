package com.ralnoro.framework.commons.holders;

import com.ralnoro.framework.commons.TenantIdentifier;

/**
 * Holds the tenant of the current thread. Threads started by a thread inherit its tenant (the
 * repository's observation thread runs for the tenant that started it). When no tenant is set,
 * the default tenant is returned.
 */
public class TenantHolder {
    public static final TenantIdentifier DEFAULT_TENANT = new TenantIdentifier(0, "Server");

    /**
     * A child thread copies the value when it is created. Later changes in the parent are not seen
     * by the child.
     */
    private static final InheritableThreadLocal<TenantIdentifier> holder =
        new InheritableThreadLocal<TenantIdentifier>();

    public static TenantIdentifier get() {
        TenantIdentifier tenant = holder.get();
        // Never returns null. A thread with no tenant, after clear or after set(null), gets id 0,
        // "Server".
        return tenant != null ? tenant : DEFAULT_TENANT;
    }

    public static void set(TenantIdentifier tenant) {
        holder.set(tenant);
    }

    public static void clear() {
        holder.remove();
    }
}
