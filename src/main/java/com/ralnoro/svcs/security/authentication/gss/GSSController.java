/*
 * Exposes a POST /gss endpoint. It looks up a delegated GSS credential cached under a username and
 * uses it to start a security context for the HTTP service principal of the host the request was
 * addressed to. The initial token is returned Base64-encoded. Every failure, including a missing
 * credential, gives 400 with no body. getCallbackUrl builds the per-user URL that
 * GSSCredentialCachingFilter stores beside the credential.
 */
package com.ralnoro.svcs.security.authentication.gss;

import com.gemstone.gemfire.cache.Region;
import com.ralnoro.security.jgss.ApplicationContextProvider;
import com.ralnoro.security.jgss.JGSSDelegation;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class GSSController {
	private static final Logger LOGGER = Logger.getLogger(GSSController.class);
	/**
	 * Fetched lazily on the first request instead of at construction.
	 */
	private Region<String, GSSCredential> localRegion = null;;

	@RequestMapping(value = "/gss", method = RequestMethod.POST , consumes = {"application/x-www-form-urlencoded", "text/plain"})
	public ResponseEntity<String> gss(@RequestParam String username, HttpServletRequest request) {
		try {
			if (localRegion == null) {
				localRegion = ApplicationContextProvider.getGemfireLocalRegion();
			}
			GSSCredential delegCred = localRegion.get(username);
			if (delegCred == null) {
				LOGGER.error("No credentials for '" + username + "'");
				return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
			}
			LOGGER.debug("Got credential for '" + username + "'");
			// A request sent to server name a.b gives the SPN "HTTP/a.b".
			String spn = "HTTP/" + request.getServerName();
			LOGGER.debug("Using SPN: " + spn);
			try {
				byte[] token = JGSSDelegation.initSecContext(delegCred, spn, false);
				LOGGER.debug("Returning token (" + token.length + " bytes) for user '" + delegCred.getName().toString() + "'");
				return new ResponseEntity<String>(new String(Base64.encodeBase64(token)), HttpStatus.OK);
			}
			catch (Exception e) {
				// Only the SPN is logged, not the exception; the outer catch handles region lookup
				// and any other error.
				LOGGER.warn("Unable to create token for '" + spn + "'");
				return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
			}
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
		}
	}
	
	public static URL getCallbackUrl(HttpServletRequest request, String username) {
		String urlString = "http" + (request.isSecure()?"s":"") + "://" + request.getLocalName() + ":" + request.getLocalPort() + request.getContextPath()
				+ "/v1/gss/?username=" + username;
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Invalid URL: " + urlString, e);
		}
	}
}
