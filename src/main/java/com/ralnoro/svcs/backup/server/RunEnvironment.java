package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;

/**
 * represents environment vairable required to setup the command 
 *
 */
public interface RunEnvironment {
	
	/**
	 * Every run environment is tied to the command it prepares.
	 */
	public  Command getCommand();
}
