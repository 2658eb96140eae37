package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This class is reponsible for the local utility of synchronizing the contents of
 * source directories to target directories, optionally excluding files matching a pattern.
 * The copy is carried out by a generated ANT project.
 *
 */
public class Synchronizer {

    /**
     * Insertion order sets the order of the copy tasks. Adding a source again replaces its target
     * but keeps its original position.
     */
    private Map<String,String> copy = new LinkedHashMap<String,String>(3);
    private Map<String,String> excludes = new HashMap<String,String>(3);
    private Logger logger = Logger.getLogger(Synchronizer.class);

    
    /**
     * add a source directory and the target directory to copy contents to. 
     * 
     * @param in source directory
     * @param to target directory
     * @param excludePattern files to exclude, may be null
     */
    public void addToCopy(String in,String to,String excludePattern){
    	
    	copy.put(in, to);
    	
    	if (excludePattern != null)
    	  excludes.put(in, excludePattern);
    }

    /**
     * add a source directory and the target directory to copy contents to. 
     * 
     * @param in source directory
     * @param to target directory
     */
    public void addToCopy(String in,String to){
    	
    	// An exclude pattern registered earlier for the same source stays in effect.
    	copy.put(in, to);
    	
    }
    
    public void synchronizeUp(File target,boolean isSharedVault,Command command) throws BackupException{

    	// The local vault is cleaned only after synchronizing succeeded, because a sync failure
    	// throws before cleanup is reached.
    	synchronize(command);

        try{
        	if (isSharedVault)
        	  cleanLocalVault(target);
        }
        catch(Exception e){
        	// A cleanup failure carries a warning code, which keeps it apart from a sync error.
        	throw new BackupException(e,BackupServer.ReturnCode.ARCHIVE_LOCALVAULT_CLEAN_WARNING.getErrorCode());
        }
    }
    
    
    public void synchronize(Command command) throws BackupException{
    	
    	String antFile = createANTFile();
    	
    	if (antFile != null){
    		try{
    			logger.debug(antFile);
    			BackupServerUtil.runANTProject(antFile,command);
    		}
    		catch(Exception e){
    			throw new BackupException(e,BackupServer.ReturnCode.ARCHIVE_SYNC_ERROR.getErrorCode());
    		}
    	}
    	
    }
    
    private String createANTFile(){
    	
    	// No registered sources means no project, and synchronize then does nothing.
    	if (copy.isEmpty())
    		return null;
    	
    	StringBuilder projectFile 			= new StringBuilder();
    	String startEncode   							= "<?xml version=\"1.0\"?>";
    	String projectFilePrePart   			= "<project name=\"synchronize\" default=\"sync\"><target name=\"sync\">";
    	String projectFilePostPart 				= "</target></project>";
    	String copyCommandPrePart 				= "<copy todir=\"";
    	String excludesPart 						= " excludes=\"";
    	String quote 										= "\"";
    	String excludeDirs							=  null;
    	String copyCommandPostPart			= quote+" verbose=\"true\" preservelastmodified=\"true\">";
    	String filesetCommandPrePart		= "<fileset dir=\"";
    	String filesetCommandPostPart		= "\"/></copy>";
    	String target = null;
    	projectFile.append(startEncode);
    	projectFile.append(projectFilePrePart);
    	
    	for (String source: copy.keySet()){
    		
    		// Missing sources are skipped. If all are missing, the project still runs with an
    		// empty target.
    		if (exists(source)){
    			target = copy.get(source);
 				 projectFile.append(copyCommandPrePart).append(target).append(copyCommandPostPart);
 				//if files have to be excluded, add the exclude pattern to the fileset.
 				 //The actual source has to be the directory.
 				projectFile.append(filesetCommandPrePart).append(source);
 				// The quote closes the dir attribute. The closing quote of excludes comes from
 				// filesetCommandPostPart, for example: dir="/src" excludes="*.tmp"/></copy>.
 				if (excludes.containsKey(source)) {
 					excludeDirs =  excludes.get(source);
 					projectFile.append(quote).append(excludesPart).append(excludeDirs);
 				}

 				// Without an exclude this closes the dir attribute instead, for example:
 				// dir="/src"/></copy>.
 				projectFile.append(filesetCommandPostPart);	
    		}else{
    			logger.info("Skipping the copy as the source directory " + source + " does not exists");
    		}
       	}
    	
    	projectFile.append(projectFilePostPart);
    	
    	return projectFile.toString();
    }
    
    private boolean exists(String source){
    	
    	if (source != null){
    		return new File(source).exists();
    	}
    	
    	return false;
    }
    /**
     * Cleanup the local vault recursively
     * 
     * @param targetPath
     * @throws IOException
     */
    public void cleanLocalVault(File targetPath) throws IOException{
    	
    	
    	// A null or missing directory is left alone without error.
    	if (targetPath != null){
    		if (targetPath.exists())
    		   FileUtils.deleteDirectory(targetPath);
    	}
    	
    }
}
