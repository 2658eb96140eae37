package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The journal of the backup server workspace: one line per command of a session (session id,
 * entry type, command, start and end time; end 0 while the command runs), plus a line for the
 * start and the end of each session. It lives in BackupJournal.dat in the workspace; purged
 * sessions move to BackupJournal.archive.dat.
 */
public class BackupJournal
{
	/**
	 * The names must match the client CommandType names, because getEntryType converts between
	 * them by name with valueOf.
	 */
	public enum EntryType
	{
		BACKUP, RECOVER, PURGE, ADMIN, ARCHIVE, CONFIGURE, SESSION, UTIL, POSTRECOVER
	}

	public enum SessionStatus
	{
		NEW, ACTIVE, INVALIDATED
	}

	public static final String JOURNAL_FILE = "BackupJournal.dat";

	public static final String ARCHIVE_FILE = "BackupJournal.archive.dat";

	private static final String SESSION_START = "start";

	private static final String SESSION_END = "end";

	/**
	 * Fields are tab-separated, so no field may contain a tab or parse reads the wrong columns.
	 */
	private static final String SEPARATOR = "\t";

	private Logger logger = Logger.getLogger(BackupJournal.class);

	private File journalFile;

	private File archiveFile;

	public BackupJournal(String configPath)
	{
		this.journalFile = new File(configPath, JOURNAL_FILE);
		this.archiveFile = new File(configPath, ARCHIVE_FILE);
	}

	/**
	 * One journal line.
	 */
	public static class JournalEntry
	{
		private String sessionId;

		private EntryType type;

		private String command;

		private long start;

		private long end;

		JournalEntry(String sessionId, EntryType type, String command, long start, long end)
		{
			this.sessionId = sessionId;
			this.type = type;
			this.command = command;
			this.start = start;
			this.end = end;
		}

		static JournalEntry parse(String line)
		{
			// Expects the five fields of toString, in order. Fewer fields throw
			// ArrayIndexOutOfBoundsException; an unknown type throws IllegalArgumentException.
			String[] fields = line.split(SEPARATOR);
			return new JournalEntry(fields[0], EntryType.valueOf(fields[1]), fields[2], Long.parseLong(fields[3]),
					Long.parseLong(fields[4]));
		}

		public String getSessionId()
		{
			return sessionId;
		}

		boolean isRunning()
		{
			// End 0 marks a started command. Session lines get end equal to start, so they never
			// count as running.
			return end == 0;
		}

		public String toString()
		{
			return sessionId + SEPARATOR + type + SEPARATOR + command + SEPARATOR + start + SEPARATOR + end;
		}
	}

	/**
	 * Records the start of the session's command; for a session command, records the session
	 * start.
	 */
	public synchronized void addSessionCommandStart(BackupSession session) throws BackupException
	{
		// Read-modify-write of the whole file. synchronized orders this only against calls on the
		// same instance.
		List<JournalEntry> entries = read(journalFile);
		EntryType type = getEntryType(session);
		long now = System.currentTimeMillis();
		if (type == EntryType.SESSION)
			entries.add(new JournalEntry(session.getSessionId(), type, SESSION_START, now, now));
		else
			entries.add(new JournalEntry(session.getSessionId(), type, getCommandName(session), now, 0));
		write(journalFile, entries);
	}

	/**
	 * Records the end of the session's command started last under the same name.
	 */
	public synchronized void addSessionCommandEnd(BackupSession session) throws BackupException
	{
		List<JournalEntry> entries = read(journalFile);
		String command = getCommandName(session);
		// The search runs from the end, so when a session repeats a command, the latest
		// still-running one is closed. If none matches, the file is rewritten unchanged.
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			JournalEntry entry = entries.get(i);
			if (entry.sessionId.equals(session.getSessionId()) && entry.command.equals(command) && entry.isRunning())
			{
				entry.end = System.currentTimeMillis();
				break;
			}
		}
		write(journalFile, entries);
	}

	/**
	 * Records the end of the session; later commands of it are refused.
	 */
	public synchronized void addSessionEnd(BackupSession session) throws BackupException
	{
		List<JournalEntry> entries = read(journalFile);
		long now = System.currentTimeMillis();
		entries.add(new JournalEntry(session.getSessionId(), EntryType.SESSION, SESSION_END, now, now));
		write(journalFile, entries);
	}

	/**
	 * Whether a command of the given type has started and not ended.
	 */
	public synchronized boolean alreadyRunning(EntryType type) throws BackupException
	{
		// Looks across all sessions, not just one.
		for (JournalEntry entry : read(journalFile))
		{
			if (entry.type == type && entry.isRunning())
				return true;
		}
		return false;
	}

	public synchronized SessionStatus getSessionStatus(String sessionId) throws BackupException
	{
		// NEW when the id never appears. Any line makes it ACTIVE, and an end line anywhere makes
		// it INVALIDATED regardless of later lines.
		SessionStatus status = SessionStatus.NEW;
		for (JournalEntry entry : read(journalFile))
		{
			if (entry.sessionId.equals(sessionId))
			{
				if (entry.type == EntryType.SESSION && SESSION_END.equals(entry.command))
					return SessionStatus.INVALIDATED;
				status = SessionStatus.ACTIVE;
			}
		}
		return status;
	}

	/**
	 * Whether a command of the session has started and not ended.
	 */
	public synchronized boolean sessionCommandRunning(BackupSession session) throws BackupException
	{
		for (JournalEntry entry : getSessionCommands(session))
		{
			if (entry.isRunning())
				return true;
		}
		return false;
	}

	/**
	 * The commands (not the session start and end) recorded for the session.
	 */
	public synchronized List<JournalEntry> getSessionCommands(BackupSession session) throws BackupException
	{
		List<JournalEntry> commands = new ArrayList<JournalEntry>();
		for (JournalEntry entry : read(journalFile))
		{
			if (entry.sessionId.equals(session.getSessionId()) && entry.type != EntryType.SESSION)
				commands.add(entry);
		}
		return commands;
	}

	/**
	 * One entry for each session that started a command of the given type before the date.
	 */
	public synchronized List<JournalEntry> getBeforeDate(Date date, EntryType type) throws BackupException
	{
		List<JournalEntry> before = new ArrayList<JournalEntry>();
		Set<String> sessions = new LinkedHashSet<String>();
		for (JournalEntry entry : read(journalFile))
		{
			// add returns false for a session already seen, and it is only reached once type and
			// date qualify. So each session keeps only its first qualifying line, in file order.
			if (entry.type == type && entry.start < date.getTime() && sessions.add(entry.sessionId))
				before.add(entry);
		}
		return before;
	}

	/**
	 * Moves every entry of the given sessions from the journal to the archive.
	 */
	public synchronized void archive(List<String> sessionIds) throws BackupException
	{
		List<JournalEntry> kept = new ArrayList<JournalEntry>();
		// Newly archived lines are appended after those already in the archive.
		List<JournalEntry> archived = read(archiveFile);
		for (JournalEntry entry : read(journalFile))
		{
			if (sessionIds.contains(entry.sessionId))
				archived.add(entry);
			else
				kept.add(entry);
		}
		// The archive is written before the journal is trimmed; if the second write fails, the
		// moved lines are in both files.
		write(archiveFile, archived);
		write(journalFile, kept);
	}

	private EntryType getEntryType(BackupSession session)
	{
		return EntryType.valueOf(session.getRequestContext().getCommand().getCommandType().name());
	}

	/**
	 * The command name with the value of its handler-defining option, e.g. "backup db".
	 */
	private String getCommandName(BackupSession session)
	{
		Command command = session.getRequestContext().getCommand();
		String sub = command.getParameter(command.getHandlerdefiningparam());
		// Command "backup" with sub-command value "db" gives "backup db"; an empty value gives
		// "backup" alone.
		return sub.length() > 0 ? command.getCommandName() + " " + sub : command.getCommandName();
	}

	private List<JournalEntry> read(File file) throws BackupException
	{
		List<JournalEntry> entries = new ArrayList<JournalEntry>();
		try
		{
			// A missing file reads as an empty journal, and blank lines are skipped.
			if (file.exists())
			{
				for (String line : FileUtils.readLines(file, "UTF-8"))
				{
					if (line.trim().length() > 0)
						entries.add(JournalEntry.parse(line));
				}
			}
		}
		catch (IOException e)
		{
			logger.error("Unable to read the journal " + file.getPath());
			throw new BackupException(e, BackupServer.ReturnCode.SERVER_CONFIGURATION_ERROR.getErrorCode());
		}
		return entries;
	}

	private void write(File file, List<JournalEntry> entries) throws BackupException
	{
		try
		{
			// Each entry's toString is written as one line, followed by the platform line
			// separator.
			FileUtils.writeLines(file, "UTF-8", entries);
		}
		catch (IOException e)
		{
			logger.error("Unable to write the journal " + file.getPath());
			throw new BackupException(e, BackupServer.ReturnCode.SERVER_CONFIGURATION_ERROR.getErrorCode());
		}
	}
}
