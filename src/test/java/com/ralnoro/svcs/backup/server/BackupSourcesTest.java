/*
 * Drives backups and recoveries through the configured server script for three sources and checks
 * exit codes, result properties, vault contents and restored files. Each test starts from the
 * workspace that BackupServerRun configures, backs up under one session id and recovers under
 * another whose -backupid names the first. In between it changes or deletes data, so the recovery
 * has something to put back. The database test creates two uniquely named databases over JDBC on
 * the local PostgreSQL server and drops them in a finally block.
 */
package com.ralnoro.svcs.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Backup and recovery of each source through BackupServer.sh: PostgreSQL databases (the real
 * server on 127.0.0.1:5432, through the 9.4 tool stand-in laid under the run's SAS home), the
 * configuration directory and custom directories (through the content migration tool stand-in).
 */
public class BackupSourcesTest extends BackupServerRun
{
	/**
	 * The password placed in the connect strings; the database test checks that it appears neither
	 * in the output nor in any log.
	 */
	private static final String PASSWORD = "Pw4Backup";

	private Connection connect(String database) throws Exception
	{
		// Connects as postgres with an empty password, so the local server must accept that login.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
	}

	/**
	 * Runs the statements in order on one connection, which is closed even when a statement fails.
	 */
	private void sql(String database, String... statements) throws Exception
	{
		Connection connection = connect(database);
		try
		{
			Statement statement = connection.createStatement();
			for (String sql : statements)
				statement.execute(sql);
		}
		finally
		{
			connection.close();
		}
	}

	/**
	 * Joins the first two columns of each row as a=b followed by a semicolon: rows 1/one and 2/two
	 * give 1=one;2=two;.
	 */
	private String rows(String database, String query) throws Exception
	{
		Connection connection = connect(database);
		try
		{
			ResultSet rs = connection.createStatement().executeQuery(query);
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
			return rows.toString();
		}
		finally
		{
			connection.close();
		}
	}

	private String connectString(String filters)
	{
		return "Postgres://postgres@@127.0.0.1:5432::" + PASSWORD + filters;
	}

	@Test
	public void databaseBackupAndRecovery() throws Exception
	{
		// The same executable is copied under both tool names into the 9.4 bin folder below
		// dir/sashome, the home the configure step was given.
		File bin = new File(dir, "sashome/SASWebInfrastructurePlatformDataServer/9.4/bin");
		for (String tool : new String[] { "pg_dump", "pg_restore" })
		{
			File file = new File(bin, tool);
			FileUtils.copyFile(new File("stubs/postgresql-9.4/pg94tool"), file);
			file.setExecutable(true);
		}
		// Twelve hex characters from a random UUID keep the names unique between runs, and being
		// lower case they need no quoting in SQL.
		String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		String db = "bk_" + suffix;
		String other = "bk_other_" + suffix;
		sql("postgres", "CREATE DATABASE " + db, "CREATE DATABASE " + other);
		try
		{
			sql(db, "CREATE TABLE item (id int PRIMARY KEY, name text)", "CREATE TABLE note (id int, text text)",
					"INSERT INTO item VALUES (1, 'one'), (2, 'two')", "INSERT INTO note VALUES (10, 'ten')");

			// the included database is dumped, the excluded one is not
			int rc = command("backup", "d1", "-source", "db", "-dbconnecturl",
					connectString("?excludes=Postgres@" + other + "&includes=Postgres@" + db + "|Postgres@" + other));
			// The other database is both included and excluded, yet only db is expected: one
			// result entry, no db.name.2, and a single Postgres_<db>.backup file in the vault.
			Properties result = result("d1", "backup", "db");
			assertResult(0, rc, result);
			assertEquals(db, result.getProperty("db.name.1"));
			assertEquals(null, result.getProperty("db.name.2"));
			Collection<File> dumps = FileUtils.listFiles(new File(workspace, "Vault/d1/db"), null, true);
			assertEquals(1, dumps.size());
			assertEquals("Postgres_" + db + ".backup", dumps.iterator().next().getName());

			// Dropping note and changing row 1 after the backup means both must come back from the
			// dump.
			sql(db, "DROP TABLE note", "UPDATE item SET name = 'changed' WHERE id = 1");
			// -pgdatabaselist names the database to restore, and the connect string carries no
			// filters here.
			rc = command("recover", "r1", "-source", "db", "-backupid", "d1", "-dbconnecturl", connectString(""),
					"-pgdatabaselist", "Postgres@" + db);
			result = result("r1", "recover", "db");
			// the restore drops the objects first: the dropped table is reported as an ignored error
			assertResult(BackupServer.ReturnCode.COMMAND_TOOL_WARNING_PGRECOVERY.getErrorCode(), rc, result);
			assertEquals("1=one;2=two;", rows(db, "SELECT id, name FROM item ORDER BY id"));
			assertEquals("10=ten;", rows(db, "SELECT id, text FROM note"));

			// a database that does not exist fails the backup; the password shows nowhere
			rc = command("backup", "d2", "-source", "db", "-dbconnecturl", connectString("?&includes=Postgres@" + db + "_none"));
			result = result("d2", "backup", "db");
			// The overall status is the internal error code, while the database's own substatus
			// holds the tool error code.
			assertResult(BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode(), rc, result);
			assertEquals(String.valueOf(BackupServer.ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode()),
					result.getProperty("db.substatus.1"));
			// The password shows as eight x characters after ::, and no file under Logs holds it
			// either.
			assertTrue(output, output.contains("::xxxxxxxx"));
			assertFalse(output.contains(PASSWORD));
			for (File log : FileUtils.listFiles(new File(workspace, "Logs"), null, true))
				assertFalse(log.getPath(), read(log).contains(PASSWORD));
		}
		finally
		{
			sql("postgres", "DROP DATABASE IF EXISTS " + db, "DROP DATABASE IF EXISTS " + other);
		}
	}

	@Test
	public void configurationDirectoryBackupAndRecovery() throws Exception
	{
		// ObjectSpawner is no source directory: the handler's include filter adds the server folder
		write("SASApp/Data/data.txt", "SASApp/SASEnvironment/SASCode/job.sas", "SASApp/WorkspaceServer/ws.cfg",
				"SASApp/WorkspaceServer/Logs/ws.log", "SASStore/s.cfg", "ObjectSpawner/spawner.cfg", "Web/web.txt");
		// -sourcedirs lists two folders with an empty item between them, and the exclude filter
		// pairs the configuration folder with a pattern after '?' that drops every Logs folder.
		int rc = command("backup", "l1", "-source", "levconfig", "-configdir", configDir.getPath(), "-sourcedirs",
				"SASApp,,SASStore", "-excludefilter", configDir.getPath() + "?**/Logs/**");
		Properties result = result("l1", "backup", "levconfig");
		assertResult(0, rc, result);
		// vault.location names the folder the files were copied into.
		File vault = new File(result.getProperty("vault.location"));
		assertTrue(new File(vault, "SASApp/SASEnvironment/SASCode/job.sas").exists());
		assertTrue(new File(vault, "SASStore/s.cfg").exists());
		assertTrue(new File(vault, "ObjectSpawner/spawner.cfg").exists());
		// Logs is cut by the exclude filter, and Web, not listed, is not copied.
		assertFalse(new File(vault, "SASApp/WorkspaceServer/Logs").exists());
		assertFalse(new File(vault, "Web").exists());
		assertTrue(new File(workspace, "Results/l1/backup/levconfig/packagedFiles/PackagedFiles.xml").exists());

		// Deleting these folders leaves recovery something to restore; each file holds its own
		// path, which the checks below compare against.
		for (String folder : new String[] { "SASApp/SASEnvironment", "SASStore", "ObjectSpawner" })
			FileUtils.deleteDirectory(new File(configDir, folder));
		rc = command("recover", "l2", "-source", "levconfig", "-backupid", "l1", "-configdir", configDir.getPath());
		assertResult(0, rc, result("l2", "recover", "levconfig"));
		for (String file : new String[] { "SASApp/SASEnvironment/SASCode/job.sas", "SASStore/s.cfg", "ObjectSpawner/spawner.cfg" })
			assertEquals(file, read(new File(configDir, file)));
	}

	@Test
	public void customDirectoryBackupAndRecovery() throws Exception
	{
		File custom = new File(dir, "custom/reports");
		FileUtils.writeStringToFile(new File(custom, "a.txt"), "a", "UTF-8");
		FileUtils.writeStringToFile(new File(custom, "sub/b.txt"), "b", "UTF-8");
		// The custom folder lies outside the configuration folder and is passed by absolute path.
		int rc = command("backup", "u1", "-source", "customdata", "-configdir", configDir.getPath(), "-sourcedirs",
				custom.getPath());
		assertResult(0, rc, result("u1", "backup", "customdata"));

		// Only sub is removed; a.txt stays and is checked again after the recovery.
		FileUtils.deleteDirectory(new File(custom, "sub"));
		rc = command("recover", "u2", "-source", "customdata", "-backupid", "u1", "-configdir", configDir.getPath());
		assertResult(0, rc, result("u2", "recover", "customdata"));
		assertEquals("b", read(new File(custom, "sub/b.txt")));
		assertEquals("a", read(new File(custom, "a.txt")));

		// A backup id with no backup behind it fails with COMMAND_INTERNAL_ERROR_RUNNING_CMU.
		rc = command("recover", "u3", "-source", "customdata", "-backupid", "none", "-configdir", configDir.getPath());
		assertResult(BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_CMU.getErrorCode(), rc,
				result("u3", "recover", "customdata"));
	}

	/** Files below the configuration directory, each holding its own path. */
	private void write(String... paths) throws Exception
	{
		// writeStringToFile creates any missing parent folders.
		for (String path : paths)
			FileUtils.writeStringToFile(new File(configDir, path), path, "UTF-8");
	}
}
