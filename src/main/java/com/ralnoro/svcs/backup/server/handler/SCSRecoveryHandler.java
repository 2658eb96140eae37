/*
 * Restores an SCS repository from a backup vault and rebuilds its database beforehand. For a
 * RECOVER command, execute first connects over JDBC and writes a script that hands the existing
 * SCS tables to the web application user. It then writes a db.properties file, builds one
 * in-memory Ant project per SQL script (drop, schema, grant) and runs each through
 * BackupServerUtil. It deletes db.properties and finally runs the platform's JCRCopyRepository
 * script from the configuration directory to copy the repository. The configuration directory ties
 * these steps together, because each step reads files that earlier steps left there.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.client.CommandContext.CommandType;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer.ReturnCode;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandRequestContext;
import com.ralnoro.svcs.backup.server.RecoverRunEnvironment;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.OSUtils;
import com.ralnoro.text.Message;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Random;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * Recovers the SCS repository: recreates its database schema and copies the
 * repository from the vault.
 */
public class SCSRecoveryHandler implements CommandHandler<RecoverRunEnvironment>
{
	Logger logger = Logger.getLogger(SCSRecoveryHandler.class);
	/**
	 * Name of the vault subfolder that holds repository.xml; restoreSCS copies that file from here
	 * into the target repository before running the copy script.
	 */
	private static final String BackupRepositoryXML = "Backup_RepositoryXML";

	/**
	 * Returns 0 only when the whole recovery succeeds; any other outcome ends in a
	 * BackupException. rc starts as the SCS internal error and only the RECOVER branch reassigns
	 * it, so for any other command type the final check at the end throws with that code.
	 */
	@Override
	public int execute(RecoverRunEnvironment recoveryRunEnv, BackupSession session) throws BackupException {
		Command command = recoveryRunEnv.getCommand();
		logger.info (RB.getStringResource("SCSCommonHandler.restore.initiated.txt")); 
		int rc = ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();

		try	{
			String levDir = command.getParameter("configdir");
			CommandRequestContext requestContext=session.getRequestContext();
			// For RECOVER this resolves to the "Copy_of_" folder next to the default repository,
			// not the live repository itself.
			String scsRepositoryRoot = getSCSRepositoryRoot(command);
			String configDir =	command.getParameter("configbase");
			String vaultPath = null;
			vaultPath = recoveryRunEnv.getSourcePath();
			logger.info (Message.format(RB.getStringResource("SCSCommonHandler.SCS.repositpry.root.fmt"), scsRepositoryRoot));
			logger.info (Message.format(RB.getStringResource("SCSCommonHandler.SCS.vault.root.fmt"), vaultPath));

			//Postgress variables
			String pg_user=null;
			String pg_pw=null;
			String pg_host=null;
			String pg_port=null;

			pg_user=command.getParameter("pguser");
			pg_pw=command.getParameter("pgpw");
			logger.info (RB.getStringResource("SCSCommonHandler.restore.credentials.extracted.txt"));
			pg_host=command.getParameter("pghost");
			pg_port=command.getParameter("pgport");
			logger.info("pgHost:"+pg_host+" pgPort: "+pg_port);
			String sourcePath=null;
			String targetPath=null;
			// BACKUP copies the repository into the vault; every other type, including RECOVER,
			// copies from the vault into the repository folder.
			if(command.getCommandType().equals(CommandType.BACKUP))
			{
				sourcePath=scsRepositoryRoot;
				targetPath=vaultPath;
			}else{
				sourcePath=vaultPath;
				targetPath=scsRepositoryRoot;
			}
			logger.info( Message.format(RB.getStringResource("SCSCommonHandler.source.path.fmt"),sourcePath));
			logger.info( Message.format(RB.getStringResource("SCSCommonHandler.target.path.fmt"),targetPath));

			if(command.getCommandType().equals(CommandType.RECOVER)){
				String dbname=null;
				String dbtype=null;
				String webinfpltminstallconfig=null;
				String cfgwizardinstall=null;
				String cfgwizardutil=null;
				String webappUserId=null;
				String configBase=null;
				String deploywizinstall=null;
				String dbURL=null;
				// A false result stops the command before any file or database work starts.
				boolean chkParam=chkOptionalParam(command);
				if(chkParam == false){
					logger.error(RB.getStringResource("SCSCommonHandler.SCS.optional.null.txt"));
					rc = ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
					throw new BackupException(RB.getStringResource("SCSCommonHandler.SCS.optional.null.txt"), ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
				}
				dbname=command.getParameter("dbname");
				dbtype=command.getParameter("dbtype");
				// Drop and schema scripts are taken from this Web Infrastructure Platform Config
				// folder under SAS home, in a subfolder named after dbtype.
				webinfpltminstallconfig=requestContext.getSASHome()+File.separator+"SASWebInfrastructurePlatform"+File.separator+"9.4"+File.separator+"Config";
				cfgwizardinstall=BackupServerUtil.getCfgwizardPath(requestContext.getSASHome());
				cfgwizardutil=cfgwizardinstall+File.separator+"Utilities";
				webappUserId=command.getParameter("webappuserid"); 
				configBase=command.getParameter("configbase");
				deploywizinstall=BackupServerUtil.getDeployWizardPath(requestContext.getSASHome());
				dbURL=command.getParameter("jdbcurl");		
				logger.debug("Creating Grant script");
				// This must run before the drop script. It lists the tables that exist before the
				// drop, and the ALTER TABLE statements are written from that list.
				createGrantSQLScript(configBase,webappUserId,pg_host,pg_port,pg_user,pg_pw,dbname,dbURL);
				logger.debug("Permission script created");
				// The keys below are the names that the generated Ant project refers to as ${...}
				// placeholders, so renaming one breaks the updateDatabase attributes.
				Properties dbProperties=null;
				if(dbProperties == null){
					dbProperties=new Properties();
				}
				dbProperties.put("database.name", dbname);
				dbProperties.put("database.type", dbtype);
				dbProperties.put("database.host", pg_host);
				dbProperties.put("database.port", pg_port);
				dbProperties.put("database.admin.userid", pg_user);
				// The password is stored here exactly as the command passed it; only
				// createGrantSQLScript decodes it, for its own JDBC connection.
				dbProperties.put("database.encrypt.admin.passwd", pg_pw);
				String dropScript=webinfpltminstallconfig+File.separator+"Deployment"+File.separator+"Data"+File.separator+dbtype+File.separator+"drop-scs.sql";
				String schemaScript=webinfpltminstallconfig+File.separator+"Deployment"+File.separator+"Data"+File.separator+dbtype+File.separator+"schema-scs.sql";
				String grantScript=configBase+File.separator+"GrantScript.sql";
				dbProperties.put("file",dropScript);
				dbProperties.put("file1",schemaScript);
				dbProperties.put("file2",grantScript);
				dbProperties.put("sqltype", "TSSQL");
				dbProperties.put("database.client.jar.dir", "");
				dbProperties.put("12byte.groovy.path", deploywizinstall+File.separator+"deploywiz"+File.separator+"groovy");
				dbProperties.put("default.groovy.path", deploywizinstall+File.separator+"deploywiz"+File.separator+"groovy");
				dbProperties.put("postgresjdbc.install.dir", levDir+File.separator+"Web"+File.separator+"Scripts"+File.separator+"AppServer"+File.separator+"jdbc"+File.separator);
				String fileStorage=cfgwizardutil;
				dbProperties.put("file.storage", fileStorage);
				// Written under the "configbase" parameter, which is also the configDir used later
				// to read and delete this file, so both must stay on the same parameter.
				String path=configBase+File.separator+"db.properties";
				FileOutputStream propsStream=null;
				try{
					File dbProps=new File(path);
					// The file is also removed when the JVM exits, in case cleanDbProperites does
					// not run.
					dbProps.deleteOnExit();
					propsStream=new FileOutputStream(dbProps);
					dbProperties.store(propsStream,"database properties");
					propsStream.close();
				}catch(FileNotFoundException fe){
					logger.error(RB.getStringResource("SCSCommonHandler.file.not.found.txt")+fe.toString());
					rc = ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
					throw new BackupException (RB.getStringResource("SCSCommonHandler.file.not.found.txt"), fe, rc);
				}catch (IOException io){
					logger.error(RB.getStringResource("SCSCommonHandler.io.exception.txt")+io.toString());
					rc = ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
					throw new BackupException (RB.getStringResource("SCSCommonHandler.io.exception.txt"), io, rc);
				}

				// The order matters: drop the old tables, recreate the schema, then change
				// ownership, and only then copy the repository content.
				try{
					logger.debug("Building and executing drop scs script");
					// Drop and schema scripts are split on "$$" so that statements containing
					// semicolons stay whole.
					String buildDropTable=createSqlExcutionScript(configDir,levDir,dropScript,"$$");
					BackupServerUtil.runANTProject(buildDropTable, command);
					logger.debug("Building and executing create schema script");
					String buildcreateSchema=createSqlExcutionScript(configDir,levDir,schemaScript,"$$");
					BackupServerUtil.runANTProject(buildcreateSchema, command);
					logger.debug("Building and executing grant script");
					// A null delimiter leaves the delimiter attribute out of the Ant task for the
					// generated grant script.
					String buildgrantRole=createSqlExcutionScript(configDir,levDir,grantScript,null);
					BackupServerUtil.runANTProject(buildgrantRole,command);
					logger.debug("Cleaning DB properties");
					// db.properties is deleted after the Ant runs and before the repository copy,
					// because only the Ant runs read it.
					cleanDbProperites(configDir);
					rc=restoreSCS(sourcePath,targetPath,configDir, pg_user, pg_pw);
				}catch(BackupException e){
					throw e;
				}catch(Exception e){
					rc=ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
					logger.error(RB.getStringResource("SCSCommonHandler.recovery.unsuccessfull.txt")+e.toString());
					cleanDbProperites(configDir);
					throw new BackupException (RB.getStringResource("SCSCommonHandler.recovery.unsuccessfull.txt"), e, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
				}
			}

			// Only logs the outcome; the return code is acted on after the try block.
			if(rc==0&&command.getCommandType().equals(CommandType.RECOVER))
			{
				logger.info (RB.getStringResource("SCSCommonHandler.recovery.successfull.txt")); 
			} else if (rc!=0&&command.getCommandType().equals(CommandType.RECOVER))
			{
				logger.error (RB.getStringResource("SCSCommonHandler.recovery.unsuccessfull.txt")); 
			}

		}catch(BackupException e){
			throw e;
		}catch (Exception ex){
			throw new BackupException (ex, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
		}
		//process RC
		if (rc != ReturnCode.OK.getErrorCode()){
			throw new BackupException (rc);
		}
		return rc;
	}

	/**
	 * Queries the existing SCS tables, then writes GrantScript.sql into configBase with one ALTER
	 * TABLE ... OWNER TO statement per table found. Password decoding failures raise the Postgres
	 * password-encoding code; other driver or query failures raise the SCS internal error code.
	 */
	private void createGrantSQLScript(String configBase,String webappUserId,String pg_host, String pg_port,String pg_user,String pg_pw,String dbname,String jdbcURL) throws BackupException{
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		try {
			Class.forName("org.postgresql.Driver");
			String decryptPassword = null;
			try {
				// The pgpw parameter arrives encoded and is decoded only for this JDBC connection.
				decryptPassword = SasPasswordString.decode(pg_pw);
			} catch (SasPasswordEncodingException e) {
				logger.debug(RB.getStringResource("PostgresBackupHandler.error.decode.txt"),e);
				throw new BackupException(e,ReturnCode.COMMAND_INTERNAL_ERROR_PGPASSWORDENCODING.getErrorCode());
			}  
			con=DriverManager.getConnection(jdbcURL,pg_user,decryptPassword);
			stmt=con.createStatement();  
			// Matches any table whose name contains "scs2"; in a LIKE pattern the underscore would
			// also match any single character.
			rs=stmt.executeQuery("SELECT * FROM information_schema.tables where table_name like '%scs2%';");  
			// The rows are copied into a disconnected CachedRowSet so they can still be read after
			// the finally block closes the connection.
			CachedRowSet cachedRs = RowSetProvider.newFactory().createCachedRowSet();
			cachedRs.populate(rs);
			rs=cachedRs;
		}catch(BackupException e){
			throw e;
		}catch(Exception e){
			logger.error(RB.getStringResource("SCSCommonHandler.SCS.tool.error.txt")+ e);
			throw new BackupException(RB.getStringResource("SCSCommonHandler.SCS.tool.error.txt"), e, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode() );
		}finally{
			try { 
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {  
				logger.error(RB.getStringResource("SCSCommonHandler.SCS.sql.error.txt")+ e);
				throw new BackupException(RB.getStringResource("SCSCommonHandler.SCS.sql.error.txt"), e, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode() );
			}
		}
		// Same path that execute passes to Ant as the grant script file.
		File file=new File(configBase+File.separator+"GrantScript.sql");
		file.deleteOnExit();
		BufferedWriter writer =null;
		// Double quotes inside a quoted identifier must be doubled
		String quotedUserId = webappUserId == null ? null : webappUserId.replace("\"", "\"\"");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			writer=new BufferedWriter(new  FileWriter(file));
			if(rs!=null){
				try {
					while(rs.next()){
						// Statements are written back to back with no newline, each ending in ';'.
						// For example, table scs2_x and user web"app give ALTER TABLE scs2_x OWNER
						// TO "web""app";.
						writer.write("ALTER TABLE "+rs.getString("table_name") +" OWNER TO "+'"'+quotedUserId+'"'+";");

					}
				} catch (SQLException e) {
					logger.error(RB.getStringResource("SCSCommonHandler.SCS.script.error.txt")+ e);
					throw new BackupException (e, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
				}
			}   
			writer.close();
			writer=null;
		} catch (IOException e) {
			logger.debug("Error !! while creating the grant script file !!!!");
			throw new BackupException(e, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
		}


	}
	/**
	 * Deletes db.properties from configDir when it exists. A failed delete is only logged at debug
	 * level and does not stop the recovery.
	 */
	private void cleanDbProperites(String configDir){
		if(configDir!=null){
			File file = new File(configDir+File.separator+"db.properties");
			if (file.exists()){
				logger.info("Deleting the properties file "+file.getPath());
				boolean success = file.delete();
				if (!success){
					logger.debug(" Deletion failed.");
				}else{
					logger.debug(" File deleted.");
				}
			}
		}
	}



	private boolean chkOptionalParam(Command command) {
		boolean rf=true;
		rf=rf|(command.getParameter("dbname")!=null);
		rf=rf|(command.getParameter("dbtype")!=null);
		rf=rf|(command.getParameter("webinfpltminstallconfig")!=null);
		return rf;
	}

	/**
	 * Returns the XML text of an Ant project with one target, cleanncreate, that runs an
	 * updateDatabase task on inputfile. Apart from the literal file path, the task's attributes
	 * are ${...} references that Ant fills in from db.properties in configBase. That file must
	 * already exist, since execute writes it before calling this.
	 */
	private String createSqlExcutionScript(String configBase,String levDir,String inputfile, String delimiter){
		StringBuilder projectFile = null;
		String propertyloca=configBase;
		File properitesFile=new File(propertyloca+File.separator+"db.properties");
		FileInputStream fis=null;
		Properties props=null;
		String dlm=null;
		try {
			projectFile=new StringBuilder();
			// If db.properties is missing, the result is an empty string rather than null.
			if (properitesFile.exists()){
				props=new Properties();
				fis=new FileInputStream(properitesFile);
				props.load(fis);
				String startEncode="<?xml version=\"1.0\"?>";
				String projectFilePrePart="<project name=\"preSCSRecovery\" default=\"cleanncreate\">";
				// Ant loads db.properties at parse time, so every ${database.*} value below comes
				// from the file execute wrote.
				String PropertyFile= "<property  file =\""+propertyloca+"/db.properties\"/>";
				String taskdef="<taskdef resource=\"net/sf/antcontrib/antlib.xml\" />";
				// file.storage is read here in Java, not by Ant, and points to the configuration
				// wizard Utilities folder where cmu_import_config.xml is expected to define
				// updateDatabase.
				String projectImport= "<import file=\""+props.getProperty("file.storage")+"${file.separator}cmu_import_config.xml\" /> ";
				String projectFileConfigTargetPart="<target name=\"cleanncreate\"> ";
				String updatedataBase="<updateDatabase ";    
				String dbName="dbname=\"${database.name}\" ";
				String dbType="database.type=\"${database.type}\" ";
				String dbHost="database.host=\"${database.host}\" ";
				String dbPort="database.port=\"${database.port}\" ";
				String dbUser="database.admin.userid=\"${database.admin.userid}\" ";
				String dbpwd="database.encrypt.admin.passwd=\"${database.encrypt.admin.passwd}\" ";
				// The script path is written in literally instead of through a property, so a
				// single db.properties serves the drop, schema and grant runs.
				String file="file=\""+inputfile+"\" ";
				String sqlType="sqltype=\"${sqltype}\" ";
				String clientDBJar="database.client.jar.dir=\"${database.client.jar.dir}\" ";
				// An empty or null delimiter adds no attribute, so the task's default statement
				// splitting applies.
				if(delimiter!=null&&delimiter.length()>0){
					dlm="delimiter=\""+delimiter+"\" ";
				}
				String closeupdatBase="/>";
				String projectFileTargetComplete="</target>";
				String projectFilePostPart="</project>";
				projectFile.append(startEncode);
				projectFile.append(projectFilePrePart);
				projectFile.append(PropertyFile);
				projectFile.append(taskdef);    
				projectFile.append(projectImport);
				projectFile.append(projectFileConfigTargetPart);
				projectFile.append(updatedataBase);
				projectFile.append(dbName);
				projectFile.append(dbType);
				projectFile.append(dbHost);
				projectFile.append(dbPort);
				projectFile.append(dbUser);
				projectFile.append(dbpwd);
				projectFile.append(file);
				projectFile.append(sqlType);
				projectFile.append(clientDBJar);
				if(dlm!=null&&dlm.length()>0){
					projectFile.append(dlm);    	
				}
				projectFile.append(closeupdatBase);
				projectFile.append(projectFileTargetComplete);
				projectFile.append(projectFilePostPart);
			}
		}catch (FileNotFoundException e) {
			// Read failures become unchecked exceptions without a cause; execute's generic catch
			// turns them into the SCS internal error.
			throw new RuntimeException();
		} catch (IOException e) {
			throw new RuntimeException();      
		}
		return projectFile == null ? null : projectFile.toString();
	}

	/**
	 * Copies the SCS repository from sourcePath to targetPath using the
	 * JCRCopyRepository script.
	 * 
	 * @return 0 on success
	 * @throws BackupException
	 */
	public int restoreSCS(String sourcePath, String targetPath, String configDir, String pgUser, String pgPw) throws BackupException{
		logger.debug("Preparing to send to JCRCopyRepository");
		int rc=ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
		// Create a temporary folder for JCRCopyRepository
		File tempDir;
		try {
			// A scratch folder for the copy script, passed to it as the fifth argument; failing to
			// prepare it is reported as a tool error.
			tempDir = createTempDir();
		} catch (IOException e2) {
			rc=ReturnCode.COMMAND_TOOL_ERROR_SCS.getErrorCode();
			throw new BackupException(e2,rc);
		}

		// Create target directory if doesn't exist
		File targetDir=new File(targetPath);
		// Ensures the target folder exists before repository.xml is copied into it.
		targetDir.mkdirs();
		// Copy repository.xml
		logger.debug("copying repository.xml");
		try{
			// copyFile returns quietly when the vault holds no repository.xml, so the script still
			// runs without it.
			copyFile(sourcePath+File.separator+BackupRepositoryXML+File.separator+"repository.xml",targetPath+File.separator+"repository.xml");  
		}catch(BackupException e){
			throw e;
		}

		File batchFile=null;
		Process process = null;
		String configPath=configDir;
		// The script must sit directly in configDir, as JCRCopyRepository.sh or
		// JCRCopyRepository.bat depending on the OS family.
		if(OSUtils.getOS_Family()!="Windows"){
			logger.debug("I am in UNIX");
			batchFile=new File(configPath+File.separator+"JCRCopyRepository.sh");
		}else{
			logger.debug("I am in WX6");
			batchFile=new File(configPath+File.separator+"JCRCopyRepository.bat");
		}
		int exitStatus;
		try {
			logger.info(RB.getStringResource("SCSCommonHandler.restore.invoke.copy.repository.txt"));
			// The script receives its arguments by position: source, target, database user,
			// password as received, scratch folder.
			ProcessBuilder processBuilder=new ProcessBuilder(batchFile.getAbsolutePath(),sourcePath,targetPath,pgUser,pgPw,tempDir.getAbsolutePath());
			// stderr is merged into stdout so a single reader drains everything.
			processBuilder.redirectErrorStream(true);
			process=processBuilder.start();
			InputStreamReader io=new InputStreamReader(process.getInputStream());
			BufferedReader r=new BufferedReader(io);
			String line;
			// Reading until end of stream keeps the child from blocking on a full output pipe
			// before waitFor is called.
			while((line=r.readLine())!=null){
				logger.debug(line);
			}
			r.close();
			exitStatus=-1;
		} catch (IOException e1) {
			logger.error(Message.format (RB.getStringResource("SCSCommonHandler.file.not.found.txt"), e1.toString()));
			rc = ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
			throw new BackupException (Message.format (RB.getStringResource("SCSCommonHandler.file.not.found.txt"),
					e1.toString()), e1, rc);
		}
		try{
			// The exit code alone is not enough; the target contents are checked as well.
			exitStatus=process.waitFor();
			if(exitStatus==0){
				logger.info("List of files Copied:");
				listFilesAndFilesSubDirectories(targetPath);
				logger.info("End of list of files");
				File folder=new File(targetPath);
				String[] files=folder.list();
				// For example, repository.xml plus two folders created by the copy gives three
				// entries and success; repository.xml alone gives the tool error.
				if(files.length>2)
					rc=0;
				else
					rc=ReturnCode.COMMAND_TOOL_ERROR_SCS.getErrorCode();
			}else{
				rc=ReturnCode.COMMAND_TOOL_ERROR_SCS.getErrorCode();
			}
		}catch(InterruptedException  e){ 
			logger.error("Interrupted exception "+e);
			rc=ReturnCode.COMMAND_TOOL_ERROR_SCS.getErrorCode();
			throw new BackupException(e,rc);
		}finally{
			try{
				// Waits again and closes all three process streams, whatever the outcome above;
				// errors here are only logged.
				process.waitFor();
				process.getInputStream().close();
				process.getOutputStream().close();
				process.getErrorStream().close();
			}catch(Exception ioe){
				logger.error("error closing streams:" +ioe.getLocalizedMessage());	
			}
		}

		if (rc != ReturnCode.OK.getErrorCode()){
			throw new BackupException (rc);
		}
		return rc;
	}

	/**
	 * Returns the SCS repository path; for recovery it points to the
	 * "Copy_of_" variant of the default repository.
	 * 
	 * @param command
	 * 
	 * @return the repository path
	 */
	private String getSCSRepositoryRoot(Command command)
	{
		String scsRoot;
		String scsdefaultrepos;
		if (command.getCommandType().equals(CommandType.BACKUP))
		{
			scsRoot= command.getParameter ("scsroot");
			scsdefaultrepos= command.getParameter ("defaultrepos");
		}else{
			scsRoot= command.getParameter ("scsroot");
			// For example, scsroot /srv/scs and defaultrepos Default give /srv/scs/Copy_of_Default
			// for recovery and /srv/scs/Default for backup.
			scsdefaultrepos= "Copy_of_"+command.getParameter ("defaultrepos");
		}
		return	scsRoot+File.separator+scsdefaultrepos;
	}

	/**
	 * Returns a folder named Temp plus a random integer under java.io.tmpdir. If the checks below
	 * throw, it returns a folder of that name under Backuptemp in the working directory instead.
	 */
	private File createTempDir() throws IOException {
		String baseTempPath = System.getProperty("java.io.tmpdir");
		Random random=new Random();
		// The integer can be negative, because nextInt covers the whole int range and adding 1 can
		// wrap, giving names such as Temp-42.
		int randomInt=1 + random.nextInt();
		File tempDir=new File(baseTempPath, "Temp"+randomInt);
		// Verify write access by trying to create a temp file
		try{
			// File.delete removes a folder only when it is empty, so a leftover folder with
			// content raises the exception and leads to the fallback.
			if (tempDir.exists() && !tempDir.delete()) {
				throw new IOException("Could not delete temp folder: " + tempDir.getAbsolutePath());
			}
			// Probes write access by creating a file inside the folder; any exception here,
			// including this one, selects the working-directory fallback.
			File.createTempFile("test", "properties", tempDir).deleteOnExit();
		}catch(Exception e){
			// Fall back to the working directory
			tempDir=new File(".",("Backuptemp"+File.separator+"Temp"+randomInt));
		}
		// Creates whichever folder was chosen, with any missing parents.
		tempDir.mkdirs();
		logger.debug(tempDir.getAbsolutePath());
		// Deletion at exit succeeds only if the folder is empty by then.
		tempDir.deleteOnExit();
		return tempDir;
	}

	/**
	 * copy a file from one source to another target
	 * @param fromFile
	 * @param toFile
	 * @throws BackupException
	 */
	public void copyFile(String fromFile, String toFile) throws BackupException {

		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			File file=new File(fromFile);
			// A missing source, or one that is a directory, is logged and skipped without an
			// error, so callers cannot tell it from a successful copy.
			if(!file.exists()||!file.isFile()){
				logger.info(RB.getStringResource("SCSCommonHandler.repository.file.not.found.txt"));
				return;
			}
			fin = new FileInputStream(file);
			fout = new FileOutputStream(toFile);
			byte[] buffer = new byte[1024];
			int bytesRead;
			// Copies in 1 KB chunks until read reports end of stream; the target is created or
			// overwritten.
			while ((bytesRead = fin.read(buffer)) > 0) {
				fout.write(buffer, 0, bytesRead);
			}
		} catch (IOException ioe) {
			logger.error(RB.getStringResource("SCSCommonHandler.io.exception.txt")+ioe);
			throw new BackupException (RB.getStringResource("SCSCommonHandler.io.exception.txt"),ioe, ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
		} finally {
			// Both streams are closed here even when the copy fails; close errors are only logged.
			try {
				if (fin != null) {
					fin.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch(IOException ioe) {
				logger.error ("error closing file streams:" + ioe.getLocalizedMessage());
			}
		}

	}

	/**
	 * Logs the absolute path of each regular file under directoryName at info level, walking
	 * subfolders depth-first. A null name, a missing folder or an empty listing logs nothing.
	 */
	public void listFilesAndFilesSubDirectories(String directoryName){
		if(directoryName!=null){
			File directory=new File(directoryName);
			if(directory.exists()){
				File[] fList=directory.listFiles();
				if(fList!=null&&!BackupServerUtil.isEmpty(fList)){
					for(File file: fList){
						if(file.isFile()){
							logger.info("FilePath@ "+file.getAbsolutePath());
						}else if(file.isDirectory()){
							// Folders themselves are not logged; only the files found inside them
							// are.
							listFilesAndFilesSubDirectories(file.getAbsolutePath());
						}
					}
				}
			}
		}
	}

}
