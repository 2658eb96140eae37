package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.BackupServerException;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.client.CommandContext;

import java.util.Properties;

/**
 * An immutable interface for the BackupServerContext. Contains only the
 * methods intended to be invoked after the Server initialization
 * is complete.
 * 
 * 
 */
public interface BackupServer 
{
	
	/**
	 * Codes below 200 are success, async or warning states; 2xx, 3xx and -1 mark failures. The
	 * declared order is not numeric, so compare by getErrorCode rather than by ordinal.
	 */
	public enum ReturnCode 
	{ 
		OK(0), 
		ASYNCRUN(1), 
		WA(2), 
		COMMAND_TOOL_WARNING_PGRECOVERY(3), 
		COMMAND_TOOL_WARNING_PGBACKUP(4), 
		ARCHIVE_LOCALVAULT_CLEAN_WARNING(5),
		ARCHIVE_METASTAGING_NA_WARNING(6),
		COMMAND_ARCV_CHECKSUM_GENRATION_WARNING(7),
		UNKNOWN(-1) ,
		ERROR_INVALID_COMMAND(201), 
		SESSION_INVALIDATED(202), 
		SESSION_COMMAND_RUNNING(203), 
		ERROR_RESULT_NOT_WRITTEN(204), 
		COMMAND_POST_PROCESS_ERROR(205), 
		ERROR_FORMING_COMMAND_DEFINITIONS(207), 				
		FILE_NOT_PRESENT(208),
		INVALID_FILE_PATH(209),
		NO_COMMNAD_HANDLER(301),
		COMMAND_INTERNAL_ERROR(302),
		SERVER_CONFIGURATION_ERROR(303),
		COMMAND_INTERNAL_ERROR_RUNNING_ANT(304),
		COMMAND_INTERNAL_ERROR_CREATING_WINEXE(305),
		COMMAND_INTERNAL_ERROR_CREATING_NONWINEXE(306),
		COMMAND_INTERNAL_ERROR_RUNNING_CMU(307),		
		/**
		 * This entry carries 206 although it is listed among the 3xx codes; look codes up by
		 * value, not by position.
		 */
		COMMAND_POST_PROCESS_IOERROR_WRITING_RESULTFILE(206),
		SOURCE_NOT_PRESENTACCESSIBLE(308),
		PURGE_BEFOREDATE_PARSING_ERROR(309),
		COMMAND_INTERNAL_ERROR_PGBACKUP(310),
		COMMAND_TOOL_ERROR_PGBACKUP(311),
		COMMAND_INTERNAL_ERROR_PGRECOVERY(312),
		COMMAND_TOOL_ERROR_PGRECOVERY(313),
		COMMAND_INTERNAL_ERROR_SCS(314),
		COMMAND_TOOL_ERROR_SCS(315),
		COMMAND_INTERNAL_ERROR_PGPASSWORDENCODING(316),		
		COMMAND_SCS_REPOSITORY_NOT_FOUND(317),
		COMMAND_INTERNAL_ERROR_PGRECOVERY_EMPTY_DBLIST(318),
		COMMAND_INTERNAL_ERROR_UTIL_ISCHILD(319), 
		COMMAND_SCS_CLUSTERED_SHARED_VAULT_NULL(320),
		ARCHIVE_SHARED_VAULT_NOT_ACCESSIBLE(321),
		ARCHIVE_SYNC_ERROR(322),
		COMMAND_ARCV_CHECKSUM_VALIDATION_ERROR(323),
		COMMAND_LEVCONFIG_CONTEXT_SCAN_FAILED(324);
		
		
		private int errorCode;
		
		/**
		 * Unused constructor; a constant made with it would report code 0, the same as OK.
		 */
		private ReturnCode(){};
		private ReturnCode(int errorCode)
		{
			setErrorCode(errorCode);
		}

		public int getErrorCode() {
			return errorCode;
		}

		/**
		 * Enum constants are shared for the whole JVM, so changing a code here changes it for
		 * every caller.
		 */
		public void setErrorCode(int intCode) {
			this.errorCode = intCode;
		}
		
		
		
	};
	
	
			
	/**
	 * Check to see if command is running
 	 * @param command
	 * @return true if the command is already running
	 */
	boolean alreadyRunning(Command command);
	
	/**
	 * Supplies the environment preparators and command handlers that sessions look up per command.
	 */
	CommandContext getCommandContext();
	
		
	/**
	 * 
	 * @return the session for the given request context
	 * @throws BackupServerException 
	 */
	BackupSession getSession(CommandRequestContext context ) throws BackupServerException;

	/**
	 * @return the journal 
	 */
	BackupJournal getJournal();
	
	/**
	 * @return -properties initialized when the server starts. 
	 */
	Properties getInitOptions();
	
	/**
	 * Check to see if the sever is running in bootstrap mode when starting 
	 * @return
	 */
	boolean isBootStrapping(CommandRequestContext context);
	
	/**
	 * Bootstrapping of the server if necessary 
	 * @return
	 * @throws BackupServerException 
	 */
	int bootStrap(CommandRequestContext context) throws BackupServerException;
}
