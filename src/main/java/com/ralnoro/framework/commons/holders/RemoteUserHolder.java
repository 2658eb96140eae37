package com.ralnoro.framework.commons.holders;

/**
 * Holds the remote user of the request the current thread serves.
 */
public final class RemoteUserHolder {
	/**
	 * This is a plain ThreadLocal, so unlike the tenant it is not passed to child threads. get
	 * returns null until set.
	 */
	private static final ThreadLocal<String> remoteUser = new ThreadLocal<String>();

	private RemoteUserHolder() {
	}

	public static void set(String user) {
		remoteUser.set(user);
	}

	public static String get() {
		return remoteUser.get();
	}
}
