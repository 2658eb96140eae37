package com.ralnoro.contentserver.core.session;

import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

/**
 * The administrator's credentials the content server uses to connect to the metadata server,
 * from the system properties <code>scs.admin.user</code> and <code>scs.admin.pwd</code> (the
 * password may be encoded).
 */
public class AdminSessionHelper {

	public static String getUsername() {
		// This is null when the property is not set.
		return System.getProperty("scs.admin.user");
	}

	public static String getPassword() {
		// A value that cannot be decoded is returned unchanged, so a plain password is accepted as
		// is.
		String pwd = System.getProperty("scs.admin.pwd", "");
		try {
			return SasPasswordString.decode(pwd);
		} catch (SasPasswordEncodingException e) {
			return pwd;
		}
	}
}
