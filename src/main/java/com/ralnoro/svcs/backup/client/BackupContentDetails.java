package com.ralnoro.svcs.backup.client;

import java.util.List;

/**
 * Names a backed up content location and the hosts that hold it.
 */
public class BackupContentDetails
{
	/**
	 * This class has no getters for either field.
	 */
	private String name;

	private List<BackupHostDetails> hostDetails;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setHostDetails(List<BackupHostDetails> hostDetails)
	{
		this.hostDetails = hostDetails;
	}
}
