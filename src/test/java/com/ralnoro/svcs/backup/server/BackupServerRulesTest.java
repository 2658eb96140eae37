/*
 * Exercises the command context, the journal and archive validation directly in this JVM, without
 * starting processes. A new DefaultBackupServer supplies the context before each test, and a
 * temporary folder holds the journal and the archive files. The session helper turns a command
 * name and dash options into a BackupSession proxy whose getSessionId returns the id and whose
 * every other method returns one request context, so the journal sees only those two values.
 */
package com.ralnoro.svcs.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.client.CommandContext;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.handler.ArchiveValidationManager;
import com.ralnoro.svcs.backup.server.handler.PostgresBackupHandler;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the backup server's commands rest on: parsing a command line with the command
 * definitions, the journal's session and command states, and the archive checksum.
 */
public class BackupServerRulesTest
{
	private File dir;

	private CommandContext context;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("backuprules").toFile();
		// The context comes from a fresh server object for each test and holds the command
		// definitions that parsing checks against.
		context = new DefaultBackupServer().getCommandContext();
	}

	@After
	public void tearDown() throws Exception
	{
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void parsesCommandLines() throws Exception
	{
		// -Source is read back under source, so option names do not depend on case. The connect
		// URL stays one value despite its colons and double at-signs. -async, followed by another
		// option, reads back as an empty string, and -sessionend and -end are present too.
		Command command = context.parseCommand(new String[] { "backup", "-Source", "db", "-sessionid", "s1", "-configbase",
				"/w", "-dbconnecturl", "pg://u@@h:5432::pw", "-async", "-sessionend", "-end", "" });
		assertEquals("backup", command.getCommandName());
		assertEquals(CommandContext.CommandType.BACKUP, command.getCommandType());
		assertEquals("db", command.getParameter("source"));
		// The sub-command name is the source value, db here.
		assertEquals("db", context.getSubCommandName(command));
		assertTrue(command.hasParameter("async") && command.hasParameter("sessionend") && command.hasParameter("end"));
		assertEquals("", command.getParameter("async"));
		assertTrue(context.getEnvironmentPreparator(command) instanceof BackupEnvironmentPreparator);
		// the handler is its own post-processor: one object for both
		assertTrue(context.getCommandHandler(command) instanceof PostgresBackupHandler);
		assertSame(context.getCommandHandler(command), context.getPostProcessor(command));

		// An empty argument array gives null rather than an exception.
		assertEquals(null, context.parseCommand(new String[0]));
		// restore is rejected as a command name even with a session id.
		assertInvalid("restore", "-sessionid", "s1");
		// A backup without -source is rejected.
		assertInvalid("backup", "-sessionid", "s1", "-configbase", "/w");
		// tape is no accepted source value.
		assertInvalid("backup", "-sessionid", "s1", "-configbase", "/w", "-source", "tape");
		// Compared with the accepted line above, this one lacks -dbconnecturl.
		assertInvalid("backup", "-sessionid", "s1", "-configbase", "/w", "-source", "db");
		// A bare word after the options is rejected.
		assertInvalid("purge", "-sessionid", "s1", "-configbase", "/w", "stray");
		// purge without -sessionid is rejected.
		assertInvalid("purge", "-configbase", "/w");
	}

	private void assertInvalid(String... args)
	{
		try
		{
			context.parseCommand(args);
			fail("accepted " + java.util.Arrays.asList(args));
		}
		catch (BackupException e)
		{
			// Every rejection must carry the invalid-command return code rather than some other
			// failure.
			assertEquals(BackupServer.ReturnCode.ERROR_INVALID_COMMAND.getErrorCode(), e.getErrorCode());
		}
	}

	@Test
	public void journalStates() throws Exception
	{
		// The journal keeps its entries under the given folder; the second instance opened further
		// down shows they are read back from disk.
		BackupJournal journal = new BackupJournal(dir.getPath());
		// A session id never recorded reads as NEW.
		assertEquals(BackupJournal.SessionStatus.NEW, journal.getSessionStatus("s1"));

		// Starting a session command makes the session ACTIVE, while a different command of the
		// same session (-end) is not counted as running.
		journal.addSessionCommandStart(session("session", "s1", "-start"));
		assertEquals(BackupJournal.SessionStatus.ACTIVE, journal.getSessionStatus("s1"));
		assertFalse(journal.sessionCommandRunning(session("session", "s1", "-end")));

		BackupSession recover = session("recover", "s1", "-source", "db", "-backupid", "b0", "-dbconnecturl", "x");
		journal.addSessionCommandStart(recover);
		// alreadyRunning is per entry type: the recover start marks RECOVER but not BACKUP.
		assertTrue(journal.alreadyRunning(BackupJournal.EntryType.RECOVER));
		assertFalse(journal.alreadyRunning(BackupJournal.EntryType.BACKUP));
		assertTrue(journal.sessionCommandRunning(recover));
		// getSessionCommands finds exactly the one recover command started for s1.
		assertEquals(1, journal.getSessionCommands(recover).size());
		// Ending the command clears both the type check and the per-command check.
		journal.addSessionCommandEnd(recover);
		assertFalse(journal.alreadyRunning(BackupJournal.EntryType.RECOVER));
		assertFalse(journal.sessionCommandRunning(recover));

		// After addSessionEnd, a journal freshly loaded from the same folder reports s1 as
		// INVALIDATED, so the state is written to disk.
		journal.addSessionEnd(recover);
		assertEquals(BackupJournal.SessionStatus.INVALIDATED, new BackupJournal(dir.getPath()).getSessionStatus("s1"));

		BackupSession backup = session("backup", "s2", "-source", "levconfig", "-configdir", "/c");
		journal.addSessionCommandStart(backup);
		journal.addSessionCommandEnd(backup);
		// With the epoch as cut-off nothing is found; with a time one second ahead, the s2 backup
		// just ended is the first entry.
		assertEquals(0, journal.getBeforeDate(new Date(0), BackupJournal.EntryType.BACKUP).size());
		assertEquals("s2", journal.getBeforeDate(new Date(System.currentTimeMillis() + 1000), BackupJournal.EntryType.BACKUP)
				.get(0).getSessionId());
		// Archiving s2 takes it out of the live journal, so it reads as NEW again while s1 keeps
		// its state.
		journal.archive(java.util.Collections.singletonList("s2"));
		assertEquals(BackupJournal.SessionStatus.NEW, journal.getSessionStatus("s2"));
		assertEquals(BackupJournal.SessionStatus.INVALIDATED, journal.getSessionStatus("s1"));
	}

	/** A session running the command, as far as the journal sees it. */
	private BackupSession session(String name, final String sessionId, String... options) throws Exception
	{
		// A LinkedHashMap keeps the options in the order given. An option takes the next argument
		// as its value unless that starts with a dash, else an empty string, so -start gives
		// start="" and -source db gives source=db.
		java.util.Map<String, String> parameters = new java.util.LinkedHashMap<String, String>();
		for (int i = 0; i < options.length; i++)
			parameters.put(options[i].substring(1), i + 1 < options.length && !options[i + 1].startsWith("-") ? options[++i] : "");
		// Session commands carry no -source, so the template is looked up with a null source.
		Command template = context.getCommandTemplate(name, parameters.get("source"));
		final CommandRequestContext request = CommandRequestContext.getRequestContext(Command.getInstance(name,
				template.getHandlerdefiningparam(), parameters, template.getCommandType()));
		// Any method other than getSessionId answers with the request context whatever its
		// declared type, so only methods returning the id or that context may be called on the
		// proxy.
		return (BackupSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { BackupSession.class },
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] methodArgs)
					{
						return method.getName().equals("getSessionId") ? sessionId : request;
					}
				});
	}

	@Test
	public void checksumFindsAChangedFile() throws Exception
	{
		FileUtils.writeStringToFile(new File(dir, "db/Postgres_a.backup"), "dump", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "levconfig/a.cfg"), "config", "UTF-8");
		// The checksum covers the files below the folder, including their names, as the rename
		// below shows.
		String checksum = ArchiveValidationManager.getInstance(dir).checkSum();
		assertNotNull(checksum);
		// the stored checksum file does not count
		FileUtils.writeStringToFile(new File(dir, "backupsourceDetails.checksum"), checksum, "UTF-8");
		assertTrue(ArchiveValidationManager.getInstance(dir).validate(checksum));
		// One extra byte in a.cfg fails validation.
		FileUtils.writeStringToFile(new File(dir, "levconfig/a.cfg"), "configs", "UTF-8");
		assertFalse(ArchiveValidationManager.getInstance(dir).validate(checksum));
		// The content is put back before the rename, so only the file name differs from the state
		// the checksum was taken on.
		FileUtils.writeStringToFile(new File(dir, "levconfig/a.cfg"), "config", "UTF-8");
		FileUtils.moveFile(new File(dir, "levconfig/a.cfg"), new File(dir, "levconfig/b.cfg"));
		assertFalse(ArchiveValidationManager.getInstance(dir).validate(checksum));
	}
}
