package com.ralnoro.svcs.security.authentication.clearpass.helper;

import com.ralnoro.svcs.security.authentication.clearpass.ClearPassController;

/**
 * Keys under which the credentials cache holds the user name and password of a ClearPass key.
 */
public final class ClearPassHelper {
	private ClearPassHelper() {
	}

	/**
	 * Key "abc" gives "abc.user", and the password key is "abc.pass". Both must match the keys the
	 * cache was filled with.
	 */
	public static String createUserNameKey(String clearPassKey) {
		return clearPassKey + "." + ClearPassController.USER_NAME_SUFFIX;
	}

	public static String createPasswordKey(String clearPassKey) {
		return clearPassKey + "." + ClearPassController.PASSWORD_SUFFIX;
	}
}
