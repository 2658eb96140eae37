package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.BackupContentDetails;
import com.ralnoro.svcs.backup.client.BackupDetailsDAO;
import com.ralnoro.svcs.backup.client.BackupHostDetails;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.ArchiveRunEnvironment;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.Synchronizer;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Runs the archive step that copies backup parts between the local staging area under the vault
 * base and the shared vault base; "up" copies outward and "down" restores inward, and afterwards
 * the parts found in the shared vault are recorded in the session.
 */
public class ArchiveHandler implements CommandHandler<ArchiveRunEnvironment>, CommandPostProcessor<ArchiveRunEnvironment> {

	private Logger  logger = Logger.getLogger(ArchiveHandler.class);
	
	@Override
	public int execute(ArchiveRunEnvironment archiveRunEnv, BackupSession session) throws BackupException {
		Command command = archiveRunEnv.getCommand();
		
		/* Local variables for the caller environment (command line & config specific details) *
		 ************************************************************************************/
		String sharedVaultBase = archiveRunEnv.getSharedVaultBase();
		String dropzone = archiveRunEnv.getBackupConfigRootPath() + File.separator + "dropzone";
		boolean sharedVaultAccessible = false;
		// A null shared vault base means archiving stays local; most copies below run only when
		// the base is given and reachable from the drop zone.
		boolean sharedVaultSpecified = sharedVaultBase != null;
		
		int returnCode = 0;
		if(!sharedVaultSpecified)
			logger.info("Shared vault base is not specified.");
		
		try {
			// A failed accessibility check counts as not accessible, so execution goes on and the
			// failure is only reported at the end.
			boolean isSharedVaultBase = sharedVaultSpecified ? BackupServerUtil.isPathAccessible(dropzone, new File(sharedVaultBase)) : false;
			if(isSharedVaultBase)
				sharedVaultAccessible = true;
		} catch(BackupException e) {
			sharedVaultAccessible = false; 
		}
		
		if(sharedVaultSpecified && !sharedVaultAccessible) {
			logger.warn("Shared vault base is not accessible " + sharedVaultBase);
		}
		
		/* Create paths for local vault, way, metadata staging etc. - actual file system transactions 
		 * will happen only in later stage deploypart by deploypart  						  		 *
		 *****************************************************************************************/
		
		// Path under vaultBase: vaultBase/backupid (or the session id when no backup id is given)
		String localStaging = archiveRunEnv.getVaultBase() + File.separator + (command.hasParameter("backupid") ? command.getParameter("backupid") : session.getSessionId());
		
		// This must name the same backup id or session id as localStaging, so both paths end in
		// the same directory name.
		String dropzoneSessionPath = archiveRunEnv.getBackupConfigRootPath() + File.separator + "dropzone" +
		 File.separator + (command.hasParameter("backupid") ? command.getParameter("backupid") : session.getSessionId());
		
		// If the drop zone already holds a directory for this backup, it is staged
		// from there into the local staging area.
		boolean copyDropZone = new File(dropzoneSessionPath).exists();
		
		
		/* Metadata staging area - the already captured metadata snapshot is staged in a local directory
		 ****************************************************************************************/

		// metadatastaging path passed in from md staging
		boolean metaTier = command.hasParameter("metadatastaging");
		File metadata = null;
		String metadataStaging = null;
		File localMetaBase = null;
		File sharedMetaBase = null;
		String way = command.getParameter("way");
		if (metaTier) {
			metadataStaging = command.getParameter("metadatastaging");
			// For "up" the way parameter is required; a missing one makes this call throw a
			// NullPointerException.
			if(way.equals("up"))
				metadata = BackupServerUtil.presentAndAccessible(metadataStaging);
			
	    	// shared metadata base lives next to the shared vault base
			String sharedMetaParent = sharedVaultBase != null ? (new File(sharedVaultBase)).getParent() : null;
			// With no shared vault base the parent is null, which makes this a path relative to
			// the working directory; it is only created or used when the shared base is
			// accessible.
			sharedMetaBase = new File(sharedMetaParent, "metadataserver");
				
			localMetaBase = new File(localStaging, "metadataserver");	

	    	if (sharedVaultSpecified && sharedVaultAccessible) {
	    		sharedMetaBase.mkdir();
	    		session.putSessionData("meta.shared.vault", sharedMetaBase.getPath());  	
			} 
	    	// Without a reachable shared base the metadata is kept under local staging instead, so
	    	// that directory must exist before the copy.
	    	if(!sharedVaultAccessible) {
	    		localMetaBase.mkdirs();
	    	}
		} 		
		
		/* Actual file system transaction for copying source to destination - 
		 * copy wizard is prepared for all deployparts here.
		 **************************************************************************/
		
		// synchronizer
		Synchronizer sync = new Synchronizer();
		  
		//Variable for final deployTo and deployFrom dir
		String metaToDir = null; 
		String localMetaDir = null;
		String metaFromDir = null; 
		String deployToDir = null;
		String deployFromDir = null;
		
		// the deploy parts are copied between vault base and local staging
		if (way.equals("up")) {
			// copy from local staging to vaultBase
			if (metaTier) {
				//metadata sync 
				metaToDir = sharedMetaBase.getAbsolutePath();
				metaFromDir = metadataStaging;				
			}
			deployToDir = sharedVaultBase;
			deployFromDir = localStaging;
			
			// if copy drop zone drop zone->local staging
			logger.debug(" Copy Drop Zone " + copyDropZone + " dropzoneSessionPath" + dropzoneSessionPath + "localStaging" + localStaging);
			if (copyDropZone){
				// The drop zone copy is queued before the shared copy, so its content lands in
				// local staging before the whole staging tree goes to the shared vault.
				sync.addToCopy(dropzoneSessionPath, localStaging);
			}
		} else {
			// copy from vaultBase to local staging
			if (metaTier) {
				// metadata is restored into the md staging directory
				metaToDir = metadataStaging;
				BackupServerUtil.ifNotExistsCreate(metaToDir);
				
				metaFromDir = sharedMetaBase.getAbsolutePath();
			} 
			
			// for content etc
			deployToDir = localStaging;
			BackupServerUtil.ifNotExistsCreate(deployToDir);
			deployFromDir = sharedVaultBase;
		}
		
		// metadata sync between md staging and local staging
		if (metaTier) {
			localMetaDir = localMetaBase.getAbsolutePath();
			// The journal file is left out of every metadata copy; the same name is passed to all
			// three calls.
			if (way.equals("up") && !sharedVaultAccessible) {
				// outbound copy, when dirs are not shared  
				//sourcedir - metaFromDir
				//dest dir - localMetaDir
				sync.addToCopy(metaFromDir, localMetaDir, "MetadataServerJournal.dat");
			} else if ((!sharedVaultAccessible) && way.equals("down")) {
				// inbound copy, when dirs don't share 
				sync.addToCopy(localMetaDir, metadataStaging, "MetadataServerJournal.dat");				
			}
			// copy directly through the shared base when it is accessible
			if (sharedVaultAccessible) {
				sync.addToCopy(metaFromDir, metaToDir, "MetadataServerJournal.dat");
			}
		}
		
		// archive backup to shared location			
		if (sharedVaultAccessible) {
			logger.info(RB.getStringResource("ArchiveHandler.archiving.backup.to.central.location.txt"));
			// The metadataserver subtree is excluded because the metadata is copied separately
			// through metaFromDir and metaToDir.
			sync.addToCopy(deployFromDir, deployToDir, "metadataserver/**");
		}
		
		/* Sync the wizards and do post processing activities for each of the *
		 * respective archive directions                                      *
		 **********************************************************************/
		
		// synchronize
		if ("up".equals(way)) {
			// archive outbound
			sync.synchronizeUp(new File(localStaging), sharedVaultSpecified, command);
			
			
			// Clean the content server backup.
			if(copyDropZone){
				logger.info("Removing the content server backup copy from drop zone");
				File dropZoneStaging = new File(dropzoneSessionPath);
				
				// The drop zone copy is deleted only after synchronizeUp has returned; a failed
				// delete is logged and does not change the return code.
				if(FileUtils.deleteQuietly(dropZoneStaging)){
					logger.info("Content server backup is removed from staging area");
				} else {
					logger.info("Unable to clean the content server backup from staging area " + dropzoneSessionPath);
				}
			}
			
		} else {
			// archive inbound
			sync.synchronize(command);
		}

		logger.info(RB.getStringResource("ArchiveHandler.archive.complete.txt"));
		
		// This is thrown only after the local archive has completed, so an unreachable shared base
		// still leaves a usable local backup but reports an error code.
		if(sharedVaultSpecified && !sharedVaultAccessible) {
			throw new BackupException("Shared vault base is not accessible " + sharedVaultBase, BackupServer.ReturnCode.ARCHIVE_SHARED_VAULT_NOT_ACCESSIBLE.getErrorCode());
		}		
		
		boolean forceDown = command.hasParameter("force");
		
		if(way.equals("up") && archiveRunEnv.calculateChecksum()) {
			try {

				Properties p = new Properties();
				// For "up" deployToDir is the shared vault base, which may be null, so the local
				// staging source is checksummed in that case.
				String checkSumRoot = deployToDir == null ? deployFromDir : deployToDir;						
				if(fileExists(checkSumRoot)) {
					logger.info("Calculating chechsum for the backup : " + checkSumRoot);
					String calculatedcheckSum = calculateChecksum(new File(checkSumRoot));
					logger.info("Calculated chechsum for the backup : " + calculatedcheckSum + " : " + deployToDir);
					p.setProperty("checksum", calculatedcheckSum);
					session.putSessionData("result.properties", p);
					saveBackupDetails(calculatedcheckSum, new File(checkSumRoot));
				} else {
					logger.info("No source directory found for calculating checksum");
				}
			} catch(Exception e) {
				e.printStackTrace();
				logger.warn("Error calculating checksum : " + e.getMessage());
				// A checksum failure on "up" only downgrades the result to a warning code; the
				// archive itself has still completed.
				returnCode = BackupServer.ReturnCode.COMMAND_ARCV_CHECKSUM_GENRATION_WARNING.getErrorCode();
			}
		} else if (archiveRunEnv.calculateChecksum() && !forceDown) {
			try {
				
				// When nothing was given for deployToDir, new File(null) throws a
				// NullPointerException, which the generic catch turns into a validation error
				// code.
				boolean validated = validateChecksum(new File(deployToDir));
				returnCode = !validated ? BackupServer.ReturnCode.COMMAND_ARCV_CHECKSUM_VALIDATION_ERROR.getErrorCode() : returnCode;
			} catch(BackupException exception) {
				throw exception;
			} catch(Exception e) {
				e.printStackTrace();
				logger.error("Unable to validate the backup at this moment : " + e.getMessage());
				returnCode = BackupServer.ReturnCode.COMMAND_ARCV_CHECKSUM_VALIDATION_ERROR.getErrorCode();
			}
		}
		return returnCode;
	}
	
	/**
	 * Only the checksum is persisted; the details object and its empty host list are built but
	 * never passed to the DAO.
	 */
	private void saveBackupDetails(String checksum, File deployTo) throws IOException {
		BackupContentDetails details = new BackupContentDetails();
		details.setName(deployTo.getName());
		
		List<BackupHostDetails> hdetails = new ArrayList<BackupHostDetails>(1);
		details.setHostDetails(hdetails);
		BackupDetailsDAO.getInstance(deployTo).save(checksum);
	}
	
	private String calculateChecksum(File backupRoot) throws Exception{
		ArchiveValidationManager validationManager = ArchiveValidationManager.getInstance(backupRoot);
		return validationManager.checkSum();
	}
	
	private boolean validateChecksum(File backupRoot) throws Exception {
		logger.info("Validating checksum");
		BackupDetailsDAO dao = BackupDetailsDAO.getInstance(backupRoot);
		String checkSum = dao.loadChecksum();
		logger.info("Loaded the checksum : " + checkSum + " : from " + backupRoot.getPath());
		// An empty stored checksum counts as valid, so backups saved without a checksum can still
		// be restored.
		if(!"".equals(checkSum)) {
			ArchiveValidationManager validationManager = ArchiveValidationManager.getInstance(backupRoot);
			return validationManager.validate(checkSum); 
		} 

		logger.info("Unable to find checksum to validate, Proceeding without validating the checksum ");
		return true;
	}

	/**
	 * Maps each known top-level directory of the shared vault to a result property key holding
	 * that directory's path; unknown directories are skipped.
	 */
	@SuppressWarnings("serial")
	@Override
	public void doPostProcess(ArchiveRunEnvironment environment, BackupSession session) throws BackupException {
		// check if we got a shared vault base
		if(! environment.hasSharedVaultBase()){
			//nothing to be done
			return;
		}
		
		// check session for metadata backup info
		String metaSharedVault = session.getSessionData("meta.shared.vault", String.class);
		
		// update session result properties with backed up parts location
		Properties properties = session.getSessionData("result.properties", Properties.class);
		if(properties == null){
			properties = new Properties();
			session.putSessionData("result.properties", properties);
		}
		
		File[] sourceBases = (new File(environment.getSharedVaultBase())).listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		}); 
				
		// listFiles returns null when the base is not a readable directory; in that case nothing
		// is added.
		if(sourceBases != null){
			for(File sourceBase: sourceBases){
				if(sourceBase == null || sourceBase.getPath() == null)
					continue;
				String mappedSourceName = mapSourceBase(sourceBase.getName());
				if(mappedSourceName != null){
					properties.setProperty(mappedSourceName, sourceBase.getPath());
				}
			}
		}
		
	}
	private String mapSourceBase(String sourceBaseName){
		if(sourceBaseName.equals("content"))
			return "contentServer";
		if(sourceBaseName.equals("db"))
			return "database";
		if(sourceBaseName.equals("levconfig"))
			return "configDirectories";
		if(sourceBaseName.equals("customdata"))
			return "customDirectories";
		
		return null;
	}

	/**
	 * Returns true only if the directory holds something other than the metadataserver
	 * subdirectory, so a directory with metadata alone gets no checksum.
	 */
	private static boolean fileExists(String file ){
		boolean exists = false;
		if(file != null) {
			File f = new File(file);
			if(f.exists()) {
				File[] lfiles = f.listFiles();
				// listFiles can return null for a path that exists but is not a directory, and
				// that would throw here.
				for(int i = 0; i < lfiles.length; i++) {
					File child = lfiles[i];
					
					if(!child.equals(new File(file, "metadataserver"))) { // check other content sync parts
						return true;
					} else {
						exists = false;
					}
				}
			}
		}
		return exists;
	}
}
