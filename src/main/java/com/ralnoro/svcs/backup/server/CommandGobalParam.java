package com.ralnoro.svcs.backup.server;

/**
 * Options any command may carry that the server reads itself; the option name is the constant's name in
 * lower case.
 */
public enum CommandGobalParam
{
	/**
	 * ASYNC and SESSIONEND are read by presence only; the other options carry values.
	 */
	CONFIGBASE, SESSIONID, CLIENT, SASHOME, SASROOT, ASYNC, SESSIONEND
}
