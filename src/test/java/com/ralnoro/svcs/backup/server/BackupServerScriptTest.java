/*
 * Checks the backup server's workspace commands through the inherited command, result and
 * assertResult helpers. Each test seeds files or journal lines in the workspace, runs a command
 * under a session id, and then checks the return code, the result properties and the files left
 * behind. configureWritesWorkspace runs no command, so the workspace's Vault, Results, Logs and
 * dropzone/config folders must already exist when a test begins. Journal lines are tab-separated:
 * session id, kind, command text, then two numbers, as the lines written by hand in
 * harmlessMistakes show.
 */
package com.ralnoro.svcs.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The workspace commands of the backup server, each run through BackupServer.sh: configure,
 * session, util, archive, purge, and the mistakes the server refuses.
 */
public class BackupServerScriptTest extends BackupServerRun
{
	@Test
	public void configureWritesWorkspace() throws Exception
	{
		for (String name : new String[] { "Vault", "Results", "Logs", "dropzone/config" })
			assertTrue(name, new File(workspace, name).isDirectory());
		assertTrue(read(new File(workspace, "BackupServer.sh")).contains("SASDeploymentBackup/BackupServer \"$@\""));
		assertTrue(read(new File(workspace, "JCRCopyRepository.sh")).contains("-Dscs.jndi.jndiName=jdbc/scs"));
		Properties ini = new Properties();
		ini.load(new FileInputStream(new File(workspace, "BackupServer.ini")));
		assertEquals(workspace.getPath(), ini.getProperty("backupserver.workspace.dir"));
		// Built with "/" rather than File.separator, so this match holds only where "/" is the
		// separator.
		assertEquals(workspace.getPath() + "/Vault", ini.getProperty("backupserver.vault.dir"));
	}

	@Test
	public void sessionSynchronisesDropZoneAndVault() throws Exception
	{
		File vault = new File(workspace, "Vault");
		File dropZoneConfig = new File(workspace, "dropzone/config");
		FileUtils.writeStringToFile(new File(vault, "BackupHistory.xml"), "<history/>", "UTF-8");

		// Starting the session copies the vault's BackupHistory.xml into the drop zone. Ending it
		// copies the drop zone's version back and deletes it there.
		int rc = command("session", "s1", "-start", "-isprimary", "true");
		assertResult(0, rc, result("s1", "session"));
		assertEquals("<history/>", read(new File(dropZoneConfig, "BackupHistory.xml")));

		FileUtils.writeStringToFile(new File(dropZoneConfig, "BackupHistory.xml"), "<history>1</history>", "UTF-8");
		rc = command("session", "s1", "-end", "", "-isprimary", "true");
		assertResult(0, rc, result("s1", "session"));
		assertEquals("<history>1</history>", read(new File(vault, "BackupHistory.xml")));
		assertFalse(new File(dropZoneConfig, "BackupHistory.xml").exists());

		// the journal holds the session as ended: no more commands in it
		String journal = read(new File(workspace, BackupJournal.JOURNAL_FILE));
		assertTrue(journal, journal.contains("s1\tSESSION\tstart") && journal.contains("s1\tSESSION\tend"));
		// s1 has ended, so any command under that id is refused with SESSION_INVALIDATED.
		rc = command("util", "s1", "-task", "clean", "-dir", new File(dir, "x").getPath());
		assertEquals(output, BackupServer.ReturnCode.SESSION_INVALIDATED.getErrorCode(), rc);
	}

	@Test
	public void utilTasks() throws Exception
	{
		// Neither path has to exist; a/b under configDir counts as a child.
		int rc = command("util", "u1", "-task", "ischild", "-parent", configDir.getPath(), "-child",
				new File(configDir, "a/b").getPath());
		Properties result = result("u1", "util", "ischild");
		assertResult(0, rc, result);
		assertEquals("true", result.getProperty("ischild"));

		File junk = new File(workspace, "junk/sub");
		junk.mkdirs();
		// Clean is given the parent "junk", and it removes that folder along with "sub" inside it.
		rc = command("util", "u1", "-task", "clean", "-dir", junk.getParent());
		assertResult(0, rc, result("u1", "util", "clean"));
		assertFalse(junk.getParentFile().exists());

		// a folder outside the workspace is not removed
		File outside = new File(dir, "outside/sub");
		outside.mkdirs();
		// The return code is not checked here, only that the folder outside the workspace stays.
		command("util", "u1", "-task", "clean", "-dir", outside.getParent());
		assertTrue(outside.exists());
	}

	@Test
	public void archiveUpAndDownChecksChecksum() throws Exception
	{
		File shared = new File(dir, "shared");
		shared.mkdirs();
		File backup = new File(workspace, "Vault/b1");
		FileUtils.writeStringToFile(new File(backup, "db/Postgres_a.backup"), "dump", "UTF-8");
		FileUtils.writeStringToFile(new File(backup, "levconfig/a.cfg"), "config", "UTF-8");

		// Archiving up moves Vault/b1 into shared/b1 and removes the local copy. The result's
		// checksum must be 32 lowercase hex digits.
		int rc = command("archive", "b1", "-backupid", "b1", "-way", "up", "-sharedvaultbase", shared.getPath());
		Properties result = result("b1", "archive");
		assertResult(0, rc, result);
		assertTrue(result.getProperty("checksum").matches("[0-9a-f]{32}"));
		assertEquals("config", read(new File(shared, "b1/levconfig/a.cfg")));
		assertFalse(backup.exists());

		rc = command("archive", "b1", "-backupid", "b1", "-way", "down", "-sharedvaultbase", shared.getPath());
		assertResult(0, rc, result("b1", "archive"));
		assertEquals("dump", read(new File(backup, "db/Postgres_a.backup")));

		// a backup changed in the shared vault fails the check when it comes down
		FileUtils.deleteDirectory(backup);
		FileUtils.writeStringToFile(new File(shared, "b1/db/Postgres_a.backup"), "changed", "UTF-8");
		rc = command("archive", "b1", "-backupid", "b1", "-way", "down", "-sharedvaultbase", shared.getPath());
		assertResult(BackupServer.ReturnCode.COMMAND_ARCV_CHECKSUM_VALIDATION_ERROR.getErrorCode(), rc,
				result("b1", "archive"));

		// run in another thread (-async), the command's outcome is still what the client gets
		FileUtils.deleteDirectory(backup);
		// With -async the command runs in another thread, yet its return code is still the
		// checksum error.
		rc = command("archive", "b1", "-backupid", "b1", "-way", "down", "-sharedvaultbase", shared.getPath(), "-async");
		assertResult(BackupServer.ReturnCode.COMMAND_ARCV_CHECKSUM_VALIDATION_ERROR.getErrorCode(), rc,
				result("b1", "archive"));
	}

	@Test
	public void purgeByIdAndByDate() throws Exception
	{
		File vault = new File(workspace, "Vault");
		new File(vault, "b1/db").mkdirs();
		// A command under id b1 puts b1 lines in the journal, which the purge below must move to
		// the archive file. The cleaned path need not exist.
		assertEquals(output, 0, command("util", "b1", "-task", "clean", "-dir", new File(dir, "none").getPath()));

		int rc = command("purge", "p1", "-backupid", "b1");
		assertResult(0, rc, result("p1", "purge"));
		assertFalse(new File(vault, "b1").exists());
		assertFalse(new File(workspace, "Results/b1").exists());
		assertTrue(read(new File(workspace, BackupJournal.ARCHIVE_FILE)).contains("b1\t"));

		// a backup journaled before the date goes, and its journal entries are archived
		File levconfig = new File(configDir, "ObjectSpawner");
		levconfig.mkdirs();
		FileUtils.writeStringToFile(new File(levconfig, "a.cfg"), "x", "UTF-8");
		assertEquals(output, 0,
				command("backup", "b2", "-source", "levconfig", "-configdir", configDir.getPath(), "-sourcedirs", "ObjectSpawner"));
		assertTrue(new File(vault, "b2/levconfig/ObjectSpawner/a.cfg").exists());
		// 86400000 ms is 24 hours, so the cut-off is tomorrow in dd/MM/yyyy form. Everything
		// journaled today falls before it, and only b2 is listed as purged.
		String tomorrow = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L));
		rc = command("purge", "p2", "-beforedate", tomorrow);
		Properties result = result("p2", "purge");
		assertResult(0, rc, result);
		assertEquals("b2", result.getProperty("purged.session.ids"));
		assertFalse(new File(vault, "b2").exists());
		assertTrue(read(new File(workspace, BackupJournal.ARCHIVE_FILE)).contains("b2\tBACKUP\tbackup levconfig"));
		assertFalse(read(new File(workspace, BackupJournal.JOURNAL_FILE)).contains("b2\t"));

		// A date in yyyy-MM-dd form doesn't parse and gives the parsing error code.
		rc = command("purge", "p3", "-beforedate", "2024-01-31");
		assertResult(BackupServer.ReturnCode.PURGE_BEFOREDATE_PARSING_ERROR.getErrorCode(), rc, result("p3", "purge"));
	}

	@Test
	public void harmlessMistakes() throws Exception
	{
		int invalid = BackupServer.ReturnCode.ERROR_INVALID_COMMAND.getErrorCode();
		assertEquals(output, invalid, command("frobnicate", "m1"));
		assertTrue(output, output.contains("Unknown command: frobnicate"));
		assertEquals(output, invalid, command("backup", "m1"));
		assertTrue(output, output.contains("Missing option -source for command backup"));
		assertEquals(output, invalid, command("util", "m1", "-task", "ischild", "-parent", "/"));
		assertTrue(output, output.contains("Missing option -child for command util"));

		// a command of the session still running: the session does not end
		FileUtils.writeStringToFile(new File(workspace, BackupJournal.JOURNAL_FILE), "m2\tBACKUP\tbackup db\t1\t0\n", "UTF-8");
		int rc = command("session", "m2", "-end");
		assertResult(BackupServer.ReturnCode.SESSION_COMMAND_RUNNING.getErrorCode(), rc, result("m2", "session"));
		assertFalse(read(new File(workspace, BackupJournal.JOURNAL_FILE)).contains("m2\tSESSION\tend"));

		// a recovery running in the workspace: no other command runs
		FileUtils.writeStringToFile(new File(workspace, BackupJournal.JOURNAL_FILE), "m3\tRECOVER\trecover db\t1\t0\n", "UTF-8");
		rc = command("util", "m4", "-task", "ischild", "-parent", "/", "-child", "/tmp");
		// The process exit status keeps only the low 8 bits, hence the mask: for example, a code
		// of -1 would arrive as 255.
		assertEquals(output, BackupServer.ReturnCode.UNKNOWN.getErrorCode() & 0xff, rc);
		assertTrue(output, output.contains("A recovery is running in this backup workspace"));
		// The refused command leaves no Results folder behind for m4.
		assertFalse(new File(workspace, "Results/m4").exists());
	}
}
