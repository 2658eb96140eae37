package com.ralnoro.svcs.backup.dao;

/**
 * The account the backup server uses to call the content server; set in the Spring context.
 */
public class ContentServerUserNameAndPassword {

	/**
	 * Both fields stay null until set, and the getters return them as they are.
	 */
	private String serverUserid;
	private String serverPassword;

	public String getServerUserid() {
		return serverUserid;
	}

	public void setServerUserid(String serverUserid) {
		this.serverUserid = serverUserid;
	}

	public String getServerPassword() {
		return serverPassword;
	}

	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}
}
