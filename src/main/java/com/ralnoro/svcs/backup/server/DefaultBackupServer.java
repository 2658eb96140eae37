/*
 * Serves backup commands from a command context loaded once, at construction, from a classpath XML
 * resource. getSession and alreadyRunning call the path-taking getJournal, which creates and
 * caches a single journal, so the no-argument getJournal returns null until one of them has run.
 * getSession builds a BackupServerSession whose new flag comes from the journal's session status,
 * and bootStrap runs a configure command's handler in that session's environment.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.client.CommandContext;
import com.ralnoro.svcs.backup.client.XMLConfigCommandContext;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.text.Message;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>Default implementation of the BackupServer. Will uses 
 * commandContext to store the information about commands supported 
 * by the backup prog.</p>
 * 
 */
public class DefaultBackupServer implements BackupServer {

	private CommandContext context;
	
	private BackupJournal journal;
	
	private Logger logger = Logger.getLogger(DefaultBackupServer.class);

	private void initilize() throws BackupException {
		//load preconfigured commands setup
		InputStream stream;
		// Sessions later look up each command's handler, environment preparator and post-processor
		// through the context parsed here.
		stream = DefaultBackupServer.class.getResourceAsStream("/com/ralnoro/svcs/backup/client/commandContext.xml");
		context = XMLConfigCommandContext.getXMLConfigCommandContext(stream);
	}


	/**Creates the default backup server implementation. 
	 * @throws BackupException */
	public DefaultBackupServer() throws BackupException {

		initilize();
	}

	
	/**
	 * Checks whether a recover command is already running in the same config.
	 */
	public boolean alreadyRunning(Command command) {
		
		// The config base comes from the parameter named by the enum constant in lower case. Only
		// running recover entries make this true.
		BackupJournal journal = getJournal(command.getParameter(CommandGobalParam.CONFIGBASE.name().toLowerCase()));
		return journal.alreadyRunning(BackupJournal.EntryType.RECOVER);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.svcs.backup.server.BackupServer#getCommandContext()
	 */
	public CommandContext getCommandContext() {

		return context;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.svcs.backup.server.BackupServer#getSession(com.ralnoro.svcs.backup.server.CommandRequestContext)
	 */
	public BackupSession getSession(CommandRequestContext context) throws BackupException {
		
		BackupJournal journal = getJournal(context.getConfigPath());
		String sessionId = context.getSessinId();
		BackupJournal.SessionStatus sessionStatus = journal.getSessionStatus(sessionId);
		// The session, and with it its environment preparation, is built before the invalidated
		// check, so preparation still runs when the call then throws SESSION_INVALIDATED.
		BackupSession session = new BackupServerSession(context, this, (BackupJournal.SessionStatus.NEW.equals(sessionStatus)) );
		if(sessionStatus == BackupJournal.SessionStatus.INVALIDATED)
			throw new BackupException(RB.getStringResource("DefaultBackupServer.exception.sesseion.invalidated.txt"), BackupServer.ReturnCode.SESSION_INVALIDATED.getErrorCode());
		return session;	
	}

	private BackupJournal getJournal(String configPath) {
		
		// Only the first config path creates the journal. Later calls with any other path get the
		// same cached instance.
		if(journal == null)
			journal = new BackupJournal(configPath);
		return journal;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.svcs.backup.server.BackupServer#getJournal()
	 */
	public BackupJournal getJournal() {
		
		return journal;
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.svcs.backup.server.BackupServer#getInitOptions()
	 */
	public Properties getInitOptions() {

		return null;
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.svcs.backup.server.BackupServer#isBootStrapping(com.ralnoro.svcs.backup.server.CommandRequestContext)
	 */
	public boolean isBootStrapping(CommandRequestContext command) {
		// Only CONFIGURE-type commands bootstrap.
		return command.getCommand().getCommandType().equals(CommandContext.CommandType.CONFIGURE);
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.svcs.backup.server.BackupServer#bootStrap(com.ralnoro.svcs.backup.server.CommandRequestContext)
	 */
	public int bootStrap(CommandRequestContext context) throws BackupException {
		
		CommandContext commandContext = getCommandContext();
		RunEnvironment environemnt = null;
		int rc = 0;
		try {
			// The session comes through getSession, so the invalidated check applies to
			// bootstrapping too.
			BackupSession session = getSession(CommandRequestContext
							.getRequestContext(context.getCommand()));
			if (session != null) {
				environemnt = session.getBackupEnvironment();
				// With no environment, for example when the command has no preparator, no handler
				// runs and 0 is returned.
				if (environemnt != null) {
					CommandHandler<RunEnvironment> handler = commandContext
									.getCommandHandler(context.getCommand());
					if (handler == null)
						throw new BackupException(
										ReturnCode.NO_COMMNAD_HANDLER
														.getErrorCode());
					// No session is passed, so bootstrap handlers must accept a null session.
					rc = handler.execute(environemnt, null);
				}
			}
		} catch (BackupException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are logged and replaced by COMMAND_INTERNAL_ERROR.
			e.printStackTrace();
			logger.error(Message
							.format(RB
											.getStringResource("DefaultBackupServer.exception.running.command.fmt"),
											e.getMessage()));
			throw new BackupException(
							ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode());
		}
		return rc;
	}
}
