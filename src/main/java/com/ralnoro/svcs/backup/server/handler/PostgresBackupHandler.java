/*
 * Backs up PostgreSQL databases by running pg_dump once per database and records each result in
 * the backup session. execute picks the connection entries to use and builds a Properties set for
 * each one with createProperties. backup then lists or selects that instance's databases, dumps
 * each one and classifies pg_dump's output. Results build up in the session under "dbsession",
 * keyed by database name plus instance details, and doPostProcess later flattens them into
 * numbered "result.properties". execute must run first, because createProperties reads the run
 * environment that execute stores in a field.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupRunEnvironment;
import com.ralnoro.svcs.backup.server.BackupServer.ReturnCode;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.CommandRequestContext;
import com.ralnoro.svcs.backup.server.InitialConfigContext;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.OSUtils;
import com.ralnoro.text.Message;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.postgresql.util.PSQLException;

/**
 * As a command handler it runs the dumps, and as a post-processor it publishes the per-database
 * results that the handler left in the session.
 */
public class PostgresBackupHandler implements CommandHandler<BackupRunEnvironment>, CommandPostProcessor<BackupRunEnvironment>{
	private static final String PG_DUMP = "pg_dump";
	/**
	 * Output from pg_dump is copied line by line to this logger at info level, so the log holds
	 * the full dump transcript.
	 */
	Logger logger = Logger.getLogger(PostgresBackupHandler.class);

	//SASWebInfrastructurePlatformDataServer/9.4/bin
	public static final String PG_DUMP_PATH = "SASWebInfrastructurePlatformDataServer"+ File.separator + "9.4"+ File.separator + "bin";
	
	public static final String PG_LD_LIBRARY_PATH = "SASWebInfrastructurePlatformDataServer"+ File.separator + "9.4"+ File.separator + "lib";
	private static final String LD_LIB_PATH = "LD_LIBRARY_PATH";
	private static final String AIX_LD_LIB_PATH = "LIBPATH";
	/**
	 * Default value for pg_dump's --lock-wait-timeout; it is replaced when
	 * "backupserver.db.lock.timeout" is configured.
	 */
	private static final int SHARELOCK_TIMEOUT = 300000;

	
	
	/**
	 * Set on every execute call and read by createProperties to find the target directory, so it
	 * holds the environment of the most recent run.
	 */
	private BackupRunEnvironment backupRunEnv;
	
  
   /**
    * Returns the configured lock timeout as text, or the default when the property is absent, is
    * not an integer, or the configuration cannot be read.
    */
   private String getTimeOutValue(){
           int dTimeout = SHARELOCK_TIMEOUT; //default lock wait timeout for pg_dump
           try {
              String timeOut = InitialConfigContext.getInitialContext ().getProperty ( "backupserver.db.lock.timeout" );
              //user specified timeout value overrides the default value
              if ( timeOut!= null) {
                      // Surrounding blanks are trimmed first, so " 60000 " becomes 60000; text
                      // such as "5m" fails parsing and falls through to the catch.
                      dTimeout = Integer.parseInt ( timeOut.trim() );
              }
          
           } catch ( Exception e) {
                logger.warn ( "Error getting user specified lock timeout value from configuration"
                                + " using the default timeout value"  );
           }
    
      return String.valueOf( dTimeout );
   }	
	
	/**
	 * Backs up one instance and returns the worst status of the databases dumped. Any existing
	 * "dbsession" entries are kept, and this instance's entries are added to them. It throws when
	 * pg_dump is not found under binpath, when the password cannot be decoded, or when a dump
	 * fails to start or complete.
	 */
	private int backup(Properties props, BackupSession session) throws BackupException {
		// This stays the result when no database is found, so an instance that lists nothing is
		// reported as an internal error.
		int returnCode = ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode();
		// Holds the aggregated status across databases: once a tool error is stored, later
		// successes or warnings do not replace it.
		int failedCode = 0;
		Connection con =null;
		ResultSet rs = null;
		List<String> lstDbnames = new ArrayList<String>();
		
		String host = null;
		String port = null;
		String user = null;
		String password = null;
		String binpath = null;
		String backuploc = null;
		String pgdatabaseList = null;
		String serverInstanceName = null;
		String postgres_bkup_node = null;
		String excludes = props.getProperty("dbexcludes");
		List<String> excludeDatabaseNames = null; 
		
	
			postgres_bkup_node = props.getProperty("postgres_node");
			host = props.getProperty("host");
			port = props.getProperty("port");
			user = props.getProperty("user");
			password = props.getProperty("pw");
			binpath = props.getProperty("binpath");	
			backuploc = props.getProperty("backuploc");
			pgdatabaseList = props.getProperty("pgdatabaselist");
			serverInstanceName = props.getProperty("serverinstancename");
			
			String fileName = PG_DUMP;
			// pg_dump is looked for as pg_dump.exe on Windows and as plain pg_dump elsewhere, and
			// the check fails before any connection or dump is tried.
			if ("Windows".equalsIgnoreCase(OSUtils.getOS_Family())) {
				fileName = fileName + ".exe";
			}
			File f = new File(binpath + File.separator + fileName);
			if (!f.exists()) {
				returnCode = ReturnCode.FILE_NOT_PRESENT.getErrorCode();
				throw new BackupException(f.getAbsolutePath() + " doesn't exist.",
						ReturnCode.FILE_NOT_PRESENT.getErrorCode());
			}

		// decode the password
		String decryptPassword = null;
		try {
			decryptPassword = SasPasswordString.decode(password);
		} catch (SasPasswordEncodingException e) {
			logger.debug(RB.getStringResource("PostgresBackupHandler.error.decode.txt"),e);
			throw new BackupException(e,ReturnCode.COMMAND_INTERNAL_ERROR_PGPASSWORDENCODING.getErrorCode());
		}
		
		// Exclude entries use the same "instance#...@db" form as the include list, so only
		// exclusions for this instance are kept.
		if (excludes != null && !excludes.isEmpty()) {
			excludeDatabaseNames = getDatabaseNames(excludes, serverInstanceName);
		}
		// With no include list, every non-template database is read from pg_database through a
		// connection to the "postgres" database; otherwise the names come from the include list
		// alone.
		if (pgdatabaseList == null || pgdatabaseList.equals("")) {
			//Load JDBC Driver
			try {
				Class.forName("org.postgresql.Driver");
				// When host, port or user data is null, CreateJdbcUrl returns an empty URL, which
				// DriverManager rejects with an SQLException that reaches the generic catch below.
				con = DriverManager.getConnection(CreateJdbcUrl(host, port,
						"postgres"), user, decryptPassword);
				Statement stmt = con.createStatement();
				rs = stmt.executeQuery("SELECT * FROM  pg_database WHERE datistemplate='FALSE';");

				while (rs.next() ) {
					lstDbnames.add(rs.getString("datname"));
				}			
			} catch(PSQLException e) {
				logger.error("Error in backup for instance : " + serverInstanceName + " : " + e);
				logger.error(e.getMessage(),e);
			} 
			catch (Exception e) {
				throw new BackupException("Error in backup for instance : " + serverInstanceName,e,ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode());
			} 
			finally {
				try {
					if (con != null) {
						con.close();
					}
				} catch (SQLException e) {
					throw new BackupException(e,ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode());
				}
			}
		} else {
			// Names come only from entries whose instance part matches serverInstanceName, so an
			// include list aimed at other instances yields an empty list here.
			lstDbnames = getDatabaseNames(pgdatabaseList, serverInstanceName);
			Iterator<String> itr = lstDbnames.iterator();
			while (itr.hasNext()) {
				logger.debug(itr.next().toString());
			}
		}
		// Example: instance "pg1", host "h", port "5432", node "n1" gives "pg1#h#5432#n1". Each
		// result key is the database name, then "@", then this text, so the same database name on
		// two instances stays distinct.
		String instanceDetails = serverInstanceName + "#" + host + "#" + port +"#"+ postgres_bkup_node;
		 // Entries from instances backed up earlier in the same session are read back here, so
		 // each call adds to one shared map.
		 Map<String, Map<String, String>> dbnameList = (Map<String, Map<String, String>>)session.getSessionData("dbsession", Map.class);
	       if (dbnameList == null) {
	           dbnameList = new HashMap<String, Map<String, String>>();
	       } 
		if (lstDbnames.size() > 0) {
			if (excludeDatabaseNames != null) {
				logger.info("Excluding databases: " + excludeDatabaseNames);
				// removeAll drops every occurrence of each excluded name, and names are compared
				// exactly.
				lstDbnames.removeAll(excludeDatabaseNames);
			}
			for (Iterator<String> it = lstDbnames.iterator(); it.hasNext();) {
				String dbname = it.next();
				Map<String, String> dbnameDetails = new HashMap<String, String>();
				logger.debug("Database Name :" + dbname);
				boolean exclude_Tables = false;
				// Only the database named exactly "SharedServices" gets the table exclusion
				// pattern *scs* passed to pg_dump via -T.
				if (dbname.equals("SharedServices")) {
					exclude_Tables = true;
				}

					String execString=null;
					if(exclude_Tables == true) {
						  execString = binpath + File.separator + PG_DUMP + " " +
									"-i " + " " + "-h " + host + " " + "-p " + port + " " + "-U " + user + 
									" " + "-T *scs*" + "-Fc -v -f" + " " + backuploc + File.separator + "Postgres_"+ dbname + ".backup" + " " + dbname;
					}
					else {
						  execString = binpath + File.separator + PG_DUMP + " " +
									"-i " + " " + "-h " + host + " " + "-p " + port + " " + "-U " + user + 
									" " + "-Fc -v -f" + " " + backuploc + File.separator + "Postgres_"+ dbname + ".backup" + " " + dbname;
					}

					// The string form built above is used only for this debug line; the process is
					// started from the argument list built below.
					logger.debug(Message.format(RB
								.getStringResource("PostgresBackupHandler.call.to.pgdump.exe.string.fmt"),
								execString));

						Process processNew = null;
						ProcessBuilder pBuilder = null;

				try {

							// The timeout is read from configuration again for each database, so
							// every dump uses the current value.
							String timeOutValue = getTimeOutValue();
							String tempBinPath=binpath+File.separator+"pg_dump";
							logger.debug("tempBinPath "+tempBinPath);
							List<String> cmds = new ArrayList<String>();
							
							cmds.add(tempBinPath);
							cmds.add("-i");
					
							cmds.add("-h");
							cmds.add(host);
							cmds.add("-p");
							cmds.add(port);
							cmds.add("-U");
							cmds.add(user);
					
							
						    // if timeout value is any value other than EMPTY then add that as 
							// as an additional parameter
							  if( !"".equals ( timeOutValue) ) {
							    	 //--lock-wait-timeout <timeout>
							    	cmds.add("--lock-wait-timeout");
							       logger.info( "Adding the lock wait timeout period : " + timeOutValue);
							    	cmds.add(timeOutValue);
							   }
							

						
							if(exclude_Tables == true) {
								cmds.add("-T");
								cmds.add("*scs*");
							}
							// -w stops pg_dump from prompting for a password, so it must
							// authenticate from PGPASSWORD set below. -F c writes the custom
							// archive format into backuploc as Postgres_<db>.backup.
							cmds.add("-w");
							cmds.add("-F");
							cmds.add("c");
							cmds.add("-b");
							cmds.add("-v");
							cmds.add("-f");
							cmds.add(backuploc + File.separator + "Postgres_"+ dbname + ".backup");
							cmds.add(dbname);	
							logger.debug("LD _PATH "+props.getProperty("libpath"));

					pBuilder = new ProcessBuilder(cmds);
						Map<String, String> env = pBuilder.environment();
						// The password goes to the child only through its environment and is never
						// placed in the argument list.
						env.put("PGPASSWORD", decryptPassword);
			
				
						// On non-Windows systems the library directory is placed ahead of any
						// inherited LD_LIBRARY_PATH. Example: libpath "/h/lib" with an inherited
						// "/usr/lib" gives "/h/lib:/usr/lib".
						if (OSUtils.getOS_Family() != "Windows") {
							/* check if any ld library path variables already exists */
							StringBuffer ld_Path = new StringBuffer(props.getProperty("libpath"));
							// On AIX, LIBPATH is also set, but in the opposite order: the
							// inherited value comes first, then libpath. It is computed before
							// ld_Path is extended below, so it never contains the LD_LIBRARY_PATH
							// value.
							if((OSUtils.getOS()==OSUtils.AIX)){
								String tempLibPath=ld_Path.toString();
								if(env.containsKey(AIX_LD_LIB_PATH))
								{
									tempLibPath=env.get(AIX_LD_LIB_PATH)+":"+ld_Path;	
								}
								env.put(AIX_LD_LIB_PATH, tempLibPath); 
							}
								
							if (env.containsKey(LD_LIB_PATH)) {
								ld_Path.append(":");
								ld_Path.append(env.get(LD_LIB_PATH));
							}
							
							env.put(LD_LIB_PATH, ld_Path.toString()); 
							
							for (Map.Entry<String, String> entry : env.entrySet()) {
							  String key = entry.getKey();
							  String value = entry.getValue();
							}
								
						}

						// stderr is merged into stdout so that one reader sees both the verbose
						// progress and the error lines, and the child cannot block on an unread
						// stderr pipe.
						pBuilder.redirectErrorStream(true);

					
						processNew = pBuilder.start();
						
						// The output is read to its end before waitFor, so the child never stalls
						// on a full output pipe.
						InputStreamReader isr = new InputStreamReader(processNew.getInputStream());
						BufferedReader br = new BufferedReader(isr);

						int warningIndex = 0, errorIndex = 0, errorIndex1 = 0, errorIndex2 = 0;

						String lineRead;
						// returnCode starts as success for this database. An error on any line
						// marks it failed, and a warning is kept unless an error was seen.
						returnCode = 0;
						// The status is classified from the text of every line. For example, a
						// warning line followed later by "aborted because of error" ends as a tool
						// error, and a warning after an error does not downgrade it.
						while ((lineRead = br.readLine()) != null) {
							// Lines made of a single space are not logged, but they are still
							// scanned below.
							if (!(lineRead.toString().equals(" "))) {
								logger.info(lineRead);
							}
							warningIndex = lineRead.indexOf("WARNING: errors ignored on restore:");
							errorIndex = lineRead.indexOf("aborted because of error");
							errorIndex1 = lineRead.indexOf("error=13, Permission denied");
							errorIndex2 = lineRead.indexOf("error=2, No such file or directory");
							
							if( warningIndex != -1 && returnCode != ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode()) {
								// Warning
								returnCode = ReturnCode.COMMAND_TOOL_WARNING_PGBACKUP.getErrorCode();
							} else if( errorIndex != -1 || errorIndex1 != -1 || errorIndex2 != -1) {
								// Error
								returnCode = ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode();
							}
						}
						// A nonzero exit code makes the database a tool error even when no
						// recognised error text appeared.
						if (processNew.waitFor() != 0) {
							returnCode = ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode();
						}
						// Example: db1 warning stores the warning code in failedCode. db2 ok
						// leaves it unchanged. db3 error replaces it with the error code. When
						// every database is ok, failedCode stays 0 and the final return falls back
						// to returnCode, which is 0.
						if (returnCode == ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode() || failedCode == 0) {
							failedCode = returnCode;
						}
						
						
						 dbnameDetails.put("instancedetails", String.valueOf(instanceDetails));
						 dbnameDetails.put("status", String.valueOf(returnCode));
	
						 dbnameDetails.put("size",String.valueOf(BackupServerUtil.getDirectorySize(
								new File(backuploc + File.separator + "Postgres_"+ dbname + ".backup"))));
						 // Status and size are recorded per database. The size is measured on the
						 // dump file that pg_dump was told to write.
						 dbnameList.put(dbname+"@"+instanceDetails, dbnameDetails);
				

					} catch (Exception ioe) {
						logger.error(
								Message.format(
										RB.getStringResource("PostgresBackupHandler.backup.error.fmt"),
										ioe));
						// Any failure while starting or reading the process ends this instance at
						// once, and the databases after this one are not attempted.
						returnCode = ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode();
						throw new BackupException(ioe,
								ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode());
					}
					finally {
						try {
							// the process is missing when pg_dump could not be started
							if (processNew != null) {
								// This second waitFor is a no-op once the loop's waitFor has
								// returned, but it still waits when the try block was left early
								// by an exception.
								processNew.waitFor();				
								processNew.getInputStream().close();
								processNew.getOutputStream().close();
								processNew.getErrorStream().close();
								Map<String, String> env = pBuilder.environment();
								// Clearing the value in the builder's map affects only processes
								// started from this builder later, not the child that has already
								// run.
								env.put("PGPASSWORD", "");
							}

						} catch (IOException ioe) {
							logger.error(
									Message.format(
											RB.getStringResource("PostgresBackupHandler.backup.error.fmt"),
											ioe));				
							returnCode = ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode();
							throw new BackupException(ioe,
									ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode());			
						}
						catch (InterruptedException e) {
							// An interruption while waiting is reported as a tool error, not an
							// internal one.
							returnCode = ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode();
							throw new BackupException(e, ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode());
						}
					}
			}
			//put dbnameList in backupsession
			if(session.getSessionData("dbsession", Map.class)!=null)
				session.removeSessionData("dbsession");
			session.putSessionData("dbsession", dbnameList);
		} else {
			// With no databases, a placeholder keyed "@" plus the instance details records the
			// instance's status. That status is still the initial internal-error code, and the
			// size is taken from a file named "Postgres_.backup".
			String dbname = "";
			Map<String, String> dbnameDetails = new HashMap<String, String>();	
			dbnameDetails.put("instancedetails", String.valueOf(instanceDetails));
			dbnameDetails.put("status", String.valueOf(returnCode));
			dbnameDetails.put("size",String.valueOf(BackupServerUtil.getDirectorySize(
					new File(backuploc + File.separator + "Postgres_"+ dbname + ".backup"))));
			dbnameList.put(dbname+"@"+instanceDetails, dbnameDetails);
			//put dbnameList in backupsession
			if(session.getSessionData("dbsession", Map.class)!=null)
				session.removeSessionData("dbsession");
			session.putSessionData("dbsession", dbnameList);	
		}
		// Returns the aggregated failure code when one was seen, and otherwise the status of the
		// last database.
		return failedCode != 0 ? failedCode : returnCode;
	}

	private String CreateJdbcUrl(String hostName, String port, String dbname) {
		String jdbcUrl = "";
		if (hostName != null && port != null && dbname != null) {
			jdbcUrl = "jdbc:postgresql://" + hostName + ":" + port + "/"
					+ dbname;
		}
		return jdbcUrl;
	}

	/**
	 * Splits a "|"-separated list of "instance#...@database" entries and returns the databases of
	 * the entries whose instance matches.
	 */
	private List<String> getDatabaseNames(String pgdatabaseList,
			String serverInstance) {
		List<String> lstDbnames = new ArrayList<String>();
		if (pgdatabaseList != null && !pgdatabaseList.equals("")) {
			String str = pgdatabaseList;
			StringTokenizer st = new StringTokenizer(str, "|", false);
			while (st.hasMoreTokens()) {
				String temp = st.nextToken("|");
				// The instance is the text before "@", cut again before "#", and it is compared
				// ignoring case. A matching entry must contain "@", or reading index 1 below
				// throws. Example: "PG1#x@db1|pg2#y@db2" with instance "pg1" gives [db1].
				if (temp != null) {
					if (temp.split("@")[0].split("#")[0]
							.equalsIgnoreCase(serverInstance)) {
						lstDbnames.add(temp.split("@")[1]);
					}
				}
			}
		}
		return lstDbnames;
	}
	
	

	/**
	 * Builds the per-instance Properties read by backup. Its keys ("host", "pw", "binpath",
	 * "backuploc", "libpath", "pgdatabaselist", "dbexcludes" and the rest) must match the names
	 * backup looks up.
	 */
	private Properties createProperties(Command command, BackupSession session,
			ConnectionInfo connectInfo){
		Properties props = new Properties();
		//Lets add this url information into the properties Object
		
		CommandRequestContext requestContext = session.getRequestContext();
		logger.debug(requestContext.getUser());
	    String serverInstanceNameHashCode = null ;

		try {
			// The dump directory is named after the SHA-1 hash of the instance name, so each
			// instance gets its own subdirectory of the target path.
			serverInstanceNameHashCode = BackupServerUtil.makeSHA1Hash(connectInfo.getName());
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algorithm SHA1 is nota valid algowith for hascode.", e);
			e.printStackTrace();
		}
		// mkdir creates only the last level, so the target path from the run environment must
		// already exist. Its boolean result is not checked.
		String backupLoc = backupRunEnv.getTargetPath()+File.separator+serverInstanceNameHashCode; 
		File backupLocation = new File(backupLoc);
		//create target location if it doesnt exists
		if(backupLocation!=null && !backupLocation.exists())
			backupLocation.mkdir();
		
		String sasHome = requestContext.getSASHome();			
		// The "host" command parameter becomes the node part of the instance details, separate
		// from the connection host used for pg_dump.
		props.setProperty("postgres_node", command.getParameter("host"));
		props.setProperty("user", connectInfo.getUserName());
		props.setProperty("pw",connectInfo.getPassword());
		props.setProperty("host", connectInfo.getHost());
		props.setProperty("port", connectInfo.getPort());
		props.setProperty("serverinstancename",connectInfo.getName());		
		props.setProperty("binpath", sasHome + File.separator + PG_DUMP_PATH);
		props.setProperty("backuploc", backupLoc);
		props.setProperty("libpath", sasHome + File.separator + PG_LD_LIBRARY_PATH);
	  
	       // The include list comes from the connection entry, not from the command parameter that
	       // execute reads.
	       String dbInstanceIncludeList = connectInfo.getIncludes();     
	       if ((dbInstanceIncludeList != null)  && (!dbInstanceIncludeList.isEmpty() ))   {
	             logger.info( "dbInstanceIncludeList: " + dbInstanceIncludeList  );
	              
	             // If the object already exists in the properties replace with the newger one
	             props.remove ( "pgdatabaselist");
	             props.setProperty("pgdatabaselist", dbInstanceIncludeList);
	             
	       }	    
	       
	       // add  the list of the excluded properties if any  to the  props
	       String  excludes =  connectInfo.getExcludes();
	       // Exclusions are set only when they are non-empty, so backup sees a null "dbexcludes"
	       // and skips the exclusion step.
	       if ( excludes != null && !excludes.isEmpty()) {
	              logger.info ( "dbexcludes: " + excludes);
	              props.setProperty ( "dbexcludes",excludes);
	       }
	       
			logger.debug(props.getProperty("user")+" xxxxxxxxxxxxxxx " + props.getProperty("binpath") + " "
					+ props.getProperty("backuploc") + " " + props.getProperty("pgdatabaselist") +
					" " + props.getProperty("libpath"));	       
	       
		return props;
	}
	/**
	 * <code>execute</code> method  executes the command for the provided server urls.
	 * 
	 * 
	 * @param BackupRunEnvironment
	 *            env containing information such as target , connection url and
	 *            other parameters passed into the handler
	 * @param BackupSession
	 *            session containing information about this backup session
	 * @throws BackupException
	 */
	@Override
	public int execute(BackupRunEnvironment bakupRunEnv, BackupSession session)
			throws BackupException {
		
		int rc = 0;
		// Stored before createProperties is called, because that method reads the target path from
		// this field.
		backupRunEnv = bakupRunEnv;
		boolean consolidatedSucess = true;
		Command command = bakupRunEnv.getCommand();
		int retCodeSucc = ReturnCode.OK.getErrorCode();
		int retCodeFail = ReturnCode.COMMAND_TOOL_ERROR_PGBACKUP.getErrorCode();
		int retCodeWarn = ReturnCode.COMMAND_TOOL_WARNING_PGBACKUP.getErrorCode();
		int internalError = ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode();
		List<String> connectStrings ;
		logger.debug( "Staring command to run the data backup" );

			// Connection entries are split on commas; a missing "dbconnecturl" parameter makes the
			// split throw a NullPointerException.
			connectStrings = getConnectionURLS( command.getParameter("dbconnecturl"));        

			String pg_databaseList = command.getParameter("pgdatabaselist");
			List<ConnectionInfo> validConnects = new ArrayList<ConnectionInfo>();
			// With an include list, only connections whose name exactly equals an instance part of
			// the list are used, in list order. A URL listed twice is backed up twice.
			if (pg_databaseList != null && !pg_databaseList.equals("")) {
				List<String> instanceNames = getDBInstanceNames(pg_databaseList);
				for(String instName : instanceNames){
					for (String connectURL : connectStrings) {
					  ConnectionInfo connectInfo = new ConnectionInfo(connectURL);
					  if(connectInfo.getName().equals(instName)){
						  validConnects.add(connectInfo);
					  } 
					}
				}
			} else {
				for (String connectURL : connectStrings) {
				   ConnectionInfo connectInfo = new ConnectionInfo( connectURL);
				   validConnects.add(connectInfo);
				}
			}
			
			// A BackupException from backup is not caught here, so it stops the loop and the
			// remaining instances are skipped. Only IllegalArgumentException is rewrapped, with
			// the general internal-error code.
			for(ConnectionInfo connectInfo : validConnects){
				try {
					rc = backup(createProperties(command, session, connectInfo),session);
					
					// Only ok and warning count as success. Any other code lets the loop continue,
					// then fails the whole command after the last instance.
					if(!(rc == retCodeSucc || rc==retCodeWarn )) {
						consolidatedSucess = false;
					}
					
					if (0 == rc) {
						logger.info(RB.getStringResource("PostgresBackupHandler.backup.sucesfull.txt"));						
					} else if(retCodeWarn == rc){
						logger.info(RB.getStringResource("PostgresBackupHandler.backup.with.warnings.txt"));		
					} else if( retCodeFail == rc || internalError ==rc){
						logger.info(RB.getStringResource("PostgresBackupHandler.backup.with.errors.txt"));	
					}
					
				} catch (IllegalArgumentException exception) {
					 logger.error(exception.getMessage(),exception);
					throw new BackupException(exception,ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode());	
				}
				
			} //for loop
		
			// After every instance has run, one failure turns the command into an exception, even
			// though each instance's results are already in the session.
			if(!consolidatedSucess){
				throw new BackupException("One of the database failed to backup see Database.log for details"
						,ReturnCode.COMMAND_INTERNAL_ERROR_PGBACKUP.getErrorCode());	
			}
			
		// When reached, every instance ended ok or with a warning, and the value is the code of
		// the last instance.
		return rc;
		
	}
	
   /**
    * Returns the distinct instance parts (the text before "@") of a "|"-separated list, in
    * first-seen order. Example: "a#1@x|a#1@y|b@z" gives ["a#1", "b"].
    */
   private List<String> getDBInstanceNames(String pgdatabaseList) {
	   List<String> instanceNames = new ArrayList<String>();
	   if (pgdatabaseList != null && !pgdatabaseList.equals("")) {
			String str = pgdatabaseList;
			StringTokenizer st = new StringTokenizer(str, "|", false);
			while (st.hasMoreTokens()) {
				String temp = st.nextToken("|");
				String instanceName=temp.split("@")[0];
				// Unlike getDatabaseNames, this keeps any "#" suffix and does not ignore case, and
				// execute then compares the names exactly.
				if(!instanceNames.contains(instanceName))
					instanceNames.add(instanceName);
				}
					
			Iterator itr = instanceNames.iterator();
			while (itr.hasNext()) {
					logger.debug(itr.next().toString());
				}
				
			}
	   return instanceNames;
	   }
	/**
	 * <code>getConnectionURLS</code> Returns all all connection urls as a list
	 * splitting the urls based on ',' delimeter
	 * 
	 * 
	 * @return List containing all the url objects .
	 */
	private List<String> getConnectionURLS(String urlOption) {
		// Trailing empty segments are dropped by split, and the list returned by Arrays.asList
		// cannot grow or shrink.
		String[] urls =  urlOption.split (",");
		return Arrays.asList ( urls );

	}


	 /**
     * Collects the per-database results stored in the session and puts them
     * into the result properties of the session.
     * 
     * @param BackupRunEnvironment
     *            env containing information such as target , connection url and
     *            other parameters passed into the handler
     * @param BackupSession
     *            session containing information about this backup session
     * @throws BackupException
     */
    @Override
    public void doPostProcess ( BackupRunEnvironment env , BackupSession session )
        throws BackupException {
    	try{
        // Reads the map that backup built up across all instances in this session.
        Map<String, Map<String, String>> dbNamesMap = (Map<String, Map<String, String>>)session.getSessionData("dbsession", Map.class);
		if(dbNamesMap != null) {
			Set<String> dbNames = dbNamesMap.keySet();
			// The numbering starts at 1 and follows the HashMap's iteration order, so the numbers
			// do not follow the backup order.
			int append = 1;
			Properties properties = new Properties();
			for (String dbname : dbNames) {
				Map<String, String> dbDetials = dbNamesMap.get(dbname);
				
				// The key is cut back to the database name. A placeholder key "@pg1#h#5432#n1"
				// yields an empty name.
				dbname = dbname.contains("@")?dbname.split("@")[0]:dbname;
				String dbStatusKey = "db.substatus." + append;
				String dbStatusValue = dbDetials.get("status");
	
				String dbInstanceDetailsKey = "db.instancedetails." +append;
				String dbInstanceDEtailaValue = dbDetials.get("instancedetails");
				
				String dbSizeKey = "db.size."+append;
				String dbSizeValue = dbDetials.get("size");
				
				String dbNamekey = "db.name."+append;
					
				properties.setProperty(dbNamekey,dbname);
	
				properties.setProperty(dbStatusKey,dbStatusValue);
	
				properties.setProperty(dbSizeKey,dbSizeValue);
	
				properties.setProperty(dbInstanceDetailsKey,dbInstanceDEtailaValue);

				append++;
			}
			// result.properties is stored only when at least one entry existed.
			if(properties.size()>0)
				session.putSessionData("result.properties", properties);
		
    	}
    	 		
    }catch ( Exception  exception ) {
        // Any failure, including a missing value rejected by setProperty, becomes a post-process
        // error that carries only the code and not the cause.
        throw new  BackupException(ReturnCode.COMMAND_POST_PROCESS_ERROR.getErrorCode());
   }
}


}
