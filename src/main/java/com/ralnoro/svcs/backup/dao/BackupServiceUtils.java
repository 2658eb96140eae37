package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Helpers of the backup service; isEmpty and isHostsEqual are those of the backup server.
 */
public class BackupServiceUtils extends BackupServerUtil {

	/**
	 * Shared by getTempDir and deleteTempDir, so both always address the same folder under
	 * java.io.tmpdir.
	 */
	private static final String TEMP_DIR_NAME = "SASDeploymentBackup_TEMP";

	/**
	 * The command-line form of the options: each name, followed by its value unless the value is
	 * empty; an option with no value (null) is left out.
	 */
	public static List<String> asList(Map<String, String> params) {
		// Arguments follow the map's iteration order. For example, with insertion order kept,
		// {"-a"="x", "-b"="", "-c"=null} gives ["-a", "x", "-b"].
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null) {
				list.add(param.getKey());
				if (param.getValue().length() > 0) {
					list.add(param.getValue());
				}
			}
		}
		return list;
	}

	/**
	 * The command as the deployment agent runs it on a node of that OS type; the agent takes each
	 * argument as it is.
	 */
	public static List<String> decorateParams(List<String> commands, String osType) {
		// Returns a new list, so the caller can change the result without touching commands.
		return new LinkedList<String>(commands);
	}

	/** The local folder the files pulled from the nodes are copied to. */
	public static File getTempDir() {
		File tempDir = new File(System.getProperty("java.io.tmpdir"), TEMP_DIR_NAME);
		// Creates the folder and any missing parents; an existing folder is left as it is.
		tempDir.mkdirs();
		return tempDir;
	}

	/**
	 * Removes the folder and everything in it, returning false instead of throwing when it cannot.
	 */
	public static boolean deleteTempDir() {
		return FileUtils.deleteQuietly(new File(System.getProperty("java.io.tmpdir"), TEMP_DIR_NAME));
	}

	/** The nodes of the configuration's sources, each once. */
	public static Set<BackupSourceNode> getUniqueSourceNodes(BackupConfiguration config) {
		// Keeps the order in which nodes are first seen and drops nodes that
		// BackupSourceNode.equals treats as equal.
		return new LinkedHashSet<BackupSourceNode>(getAllSourceNodes(config));
	}

	/** The node of each of the configuration's sources. */
	public static List<BackupSourceNode> getAllSourceNodes(BackupConfiguration config) {
		List<BackupSourceNode> nodes = new ArrayList<BackupSourceNode>();
		// A null configuration or a null source list gives an empty list.
		if (config != null && config.getSources() != null) {
			for (BackupSourceConfig source : config.getSources()) {
				nodes.add(source.getBackupSourceNode());
			}
		}
		return nodes;
	}

	/** The last element of a path. */
	public static String getName(String path) {
		// Either separator counts, so "a/b\\c" gives "c"; a path with no separator is returned
		// whole, since -1 + 1 is 0.
		return path.substring(lastSeparator(path) + 1);
	}

	/** The path without its last element. */
	public static String getParentPath(String path) {
		int separator = lastSeparator(path);
		// A path with no separator gives "", and so does "/x", whose separator is at index 0.
		return separator < 0 ? "" : path.substring(0, separator);
	}

	private static int lastSeparator(String path) {
		// Whichever of '/' and '\\' comes later wins; -1 when the path has neither.
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}
}
