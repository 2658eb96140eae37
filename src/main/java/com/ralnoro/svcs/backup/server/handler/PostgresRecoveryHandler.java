/*
 * Restores PostgreSQL databases by running pg_restore for each database connection chosen from the
 * command's dbconnecturl and pgdatabaselist parameters. execute picks the connections,
 * createProperties gathers one connection's settings into a Properties object, and recover runs
 * pg_restore once per listed database of that instance. recover records a status per database in a
 * map kept in the session under "dbsession", which grows across all instances of one execute call.
 * doPostProcess later turns that map into numbered entries stored as "result.properties", so it
 * depends on execute having run with the same session. The recoverRunEnvironment field is set by
 * execute and read by createProperties, so createProperties is only valid after execute starts.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.CommandRequestContext;
import com.ralnoro.svcs.backup.server.RecoverRunEnvironment;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.OSUtils;
import com.ralnoro.text.Message;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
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

public class PostgresRecoveryHandler implements CommandHandler<RecoverRunEnvironment>,
		CommandPostProcessor<RecoverRunEnvironment> {
	private static final String PG_RESTORE = "pg_restore";

	Logger logger = Logger.getLogger(PostgresRecoveryHandler.class);

	private static final String LD_LIB_PATH = "LD_LIBRARY_PATH";
	private static final String AIX_LD_LIB_PATH = "LIBPATH";

	/**
	 * Set at the start of each execute call and read by createProperties for the source path; null
	 * until execute has run.
	 */
	private RecoverRunEnvironment recoverRunEnvironment;

	/**
	 * Runs pg_restore once per database listed for one server instance and returns the code left
	 * by the last database, or throws. It needs every key createProperties sets, and
	 * pgdatabaselist must not be null.
	 */
	private int recover(Properties props, BackupSession session)
			throws BackupException {
		// Starts as the internal-error code and stays so when no database of this instance is
		// listed; that value is then both recorded and returned.
		int returnCode = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
				.getErrorCode();

		List<String> lstDbnames = new ArrayList<String>();
		String host = null;
		String user = null;
		String binpath = null;
		String backupLoc = null;
		String pw = null;
		String libpath = null;
		String port = null;
		String pgdatabaseList = null;
		String serverInstanceName = null;
		String postgres_bkup_node = null;
		postgres_bkup_node = props.getProperty("postgres_node");
		user = props.getProperty("user");
		// the pw here is the encrypted, we are decrypting it while putting
		// in "PGPASSWORD" env
		pw = props.getProperty("pw");
		host = props.getProperty("host");
		port = props.getProperty("port");
		binpath = props.getProperty("binpath");
		backupLoc = props.getProperty("backupid");
		libpath = props.getProperty("libpath");
		pgdatabaseList = props.getProperty("pgdatabaselist");
		serverInstanceName = props.getProperty("serverinstancename");

		// On Windows the executable carries an .exe suffix, so the existence check differs by OS;
		// a missing binary ends the restore before any session data is written.
		if (OSUtils.getOS_Family().equals("Windows")) {
			File f = new File(binpath + File.separator
					+ PG_RESTORE + ".exe");
			if (!f.exists()) {
				logger.debug(binpath + File.separator
						+ PG_RESTORE + " File doest not exists");
				returnCode = BackupServer.ReturnCode.FILE_NOT_PRESENT
						.getErrorCode();
				throw new BackupException(
						BackupServer.ReturnCode.FILE_NOT_PRESENT.getErrorCode());
			}
		} else {
			File f = new File(binpath + File.separator + PG_RESTORE);
			if (!f.exists()) {
				logger.debug(binpath + File.separator
						+ PG_RESTORE + " File doest not exists");
				returnCode = BackupServer.ReturnCode.FILE_NOT_PRESENT
						.getErrorCode();
				throw new BackupException(
						BackupServer.ReturnCode.FILE_NOT_PRESENT.getErrorCode());
			}
		}
		String decryptPassword = null;
		try {
			// Decoded once per instance, before any database runs, so a bad encoding fails the
			// whole instance with the password-encoding code.
			decryptPassword = SasPasswordString.decode(pw);
		} catch (SasPasswordEncodingException e) {
			logger.debug(RB
					.getStringResource("PostgresBackupHandler.error.decode.txt"),
					e);
			throw new BackupException(
					e,
					BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGPASSWORDENCODING
							.getErrorCode());
		}
		if (!pgdatabaseList.equals("")) {
			// Example: list "inst1#a@sales,inst2@hr,INST1@crm" with instance "inst1" yields
			// [sales, crm], since matching ignores case and anything after '#'.
			lstDbnames = sepratedb_InstanceName(pgdatabaseList, serverInstanceName);

			Iterator<String> itr = lstDbnames.iterator();
			while (itr.hasNext()) {
				logger.debug(itr.next().toString());
			}

			// Joins instance name, host, port and node with '#'; with the database name it keys
			// the status map, e.g. "sales@inst1#h#5432#node".
			String instanceDetails = serverInstanceName + "#" + host + "#"
					+ port + "#" + postgres_bkup_node;

			// Reuses the map an earlier instance of the same execute call stored in the session,
			// so results from all instances accumulate; the first instance starts a fresh map.
			Map<String, Map<String, String>> dbnameList = session
					.getSessionData("dbsession",
							Map.class);
			if (dbnameList == null)
				dbnameList = new HashMap<String, Map<String, String>>();

			if (lstDbnames.size() > 0) {
				instanceDetails = serverInstanceName + "#" + host + "#" + port
						+ "#" + postgres_bkup_node;
				// pg_restore is run once for every database of this instance
				for (Iterator<String> it = lstDbnames.iterator(); it.hasNext();) {
					String dbname = it.next();
					Map<String, String> dbnameDetails = new HashMap<String, String>();
					logger.debug("Database Name :" + dbname);
					logger.debug(RB
							.getStringResource("PostgresRecoveryHandler.call.to.pgdump.recover.txt")
							+ user
							+ " Binpath "
							+ binpath
							+ "backupid "
							+ backupLoc
							+ " dbname" + dbname + "libpath" + libpath);

					// Built only for the debug log; the process actually started uses the cmds
					// list below.
					String execString = binpath + File.separator + PG_RESTORE
							+'"'+ " " + "-d" + " " + dbname
							+ " " + "-U" + " " + user + " "
							+ "-v  -c " + backupLoc + File.separator + "db"
							+ File.separator + "Postgres_" + dbname + ".backup";
					logger.debug(Message
							.format(RB
									.getStringResource("PostgresRecoveryHandler.call.to.pgdump.exe.string.fmt"),
									execString));

					Process processNew = null;
					ProcessBuilder pbBuilder = null;
					try {
						String tempBinPath = binpath + File.separator
								+ PG_RESTORE;
						logger.debug("tempBinPath " + tempBinPath);

						// Each argument is a separate list entry, so values are passed to
						// pg_restore without shell parsing; -c makes pg_restore drop objects
						// before recreating them, and -v gives the verbose output scanned below.
						List<String> cmds;
						cmds = new ArrayList<String>();
						cmds.add(tempBinPath);
						cmds.add("-i");
						cmds.add("-h");
						cmds.add(host);
						cmds.add("-p");
						cmds.add(port);
						cmds.add("-U");
						cmds.add(user);
						cmds.add("-d");
						cmds.add(dbname);
						cmds.add("-v");
						cmds.add("-c");
						// The file name comes from the listed database name, e.g.
						// backupLoc/Postgres_sales.backup; the check below rejects names such as
						// "../x" that resolve outside backupLoc.
						String backupFilePath = backupLoc + File.separator + "Postgres_"
								+ dbname + ".backup";
						if (!isInsideFolder(backupLoc, backupFilePath)) {
							throw new BackupException(
									BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
											.getErrorCode());
						}
						cmds.add(backupFilePath);
						logger.debug("LD_PATH " + libpath);

						pbBuilder = new ProcessBuilder(cmds);
						Map<String, String> env = pbBuilder.environment();
						// pg_restore takes the password from PGPASSWORD, keeping it off the
						// command line; the value goes only into the child's environment map.
						env.put("PGPASSWORD", decryptPassword);

						// Outside Windows the bundled libraries go first on the loader path:
						// libpath /sas/lib with an inherited LD_LIBRARY_PATH of /usr/lib gives
						// /sas/lib:/usr/lib. On AIX, LIBPATH is also set, but there the inherited
						// value comes first.
						if (OSUtils.getOS_Family() != "Windows") {
							StringBuffer ld_Path = new StringBuffer(
									props.getProperty("libpath"));

							if (OSUtils.getOS() == OSUtils.AIX) {
								String tempLibPath = ld_Path.toString();
								if (env.containsKey(AIX_LD_LIB_PATH)) {
									tempLibPath = env.get(AIX_LD_LIB_PATH)
											+ ":" + ld_Path;
								}
								env.put(AIX_LD_LIB_PATH, tempLibPath);
							}
							// keep the existing library path after our own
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
						// Merging stderr into stdout lets one reader scan all of pg_restore's
						// messages, so error texts printed on stderr are detected too.
						pbBuilder.redirectErrorStream(true);
						processNew = pbBuilder.start();

						InputStreamReader isr = new InputStreamReader(
								processNew.getInputStream());
						BufferedReader br = new BufferedReader(isr);
						int warningIndex = 0;
						int errorIndex = 0;
						int errorIndex1 = 0;
						int errorIndex2 = 0;
						int errorIndex3 = 0;
						String lineRead;
						// Every output line overwrites returnCode, so the result reflects the last
						// line read unless an error line throws first; the exit code is checked
						// after the output ends.
						while ((lineRead = br.readLine()) != null) {
							if (!lineRead.toString().equals(" ")) {
								logger.info(lineRead);
							}
							warningIndex = lineRead
									.indexOf("WARNING: errors ignored on restore:");
							errorIndex = lineRead
									.indexOf("aborted because of error");
							errorIndex1 = lineRead
									.indexOf("error=13, Permission denied");
							errorIndex2 = lineRead
									.indexOf("error=2, No such file or directory");
							errorIndex3 = lineRead
									.indexOf("could not open input file");
							// Example: the line "WARNING: errors ignored on restore: 3" followed
							// by one plain line leaves returnCode 0, and a non-zero exit then
							// turns that into the tool error; with the warning line last, a
							// non-zero exit is accepted as a warning.
							if (warningIndex != -1) {
								returnCode = BackupServer.ReturnCode.COMMAND_TOOL_WARNING_PGRECOVERY
										.getErrorCode();
							} else if ((errorIndex != -1)
									|| (errorIndex1 != -1)
									|| (errorIndex2 != -1)
									|| (errorIndex3 != -1)) {

								returnCode = BackupServer.ReturnCode.COMMAND_TOOL_ERROR_PGRECOVERY
										.getErrorCode();
								throw new BackupException(returnCode);
							} else {
								returnCode = 0;
							}

						}
						// A non-zero exit without the warning line means pg_restore failed.
						if (processNew.waitFor() != 0
								&& returnCode != BackupServer.ReturnCode.COMMAND_TOOL_WARNING_PGRECOVERY
										.getErrorCode()) {
							returnCode = BackupServer.ReturnCode.COMMAND_TOOL_ERROR_PGRECOVERY
									.getErrorCode();
							throw new BackupException(returnCode);
						}
					} catch (Exception ioe) {
						logger.error(
								Message.format(
										RB.getStringResource("PostgresRecoveryHandler.recovery.error.fmt"),
										ioe.toString()));
						returnCode =
								BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
										.getErrorCode();
						throw new BackupException(
								ioe,
								BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
										.getErrorCode());
					} finally {

						// Records this database's status whether or not the restore succeeded,
						// then waits for the process, closes its streams and blanks PGPASSWORD in
						// the builder's map. An exception thrown here replaces any exception
						// already leaving the try.
						try {
							dbnameDetails.put("instancedetails",
									String.valueOf(instanceDetails));
							dbnameDetails.put("status",
									String.valueOf(returnCode));
							dbnameList.put(dbname + "@" + instanceDetails,
									dbnameDetails);

							processNew.waitFor();
							processNew.getInputStream().close();
							processNew.getOutputStream().close();
							processNew.getErrorStream().close();
							Map<String, String> env = pbBuilder.environment();
							env.put("PGPASSWORD", "");
						} catch (Exception ioe) {
							logger.error(Message
									.format(RB
											.getStringResource("PostgresRecoveryHandler.recovery.error.fmt"),
											ioe.toString()));
							returnCode =
									BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
											.getErrorCode();
							throw new BackupException(
									ioe,
									BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
											.getErrorCode());
						}
					}
				}

				// Reached only when every database of this instance finished without throwing; the
				// old entry is removed and the accumulated map stored in its place.
				if (session.getSessionData("dbsession",
						Map.class) != null) {
					session.removeSessionData("dbsession");
				}
				session.putSessionData("dbsession",
						dbnameList);
			} else {
				// With no database listed for this instance, a single entry with an empty database
				// name records the unchanged internal-error code, keyed e.g. "@inst1#h#5432#node".
				String dbname = "";
				Map<String, String> dbnameDetails = new HashMap<String, String>();
				dbnameDetails.put("instancedetails",
						String.valueOf(instanceDetails));
				dbnameDetails.put("status", String.valueOf(returnCode));
				dbnameList.put(dbname + "@" + instanceDetails, dbnameDetails);

				if (session.getSessionData("dbsession",
						Map.class) != null) {
					session.removeSessionData("dbsession");
				}
				session.putSessionData("dbsession",
						dbnameList);
			}
			return returnCode;

		} else {
			// Throwing Error if the database names list passed by the user
			// is empty.
			throw new BackupException(
					BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY_EMPTY_DBLIST
							.getErrorCode());
		}

	}

	/**
	 * Both paths are made absolute and normalized, so "." and ".." are resolved before the test;
	 * Path.startsWith compares whole name elements, so /b/ab is not inside /b/a. The folder itself
	 * does not count as inside.
	 */
	static boolean isInsideFolder(String folder, String filePath) {
		Path base = new File(folder).toPath().toAbsolutePath().normalize();
		Path target = new File(filePath).toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Collects the distinct instance names from the pgdatabaseList
	 * 
	 * @param pgdatabaseList comma separated list of instance@dbname entries
	 * @return the distinct instance names
	 */
	private List<String> seprate_InstanceName(String pgdatabaseList) {
		List<String> instanceNames = new ArrayList<String>();
		if (!pgdatabaseList.equals("")) {

			String str = pgdatabaseList;
			StringTokenizer st = new StringTokenizer(str, ",", false);
			while (st.hasMoreTokens()) {
				String temp = st.nextToken(",");
				// Example: "inst1#a@sales,inst1#a@crm,inst2@hr" gives [inst1#a, inst2]; the part
				// after '#' is kept here and dropped by the caller in execute.
				String instanceName = temp.split("@")[0];
				if (!instanceNames.contains(instanceName))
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
	 * Seprate the db names of the given server instance from the pgdatabaseList
	 * 
	 * @param pgdatabaseList comma separated list of instance@dbname entries
	 * @param serverInstance the server instance whose db names are wanted
	 * @return the db names of the server instance
	 */
	private List<String> sepratedb_InstanceName(String pgdatabaseList, String serverInstance) {
		List<String> lstDbnames = new ArrayList<String>();
		if (!pgdatabaseList.equals("")) {

			String str = pgdatabaseList;
			StringTokenizer st = new StringTokenizer(str, ",", false);
			while (st.hasMoreTokens()) {
				String temp = st.nextToken(",");
				if (temp != null) {
				  	// Only the text before '@' and then before '#' is compared; a matching token
				  	// without '@' makes split("@")[1] throw ArrayIndexOutOfBoundsException.
				  	if (temp.split("@")[0].split("#")[0].equalsIgnoreCase(serverInstance)) {
							lstDbnames.add(temp.split("@")[1]);
						}
				 }
			}
		}
		return lstDbnames;
	}

	/**
	 * Builds one connection's settings under the keys recover reads. The backup folder is the
	 * run's source path joined with the SHA-1 hash of the instance name; if hashing fails, the
	 * string "null" stands in that folder name.
	 */
	private Properties createProperties(Command command,
			BackupSession session, ConnectionInfo connectInfo) {
		Properties props = new Properties();
		CommandRequestContext requestContext = session.getRequestContext();

		// SHA1 hash of the instance name
		String serverInstanceNameHashCode = null;
		try {
			serverInstanceNameHashCode = BackupServerUtil.makeSHA1Hash(connectInfo.getName());
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algorithm SHA1 is nota valid algowith for hascode.");
			e.printStackTrace();
		}

		String backupLoc = recoverRunEnvironment.getSourcePath()
				+ File.separator + serverInstanceNameHashCode;
		logger.info(requestContext.getUser());
		String sasHome = requestContext.getSASHome();
		// postgres_node comes from the command's host parameter, while host is the connection's
		// own host; both end up in the instance details recover records.
		props.setProperty("postgres_node", command.getParameter("host"));
		props.setProperty("user", connectInfo.getUserName());
		props.setProperty("pw", connectInfo.getPassword());
		props.setProperty("host", connectInfo.getHost());
		props.setProperty("port", connectInfo.getPort());
		props.setProperty("serverinstancename", connectInfo.getName());
		props.setProperty("backupid", backupLoc);
		props.setProperty("binpath",
				sasHome + File.separator + PostgresBackupHandler.PG_DUMP_PATH);
		props.setProperty(
				"libpath",
				sasHome + File.separator + PostgresBackupHandler.PG_LD_LIBRARY_PATH);
		// A missing pgdatabaselist parameter becomes an empty string, which recover rejects with
		// the empty-list code.
		String dbNamesList = "";
		if (command.getParameter("pgdatabaselist") != null) {
			dbNamesList = command.getParameter("pgdatabaselist");
		}

		props.setProperty("pgdatabaselist", dbNamesList);

		logger.info(props.getProperty("user") + " " + props.getProperty("binpath") + " " 
				+ props.getProperty("backupid") + " " + props.getProperty("dbname") 
				+ " " + props.getProperty("libpath"));
		return props;
	}

	/**
	 * Restores each selected connection in turn and returns the code of the last one; the first
	 * exception stops the loop, so later connections are not restored.
	 */
	@Override
	public int execute(RecoverRunEnvironment recoverRunEnvironment,
			BackupSession session) throws BackupException {
		this.recoverRunEnvironment = recoverRunEnvironment;
		Command command = recoverRunEnvironment.getCommand();
		int rc = 0;
		int retCodeSucc = BackupServer.ReturnCode.OK.getErrorCode();
		int retCodeFail = BackupServer.ReturnCode.COMMAND_TOOL_ERROR_PGRECOVERY
				.getErrorCode();
		int retCodeWarn = BackupServer.ReturnCode.COMMAND_TOOL_WARNING_PGRECOVERY
				.getErrorCode();
		int internalError = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
				.getErrorCode();

		boolean consolidatedSucess = true;
		logger.debug("Staring command to run the data recover");
		List<String> connectStrings = getConnectionURLS(command
				.getParameter("dbconnecturl"));
		String pg_databaseList = command.getParameter("pgdatabaselist");
		List<ConnectionInfo> validConnects = new ArrayList<ConnectionInfo>();

		// A missing pgdatabaselist parameter throws NullPointerException here. With a list, only
		// connections whose name matches an instance from the list (text before "#", ignoring
		// case) are restored, once per connection.
		if (!pg_databaseList.equals("")) {
			List<String> instanceNames = seprate_InstanceName(pg_databaseList);
			List<String> matchedURLs = new ArrayList<String>();
			// Instances are the outer loop and URLs the inner; matchedURLs keeps a URL that
			// matches two listed instance names from being restored twice.
			for (String instName : instanceNames) {
				for (String connectURL : connectStrings) {
					ConnectionInfo connectInfo=new ConnectionInfo(connectURL);
					 if (instName.split("#")[0].equalsIgnoreCase(connectInfo.getName())
							 && !matchedURLs.contains(connectURL)) {
						 matchedURLs.add(connectURL);
						 validConnects.add(connectInfo);
					 }
				}
			}
		} else {
			// With an empty list every connection is kept, but recover then throws the empty-list
			// code for the first one.
			for (String connectURL : connectStrings) {
				ConnectionInfo connectInfo=new ConnectionInfo(connectURL);
				validConnects.add(connectInfo);
			}
		}

		for (ConnectionInfo connectInfo : validConnects) {
			try {
				rc = recover(createProperties(command, session, connectInfo),
						session);
				// Only the OK and warning codes keep the flag true; any other returned code lets
				// the remaining connections run and fails the whole command afterwards.
				consolidatedSucess = consolidatedSucess
						&& (rc == retCodeSucc || rc == retCodeWarn);
				if (retCodeSucc == rc) {
					logger.info(RB
							.getStringResource("PostgresRecoveryHandler.recovery.sucessful.txt"));
				} else if (retCodeWarn == rc) {
					logger.info(RB
							.getStringResource("PostgresRecoveryHandler.recovery.with.warning.txt"));
				} else if ((retCodeFail == rc) || (internalError == rc)) {
					logger.info(RB
							.getStringResource("PostgresRecoveryHandler.recovery.with.errors.txt"));
				}
			} catch (BackupException e) {
				throw e;
			} catch (IllegalArgumentException exception) {
				logger.error(exception.getMessage());
				throw new BackupException(exception,
						BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode());
			} catch (Exception e) {
				logger.error(RB
						.getStringResource("PostgresRecoveryHandler.recovery.ended.with.exception.txt"));
				throw new BackupException(
						e,
						BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGRECOVERY
								.getErrorCode());
			}
		}

		if (!consolidatedSucess) { // at least one failed
			throw new BackupException(
					"One of the database failed to backup see log for details",
					BackupServer.ReturnCode.COMMAND_TOOL_ERROR_PGRECOVERY.getErrorCode());

		}

		// The last connection's code; 0 when no connection was selected, since the loop then never
		// runs.
		return rc;
	}

	private List<String> getConnectionURLS(String urlOption) {

		// String.split drops trailing empty strings, so a trailing comma adds no entry; a null
		// parameter throws NullPointerException.
		String[] urls = urlOption.split(",");
		return Arrays.asList(urls);

	}

	/**
	 * Numbers entries from 1 in the key order of the map recover built, a HashMap, so the
	 * numbering need not follow restore order. Example: key "sales@inst1#h#5432#node" with status
	 * 0 gives db.name.1=sales, db.substatus.1=0, db.instancedetails.1=inst1#h#5432#node.
	 */
	@Override
	public void doPostProcess(RecoverRunEnvironment env, BackupSession session)
			throws BackupException {
		try {
			// Get the Map
			Map<String, Map<String, String>> dbNamesMap = session
					.getSessionData("dbsession", Map.class);
			if (dbNamesMap != null) {
				Set<String> dbNames = dbNamesMap.keySet();

				int append = 1;
				Properties properties = new Properties();
				for (String dbname : dbNames) {
					Map<String, String> dbDetials = dbNamesMap.get(dbname);
					// Only the text before the first '@' is kept as the database name; an entry
					// recorded for an instance with no databases therefore gets an empty name.
					dbname = (dbname.contains("@")) ? dbname.split("@")[0]
							: dbname;
					String dbStatusKey = "db.substatus." + append;
					String dbStatusValue = dbDetials.get("status");
					String dbInstanceDetailsKey = "db.instancedetails."
							+ append;
					String dbInstanceDEtailaValue = dbDetials
							.get("instancedetails");
					String dbNamekey = "db.name." + append;
					properties.setProperty(dbNamekey, dbname);
					properties.setProperty(dbStatusKey, dbStatusValue);
					properties.setProperty(dbInstanceDetailsKey,
							dbInstanceDEtailaValue);
					append++;
				}
				// If properties are set then set to session
				if (properties.size() > 0) {
					session.putSessionData("result.properties", properties);
				}

			}
		} catch (Exception exception) {
			throw new BackupException(
					BackupServer.ReturnCode.COMMAND_POST_PROCESS_ERROR
							.getErrorCode());
		}

	}

}
