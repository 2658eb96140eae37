package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.BackupServerException;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.ConstantsMapper;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This is the default implementation of the {@link BackupSession} interface
 */
public class BackupServerSession implements BackupSession, CommandPostProcessor {

	CommandRequestContext  requestContext ;
	BackupServer server;
	BackupRunEnvironment environment ;
	boolean isNew;
	private Map<String, Object>	userObjects ;
	private Logger logger  = Logger.getLogger(BackupServerSession.class) ;
	private static final String SCS_SOURCE = "content";
	private int lastCommandResult;
	
	
	/**
	 * The environment is only set when a preparator exists for the command; otherwise it stays
	 * null and execute, validate and post-processing will fail on it.
	 */
	public BackupServerSession(CommandRequestContext context , BackupServer server, boolean isNew) throws BackupServerException
	{
		this.requestContext = context ;
		this.server = server ;
		this.isNew = isNew ;
		
		Command command = context.getCommand() ;
		EnvironmentPreparator preparator = server.getCommandContext()
					.getEnvironmentPreparator(command) ;
			if(preparator != null)
			{
				environment = preparator.prepare(server, this) ;
			}
		this.userObjects = new HashMap<String,Object>() ;
	}
	
	/**
	 * This is an important method of this class. It uses the journal to  
	 * provide synchronization features , give the option of running 
	 * a command synchronously or asynchronously, 
	 * 
	 */
	public int execute(Command command) throws BackupServerException 
	{ 
		
		ExecutorService pool = null;
		BackupJournal journal = null  ;
		int result = 0 ;
		
		logger.info(Message.format(RB.getStringResource("BackupServerSession.validating.command.fmt"), command.getCommandLine()));
				
		logger.info(Message.format(RB.getStringResource("BackupServerSession.command.validated.successfully.fmt"), command.getCommandLine()));		
		
		// If the command is already running nothing is started, no post-processing happens and
		// UNKNOWN is returned.
		if(!server.alreadyRunning(command)){
			journal = server.getJournal() ;
			// A session end is not recorded as a command start, so the journal does not count it
			// as running when endSession checks.
			if(!isSessionEnding(command))
			{
				journal.addSessionCommandStart(this) ;
			}
			try {
				if(requestContext.runAsync())
				{
					logger.info(Message.format(RB.getStringResource("BackupServerSession.command.will.run.asynch.fmt"), command.getCommandName()));
					// A fresh single-thread pool per call; the submitted handler's outcome is
					// awaited, so the journal entry and the result file record it.
					pool = Executors.newFixedThreadPool(1) ;
					Future<Integer> run = pool.submit(this.server.getCommandContext().getCallableCommandHandler(this)) ;
					pool.shutdown() ;
					try
					{
						lastCommandResult = run.get() ;
					}
					catch (ExecutionException e)
					{
						if (e.getCause() instanceof BackupServerException) throw (BackupServerException) e.getCause() ;
						throw e ;
					}
					
				} else {
					logger.info(Message.format(RB.getStringResource("BackupServerSession.runnig.command.in.same.session.fmt"), command.getCommandName()));
					CommandHandler handler = this.server.getCommandContext().getCommandHandler(command) ;
					
					String logFileName = null;
					String subCommandName = this.server.getCommandContext().getSubCommandName(command);					
					// The log file is named after the sub-command when there is one, else the
					// command, each mapped to a readable name if one is registered.
					if((subCommandName == null) || (subCommandName.equals("")))  
					{
						logFileName = ConstantsMapper.hasReadablecmdParams(command.getCommandName())?ConstantsMapper
								.getReadablecmdParams(command.getCommandName()): command.getCommandName();
					} else {
						logFileName = ConstantsMapper.hasReadablecmdParams(subCommandName)?ConstantsMapper.getReadablecmdParams(subCommandName):subCommandName;
					}
					Properties logProp = makeLog4jProperties(logFileName);
					// This reconfigures log4j process-wide, redirecting handler and util logging
					// into this command's file.
					PropertyConfigurator.configure(logProp);
					
					lastCommandResult = handler.execute(command, this) ; 
				}
			} 
			
			catch (BackupServerException ex )
			{
				// The local result is set but never returned; callers see the code through the
				// rethrown exception and the result file.
				result = ex.getErrorCode();
				lastCommandResult = ex.getErrorCode();
				throw ex;
			}
			
			catch(Exception e )
			{
				logger.error(Message.format(RB.getStringResource("BackupServerSession.exception.running.command.fmt"), e.getMessage()) ) ;
			
				result = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode();
				lastCommandResult = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode();
				throw new BackupServerException(e, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode())  ;
			}
			finally {
				// Runs even after a failure so the journal entry is closed and a result file is
				// written with the recorded status.
				doPostProcess(command, this) ;
				
			}
		}
		else lastCommandResult = BackupServer.ReturnCode.UNKNOWN.getErrorCode() ;
		
		return lastCommandResult;
	}
	
	
	public Properties makeLog4jProperties(String srcType) {
			
		// For example "content" gives "content.log" in the log area.
		String logFileName = srcType+".log";
		
		//Prepare log4j properties 
		Properties logProperties =  new Properties();

		String logpath = getBackupEnvironment().getLogAreaPath();
		if ( logpath == null ) {
			// A missing log area path stops the synchronous run before the handler is called.
			throw new IllegalStateException();
		}
		String logFile = logpath + File.separator + logFileName;


		
		logProperties.put("log4j.appender.logfile", "org.apache.log4j.RollingFileAppender") ;

		logProperties.put("log4j.appender.logfile.MaxFileSize", "10MB");

		logProperties.put("log4j.appender.logfile.MaxBackupIndex", "10");

		logProperties.put("log4j.appender.logfile.layout", "org.apache.log4j.PatternLayout") ;

		logProperties.put("log4j.appender.logfile.layout.ConversionPattern", "%d{ISO8601} [%-6.6p] %m%n") ;

		// Append is off, so each run overwrites this command's previous log.
		logProperties.put("log4j.appender.logfile.append", "false") ;


		logProperties.put("log4j.appender.logfile.File",logFile) ;

		// set log levels
		logProperties.put("log4j.logger.com.sas.svcs.backup.server.handler", "debug, logfile") ;

		logProperties.put("log4j.logger.com.sas.svcs.backup.server.util", "debug, logfile") ;

		logProperties.put("log4j.logger.org.apache.tools.ant", "warn, logfile") ;
		logProperties.put("log4j.logger.org.apache.tools.ant.Target", "INFO, logfile") ;							
		logProperties.put("log4j.logger.org.apache.tools.ant.taskdefs", "warn, logfile") ;
		logProperties.put("log4j.logger.org.apache.tools.ant.taskdefs.Echo", "warn, logfile");																	

		logProperties.put("log4j.logger.org.apache.tools.ant.taskdefs.Copy", "INFO, logfile"); 
		return logProperties;		    	 			
	}


	

	

	/**
	 * Populates the result properties from the internal state of the server,
	 * merged with any results already written by the command, and writes them
	 * to the result file in the status area.
	 * @param command - command , 
	 * @param commandResult - result of the command
	 * 
	 * @throws BackupServerException 
	 */
	private void writeCommandResult(Command command, int commandResult) throws BackupServerException
	{
		String statusArea = this.environment.getStatusAreaPath() ;
		File resultFile = new File(statusArea, "result.properties") ;
		
		InputStream commandRes = readCommandWrittenResults(resultFile);
		FileOutputStream stream  = null;
		String targetPath = null;
		String strClustred = command.getParameter("isclustered");
		// Clustered runs whose source equals "content" report the shared vault folder instead of
		// the normal target; a missing "source" parameter compares as empty.
		if ((Boolean.parseBoolean(strClustred) && command.getParameter("source").equals(SCS_SOURCE))) {			
			targetPath = environment.getSharedVaultBase()+File.separator+SCS_SOURCE;				
		} else {	
			targetPath = environment.getTargetPath()  ;
		}								

		String logPath = this.environment.getLogAreaPath();		
		Properties result = new Properties() ;
		try {
			// Values the command wrote earlier are kept, but these four keys are always
			// overwritten with the server's values.
			if(commandRes != null)
				result.load(commandRes) ;
			result.setProperty("log.file.path", logPath);
			result.setProperty("vault.location", targetPath) ;
			result.setProperty("size", String.valueOf(BackupServerUtil.getDirectorySize(new File(targetPath)))) ;
			result.setProperty("status", String.valueOf(commandResult)) ;
			// Opening the output truncates the file; the input stream was opened first, and the
			// properties are already loaded, so nothing is lost.
			stream = new FileOutputStream(resultFile) ;
			result.store(stream, "Result Data for command") ;
		} catch(IOException ioe) {
			throw new BackupServerException(ioe, BackupServer.ReturnCode.ERROR_RESULT_NOT_WRITTEN.getErrorCode()) ;
		}
		finally {
			try {
				if(stream != null)
					   stream.close() ;		
				if(commandRes != null)
					commandRes.close();
				} catch(IOException ioe){}
		}
	}
	
	/**
	 * Returns null when the file is absent or cannot be opened; the caller must close a non-null
	 * stream.
	 */
	private InputStream readCommandWrittenResults(File resultFile){
		FileInputStream stream = null;   
	    if (resultFile.exists()) { 	    
		    try { 
		    	stream = new FileInputStream(resultFile);
		    } catch(IOException ioe) {
		    	logger.error(RB.getStringResource("BackupServerSession.error.reading.command.results.txt"));
		    	} 		   	    	
        }		
	    return stream;
	}
	
	/**
	 * Get the backup environment 
	 */
	public BackupRunEnvironment getBackupEnvironment()
	{
		return this.environment ;
	}

	/**
	 * Get the request context 
	 */
	public CommandRequestContext getRequestContext()
	{
		return this.requestContext ;
	}


	/**
	 *  Get the session id(as set in the request context)
	 */
	public String getSessionId()
	{
		return this.requestContext.getSessinId() ;
	}


	/**
	 *  Return true if this is the first invocation in this session
	 */
	public boolean isNew() 
	{
		return this.isNew ;
	}

	/**
	 * End a session. If a command is currently executing, or if any other 
	 * exception occurs , raise and exception that the session can't be ended. 
	 * Session ends and the other errors are not termed as catastrophic , and the 
	 * client is thus informed.  
	 *  
	 */
	private void endSession() throws BackupServerException
	{
		BackupJournal journal = this.server.getJournal() ;
		// Ending is refused while the journal still shows a command running for this session.
		if (!journal.sessionCommandRunning(this))
		{
			// Use the journal to remove the session from the repository
			journal.addSessionEnd(this) ;
		}
		else 
		{
			throw new BackupServerException(BackupServer.ReturnCode.SESSION_COMMAND_RUNNING.getErrorCode()) ;
		}

	}


	private boolean isSessionEnding(Command command)
	{
		return command.getCommandName().equals("session") && command.hasParameter("end") ;
	}


	/**
	 * @return the list of commands from the journal to be deleted from the journal and 
	 * the results to be cleaned up.
	 * 
	 */
	public List<BackupJournal.JournalEntry> getSessionCommands()
	{
		BackupJournal journal = this.server.getJournal() ;	 
		return journal.getSessionCommands(this) ;
	}


	/**
	 * The completed commands need to be added to the journal,
	 * and the journal cleaned up once the command execution is complete
	 *
	 */
	public void doPostProcess(Command commad , BackupSession session)
			throws BackupServerException
			{
		BackupJournal journal = this.server.getJournal() ;		
		// A session end never recorded a start, so no end is recorded for it either.
		if(!isSessionEnding(commad))
			journal.addSessionCommandEnd(this) ;
		boolean endSession = session.getRequestContext().hasEndSessionHint() ;	 
		// A refused session end is written to the result file and thrown at the end, unless the
		// command failed already (a code of 200 or more, or below 0): then its own status stands.
		BackupServerException refused = null ;
		if(endSession)
		{
			try
			{
				endSession() ;
			}
			catch (BackupServerException e)
			{
				refused = e ;
			}
		}
		boolean failed = lastCommandResult >= 200 || lastCommandResult < 0 ;
		if (refused != null && !failed) lastCommandResult = refused.getErrorCode() ;
		// Written after any session end, so the result file exists even for session commands.
		writeCommandResult(commad,lastCommandResult) ;
		if (refused != null && !failed) throw refused ;
			}


	


	/**
	 * @param key
	 * @param value
	 */
	public void putSessionData(String key, Object value)
	{
		this.userObjects.put(key, value) ;
	}

	
	/**
	 * @param key
	 * @param t
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T>  T getSessionData(String key, Class<T> t)
	{
		if(this.userObjects.containsKey(key))
			return (T) this.userObjects.get(key) ;
		else return null ; 
	}


	/**
	 * @param key
	 */
	public void removeSessionData(String key)
	{
		this.userObjects.remove(key) ;
	}


	public boolean validate(Command command) throws BackupServerException{
		BackupRunEnvironment environ = this.environment;		
		BackupServerUtil.presentAndAccessible(environ.getBackupConfigRootPath());		
		// Check to see if the source directory is accessible.
		if ((!command.getCommandName().equals(
				"archive") && !(command.hasParameter("way") && command
				.getParameter("way").equals("down")))
				&& (command.hasParameter("backupid"))){
			
			
			BackupServerUtil.presentAndAccessible(environ.getSourcePath(),BackupServer.ReturnCode.SOURCE_NOT_PRESENTACCESSIBLE) ;										
		}
		return true;
	}
	
  }
