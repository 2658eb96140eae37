package com.ralnoro.svcs.backup.server;

/**
 * <p>Helps to configure the server configuration.</p>
 *
 */
public interface ConfigureEnvironment extends RunEnvironment{

}
