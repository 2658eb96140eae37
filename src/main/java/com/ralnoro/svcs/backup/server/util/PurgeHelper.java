package com.ralnoro.svcs.backup.server.util;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class responsible for creating a correct ANT file that will purge backups
 * according to the requested operation
 *
 */
public class PurgeHelper {

	/**
	 * Map that will hold all the dirs that has to be purged
	 */
	private Map<String, List<String>> purgeMe = new HashMap<String, List<String>>(3);

	/**
	 * Marker key for entries that are already absolute paths and get no base directory prefix.
	 */
	private static String ABS_PATH_BASE = "ABS_PATH";

	/**
	 * {@link Logger} object used for logging debug output
	 */
	private Logger logger = Logger.getLogger(PurgeHelper.class);

	public PurgeHelper() {
	}

	/**
	 * Purge operation creates, runs an ANT build based on the requirements.
	 *
	 * @param command
	 *            Command that is associated with user control
	 * @throws BackupException
	 *             if there is issues with running ANT
	 */
	public void purge(Command command) throws BackupException {
		String antProjectFile = createANTProject();
		logger.debug(antProjectFile);
		// An empty project, when nothing was queued for purging, skips the ANT run entirely.
		if (!"".equals(antProjectFile)) {
			try {
				BackupServerUtil.runANTProject(antProjectFile, command);
			} catch (Exception exception) {
				throw new BackupException(exception, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
			}
		}
	}

	/**
	 * Add type of backup and instances to dirs to delete
	 *
	 * @param baseDir
	 *            First part of composite key
	 * @param sessionIds
	 *            Session IDs that will be purged
	 */
	public void addToPurge(String baseDir, List<String> sessionIds) {
		// The list passed in is stored as given and later calls add to it, so it must be
		// modifiable and the caller shares it.
		if (purgeMe.containsKey(baseDir)) {
			purgeMe.get(baseDir).addAll(sessionIds);
		} else {
			purgeMe.put(baseDir, sessionIds);
		}
	}

	/**
	 * Add type of backup and instances to dirs that should be purged as abs
	 * paths
	 *
	 * @param dirs
	 *            Location of dirs that should be removed
	 */
	public void addToPurge(List<String> dirs) {
		addToPurge(ABS_PATH_BASE, dirs);
	}

	/**
	 * Creates The ANT file necessary for the purge operation
	 *
	 * @return Will return the ANT project file as string
	 */
	private String createANTProject() {
		StringBuilder projectFile = new StringBuilder();
		if (!purgeMe.isEmpty()) {
			String projectFilePrePart = "<project name=\"purgedirectories\" default=\"purge\">" + "<target name=\"purge\">";
			String projectFilePostPart = "</target></project>";
			String deleteCommandPrePart = "<delete dir=\"";
			// failonerror false makes a missing or undeletable directory be skipped instead of
			// stopping the whole purge.
			String deleteCommandPostPart = "\" verbose=\"true\" failonerror=\"false\"/>";
			String startEncode = "<?xml version=\"1.0\"?>";
			projectFile.append(startEncode);
			projectFile.append(projectFilePrePart);
			List<String> sessionIds = null;
			// HashMap order is not fixed, so directories may be deleted in any order across base
			// dirs.
			for (String baseDir : purgeMe.keySet()) {
				sessionIds = purgeMe.get(baseDir);
				for (String sessionId : sessionIds) {
					projectFile.append(deleteCommandPrePart);
					// For a normal base dir the target is base/sessionId, for example vault/123;
					// for ABS_PATH entries the value is used unchanged.
					if (!baseDir.equals(ABS_PATH_BASE)) {
						projectFile.append(escapeXmlAttribute(baseDir));
						projectFile.append("/");
					}
					projectFile.append(escapeXmlAttribute(sessionId));
					projectFile.append(deleteCommandPostPart);
				}
			}
			projectFile.append(projectFilePostPart);
		}
		return projectFile.toString();
	}

	/**
	 * Escapes a value so it can be placed inside a double-quoted XML attribute
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
