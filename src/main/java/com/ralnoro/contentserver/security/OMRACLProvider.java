package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.commons.SpecialNameChars;
import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.security.login.PFSGroupPrincipal;
import com.ralnoro.services.security.login.PFSRolePrincipal;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;

/**
 * <p>Specific SAS CAR ACLProvider implementation that has the same functionality as the parent class {@link SASACLProvider}
 * but also maps the SAS OMR identities to their JCR principals.
 */
public class OMRACLProvider extends SASACLProvider {

	/**
	 * Maps an OMR principal to its JCR principal. It is filled only on a successful lookup, so
	 * names with no authorizable are queried again on every call.
	 */
	private Map<Principal, Principal> jcrPrincipalsCache;
	
	@Override
	@SuppressWarnings("unchecked")
	public void init(Session systemSession, Map configuration) throws RepositoryException {

		super.init(systemSession, configuration);
		// The cache is created only here, so convertToJCRPrincipals must not run before init.
		this.jcrPrincipalsCache = new HashMap<Principal, Principal>();
	}

	@Override
	public Set<Principal> convertToJCRPrincipals(Set<Principal> omrPrincipals) throws RepositoryException {

		Set<Principal> jcrPrincipals = super.convertToJCRPrincipals(omrPrincipals);
		for (Principal principal : omrPrincipals) {
			// Only named OMR server, group and role principals are mapped; null or empty names and
			// other principal types keep whatever the parent conversion produced.
			if (((principal.getName() != null) && !principal.getName().equals(""))
				 && ((principal instanceof OMIServerPrincipal) ||
					 (principal instanceof PFSGroupPrincipal) ||
					 (principal instanceof PFSRolePrincipal))) {
				Principal jcrPrincipal = jcrPrincipalsCache.get(principal);
				if (jcrPrincipal != null) {
					jcrPrincipals.add(jcrPrincipal);
				} else {
					// we don't have an association in the cache, so lets query storage
					Authorizable auth = super.session.getUserManager().getAuthorizable(SpecialNameChars.encode(principal.getName()));
					if (auth != null) {
						jcrPrincipals.add(auth.getPrincipal());
						jcrPrincipalsCache.put(principal, auth.getPrincipal());
					}
				}
			}
		}
		return jcrPrincipals;
	}
}
