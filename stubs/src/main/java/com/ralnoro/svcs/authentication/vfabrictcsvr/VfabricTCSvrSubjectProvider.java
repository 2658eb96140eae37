/*
 * Stand-in for the tc Server JAAS subject provider (a sign-in service): the Subject of the remote user in
 * RemoteUserHolder carries an OMIServerPrincipal when the metadata server stand-in knows a Person of that
 * name; otherwise there is no Subject.
 */
package com.ralnoro.svcs.authentication.vfabrictcsvr;

import com.ralnoro.framework.commons.holders.RemoteUserHolder;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.services.security.login.OMIServerPrincipal;

import javax.security.auth.Subject;

public class VfabricTCSvrSubjectProvider {

	public Subject getSubject() {
		String user = RemoteUserHolder.get();
		CMetadata person = user == null ? null : MdRepository.getInstance().findPerson(user);
		if (person == null) {
			return null;
		}
		Subject subject = new Subject();
		subject.getPrincipals().add(new OMIServerPrincipal(person.getName(), person.getAttribute("UserClass")));
		return subject;
	}
}
