/*
 * Stand-in for the servlet container's SPNEGO authenticator and Kerberos realm (a sign-in service): a request
 * with "Authorization: Negotiate <token>" is taken as signed in by the principal the token names (Base64 of
 * "user@REALM", optionally followed by " <spn>" as JGSSDelegation writes it). The remote user is the name
 * without the realm, and the request attribute org.apache.catalina.realm.GSS_CREDENTIAL holds the principal's
 * delegated credential, as the container's realm gives them. A token without a Kerberos name gets 401.
 */
package com.ralnoro.svcs.authentication.vfabrictcsvr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SpnegoRealmFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith("Negotiate ")) {
			chain.doFilter(request, response);
			return;
		}
		// The token is only decoded, never checked against Kerberos, so any name it carries signs
		// in. The container's SPNEGO authenticator accepts only a token it can validate with its
		// keytab.
		String principal = new String(Base64.getDecoder().decode(header.substring(10).trim()), StandardCharsets.UTF_8).trim().split(" ")[0];
		GSSCredential credential;
		try {
			credential = new DelegatedCredential(GSSManager.getInstance().createName(principal, GSSName.NT_USER_NAME));
		} catch (GSSException e) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			return;
		}
		final String remoteUser = principal.split("@")[0];
		request.setAttribute("org.apache.catalina.realm.GSS_CREDENTIAL", credential);
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteUser() {
				return remoteUser;
			}
		}, response);
	}

	/** The delegated credential of a principal: a name only, with no Kerberos ticket behind it. */
	static class DelegatedCredential implements GSSCredential {
		private final GSSName name;

		DelegatedCredential(GSSName name) {
			this.name = name;
		}

		public void dispose() {
		}

		public GSSName getName() {
			return name;
		}

		public GSSName getName(Oid mech) {
			return name;
		}

		public int getRemainingLifetime() {
			return INDEFINITE_LIFETIME;
		}

		public int getRemainingInitLifetime(Oid mech) {
			return INDEFINITE_LIFETIME;
		}

		public int getRemainingAcceptLifetime(Oid mech) {
			return 0;
		}

		public int getUsage() {
			return INITIATE_ONLY;
		}

		public int getUsage(Oid mech) {
			return INITIATE_ONLY;
		}

		public Oid[] getMechs() {
			return new Oid[0];
		}

		public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
			throw new GSSException(GSSException.UNAVAILABLE);
		}
	}
}
