/*
 * Carries the standard security manager settings, passed straight to the superclass, plus the
 * PrincipalProviderConfig that SASRepositoryConfigurationParser fills from the PrincipalProvider
 * element; the getter returns that object as given, with no default.
 */
package com.ralnoro.contentserver.core.config;

import org.apache.jackrabbit.core.config.BeanConfig;
import org.apache.jackrabbit.core.config.SecurityManagerConfig;
import org.apache.jackrabbit.core.config.UserManagerConfig;

/**
 * Security manager configuration with the principal provider that SASDefaultSecurityManager
 * builds for each tenant.
 */
public class SASSecurityManagerConfig extends SecurityManagerConfig {

    /**
     * Set once in the constructor; it is never null when the parser builds this class, because the
     * parser creates it only after finding the element.
     */
    private final PrincipalProviderConfig principalProviderConfig;

    public SASSecurityManagerConfig(BeanConfig config, String workspaceName,
                                    BeanConfig workspaceAccessConfig,
                                    UserManagerConfig userManagerConfig,
                                    BeanConfig uidClassConfig,
                                    PrincipalProviderConfig principalProviderConfig) {
        super(config, workspaceName, workspaceAccessConfig, userManagerConfig, uidClassConfig);
        this.principalProviderConfig = principalProviderConfig;
    }

    public PrincipalProviderConfig getPrincipalProviderConfig() {
        return principalProviderConfig;
    }
}
