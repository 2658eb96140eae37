package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Used for a source type that has no discovery of its own: such a source is found on no node.
 */
@Repository("OMRDefault")
public class OMRDefaultSupportService extends OMRBackupSourceSupportService {

	@Override
	public Map<String, String> getConfigurationProperties(BackupSourceNode sourceNode, String sessionId) {
		// A new map on every call, so a caller that adds to it affects no one else.
		return new HashMap<String, String>();
	}
}
