package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.util.Map;

/**
 * Discovers one kind of backup source on a node from the metadata server (bean "OMR" + source
 * type).
 */
public abstract class OMRBackupSourceSupportService {

	/**
	 * The properties of this kind of source on the node; empty when the node holds none.
	 */
	public abstract Map<String, String> getConfigurationProperties(BackupSourceNode sourceNode, String sessionId)
			throws BackupServiceException;

	/**
	 * Reloads the properties of a source read back from the history; nothing to reload by default.
	 */
	public void reloadSourceConfig(BackupSourceConfig sourceConfig) throws BackupServiceException {
	}
}
