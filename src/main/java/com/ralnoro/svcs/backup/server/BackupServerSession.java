package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.ConstantsMapper;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * <p>
 * BackupSession represents a logical connection between client and server for
 * particular session. All the commandHandlers are executed with in the context
 * of a session, and hence BackupSession provides access point to different
 * aspects of backup system.
 * </p>
 * 
 */
public class BackupServerSession implements BackupSession, CommandPostProcessor<RunEnvironment> {

	CommandRequestContext requestContext;
	BackupServer server;
	RunEnvironment environment;
	boolean isNew;
	private Map<String, Object> userObjects;
	private Logger logger = Logger.getLogger(BackupServerSession.class);
	private static final String SCS_SOURCE = "content";
	/** exception thrown from the backup operation **/
	private BackupException backupException;
	public static final String FILE_SEPERATOR = "/";

	/** status of last command ran */
	private int lastCommandResult;

	/**
	 * Returns the backup exception.
	 * 
	 * @return
	 */
	public BackupException getException() {
		return backupException;
	}

	/**
	 * Sets the exception.
	 */
	public void setBackupException(BackupException backupException) {
		this.backupException = backupException;
	}

	/**
	 * Instantiates a new backup server session.
	 * 
	 * @param context
	 *            the context
	 * @param server
	 *            the server
	 * @param isNew
	 *            whether the session is new
	 */
	public BackupServerSession(CommandRequestContext context, BackupServer server, boolean isNew) throws BackupException {
		this.requestContext = context;
		this.server = server;
		this.isNew = isNew;
		Command command = context.getCommand();
		EnvironmentPreparator preparator = server.getCommandContext().getEnvironmentPreparator(
						command);
		if (preparator != null) environment = preparator.prepare(server, this);
		this.userObjects = new HashMap<String, Object>();
	}

	/**
	 * Available for connector to make call in to server. Server will creates
	 * the required environment using EnvionmentPreparator and instance of
	 * CommandHandler for the command. Hands over the control to
	 * CommandProcessor implementation and returns the result to the client.
	 * <p>
	 * command handler maybe invoked in two different ways: synchronous or
	 * asnychronous. Result handling is done same way.
	 * 
	 * @param command
	 *            Command to be executed
	 * @return Returns structured result which can be used as return code sent
	 *         back to client.
	 */

	public int execute(Command command) throws BackupException {

		ExecutorService pool = null;
		BackupJournal journal = null;
		int result = 0;
		logger.info(Message.format(RB
				.getStringResource("BackupServerSession.validating.command.fmt"), command
				.getCommandLine(true)));
		CommandHandler handler = server.getCommandContext().getCommandHandler(command);
		CommandPostProcessor postProcessor = server.getCommandContext().getPostProcessor(
						command);
		logger.info(Message.format(RB
				.getStringResource("BackupServerSession.command.validated.successfully.fmt"),
				command.getCommandLine(true)));
		// When the journal already shows a recover entry running, nothing below runs: no journal
		// start entry, no handler, no post-processing, and UNKNOWN is returned, as BackupDriver
		// does for the same check.
		if (!server.alreadyRunning(command)) {
			journal = server.getJournal();
			// A "session" command with the "end" parameter is not journaled as a command start, so
			// ending a session does not count as a running command in the journal.
			if (!isSessionEnding(command)) journal.addSessionCommandStart(this);
			try {
				/** if the command is asynchronous will run the in a new thread */
				if (requestContext.runAsync()) {
					logger.info(Message.format(RB
							.getStringResource("BackupServerSession.command.will.run.asynch.fmt"),
							command.getCommandName()));
					// A new single-thread pool is created per asynchronous command and shut down
					// once the submitted task completes. The session waits for the task, so the
					// journal entry and the result file below record its outcome.
					pool = Executors.newFixedThreadPool(1);
					Future<Integer> run = pool.submit(server.getCommandContext().getCallableCommandHandler(this));
					pool.shutdown();
					try {
						lastCommandResult = run.get();
					}
					catch (ExecutionException e) {
						if (e.getCause() instanceof BackupException) throw (BackupException) e.getCause();
						throw e;
					}
				}
				else {
					logger.info(Message.format(RB
							.getStringResource("BackupServerSession.runnig.command.in.same.session.fmt"),
							command.getCommandName()));
					// The log appender is redirected before the handler runs, so the handler's
					// messages land in the file named after the command or its readable
					// sub-command.
					String logFileName = getLogFileName(command);
					Boolean status = setAppenderLog4jFile(logFileName);
					logger.debug("Appender log file is set " + status);
					lastCommandResult = handler.execute(environment, this);
				}
			}
			catch (BackupException e) {
				logger.error(Message.format(RB
						.getStringResource("BackupServerSession.backupException.running.command.fmt"),
						e.getMessage()));
				// The exception is kept on the session so that writeCommandResult, called from the
				// finally block, serializes it next to the result file.
				this.backupException = e;
				result = e.getErrorCode();
				lastCommandResult = e.getErrorCode();
				throw e;
			}
			catch (Exception e) {
				logger.error(Message.format(RB
						.getStringResource("BackupServerSession.backupException.running.command.fmt"),
						e.getMessage()));
				result = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode();
				lastCommandResult = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR
								.getErrorCode();
				backupException = new BackupException(e,
								BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR
												.getErrorCode());
				throw backupException;
			}
			finally {
				// Post-processing runs after success and failure alike.
				if (postProcessor != null) {
					logger.info("Calling post processor : "
							+ postProcessor.getClass().getName());
					postProcessor.doPostProcess(environment, this);
				}
				// The session's own post-processing runs last; it closes the journal entry and
				// writes result.properties.
				doPostProcess(environment, this);
			}
		}
		else lastCommandResult = BackupServer.ReturnCode.UNKNOWN.getErrorCode();
		return lastCommandResult;
	}

	/**
	 * Constructs the name of the log file based on the command executed Used
	 * ConstantsMapper to map the readable command name with actual log file
	 * name.
	 * 
	 * @param command
	 * @return
	 */
	private String getLogFileName(Command command) {

		String logFileName = null;
		// A non-empty sub-command name takes precedence over the command name; each is swapped for
		// its readable form when ConstantsMapper has one.
		String subCommandName = server.getCommandContext().getSubCommandName(command);
		if (subCommandName != null && !subCommandName.equals(""))
			logFileName = ConstantsMapper.hasReadablecmdParams(subCommandName)
							? ConstantsMapper.getReadablecmdParams(subCommandName)
							: subCommandName;
		else
			logFileName = ConstantsMapper.hasReadablecmdParams(command.getCommandName())
							? ConstantsMapper.getReadablecmdParams(command
											.getCommandName())
							: command.getCommandName();

		return logFileName;
	}

	/**
	 * Constructs the log file name and sets the file name on appender. Backup
	 * log4j file appender will the writes the messages into the new log file
	 * specified.
	 * 
	 * @param srcType
	 *            Source type of the backup command.
	 * @return
	 */
	public Boolean setAppenderLog4jFile(String srcType) {

		Boolean status = false;
		String logFileName = srcType + ".log";
		String logpath = ((DefaultCommandEnvironment) getBackupEnvironment())
						.getLogAreaPath();
		String logFile = logpath + File.separator + logFileName;
		FileAppender appender = null;
		/* if log file appender with log file name exists */
		if (this.logger.getAppender("logfile") instanceof FileAppender) {
			appender = (FileAppender) this.logger.getAppender("logfile");
		}
		if (appender == null
						&& this.logger.getParent().getAppender("logfile") instanceof FileAppender) {
			appender = (FileAppender) this.logger.getParent().getAppender("logfile");
		}
		if (appender == null && Logger.getRootLogger().getAppender("logfile") instanceof FileAppender) {
			appender = (FileAppender) Logger.getRootLogger().getAppender(
							"logfile");
		}
		if (appender != null)
		{
			// activateOptions must follow setFile, otherwise log4j keeps writing to the previously
			// opened file.
			appender.setFile(logFile);
			status = true;
			appender.activateOptions();
		}
		return status;
	}

	/**
	 * When ever a backup command is run, command will write a log of the
	 * activity to the log path and generates a result file. Server maintains a
	 * property file under status area which keeps track of all the commands ran
	 * and there status. Client will not use the status file directly, server
	 * generates the result file based on the atual result file. Client will be
	 * able to fetch the status by a separate command.
	 * 
	 * @return
	 */
	private void writeCommandResult(Command command, int commandResult)
					throws BackupException {

		String statusArea = ((DefaultCommandEnvironment) environment).getStatusAreaPath();
		File resultFile = new File(statusArea, "result.properties");
		/* read the existing result file which maybe written by subcommands */
		InputStream commandRes = readCommandWrittenResults(resultFile);
		FileOutputStream stream = null;
		String targetPath = null;
		FileOutputStream serializedBackupException = null;
		ObjectOutputStream objectOutStream = null;
		if (environment instanceof BackupRunEnvironment)
			targetPath = ((BackupRunEnvironment) environment).getTargetPath();
		String logPath = ((DefaultCommandEnvironment) environment).getLogAreaPath();
		Properties result = new Properties();
		try {
			if (commandRes != null) result.load(commandRes);
			result.setProperty("log.file.path", logPath);
			result.setProperty("status", String.valueOf(commandResult));
			addSessionResultProperties(result);
			if (targetPath != null) {
				result.setProperty("vault.location", targetPath);
				// Content-server backups report the size of the drop zone path found under
				// "scs.Backup.Path"; every other source reports the size of the whole target path.
				if (command.getParameter("source").equals(SCS_SOURCE)) {
					logger.info("Setting the size of content server backup");
					String dropZonePath = result.getProperty("scs.Backup.Path");
					if (dropZonePath != null) {
						File contentBackup = new File(dropZonePath);
						logger.info("content server backup path : " + dropZonePath);
						if (contentBackup.exists())
						{
							result.setProperty("size", String.valueOf(BackupServerUtil.getDirectorySize(new File(
											dropZonePath))));
						}
					}
				}
				else
				{
					result.setProperty("size", String.valueOf(BackupServerUtil.getDirectorySize(new File(
									targetPath))));
				}
			}
			// Opening the output truncates result.properties; the properties are stored into it
			// only in the finally block, after the exception path is added.
			stream = new FileOutputStream(resultFile);
			if (backupException != null) {
				addDetailsToException(command);
				File backupExceptionFile = new File(statusArea,
								"BackupException.ser");
				/** add serialized exception to result properties **/
				serializedBackupException = new FileOutputStream(backupExceptionFile);
				objectOutStream = new ObjectOutputStream(serializedBackupException);
				objectOutStream.writeObject(backupException);
				result.setProperty("backup.exception.object.path",
								backupExceptionFile.getCanonicalPath());
			}
		}
		catch (IOException e) {
			throw new BackupException(e,
							BackupServer.ReturnCode.ERROR_RESULT_NOT_WRITTEN
											.getErrorCode());
		}
		finally {
			try {
				if (stream != null) {
					if (!BackupServerUtil.isEmpty(result))
						result.store(stream, "Result Data for command");
					stream.close();
				}
				if (commandRes != null) commandRes.close();
				if (objectOutStream != null) objectOutStream.close();
				if (serializedBackupException != null)
					serializedBackupException.close();
			}
			catch (IOException e) {}
		}
	}

	private void addSessionResultProperties(Properties result) {

		Properties userProps = getSessionData("result.properties", Properties.class);
		if (userProps != null) {
			logger.info("Found session result properties : " + userProps.size());
			// Session-supplied result properties override same-named values written by
			// sub-commands.
			result.putAll(userProps);
		}
	}

	private InputStream readCommandWrittenResults(File resultFile) {

		FileInputStream stream = null;

		if (resultFile.exists()) {
			try {
				stream = new FileInputStream(resultFile);
			}
			catch (IOException e) {
				logger.error(RB
								.getStringResource("BackupServerSession.error.reading.command.results.txt"));
			}
		}
		return stream;
	}

	public RunEnvironment getBackupEnvironment() {

		return environment;
	}

	public CommandRequestContext getRequestContext() {

		return requestContext;
	}

	public String getSessionId() {

		return requestContext.getSessinId();
	}

	public boolean isNew() {

		return isNew;
	}

	private void endSession() throws BackupException {

		BackupJournal journal = server.getJournal();
		// A session can end only when no command of it is running in the journal; otherwise
		// SESSION_COMMAND_RUNNING is thrown.
		if (!journal.sessionCommandRunning(this)) journal.addSessionEnd(this);
		else

		throw new BackupException(
						BackupServer.ReturnCode.SESSION_COMMAND_RUNNING.getErrorCode());
	}

	private boolean isSessionEnding(Command command) {

		return command.getCommandName().equals("session")
						&& command.hasParameter("end");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ralnoro.svcs.backup.server.BackupSession#getSessionCommands()
	 */
	public List<BackupJournal.JournalEntry> getSessionCommands() {

		BackupJournal journal = server.getJournal();
		return journal.getSessionCommands(this);
	}

	public void doPostProcess(RunEnvironment environment, BackupSession session)
					throws BackupException {

		BackupJournal journal = server.getJournal();
		Command commad = session.getBackupEnvironment().getCommand();
		// Session-ending commands never add a start entry, so they add no end entry either, which
		// keeps journal start and end entries paired.
		if (!isSessionEnding(commad)) journal.addSessionCommandEnd(this);
		boolean endSession = session.getRequestContext().hasEndSessionHint();
		// A refused session end is written to the result file and thrown at the end, unless the
		// command failed already: then its own exception and status stand.
		BackupException refused = null;
		if (endSession) try {
			endSession();
		}
		catch (BackupException e) {
			refused = e;
		}
		if (refused != null && backupException == null) {
			backupException = refused;
			lastCommandResult = refused.getErrorCode();
		}
		writeCommandResult(commad, lastCommandResult);
		if(commad.getCommandName().equals("archive") )
		{	
			// After an archive, logging moves to ContentDetails.log, and every file under the
			// content vault is listed there.
			setAppenderLog4jFile("ContentDetails");
			String vaultPath = null;
			// The shared vault base takes priority; otherwise the path is per session, for example
			// vaultBase/sessionId/content.
			if(((DefaultCommandEnvironment) environment).getSharedVaultBase()!=null){
				vaultPath = ((DefaultCommandEnvironment) environment).getSharedVaultBase() + FILE_SEPERATOR +SCS_SOURCE;
			}
			else
				{
				vaultPath = ((DefaultCommandEnvironment) environment).getVaultBase() + FILE_SEPERATOR +session.getSessionId() + FILE_SEPERATOR +SCS_SOURCE;
				}
			logger.debug("Writing the content details from " + vaultPath);
			SCSContentFilesSubDirectories(vaultPath);
			}
		if (refused != null && backupException == refused) throw refused;
	}

	public void putSessionData(String key, Object value) {

		userObjects.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getSessionData(String key, Class<T> type) {

		// The value is cast without a check against type; a value of the wrong class fails later,
		// at the caller's assignment.
		if (userObjects.containsKey(key)) return (T) userObjects.get(key);
		return null;
	}

	public void removeSessionData(String key) {

		userObjects.remove(key);
	}

	public boolean validate(Command command) throws BackupException {

		if (environment instanceof ArchiveRunEnvironment) {
			ArchiveRunEnvironment environ = (ArchiveRunEnvironment) environment;
			BackupServerUtil.presentAndAccessible(environ.getBackupConfigRootPath());
			if (!command.getCommandName().equals("archive")) {
				// For non-archive commands with way=down, the source path check is skipped.
				if (command.hasParameter("way")
								&& command.getParameter("way").equals("down")) return true;
				if (command.hasParameter("backupid")) {
					BackupServerUtil
									.presentAndAccessible(
													environ.getSourcePath(),
													BackupServer.ReturnCode.SOURCE_NOT_PRESENTACCESSIBLE);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * @param command
	 *            object which contains the details regarding the command
	 *            executed.
	 */
	private void addDetailsToException(Command command) {

		if (backupException != null) {
			String operationType = command.getCommandType().toString();
			if (!BackupServerUtil.isEmpty(operationType))
				backupException.setErrorInfo("operationType",
								operationType.toLowerCase());
			String logFileName = getLogFileName(command)
							+ ".log";
			if (!BackupServerUtil.isEmpty(logFileName))
				backupException.setErrorInfo("logName", logFileName);
			String logpath = ((DefaultCommandEnvironment) getBackupEnvironment())
							.getLogAreaPath();
			if (!BackupServerUtil.isEmpty(logpath))
				backupException.setErrorInfo("logFileLocation", logpath);
			String originalCommand = command.getCommandLine(true);
			if (!BackupServerUtil.isEmpty(originalCommand))
				backupException.setErrorInfo("originalMessage",
								originalCommand);
		}
	}

	/**
	 * Recursive walk that logs the absolute path of every file; directories are only descended
	 * into, not logged.
	 */
	private void SCSContentFilesSubDirectories(String directoryName) {
		if(directoryName != null)
		{
			File directory = new File(directoryName);
			if (directory.exists()){

				// get all the files from a directory
				File[] fList = directory.listFiles();
				if(fList != null && !BackupServerUtil.isEmpty(fList))
				{
					for (File file : fList){
						if (file.isFile()){
							logger.info("FilePath@ "+file.getAbsolutePath());
						} else if (file.isDirectory()){
							SCSContentFilesSubDirectories(file.getAbsolutePath());
						}
					}
				}
			}
		}
	}
}
