package com.ralnoro.contentserver.security;

import com.ralnoro.framework.commons.holders.TenantHolder;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.fs.BasedFileSystem;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.security.authorization.PrivilegeRegistry;

/**
 * Privilege registry of one tenant: the custom privileges the tenant registers are kept in its own
 * folder (<code>/tenants/&lt;tenant id&gt;</code>) of the repository file system.
 */
public class SASPrivilegeRegistry extends PrivilegeRegistry {

    public SASPrivilegeRegistry(NamespaceRegistry namespaceRegistry, FileSystem fs) throws RepositoryException {
        super(namespaceRegistry, tenantFileSystem(fs));
    }

    /**
     * The folder of the current tenant in the given file system.
     */
    public static FileSystem tenantFileSystem(FileSystem fs) {
        return new BasedFileSystem(fs, "/tenants/" + TenantHolder.get().getId());
    }
}
