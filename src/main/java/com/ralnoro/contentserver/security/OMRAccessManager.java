package com.ralnoro.contentserver.security;

import com.ralnoro.services.security.login.OMIServerPrincipal;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Custom AccessManager that specifies privileged SAS users can be defined as System or Admin by the OMR
 */
public class OMRAccessManager extends SASDefaultAccessManager {

	@Override
	protected boolean isSystemOrAdmin(Subject subject) {
		// Checks to see if any of the SAS identities contain a UserClass metadata attribute 
		// value that includes Unrestricted or Trusted.
		if (subject == null) {
			return false;
		} else {
			Set<OMIServerPrincipal> principals = null;
			// A subject with no OMR server principals goes straight to the parent check.
			if (!(principals = subject.getPrincipals(OMIServerPrincipal.class)).isEmpty()) {
				for (OMIServerPrincipal p : principals) {
					// UserClass is a comma-separated list, so a value such as "Normal, Trusted"
					// matches after trimming; the comparison ignores case.
					String[] keywords = p.getUserClass().split(",");
					for (int k = 0; k < keywords.length; k++) {
						String keyword = keywords[k].trim();
						if (keyword.equalsIgnoreCase("Unrestricted") || keyword.equalsIgnoreCase("Trusted")) {
							return true;
						}
					}
				}
			}
		}
		// fall back on default behavior
		return super.isSystemOrAdmin(subject);
	}
}
