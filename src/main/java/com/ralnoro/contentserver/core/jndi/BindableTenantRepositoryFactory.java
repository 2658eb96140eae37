/*
 * Makes Jackrabbit's bindable repository factory build BindableTenantRepository instances, so
 * every reference this factory resolves yields the tenant-aware repository type.
 */
package com.ralnoro.contentserver.core.jndi;

import javax.jcr.RepositoryException;
import javax.naming.Reference;

import org.apache.jackrabbit.core.jndi.BindableRepository;
import org.apache.jackrabbit.core.jndi.BindableRepositoryFactory;

public class BindableTenantRepositoryFactory extends BindableRepositoryFactory {

	@Override
    protected BindableRepository newBindableRepository(final Reference reference) throws RepositoryException {
        return new BindableTenantRepository(reference);
    }

}
