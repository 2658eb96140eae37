/*
 * Backs up and restores arbitrary directories named in a source config and reports which files
 * were packaged. Backup joins every property value into one ",,"-separated -sourcedirs flag and
 * passes it to BackupServerHelperDAO.backup with the config directory. Recovery passes only the
 * config directory and backup id. Content details copy the session's packagedFiles folder from the
 * source host into a local temp directory through the deployment agent. They then parse each
 * PackagedFiles* XML file there into a map from directory path to file names.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.solstice.platform.core.access.IResults;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.BackupServerContext;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.DeploymentAgentClient;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Service("CUSTOMDIR")
public class CustomDirectoryBackupSupportService implements BackupSupportService {
	private static final Logger logger = Logger.getLogger(LevconfigBackupSupportService.class);

	/**
	 * Used to resolve the BackupServerContext, which gives the backup server path for a source
	 * node.
	 */
	@Autowired
	@Qualifier("DeploymentBackupConfiguration")
	private OMRDeploymentBackupConfiguration backupConfiguration ;
	
	@Autowired
	@Qualifier("BackupServerHelperDAO")
	BackupServerHelperDAO helperDAO ;

	
	@Override
	public BackupSourceDetails doSourceBackup(BackupSourceConfig srcConfig,
			BackupOptions backupOptions ,
			String sessionId ) throws BackupServiceException {

		
		logger.info(RB.getStringResource("CustomDirectoryBackupSupportService.starting.custom.dir.backup.txt"));
		Map<String,String> optionalProps = new LinkedHashMap<String,String>();
		
		
		
		String configDir = srcConfig.getBackupSourceNode().getConfigDirPath() ;
		// A path containing a space is wrapped in double quotes so it stays one argument. For
		// example, C:\My Config becomes "C:\My Config".
		if ( configDir.contains(" ")) {
			configDir = "\"" + configDir +"\"";
		}
		optionalProps.put("-configdir", configDir );
		String sourceDir = null;
		Properties properties = srcConfig.getProperties() ;
		
		sourceDir = createSourceDirString(properties);
		optionalProps.put("-sourcedirs", sourceDir );
		
        // The DAO's details are returned unchanged.
        BackupSourceDetails  srcBackupDetails    = helperDAO.backup(srcConfig, sessionId ,optionalProps ) ;
        logger.info(RB.getStringResource("CustomDirectoryBackupSupportService.custom.dire.backup.completed.txt") );
		return srcBackupDetails;
	}
	

@Override
public Map<String, List<String>> getContentDetails(	BackupSourceConfig sourceConfig, String sessionId)
			throws BackupServiceException {
		// Starts from an empty map rather than extending a superclass result.
		Map<String,List<String>> contentDetails = null;
		BackupSourceConfig.BackupSource sourceType = sourceConfig.getSourceType();
		BackupSourceNode sourceNode = sourceConfig.getBackupSourceNode();
		String hostName = sourceNode.getHostName();
		BackupServerContext context = BackupServerContext.getInstance(backupConfiguration, sourceNode);
		String backupServerPath = context.getBackupServerPath();
		// The path returned is the local temp copy, not the location on the backup server.
		String sourceDetailsLoc = getContentFiles(backupServerPath, hostName, sessionId,sourceType) ;
		contentDetails = new HashMap<String,List<String>>();
		getCMUContentDetails(contentDetails,sourceDetailsLoc);
		return contentDetails;
	}
	
	
	/**
	 * Copies <backupServerPath>/Vault/<sessionId>/<type flag>/packagedFiles from hostName to the
	 * same tail under the local temp directory, and returns the local path. The type flag is
	 * looked up in SOURCE_TYPE_PARAMS by the source type's string form.
	 */
	private String getContentFiles(String backupServerPath, String hostName, String sessionId,BackupSourceConfig.BackupSource sourceType) throws BackupServiceException
	{
        String tempcontentDetailsPath = null;
        String contentDetailsPath = null;
        try {
            File tempDir = BackupServiceUtils.getTempDir();
            contentDetailsPath = backupServerPath+File.separator+"Vault"+File.separator+sessionId+File.separator+BackupServerHelperDAO.BackupServerCommandConstants.SOURCE_TYPE_PARAMS.get(sourceType.toString()) + File.separator+"packagedFiles";
            tempcontentDetailsPath = tempDir.getCanonicalPath()+File.separator+sessionId+File.separator+BackupServerHelperDAO.BackupServerCommandConstants.SOURCE_TYPE_PARAMS.get(sourceType.toString()) + File.separator+"packagedFiles";
            String[] paramsGetResult	  = {"pullFolder", hostName , contentDetailsPath,tempcontentDetailsPath};
                logger.debug("Trying to copy " + contentDetailsPath);
                IResults copyResult = DeploymentAgentClient.handleArgLine(paramsGetResult,paramsGetResult);
                // A non-zero copy status is only logged and the local path is still returned.
                // getCMUContentDetails then finds nothing if the directory is absent, because
                // listFiles gives null.
                if ( copyResult.getStatus() != 0 ) {
                    logger.error(Message.format(RB.getStringResource("CustomDirectoryBackupSupportService.error.copying.packaged.folder.fmt")  , contentDetailsPath , hostName));
                }
                return tempcontentDetailsPath;
        } catch (Throwable  t) {
            logger.error(Message.format(RB.getStringResource("CustomDirectoryBackupSupportService.error.copying.packaged.folder.fmt")  , contentDetailsPath , hostName));
            throw new BackupServiceException(t);
        }
	}
	/**
	 * Handles each PackagedFiles element. Its comma-separated List attribute gives file names, the
	 * parent's RelativePath gives a subdirectory, and the grandparent's Path gives a directory.
	 * Example: Path "/data/src", RelativePath "src/sub" and List "a.txt,b.txt" map "/data/src/sub"
	 * to [a.txt, b.txt], because the parent of Path, "/data", is joined with the relative path.
	 */
	private void prepareContentDetails(Document doc , Map<String,List<String>> contentDetails )
	{
        NodeList allPkgdFiles = doc.getElementsByTagName("PackagedFiles");
        for (int i = 0; i < allPkgdFiles.getLength(); i++) {
     
          Node pkgdFiles = allPkgdFiles.item(i);
          String files[] = getAttributeValue(pkgdFiles, "List").split(",");
            // An empty List attribute splits into one empty string, and such an element is
            // skipped.
            if (files == null || files.length <= 0 || ( files.length == 1  && files[0].equals(""))) 
            {
            		continue ;
            }
            // Arrays.asList gives a fixed-size list backed by the split array; it is stored as it
            // is.
            List<String> filesList = Arrays.asList(files) ;
          
        
          Node  subDir = pkgdFiles.getParentNode();
          String subDirNameRelativePath = getAttributeValue(subDir, "RelativePath");
          
          Node  Dir = subDir.getParentNode();
          String dirPath = getAttributeValue(Dir, "Path");
          File tmpDir = new File(dirPath);
          dirPath = tmpDir.getParent();
          String fullPath = dirPath + File.separator +subDirNameRelativePath ;
          
          List<String> dirs = contentDetails.get(fullPath);
          if (dirs == null) dirs = new ArrayList<String>() ;
          // The first element for a given full path wins. Later elements with the same path are
          // ignored rather than merged.
          if (fullPath != null && ! contentDetails.containsKey(fullPath) ) {
        	  if (filesList != null && filesList.size() > 0 ){
	        	  contentDetails.put(fullPath, filesList);
        	  }
          }

        }
	    

	}
	/**
	 * Parses every file in sourceDetailsLoc whose name starts with "PackagedFiles". A fresh parser
	 * is built for each file with external entities and DTD loading switched off.
	 */
	private void getCMUContentDetails(Map<String,List<String>> contentDetails, String sourceDetailsLoc) throws BackupServiceException {

		File sourceDetailsDir = new File(sourceDetailsLoc);
		 
		 FilenameFilter filter = new FilenameFilter()
		 {
		    public boolean accept(File dir, String name)
		    {
		        if(name.startsWith("PackagedFiles"))
		            return true;
		        return false;
		    }
		 };
		logger.debug("list of files:" + Arrays.toString(sourceDetailsDir.list())); 
       File[] CMUPackagaedFiles = sourceDetailsDir.listFiles(filter);
       // listFiles returns null when the directory is missing or is not a directory, so the map
       // stays empty.
       if( CMUPackagaedFiles != null) {
       	for (File CMUPackagaedFile : CMUPackagaedFiles ) {
           Document mainDoc  = null ; 
           DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
           DocumentBuilder db = null ;
		try {
			// no external entities or external DTDs while parsing the packaged files list
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
           logger.info("Writing History to " + CMUPackagaedFile.getCanonicalPath());
           // A file that fails to read or parse stops the loop; the failure is wrapped in
           // BackupServiceException and later files are not processed.
           mainDoc = db.parse(CMUPackagaedFile);
           prepareContentDetails(mainDoc,contentDetails);
		} catch (IOException e) {
			logger.error(e.getCause());
			throw new BackupServiceException(e);
		} catch (ParserConfigurationException e) {
			logger.error(e.getCause());
			throw new BackupServiceException(e);
		} catch (SAXException e) {
			logger.error(e.getCause());
			throw new BackupServiceException(e);
		}
        }
       }
		
	}
	/**
	 * Returns null when the node has no attribute map, which is the case for non-element nodes, or
	 * has no attribute of that name.
	 */
	private String getAttributeValue(Node node, String attrName) {
    	String textVal = null;
    	NamedNodeMap attrs = node.getAttributes();
    	if (attrs != null && attrs.getNamedItem(attrName)!= null)
    	 textVal = attrs.getNamedItem(attrName).getNodeValue();
    	return textVal;
    }
    
	/**
	 * Joins every property value with ",," and ignores the keys. The order follows the Properties
	 * key set, which is hash order rather than insertion order. Example: {a=/x, b=/y} may give
	 * "/x,,/y" or "/y,,/x"; empty properties give "".
	 */
	private String createSourceDirString(Properties properties) {
		StringBuffer contextString = new StringBuffer();
		Iterator<?> itr = properties.keySet().iterator();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			String dir = properties.getProperty(key);
			if ( contextString.length() > 0 ) {
				contextString.append(",,");
			}
			contextString.append(dir);
		}
		return contextString.toString();
	}

	@Override
	public BackupSourceDetails doSourceRecovery(String backupId ,
			RecoveryOptions recoveryOptions, 
			BackupSourceDetails sourceBackup,
			String sessionId) throws BackupServiceException {
		
		logger.info(RB.getStringResource("CustomDirectoryBackupSupportService.starting.custom.directory.recovery.txt"));
		BackupSourceConfig srcConfig = sourceBackup.getSourceConfig();
		Map<String,String> optionalProps = new LinkedHashMap<String,String>();
		
		// Quoted the same way as in backup, so the config directory reaches the recover command in
		// the same form.
		String configDir = srcConfig.getBackupSourceNode().getConfigDirPath() ;
		if ( configDir.contains(" ")) {
			configDir = "\"" + configDir +"\"";
		}
		optionalProps.put("-configdir", configDir );
		optionalProps.put("-backupid", backupId);
		// Source directories are not passed again; recover receives sourceBackup itself.
		BackupSourceDetails  sourceRecovery    = helperDAO.recover(sourceBackup, sessionId, optionalProps) ;
		logger.info(RB.getStringResource("CustomDirectoryBackupSupportService.custom.dir.recovery.completed.txt") );
		return sourceRecovery;
	}

	

}
