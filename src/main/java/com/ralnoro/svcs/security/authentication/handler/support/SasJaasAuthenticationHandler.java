package com.ralnoro.svcs.security.authentication.handler.support;

import java.util.regex.Pattern;

/**
 * JAAS authentication support.
 */
public class SasJaasAuthenticationHandler {
	/**
	 * Splits an identity into its parts, which are joined by "$$#$$".
	 */
	public static String[] splitIdentity(String identity) {
		// The separator is quoted because $ is a regex metacharacter. Trailing empty parts are
		// dropped.
		return identity.split(Pattern.quote("$$#$$"));
	}
}
