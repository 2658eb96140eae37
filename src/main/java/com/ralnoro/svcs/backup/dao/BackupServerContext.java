package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

/**
 * Where the backup server of a node lives: its workspace (the configbase,
 * &lt;config dir&gt;/&lt;backup workspace&gt;) with the launcher script written by "configure",
 * and its drop zone.
 */
public class BackupServerContext {

	private final String backupServerPath;
	private final String osFamily;

	/**
	 * Built only through getInstance, from the node's configuration directory and OS family.
	 */
	private BackupServerContext(String backupServerPath, String osFamily) {
		this.backupServerPath = backupServerPath;
		this.osFamily = osFamily;
	}

	public static BackupServerContext getInstance(OMRDeploymentBackupConfiguration configuration,
			BackupSourceNode sourceNode) throws BackupServiceException {
		// For example, configuration directory /opt/cfg/Lev1 and workspace name Backup give
		// /opt/cfg/Lev1/Backup.
		return new BackupServerContext(sourceNode.getConfigDirPath() + "/" + configuration.getBackupWorkspaceDirName(),
				OSUtils.getOSFamily(sourceNode.getOsType()));
	}

	/** The backup server is the same for every source type of the node. */
	public static BackupServerContext getInstance(OMRDeploymentBackupConfiguration configuration,
			BackupSourceNode sourceNode, BackupSourceConfig.BackupSource sourceType) throws BackupServiceException {
		// The source type is ignored. Every source of a node gets the same context.
		return getInstance(configuration, sourceNode);
	}

	public String getBackupServerPath() {
		return backupServerPath;
	}

	/** The launcher script in the workspace. */
	public String getBackupServerExecutableName() {
		// The family is compared case-sensitively with "Windows". Any other value, including null,
		// selects the .sh launcher.
		return "Windows".equals(osFamily) ? "BackupServer.bat" : "BackupServer.sh";
	}

	/** The installed backup server program, run for "configure". */
	public String getSashomeBackupExe() {
		return "Windows".equals(osFamily) ? "BackupServer.exe" : "BackupServer";
	}

	/** The folder the history and configuration files are exchanged through. */
	public String getBackupDropZone() {
		// For the workspace /opt/cfg/Lev1/Backup, this gives /opt/cfg/Lev1/Backup/dropzone/config.
		return backupServerPath + "/dropzone/config";
	}
}
