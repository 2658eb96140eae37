/*
 * Creates the JNDI-bound repository as a multi-tenant repository. The reference's configuration
 * file path and home directory are read as strings, parsed with SASRepositoryConfigurationParser,
 * and the resulting config is passed to TenantRepositoryImpl.create.
 */
package com.ralnoro.contentserver.core.jndi;

import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.contentserver.core.config.SASRepositoryConfigurationParser;

import javax.jcr.RepositoryException;
import javax.naming.Reference;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.jndi.BindableRepository;

/**
 * Bindable repository whose underlying repository is the multi-tenant TenantRepositoryImpl, built
 * from the configuration file and home directory of the reference.
 */
public class BindableTenantRepository extends BindableRepository {
	private static final long serialVersionUID = 1L;

	public BindableTenantRepository(Reference reference) throws RepositoryException {
		super(reference);
	}

	@Override
	protected JackrabbitRepository createRepository() throws RepositoryException {
		Reference reference = getReference();
		// Both addresses must be present in the reference, because Reference.get returns null for
		// a missing one and the call then fails before any parsing.
		RepositoryConfig config = SASRepositoryConfigurationParser.create(
				reference.get(CONFIGFILEPATH_ADDRTYPE).getContent().toString(),
				reference.get(REPHOMEDIR_ADDRTYPE).getContent().toString());
		return TenantRepositoryImpl.create(config);
	}
}
