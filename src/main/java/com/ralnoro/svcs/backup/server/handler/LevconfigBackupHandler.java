package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.apps.content.migration.core.ContentMigrationAdapter;
import com.ralnoro.apps.content.migration.core.ContentMigrationException;
import com.ralnoro.apps.content.migration.export.common.Directory;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupRunEnvironment;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandRequestContext;
import com.ralnoro.svcs.backup.server.InitialConfigContext;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is responsible for backing up the levconfig data.  It uses CMU to perform this task.
 */
public final class LevconfigBackupHandler extends PhysicalDataBackupPostProcessor		
    implements CommandHandler<BackupRunEnvironment> {
    Logger logger = Logger.getLogger(LevconfigBackupHandler.class);
	private String logDir = null;
	/**
	 * The order matters: index 0 ("Data") and index 1 ("SASEnvironment") are read directly when
	 * adding a context's folders to the include set.
	 */
	public static final String[] SERVER_CONTEXT_SEARCH = new String[] { "Data", "SASEnvironment" };
	private BackupRunEnvironment backupRunEnvironment;
	private static final String SOURCE_DIR_SEPERATOR = ",,";
	
	/**
	 * Names are matched as a prefix followed by nothing or by an integer, so "WorkspaceServer" and
	 * "WorkspaceServer22" match but "WorkspaceServerX" does not.
	 */
	private static final List<String> foundationServersInsideContext = new ArrayList<String>();
	private static final List<String> foundationServersOutsideContext = new ArrayList<String>();
	static {
		//match is on FolderName.StartsWith(servername) and (FolderName.equals(servername) OR FolderName.substring(servername.length()).isaInteger()
		//servers within a context
		foundationServersInsideContext.add("BatchServer");
		foundationServersInsideContext.add("ConnectServer");
		foundationServersInsideContext.add("OLAPServer");
		foundationServersInsideContext.add("PooledWorkspaceServer");
		foundationServersInsideContext.add("StoredProcessServer");
		foundationServersInsideContext.add("WorkspaceServer");
		//servers outside a context
		foundationServersOutsideContext.add("Data");
		foundationServersOutsideContext.add("ObjectSpawner");
		foundationServersOutsideContext.add("SchedulingServer");
		foundationServersOutsideContext.add("ShareServer");
		foundationServersOutsideContext.add("ConnectSpawner");
	}

	/** 
	 * Creates the properties needed to execute CMU.
	 * 
	 * @param command - from client
	 * @param session
	 * @return
	 * @throws BackupException
	 */
	private Properties createProperties(Command command, BackupSession session) throws BackupException {
		Properties props = new Properties();
		CommandRequestContext requestContext = session.getRequestContext();
		// /////////////////////////////////////////////////////
		// SETUP the directories we are interested in backing up , retrieve from
		// the command
		// /////////////////////////////////////////////////////
		String configDir = command.getParameter("configdir");
		props.setProperty("cmu.base.dir",configDir);
		props.setProperty("cmu.sasroot",requestContext.getSASRoot());
		props.setProperty("cmu.sashome",requestContext.getSASHome());
		props.setProperty("cmu.migration.mode","export");
		props.setProperty("cmu.package.dir",backupRunEnvironment.getTargetPath());

		// Get the include filter from the user. If there is one
		//excludefilter=/sasadm/SASMeta2/SASEnvironment|AppData/SAS/*/jms/qpid/activemq/data ,,/sasadm/SASMeta2/SASMeta|Backup ,,/sasadm/SASMeta2/SASShare|Backup ,,/sasadm/SASMeta2/SASEnvironment|Backup.bak ,,/sasadm/SASMeta2/Data|Backup ,,/sasadm/SASMeta2/SASMeta2|Backup ,,/sasadm/SASMeta2/ScalableInfr|Backup ,,/sasadm/SASMeta2/SASApp|Backup ,,/sasadm/SASMeta2/SASMeta|App/SASMetadata ,,/sasadm/SASMeta2/SASEnvironment|App/SASAppServer ,,/sasadm/SASMeta2/SASMeta2|App/clusters ,,/sasadm/SASMeta2/SASMeta2|App/SASMetadata ,,/sasadm/SASMeta2/SASEnvironment|App/SASEnvironmentApps/jms/qpid/activemq/data
		 
		String includefilter = command.getParameter("includefilter");
		String extractedIncludeFilter = null; 
		if (includefilter != null && !includefilter.isEmpty()) {
			extractedIncludeFilter = BackupServerUtil.extractFilter(
					includefilter, configDir);
		}
		// Filters arrive as "path|pattern:pattern,path|pattern"; the map is keyed by path, and an
		// entry without exactly one "|" is dropped.
		Map<String,String> includeFilters = getFilterMap(extractedIncludeFilter);
		
		// Get exclusion filters from command
		String excludefilter = command.getParameter("excludefilter");
		String extractedExcludeFilter = null;
		if (excludefilter != null && !excludefilter.isEmpty()) {
			extractedExcludeFilter = BackupServerUtil.extractFilter(
					excludefilter, configDir);
		}		
		Map<String, String> excludeFilters = getFilterMap(extractedExcludeFilter);
		
		//add default excludes to the exclude filters.
		//Initially start with user specified excludes. 		
		//After that attempt, add default excludes to these excludes
		//also add include filters for the foundation servers if required.
		addDefaultExcludes(configDir, excludeFilters);
		
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// NEED to setup some directory permissions flags here for cmu
		//
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		// SETUP the cmu options that we want
		props.setProperty("source.dir.permission.migration","true");
		props.setProperty("source.dir.run.cporeport","false");
		String sourceDirs = command.getParameter("sourcedirs");
		
		//Attempt to scan and change the includefilters to the correct values. 
		extractedIncludeFilter = searchForConfigDirs(configDir, includeFilters);		
		
		//also add include filters for the foundation servers if required.
		extractedIncludeFilter = addFoundationServerDirs(configDir, extractedIncludeFilter );
		
		if(extractedIncludeFilter!=null && ! extractedIncludeFilter.isEmpty()){
			logger.debug("Passing include filter to cmu: " + extractedIncludeFilter);
			props.setProperty("cmu.include.filter", extractedIncludeFilter);
		}
		
		//add user specified excludes
		if(excludeFilters!=null && !excludeFilters.isEmpty()){
			String exclude = filterMapToString(excludeFilters);
			logger.debug("Passing exclude filter to cmu: " + exclude);
			props.setProperty("cmu.exclude.filter", exclude);			
		}
		props.setProperty("cmu.source.dirs", sourceDirs);
		logger.info("List of directories to be backed up: " + sourceDirs);
		
		// Update the cfgwizard path for cmu.. This is where it finds the xml
		// files for processing
		props.setProperty("config.xml.dir.path","");
		
		return props;
	}
		
	private String addDefaultExcludes(String configDir, Map<String, String> excludeFilters) {
			String updatedExclude = null;
			String path=getCanonicalPathSafely(configDir);
			if(path!=null){
				String excludeFilterForConfigDir = excludeFilters.get(path);
				if(excludeFilterForConfigDir==null){
					excludeFilterForConfigDir = "";
				}
				updatedExclude = excludeFilterForConfigDir;
				if(!updatedExclude.isEmpty()){
					updatedExclude+=":";
				}
				updatedExclude+="Backup/**:**/*.MD5";
				if(excludeFilters.containsKey(path)){
					excludeFilters.remove(path);
				}
				excludeFilters.put(path, updatedExclude);				
			}
			return updatedExclude;
	}

	/**
	 * Method that builds a list of <BatchServer>,<ConnectSever>,<OLAPServer>,<PooledWorkspaceServer>,<StoredProcessServer>,<WorkspaceServer> automatically.
	 * search for folders that start with <BatchServer> & <ConnectSever> & <OLAPServer> & <PooledWorkspaceServer> & <StoredProcessServer> & <WorkspaceServer> is before or after the sas context 
	 * everything in the pattern matched then is automatically added to the include dirs list
	 * @param configDir
	 * @param extractedIncludeFilter
	 * @return
	 */
	private String addFoundationServerDirs(String configDir,
			String extractedIncludeFilter) {
		// The incoming string is in "path|patterns" form, so it is parsed back into a map to find
		// the configdir entry.
		Map<String, String> includeFilters = getFilterMap(extractedIncludeFilter);
		InitialConfigContext intCtx = InitialConfigContext.getInitialContext();
		//include foundation server dirs
		String includeFoundationDirs = intCtx.getProperty("backupserver.include.foundation.server.dirs");
		// Foundation server scanning is on unless the initial context property is present and does
		// not parse as true.
		boolean shouldIncludeFoundation = true;
		String path =getCanonicalPathSafely(configDir);
		String filterValue = null;
		if(path!=null){
			filterValue = includeFilters.get(path);
		}
		if(includeFoundationDirs!=null){
			shouldIncludeFoundation = Boolean.parseBoolean(includeFoundationDirs);
		}
		if(shouldIncludeFoundation){
			logger.info("Scanning for server directories to be backed up.");
			if(path!=null){
				StringBuffer serverDirs = new StringBuffer();
				File fConfigDir = new File(configDir);
				/*
				 * search for servers outside the sas context
				 * The matching criteria is that folder name should start with servername and end with servername or everything after the servername should be an integer 
				 * eg: folder name = WorkspaceServer22 => startswith(servername) => true, and everything after the servername(22) is an integer then it is a match
				 * if you find a match
				 * then add 'FolderName/**"  to serverDirs
				 * if you don't find a match then continue
				 * Adding 'FolderName/**' to serverDirs ensures that physical folders are backed up even though the simple filename may not exists in meta.
				 */
				File[] outsideContextServers = fConfigDir.listFiles(
						new FilenameFilter(){
							@Override
							public boolean accept(File dir, String name) {
								return isServerDirectory(dir, name, foundationServersOutsideContext);
							}
						});
				if(outsideContextServers != null){
					for(File dir : outsideContextServers){
						String relPath = Directory.getChildPath(configDir, dir.getAbsolutePath());
						appendToIncludeDirList( serverDirs, relPath + "/**");
					}
				}
				
				//search for servers inside the sas context
				List<File> contexts = getServerContexts(configDir);
				if (contexts != null) {
					for (File fContext : contexts) {
						File[] insideContextServers = fContext.listFiles(new FilenameFilter(){
							@Override
							public boolean accept(File dir, String name) {
								return isServerDirectory(dir,name,foundationServersInsideContext);
								}					
							});
						// listFiles returns null on an I/O error or when the context is not a
						// directory; unlike the outside-context loop above, this one has no null
						// check.
						for(File dir : insideContextServers){
							String relPath = Directory.getChildPath(configDir, dir.getAbsolutePath());
							appendToIncludeDirList( serverDirs, relPath  + "/**");
						}
					}
				}				
				// The configdir patterns are returned in "path|patterns" form.
				if(filterValue==null || filterValue.length()==0){
					filterValue="";
				} 
				if(serverDirs.length()>0){
					if(filterValue.length()>0){
						return path + "|" + filterValue + ":" + serverDirs.toString();
					}else{
						return path + "|" + serverDirs.toString();
					}
				}
			}
			logger.info("Done with scanning");
		}
		return (filterValue==null || filterValue.length()==0) ? filterValue : path + "|" + filterValue;
	}
	
	/**
	 * Returns null on a null argument or on an IOException; callers then skip the filter work that
	 * depends on the path.
	 */
	private String getCanonicalPathSafely(String configDir) {
		String path=null;
		if(configDir!=null){
			try{
				path = new File(configDir).getCanonicalPath();
			}catch(IOException ignore){
				//ignore
			}	
		}
		return path;
	}

	/**
	 * Checks whether the named entry is a directory whose name equals one of the
	 * match criteria, or starts with one and continues with an integer.
	 * 
	 * @param dir
	 * @param name
	 * @param matchCriteria
	 * @return
	 */
	private boolean isServerDirectory(File dir, String name,final List<String> matchCriteria) {
		File fileInQuestion = new File(dir,name);
		for(String serverDir : matchCriteria){
			if(    fileInQuestion.isDirectory() 	// Is this a directory?
				&& name.startsWith(serverDir)					// Does this file start with the string supplied?
				&& (name.equals(serverDir) 
					|| isInteger(name.substring(serverDir.length()))) 	//Does the name equal, the word we are looking for or is the unmatched part an integer			
			  ){
			    logger.info("Folder added as Server directory : " + name + " ,  folder : " + dir.getAbsolutePath()); 
				return true;	
			}
		}
		return false;
	}
	
	/**
	 * appends to dir list, separated by ':' ; appends dir only if dir != null
	 * @param serverDirs
	 * @param dir
	 */
	private void appendToIncludeDirList(StringBuffer serverDirs, String dir) {
		// The separator is added even when dir is null, which would leave an empty entry.
		if(serverDirs.length()>0){
			serverDirs.append(":");
		}
		if(dir!=null){
			serverDirs.append(dir);
		}
	}
	
	private boolean isInteger(String str){
		try{
			Integer.parseInt(str);
			return true;
		}catch(NumberFormatException nfe){
			//could not parse as int.			
		}
		return false;
	}

	/**
	 * Execute cmu to backup levconfig data associated with the user specified data
	 *
	 */

	public int execute(BackupRunEnvironment backupRunEnv, BackupSession session) throws BackupException {
		
		this.backupRunEnvironment = backupRunEnv;
		logger.info("Calling cmu to backup sas config directory");
		ContentMigrationAdapter cmu = new ContentMigrationAdapter();
		logger.debug("Staring command to run the data backup");
		Command command = backupRunEnv.getCommand();
		try {
			Properties props = this.createProperties(command, session);
			// The adapter runs only when source directories were given; an empty list is logged
			// and still reports OK.
			if(!BackupServerUtil.isEmpty(props.get("cmu.source.dirs"))){
				cmu.migrateContents(props);
				logger.info("SAS configuration directory backed up successfully");
			}else{
				logger.info("Can't find anything to backup.");
			}
		} catch (ContentMigrationException e) {
			logger.error(e.getStackTrace());
			throw new BackupException(
					"SAS configuration directory backed failed.",
					e,
					BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_CMU
							.getErrorCode());
		}
		return BackupServer.ReturnCode.OK.getErrorCode();
	}
	
	
	/** 
	 * Get the list of directories to backup.  Builds the directory include list based on what is needed.
	 *  
	 * This gets the user given include filters and drills down into the directory and does an include on any directories with *.  
	 * 
	 * This will also get all the data folders under the sas servercontexts as well.
	 * @return The list of directories to back up.
	 * @param extractedIncludeFilter is a map from a directory to its filter string, which is split on :
	 * The split is then compared to each directory listed and if the directory requires a *, then the directory is replaced...
	 * @throws BackupException 
	 */
    private String searchForConfigDirs(String configBase, Map<String, String> extractedIncludeFilter ) throws BackupException {
    	String configDirPath;
    	String finalIncludeFilterValue=null;
    	String [] includeFiltersForConfigDir = null;
    	Set<File> includeDirsSet = new HashSet<File>();
    	try{
        	if(extractedIncludeFilter!=null){
           		for( Map.Entry<String, String> entry : extractedIncludeFilter.entrySet()){
           			// Recomputed on every iteration although configBase does not change inside the
           			// loop.
           			configDirPath=getCanonicalPathSafely(configBase);
           			if(configDirPath!=null && configDirPath.equals(entry.getKey())){
           				// /sasadm/SASMeta2/SASMeta|App/Documents,,/sasadm/SASMeta2/SASMeta2|App/XML,,/sasadm/SASMeta2/SASMeta|App/SASMetadata
           				if(entry.getValue()!=null){
           					 includeFiltersForConfigDir=entry.getValue().split(":");
           				}
           				
           				
           				
            	        if(includeFiltersForConfigDir != null){
            	            for(String includeFilter : includeFiltersForConfigDir){
            	            	if(includeFilter != null){
            	            		if(!includeFilter.contains("*")){

            	                		File fIncludeFilter = new File(includeFilter);
            	                		File srcDirectory = null;
            	                		if (fIncludeFilter.isAbsolute())
            	            				srcDirectory = fIncludeFilter;
            	            			else
            	            				srcDirectory = new File(configBase, includeFilter); 
            	                		
										if(srcDirectory.isDirectory()){
            	                			updateIncludeDirSet(configBase, includeDirsSet, srcDirectory);
            	                		}
            	                		else{
            	                			finalIncludeFilterValue = 
            	                				((finalIncludeFilterValue != null) ?
            	                					finalIncludeFilterValue + ":" + includeFilter : 
            	                					includeFilter
            	                				);
            	                		}
            	            		}
            	            		else{
        	            				finalIncludeFilterValue = 
        	        						((finalIncludeFilterValue != null) ?
        	        								finalIncludeFilterValue + ":" + includeFilter : 
        	        									includeFilter
        	        						);        	            			
            	            		}
            	            		
            	            	}
            	            }
                        } 
            	        // Now when we find the config dir for the file, we know that on disk 
            	        // it is likely that we have more then one server context.
            	        // The characteristic of the server context that we will be looking for
            	        // is children named Data and SASEnvironment.  For metadata, Data and SASEnvironment
            	        // must be backed up.  
            			List<File> contextDirs = getServerContexts(configBase);
            			if( contextDirs != null ){
            				
            				// We found at least one context.  Here we need ot check and see
            				// if the Data Directory is in the include set. If it is not, then
            				// add it to the include set.
            				for(File context: contextDirs){
            					// add Data folder
            					File tempF = new File(context.getCanonicalPath() + File.separator + SERVER_CONTEXT_SEARCH[0]);
            					// Skips a folder that is already present, or that lies under a
            					// directory already in the set, so no path is listed twice.
            					if(!lookIntoSetForFile(includeDirsSet, tempF)){
                						includeDirsSet.add(tempF);
                				}
            					// add SASEnvironment Folder
            					tempF = new File(context.getCanonicalPath() + File.separator + SERVER_CONTEXT_SEARCH[1]);
            					if(!lookIntoSetForFile(includeDirsSet, tempF)){
                						includeDirsSet.add(tempF);
                				}
            				}            				
            			}
            	        // Now that we determined what we need to add to our include set, lets do so.
            	        
            	        String relPath;
            	        for(File path: includeDirsSet){
            	        	relPath = Directory.getChildPath(configBase, path.getAbsolutePath());
            				finalIncludeFilterValue = addIncludeDir(finalIncludeFilterValue, relPath);
            			}
            			//3.  Convert back to string.
                        //Finally : finalIncludeFilterValue = "SASMeta/POTypes/plugins|SASMeta/POTypes/plugins/resources/**:SASMeta/POTypes/plugins/resources|SASMeta/POTypes/plugins/resources/**";
            	        entry.setValue(finalIncludeFilterValue);
            	        
            	        // 4. Need to add the configdir as a starting point for Key.
            	        
            	        finalIncludeFilterValue= entry.getKey() + "|" + finalIncludeFilterValue;
               		}
               	}
            }
        	
		}catch(IOException ex){
			throw new BackupException(ex,BackupServer.ReturnCode.COMMAND_LEVCONFIG_CONTEXT_SCAN_FAILED.getErrorCode());			
		}
        return finalIncludeFilterValue;
    }
	private void updateIncludeDirSet(String	configBase, Set<File> sourceDirsSet, File srcDirectory) {
		String path=null;
		try {
			path=srcDirectory.getCanonicalPath();
		} catch (IOException e) {
			//ignore
		}
		// A directory is added only if it can be canonicalised, although the stored File is the
		// original, not the canonical form.
		if(path!=null){
			sourceDirsSet.add(srcDirectory);
		}
	}
	/**
	 * Computes whether child is a descendant of parent.
	 */

	public static boolean isChild(String parent, String child) {

		boolean isChild = false;

		if (parent == null || child == null) {

			return isChild;
		}

		File parentFile = new File(parent);
		File childFile = new File(child);

		// Use cannonical format just to be sure.
		try {

			parentFile = parentFile.getCanonicalFile();

		} catch (IOException e) {

			e.printStackTrace(System.err);
		}

		try {
			childFile = childFile.getCanonicalFile();

		} catch (IOException e) {

			e.printStackTrace(System.err);
		}

		// Walk up the child path looking for the parent.
		// Stop if we run out of parents.
		File childParent = childFile.getParentFile();

		while (childParent != null) {

			if (parentFile.equals(childParent)) {

				isChild = true;

				return isChild;
			}

			childParent = childParent.getParentFile();
		}

		return isChild;
	}
	
	private String addIncludeDir(String orignalList, String newSrcDir) {

		if (orignalList == null) {

			orignalList = "";

		} else {

			orignalList += (":");
		}

		orignalList += newSrcDir + "/**";

		return orignalList;
	}
	
	/**
	 * The names here are swapped: "parent" is the file being looked up and "child" is the set
	 * entry. The result is true when the file equals an entry, ignoring case, or lies beneath one.
	 */
	private boolean lookIntoSetForFile(Set<File> sourceDirsSet, File file) {
		 
	    	Iterator<File> srcDirKeys = sourceDirsSet.iterator();
	        while(srcDirKeys.hasNext()){
	        	File srcDir = srcDirKeys.next();
	        	try {
		        	String parent = file.getCanonicalPath();			
					String child =  srcDir.getCanonicalPath();
					if( parent.equalsIgnoreCase(child ) || isChild(child, parent )){
	        			return true;
	        		}	                		
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }                    	
		return false;
	}
	
	/**
	 * This will search the base directory provided and look for a server context.
	 * To identify a server context we look for folders containing both "Data" and
	 * "SASEnvironment".  If these exist, then consider the folder the context.
	 * 
	 * @param configBase
	 * @return 
	 */
	public List<File> getServerContexts(String configBase){
		

		// Result set will be list of context dirs.
		List<File> contexts = new ArrayList<File>();
		
		File confB = new File(configBase);
		File[] files = confB.listFiles();
		
		if(files != null ){
		
		 for(int index = 0; index < files.length; index ++){
		 
			 if(files[index].isDirectory() && isContextDirectory(files[index])){
			 
				 // We found a context.
				 contexts.add(files[index]);
			 }
		 }
		}
		
		// Returns null rather than an empty list when no context is found, so callers must check
		// for null.
		return (contexts != null && contexts.size() > 0) ? contexts : null;
		
	}
	
	private boolean isPresent(File directory, String fileName){
		
		boolean isFound = false;
		
		if(directory != null && fileName != null){
			
			isFound = isPresent(directory.getAbsolutePath(), fileName);	
		}
		
		return isFound;
	}
	
	private boolean isPresent(String directory, String fileName){
		
		boolean isFound = false;
		
		if(directory != null && fileName != null){
		
			File searchFile = new File(directory, fileName);
			
			isFound = searchFile.exists();
			
		}
		
		return isFound;
	}
    	
	/**
	 * A directory is a context only when every name in SERVER_CONTEXT_SEARCH exists as a child, as
	 * a file or a directory.
	 */
	private boolean isContextDirectory(File directory){
		
		boolean isPresent = true;
		
		for(int index=0; index < SERVER_CONTEXT_SEARCH.length; index ++){
			
			isPresent = isPresent && isPresent(directory, SERVER_CONTEXT_SEARCH[index]);
		}
				
		return isPresent;
	}
	
	/**
	 * Rebuilds the "path|patterns" entries joined by ","; entry order follows the HashMap, not the
	 * input order.
	 */
	private String filterMapToString(Map<String,String> filters){
		String filterString=null;
		if(filters!=null && !filters.isEmpty()){
			for(Map.Entry<String, String> filterEntry : filters.entrySet()){
				if(filterString != null && !filterString.isEmpty()){
					filterString += ",";	
				}else{
					filterString ="";
				}
				filterString+= filterEntry.getKey() + "|" + filterEntry.getValue();
			}
		}
		return filterString;
	}
	
	private Map<String, String> getFilterMap(String extractedFilter){
		String[] pathToFilter;	
		Map<String, String> userFilters = new HashMap<String, String>();
		if(extractedFilter!=null){
			// Any "," inside a pattern would split that entry; the resulting piece without exactly
			// one "|" is then dropped.
			String[] filters = extractedFilter.split(",");
			if(filters != null){
				for(String filter : filters){
					pathToFilter =filter.split("\\|");
					if(pathToFilter.length==2){
						userFilters.put(pathToFilter[0], pathToFilter[1]);
					}
				}
			}
		}
		return userFilters;
	}
}
