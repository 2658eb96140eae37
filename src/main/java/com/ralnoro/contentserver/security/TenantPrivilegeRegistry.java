/*
 * Routes every privilege-registry call to a registry chosen by the tenant id that TenantHolder
 * holds at call time. This instance serves the tenant that was current when it was constructed.
 * Each other tenant gets its own SASPrivilegeRegistry, built lazily from the same namespace
 * registry and file system and given the last event channel set. Each override first resolves the
 * tenant's registry through getTenantRegistry. It then runs the superclass code when that registry
 * is this instance, or forwards the call otherwise. TenantHolder must therefore hold a tenant
 * before construction and before every call.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlException;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.core.cluster.PrivilegeEventChannel;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.security.authorization.PrivilegeBits;
import org.apache.jackrabbit.core.security.authorization.PrivilegeRegistry;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.PrivilegeDefinition;

/**
 * TenantPrivilegeRegistry.java - This class delegates requests to the appropriate
 * PrivilegeRegistry, based on the current tenant id.
 */
public class TenantPrivilegeRegistry extends SASPrivilegeRegistry {

    /**
     * Kept only so that registries for other tenants can be built with the same namespace registry
     * as this one.
     */
    private NamespaceRegistry namespaceRegistry;

    /**
     * Kept only so that registries for other tenants can be built with the same file system as
     * this one.
     */
    private FileSystem fs;

    /**
     * Stays null until setEventChannel runs; registries created after that are given this channel
     * when they are built.
     */
    private PrivilegeEventChannel eventChannel = null;

    // Privilege registries keyed by tenant id.
    private Map<Integer, PrivilegeRegistry> tenantRegistries;

    /**
     * The super call builds this instance's own registry state, which serves the constructing
     * tenant through the map entry below.
     */
    public TenantPrivilegeRegistry(NamespaceRegistry namespaceRegistry, FileSystem fs) throws RepositoryException {
        super(namespaceRegistry, fs);
        this.namespaceRegistry = namespaceRegistry;
        this.fs = fs;
        this.tenantRegistries = new HashMap<Integer, PrivilegeRegistry>();

        // Set the PrivilegeRegistry for the tenant that is current at construction time
        tenantRegistries.put(TenantHolder.get().getId(), this);
    }

    /**
     * Returns the registry of the current tenant, creating a plain SASPrivilegeRegistry on first use.
     * Returns null if that registry cannot be created.
     */
    private synchronized PrivilegeRegistry getTenantRegistry() {
        // The lookup and the insert both read the tenant id again; the map is a plain HashMap, so
        // lookup and insert run under this instance's lock to keep one registry per tenant.
        PrivilegeRegistry ret = tenantRegistries.get(TenantHolder.get().getId());
        // A miss means this tenant has no registry yet; the constructing tenant never misses
        // because the constructor stored this instance under its id.
        if (ret == null) {
            try {
                // Per-tenant registries are plain SASPrivilegeRegistry objects, so only this
                // instance passes the instanceof checks in the overrides.
                ret = new SASPrivilegeRegistry(namespaceRegistry, fs);
                if (eventChannel != null) {
                    ret.setEventChannel(eventChannel);
                }
                // Stored only after construction and channel setup succeed, so a failed build
                // leaves no entry and the next call tries again.
                tenantRegistries.put(TenantHolder.get().getId(), ret);
            } catch (RepositoryException e) {
                // ignore
            }
        }
        return ret;
    }

    @Override
    public void externalRegisteredPrivileges(Collection<PrivilegeDefinition> definitions) throws RepositoryException {

        PrivilegeRegistry pr = getTenantRegistry();
        // Calling pr on this instance would re-enter this override and recurse without end, so the
        // superclass code is run instead.
        if (pr instanceof TenantPrivilegeRegistry) {
            super.externalRegisteredPrivileges(definitions);
        } else {
            pr.externalRegisteredPrivileges(definitions);
        }
    }

    @Override
    public void setEventChannel(PrivilegeEventChannel eventChannel) {
        // Stored before the lookup so that a registry created inside this same call already gets
        // the channel at creation; that registry then receives it a second time below. Registries
        // already built for other tenants keep whatever channel they had.
        this.eventChannel = eventChannel;

        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            super.setEventChannel(eventChannel);
        } else {
            pr.setEventChannel(eventChannel);
        }
    }

    @Override
    public Privilege[] getRegisteredPrivileges() {

        PrivilegeRegistry pr = getTenantRegistry();
        // Same dispatch as above: this instance answers from its superclass state, and any other
        // tenant's registry answers for itself.
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getRegisteredPrivileges();
        } else {
            return pr.getRegisteredPrivileges();
        }
    }

    @Override
    public Privilege getPrivilege(String privilegeName) throws AccessControlException, RepositoryException {

        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getPrivilege(privilegeName);
        } else {
            return pr.getPrivilege(privilegeName);
        }
    }

    @Override
    public Privilege[] getPrivileges(int bits) {
        // The same bits value can map to different privileges per tenant, because each tenant's
        // registry keeps its own definitions.
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getPrivileges(bits);
        } else {
            return pr.getPrivileges(bits);
        }
    }

    @Override
    public void registerDefinition(Name privilegeName, boolean isAbstract, Set<Name> declaredAggregateNames) throws RepositoryException {
        // A definition registered here lands only in the current tenant's registry; other tenants
        // do not see it.
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            super.registerDefinition(privilegeName, isAbstract, declaredAggregateNames);
        } else {
            pr.registerDefinition(privilegeName, isAbstract, declaredAggregateNames);
        }
    }

    @Override
    public PrivilegeDefinition[] getAll() {

        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getAll();
        } else {
            return pr.getAll();
        }
    }

    @Override
    public PrivilegeDefinition get(Name name) {
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.get(name);
        } else {
            return pr.get(name);
        }
    }

    @Override
    public Name[] getNames(PrivilegeBits privilegeBits) {
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getNames(privilegeBits);
        } else {
            return pr.getNames(privilegeBits);
        }
    }

    @Override
    public PrivilegeBits getBits(PrivilegeDefinition... privileges) {
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getBits(privileges);
        } else {
            return pr.getBits(privileges);
        }
    }

    @Override
    public PrivilegeBits getBits(Name... privilegeNames) {
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getBits(privilegeNames);
        } else {
            return pr.getBits(privilegeNames);
        }
    }

    @Override
    public PrivilegeBits getBits(Name privilegeName) {
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            return super.getBits(privilegeName);
        } else {
            return pr.getBits(privilegeName);
        }
    }

    @Override
    public void addListener(Listener listener) {
        // The listener is attached to the current tenant's registry only, so it hears changes for
        // that tenant alone.
        PrivilegeRegistry pr = getTenantRegistry();
        if (pr instanceof TenantPrivilegeRegistry) {
            super.addListener(listener);
        } else {
            pr.addListener(listener);
        }
    }
}
