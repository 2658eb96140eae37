/*
 * Run environment for archive commands, adding a source path and a checksum flag.
 */
package com.ralnoro.svcs.backup.server;

public interface ArchiveRunEnvironment extends DefaultCommandEnvironment
{
	String getSourcePath();

	boolean calculateChecksum();

}
