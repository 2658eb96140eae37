/*
 * Stand-in for Kerberos delegation (com.ralnoro.security.jgss.JGSSDelegation), a sign-in service: instead of
 * a Kerberos service ticket, the token names the delegated credential's principal and the service
 * principal it is meant for ("<principal> <spn>", as SpnegoRealmFilter reads it).
 */
package com.ralnoro.security.jgss;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class JGSSDelegation {

	public static byte[] initSecContext(GSSCredential credential, String spn, boolean requestDelegation) throws GSSException {
		return (credential.getName() + " " + spn).getBytes(StandardCharsets.UTF_8);
	}
}
