package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.util.List;

/**
 * <p>
 * Represents a session which is running in the backup server. Session many have
 * a context data associated with it.
 * </p>
 * 
 */
public interface BackupSession {

	/**
	 * Execute a new command in specified session. Implementation should be
	 * responsible for creating the backup environment for the command and
	 * should be able to use this as a life cycle of the command.
	 * 
	 * @param command
	 *            commnad to run
	 * @return result of the command
	 */
	public int execute(Command command) throws BackupException;

	/**
	 * Returns environment for the command.
	 * 
	 * @return
	 */
	public RunEnvironment getBackupEnvironment();

	/**
	 * Returns the object which holds the context information for command
	 * request.
	 * 
	 * @return
	 */
	public CommandRequestContext getRequestContext();

	/**
	 * Returns the unique string representing this session.
	 * 
	 * @return
	 */
	public String getSessionId();

	/**
	 * determines whether the session is new or not.
	 */
	public boolean isNew();

	/**
	 * Returns workflow commands for current session.
	 * 
	 * @return
	 */
	public List<BackupJournal.JournalEntry> getSessionCommands();

	/**
	 * Consumers can use this to store information in the session. Should be
	 * careful and should not break the definition of commands.
	 * 
	 * @param key
	 *            store key
	 * @param value
	 *            value to store
	 */
	public void putSessionData(String key, Object value);

	/**
	 * Consumers can use this to retrieve information in the session previously
	 * added.
	 * 
	 * @param key
	 *            store key
	 @param type of the object which can be retrieved*/
	public <T> T getSessionData(String key, Class<T> type);

	/**
	 * Removes the details added to session map.
	 * @param key */
	public void removeSessionData(String key);

	/**
	 * Does the validation of the command.
	 * @return  */
	public boolean validate(Command command) throws BackupException;
}
