/*
 * Stand-in for the metadata server's JAAS login module (com.ralnoro.services.security.login):
 * checks a user name and password (NameCallback, PasswordCallback) against the Persons of the
 * in-memory metadata store (their Password, or a Login's UserID and Password) and gives the
 * subject an OMIServerPrincipal with the Person's UserClass, plus a PFSGroupPrincipal for each
 * group and a PFSRolePrincipal for each role (IdentityGroup with GroupType="ROLE") the Person
 * belongs to, directly or through other groups (association IdentityGroups).
 */
package com.ralnoro.services.security.login;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdRepository;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class OMILoginModule implements LoginModule {

	private Subject subject;
	private CallbackHandler callbackHandler;
	private CMetadata person;
	private final Set<Principal> principals = new LinkedHashSet<Principal>();

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	public boolean login() throws LoginException {
		if (callbackHandler == null) {
			throw new LoginException("No callback handler");
		}
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			callbackHandler.handle(new Callback[] {name, password});
		} catch (Exception e) {
			LoginException le = new LoginException("Unable to read the credentials");
			le.initCause(e);
			throw le;
		}
		String pw = password.getPassword() == null ? null : new String(password.getPassword());
		person = MdRepository.getInstance().authenticate(name.getName(), pw);
		if (person == null) {
			throw new FailedLoginException("Invalid user name or password: " + name.getName());
		}
		return true;
	}

	public boolean commit() throws LoginException {
		if (person == null) {
			return false;
		}
		principals.add(new OMIServerPrincipal(person.getName(), person.getAttribute("UserClass")));
		addGroups(person, new HashSet<CMetadata>());
		subject.getPrincipals().addAll(principals);
		return true;
	}

	private void addGroups(CMetadata identity, Set<CMetadata> seen) {
		for (CMetadata group : new ArrayList<CMetadata>(identity.getAssociation("IdentityGroups"))) {
			if (seen.add(group)) {
				if ("ROLE".equalsIgnoreCase(group.getAttribute("GroupType"))) {
					principals.add(new PFSRolePrincipal(group.getName()));
				} else {
					principals.add(new PFSGroupPrincipal(group.getName()));
				}
				addGroups(group, seen);
			}
		}
	}

	public boolean abort() throws LoginException {
		return logout();
	}

	public boolean logout() throws LoginException {
		if (subject != null && !subject.isReadOnly()) {
			subject.getPrincipals().removeAll(principals);
		}
		principals.clear();
		person = null;
		return true;
	}
}
