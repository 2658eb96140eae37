/*
 * Computes and checks a checksum over a backup directory tree by running an Ant project read from
 * a classpath resource, which hands its result back as a project property. Each getInstance call
 * builds a fresh manager bound to one directory. checkSum first deletes every file ending in .MD5
 * under that tree, and validate recomputes the sum and compares it with a stored value.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.server.util.AntProjectRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;

public class ArchiveValidationManager {

	private File backupVault;
	private static ArchiveValidationManager manager; 
	private Logger logger = Logger.getLogger(ArchiveValidationManager.class);

	private ArchiveValidationManager(File backupVault) {
		logger.debug("Initilizing ArchivevalidationManager for : " + backupVault.getPath());
		this.backupVault = backupVault;
	}
	
	public static ArchiveValidationManager getInstance(File backupVault) {
		return (new ArchiveValidationManager(backupVault));
	}
	
	/**
	 * Old .MD5 files are removed before the run so that none left by an earlier run are seen. The
	 * Ant file gets the root through backup.root and sets backup.checksum.
	 */
	public String checkSum() throws Exception {
		
		String checkSum = null;
		this.removeMD5Files(backupVault);
		String antFile = createANTProject();
		logger.debug("Checksum calculation project");
		logger.debug(antFile);
		
		Properties p = new Properties();
		p.setProperty("backup.root", backupVault.getAbsolutePath());
		
		Project project = new AntProjectRunner(antFile)
			.properties(p)
			.run();
		
		checkSum = project.getProperty("backup.checksum");
		
		return checkSum;
	}
	
	public boolean validate(String checkSum) throws Exception {
		boolean validBackup = false;

		// A null expected value yields false without touching the tree; otherwise .MD5 files are
		// cleared both before and after recomputing.
		if(null != checkSum) {
			this.removeMD5Files(backupVault);
			String calculatedCheckSum = this.checkSum();
			validBackup = calculatedCheckSum.equals(checkSum);
			this.removeMD5Files(backupVault);
		}
		
		return validBackup;
	}
	
	private void removeMD5Files(File backupRoot) {
		File[] children = backupRoot.listFiles();
		
		for(File child: children) {
			if(child.isDirectory()) this.removeMD5Files(child);
			else {
				if(child.getName().endsWith(".MD5"))
					if(!child.delete()) logger.debug("Unable to delete file " + child.getPath());
			}
				
		}
	}
	
	private String createANTProject() throws IOException {
		InputStream stream = getClass().getClassLoader()
				.getResourceAsStream("com/ralnoro/svcs/backup/server/handler/checksum.xml");

		return IOUtils.toString(stream);
	}
}
