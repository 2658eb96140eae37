/*
 * Caches the delegated GSS credential that the servlet container attaches to a request. For a
 * request carrying it, the filter resolves a key: the first OMIServerPrincipal name of the user's
 * subject, else the remote user. It stores the credential in the local region under that key and a
 * callback URL in the second region under the same key. init must run before doFilter because both
 * regions are fetched there. The request always continues down the chain, cached or not.
 */
package com.ralnoro.svcs.security.authentication.gss;

import com.gemstone.gemfire.cache.Region;
import com.ralnoro.framework.commons.holders.RemoteUserHolder;
import com.ralnoro.security.jgss.ApplicationContextProvider;
import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.svcs.authentication.vfabrictcsvr.VfabricTCSvrSubjectProvider;

import java.io.IOException;
import java.net.URL;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * Servlet filter implementation class GSSCredentialCachingFilter
 */
public class GSSCredentialCachingFilter implements Filter{
	private FilterConfig filterConfig = null;

	private static final Logger _logger = Logger.getLogger(GSSCredentialCachingFilter.class);

	private Region<String, GSSCredential> localRegion;
	private Region<String, URL> replicatedRegion;

	@Override
	public void destroy() {
		
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		localRegion = ApplicationContextProvider.getGemfireLocalRegion();
		replicatedRegion = ApplicationContextProvider.getGemfireRegion();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		String remoteUser = ((HttpServletRequest)request).getRemoteUser();

		// This is the request attribute Tomcat's realm uses for a delegated credential; when it is
		// absent nothing is cached.
		GSSCredential delegCred = (GSSCredential)request.getAttribute("org.apache.catalina.realm.GSS_CREDENTIAL");

		if (delegCred != null) {
			_logger.info("Received credentials for '" + remoteUser + "'");
			// Have the OMI username available to use with the callback.
			String username = getUsername(remoteUser);
			// A key of "unknown", whether it came from the principal name or the remote user, is
			// never cached.
			if (username.equals("unknown")) {
				_logger.warn("OMI principal is unknown for '" + remoteUser + "', credentials will not be cached");
			}
			else {
				localRegion.put(username, delegCred);
				_logger.debug("Cached credential for '" + remoteUser + "' with key '" + username + "'");
				try {
					// The lifetime is only logged; failing to read it does not stop caching or URL
					// publication.
					int lifetime = delegCred.getRemainingLifetime();
					_logger.debug("Credentials from '" + remoteUser + "' have remaining lifetime of " + lifetime + " secs");
				} catch (GSSException e) {
					_logger.warn("Could not get remaining lifetime from credentials of '" + remoteUser + "'", e);
				}
				// The same key now maps to both the credential and the URL of the GSSController
				// endpoint that can turn it into a token.
				URL callbackUrl = GSSController.getCallbackUrl((HttpServletRequest)request, username);
				replicatedRegion.put(username, callbackUrl);
				_logger.debug("Put username '" + username + "' into cache with URL " + callbackUrl);
			}
		}

		filterChain.doFilter(request, response);
	}
	
	/**
	 * Returns the name of the first OMIServerPrincipal in the subject's principals, or remoteUser
	 * itself when the subject is null or contains none. RemoteUserHolder is set to the remote user
	 * before the provider is asked for the subject, and it is not cleared here.
	 */
	private String getUsername(String remoteUser) {
		RemoteUserHolder.set(remoteUser);
		VfabricTCSvrSubjectProvider subjectProvider = new VfabricTCSvrSubjectProvider();
		Subject subject = subjectProvider.getSubject();

		if(subject!=null) {
			for(Principal p : subject.getPrincipals()) {
				// Use the first OMI server principal found.
				if (p instanceof OMIServerPrincipal) {
					_logger.debug("Using OMIServerPrincipal '" + p.getName() + "'");
					return p.getName();
				}
			}
		}
		_logger.debug("Could not find OMIServerPrincipal, reverting to remote user '" + remoteUser + "'");
		return remoteUser;
	}
}
