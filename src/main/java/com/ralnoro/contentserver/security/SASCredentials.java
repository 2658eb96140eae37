package com.ralnoro.contentserver.security;

import javax.jcr.Credentials;
import javax.jcr.SimpleCredentials;

/**
 * User name and password for the repository of one tenant; TenantRepositoryImpl switches to the
 * tenant and logs in with the simple credentials.
 */
public class SASCredentials implements Credentials {
    private static final long serialVersionUID = 1L;

    /**
     * The tenant number travels beside the JCR credentials and is not part of SimpleCredentials,
     * so only code that knows this class can read it.
     */
    private final int tenant;
    private final SimpleCredentials simpleCredentials;

    public SASCredentials(int tenant, String userId, char[] password) {
        this.tenant = tenant;
        this.simpleCredentials = new SimpleCredentials(userId, password);
    }

    public int getTenant() {
        return tenant;
    }

    public SimpleCredentials getSimpleCredentials() {
        return simpleCredentials;
    }
}
