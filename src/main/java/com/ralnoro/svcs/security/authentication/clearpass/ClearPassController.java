/*
 * Hands a logged-in user's cached username and password back as a view model. The pair is looked
 * up in a shared map, using keys derived from the "clearpass.key" attribute of the assertion
 * stored on the request. handleRequestInternal reads the assertion and getCredentials resolves the
 * pair. The result is either the success view with userName and credentials, or the failure view
 * with a description.
 */
package com.ralnoro.svcs.security.authentication.clearpass;

import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.Assertion;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Extracts the username/password credentials from within an assertion in the current session. This is for clients who have 
 * already negotiated a ticket granting ticket and service ticket and want to temporarily obtain username/password credentials.
 */
public final class ClearPassController extends AbstractController {
	public static final String USER_NAME_SUFFIX = "user";
	public static final String PASSWORD_SUFFIX = "pass";
	private static final String DEFAULT_SERVICE_FAILURE_VIEW_NAME = "protocol/clearPass/clearPassFailure";
	private static final String DEFAULT_SERVICE_SUCCESS_VIEW_NAME = "protocol/clearPass/clearPassSuccess";
	private static final String MODEL_CLEARPASS = "credentials";
	private static final String MODEL_USER_NAME = "userName";
	private static final String MODEL_FAILURE_DESCRIPTION = "description";
	private String successView = DEFAULT_SERVICE_SUCCESS_VIEW_NAME;
	private String failureView = DEFAULT_SERVICE_FAILURE_VIEW_NAME;
	/**
	 * The map comes from the constructor and may be shared. Lookups synchronize on this same
	 * instance, so writers that also lock on it keep the username and password entries consistent
	 * with each other.
	 */
	private final Map<String, String> credentialsCache;

	public ClearPassController(Map<String, String> credentialsCache) {
		this.credentialsCache = credentialsCache;
	}

	@Override
	public ModelAndView handleRequestInternal(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		// The assertion is taken from a request attribute, so earlier processing must have placed
		// it there; without it the failure view reports that no authentication information was
		// provided.
		final Assertion assertion = (Assertion) request
				.getAttribute("_const_cas_assertion_");

		if (assertion != null) {
			String credentials[] = getCredentials(assertion);

			// getCredentials yields either both cached values or two empty strings, so this check
			// catches the not-found case; a cached pair whose entries are both empty is treated
			// the same way.
			if (credentials[0].isEmpty() && credentials[1].isEmpty()) {
				return returnError("No credentials available.");
			}

			Map<String, String> modelMap = new HashMap<>();
			modelMap.put(MODEL_USER_NAME, credentials[0]);
			modelMap.put(MODEL_CLEARPASS, credentials[1]);

			return new ModelAndView(this.successView, modelMap);
		}

		return returnError("No authentication information provided.");
	}

	protected ModelAndView returnError(final String description) {
		ModelAndView mv = new ModelAndView(this.failureView);
		mv.addObject(MODEL_FAILURE_DESCRIPTION, description);
		return mv;
	}

	public void setSuccessView(final String successView) {
		this.successView = successView;
	}

	public void setFailureView(final String failureView) {
		this.failureView = failureView;
	}

	/**
	 * Returns {userName, password}, and only when both entries are in the cache. A missing or
	 * blank key attribute, or either entry being absent, gives {"", ""} rather than null, so
	 * callers can index the array directly.
	 */
	protected String[] getCredentials(final Assertion assertion) {
		String clearPassKey = (String) assertion.getPrincipal().getAttributes().get("clearpass.key");

		if (StringUtils.hasText(clearPassKey)) {
			String userNameKey = ClearPassHelper.createUserNameKey(clearPassKey);
			String passwordKey = ClearPassHelper.createPasswordKey(clearPassKey);
			// Both reads happen under one lock so the two values come from the same cache state.
			synchronized (credentialsCache) {
				String userName = credentialsCache.get(userNameKey);
				String password = credentialsCache.get(passwordKey);

				if ((userName != null) && (password != null)) {
					return new String[] { userName, password };
				}
			}
		}

		return new String[] { "", "" };
	}
}
