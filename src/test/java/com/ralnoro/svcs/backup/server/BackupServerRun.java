package com.ralnoro.svcs.backup.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

/**
 * Runs the backup server as it is started: "configure" through the installed launcher
 * (SASDeploymentBackup/BackupServer), then each command through the BackupServer.sh it
 * writes, one process a command, on a workspace in a temporary folder (SAS home: sashome in it).
 */
public abstract class BackupServerRun
{
	protected File dir;

	protected File configDir;

	protected File workspace;

	protected String output;

	@Before
	public void configure() throws Exception
	{
		// Canonical, so that comparing path strings (such as the workspace in BackupServer.ini)
		// still works when the temp folder is reached through a symlink.
		dir = Files.createTempDirectory("backupserver").toFile().getCanonicalFile();
		configDir = new File(dir, "config");
		configDir.mkdirs();
		workspace = new File(configDir, "Backup");
		// The workspace, vault, results and logs are given as names. The workspace resolves below
		// -configdir, which is why workspace is configDir/Backup.
		int rc = run(new File("SASDeploymentBackup/BackupServer").getAbsolutePath(), "configure",
				"-sessionid", "c1", "-configdir", configDir.getPath(), "-backupWorkspace", "Backup", "-vault", "Vault",
				"-result", "Results", "-log", "Logs", "-sashome", new File(dir, "sashome").getPath(), "-platformtypeinstalldir", new File("").getAbsolutePath(),
				"-scsjndiname", "jdbc/scs", "-scsjdbcurl", "jdbc:postgresql://127.0.0.1:5432/scs", "-scsjdbcdriver",
				"org.postgresql.Driver");
		// The server's output is the failure message, so a failed configure shows why.
		assertEquals(output, 0, rc);
	}

	@After
	public void removeWorkspace() throws IOException
	{
		FileUtils.deleteDirectory(dir);
	}

	protected int run(String... args) throws Exception
	{
		// Standard error is merged into standard output, so output holds both and only one pipe
		// has to be drained.
		ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true);
		Process process = builder.start();
		// Read to the end before waitFor. A child that fills an unread pipe blocks, and waitFor
		// would then never return.
		output = new String(readAll(process.getInputStream()), "UTF-8");
		return process.waitFor();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			return org.apache.commons.io.IOUtils.toByteArray(in);
		}
		finally
		{
			in.close();
		}
	}

	/** Runs BackupServer.sh with the command, the workspace and the session id. */
	protected int command(String command, String sessionId, String... options) throws Exception
	{
		// Every command gets the same -client, -configbase and -sessionid. Any extra options
		// follow them in the order given.
		List<String> args = new ArrayList<String>(Arrays.asList(new File(workspace, "BackupServer.sh").getPath(),
				command, "-client", "BackupService", "-configbase", workspace.getPath(), "-sessionid", sessionId));
		args.addAll(Arrays.asList(options));
		return run(args.toArray(new String[args.size()]));
	}

	/**
	 * Each name is one folder below Results. For example, result("u1", "util", "ischild") reads
	 * Results/u1/util/ischild/result.properties.
	 */
	protected Properties result(String... path) throws IOException
	{
		File file = new File(workspace, "Results");
		for (String name : path)
			file = new File(file, name);
		Properties properties = new Properties();
		InputStream in = new FileInputStream(new File(file, "result.properties"));
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		return properties;
	}

	/** The exit status is the result, as far as an exit status holds it (the low 8 bits). */
	protected void assertResult(int expected, int exitStatus, Properties result)
	{
		assertEquals(output, String.valueOf(expected), result.getProperty("status"));
		// Only the low 8 bits survive as the exit status. For example, a status of 300 exits as
		// 300 & 0xff = 44.
		assertEquals(output, expected & 0xff, exitStatus);
	}

	protected String read(File file) throws IOException
	{
		return FileUtils.readFileToString(file, "UTF-8");
	}
}
