package com.ralnoro.svcs.backup.server;

/**
 * extension for  respective recover run environment 
 *
 */
public interface RecoverRunEnvironment extends DefaultCommandEnvironment{
	/**
	 * Vault directory to recover from: vault base, backup id, then the handler-selected parameter.
	 */
	public String getSourcePath();
}
