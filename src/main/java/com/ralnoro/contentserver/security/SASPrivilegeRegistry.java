package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.db.util.TenantUtils;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.security.authorization.PrivilegeRegistry;

/**
 * Privilege registry of one tenant: the custom privileges the tenant registers are kept in its own
 * folder (<code>/tenants/&lt;tenant id&gt;</code>) of the repository file system.
 */
public class SASPrivilegeRegistry extends PrivilegeRegistry {

    /**
     * The superclass receives only the file system that TenantUtils.tenantFileSystem derives from
     * fs, never fs itself.
     */
    public SASPrivilegeRegistry(NamespaceRegistry namespaceRegistry, FileSystem fs) throws RepositoryException {
        super(namespaceRegistry, TenantUtils.tenantFileSystem(fs));
    }

}
