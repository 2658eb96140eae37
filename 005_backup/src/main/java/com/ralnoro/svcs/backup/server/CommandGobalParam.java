package com.ralnoro.svcs.backup.server;

/**
 * Options every command may carry; the option name is the constant's name in lower case.
 */
public enum CommandGobalParam
{
	CONFIGBASE, SESSIONID, CLIENT, SASHOME, SASROOT, ASYNC, SESSIONEND, SHAREDVAULTBASE, TIER
}
