/*
 * Runs a content server backup for a BACKUP command by sending a POST to the server's admin copy
 * endpoint and recording where the copy landed. execute resolves host, port, user, password and
 * protocol, where any non-empty initial config property overrides the matching command parameter.
 * It publishes them as an EnvironmentContext, calls the service through a ServiceExecutor, then
 * parses the XML reply with getNodeElements and stores its path and host in the session's
 * "result.properties". copyFile and listFilesAndFilesSubDirectories are standalone file helpers
 * that execute does not call.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.client.CommandContext;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupRunEnvironment;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.InitialConfigContext;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.batch.rest.EnvironmentContextHolder;
import com.ralnoro.svcs.batch.rest.ServiceExecutor;
import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.EnvironmentContext;
import com.ralnoro.svcs.batch.rest.model.Service;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SCSBackupHandler implements CommandHandler<BackupRunEnvironment> {
    
    Logger logger = Logger.getLogger(SCSBackupHandler.class);

       
    public SCSBackupHandler() {}

    
    /* (non-Javadoc)
     * @see com.ralnoro.svcs.backup.server.CommandHandler#execute(com.ralnoro.svcs.backup.server.RunEnvironment, com.ralnoro.svcs.backup.server.BackupSession)
     */
    @Override
    public int execute(BackupRunEnvironment backupRunEnv, BackupSession session) throws BackupException {

        //Execute the Backup Blocking Operation. And get the Intent 
        
        Command command = backupRunEnv.getCommand();
        // Starts as a failure code and becomes 0 only in the backup branch on a 200 reply. A
        // non-BACKUP command therefore keeps this value and ends in the BackupException thrown
        // after the try block.
        int rc = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
        try{

            String configdir = command.getParameter("configdir");

                String backupID = null;
                String host = null; 
                String  port = null; 
                String user =  null;
                String  password =  null;

                // Each connection setting is read from the command first and then replaced by the
                // initial config property when that property is non-empty. For example, a command
                // port of 8080 with backupserver.scs.port set to 8443 gives 8443.
                host = command.getParameter("host");
                //override it with the values from the initial config file
                InitialConfigContext intCtx = InitialConfigContext.getInitialContext();
                if (!BackupServerUtil.isEmpty(intCtx.getProperty("backupserver.scs.host"))) {
                    host =  intCtx.getProperty("backupserver.scs.host");
                }
              
                port = command.getParameter("port");
                //override it with the values from the initial config file
                if (!BackupServerUtil.isEmpty(intCtx.getProperty("backupserver.scs.port"))) {
                    port = intCtx.getProperty("backupserver.scs.port");
                }
                    logger.debug("SCS host " + host + " SCS Port " + port);
            
                user = command.getParameter("user");
                //override it with the values from the initial config file
                if (!BackupServerUtil.isEmpty(intCtx.getProperty("backupserver.scs.user"))) {
                      user = intCtx.getProperty("backupserver.scs.user");    
                }
                
                password = command.getParameter("pw");
                //override it with the values from the initial config file
                if (!BackupServerUtil.isEmpty(intCtx.getProperty("backupserver.scs.password"))) {
                    password =  intCtx.getProperty("backupserver.scs.password");
                }
                // The password is decoded after the config override, so both a command-supplied
                // and a config-supplied password must be in the encoded form. A decode failure is
                // reported with the password-encoding return code rather than the SCS internal
                // error code.
                try{ 
                     password = SasPasswordString.decode(password); 
                }catch(SasPasswordEncodingException e){
                    logger.debug(RB.getStringResource("PostgresBackupHandler.error.decode.txt"), e);
                    throw new BackupException(e, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGPASSWORDENCODING.getErrorCode());
                    
                }
                
                if (command.getCommandType().equals(CommandContext.CommandType.BACKUP)) {
                    backupID = command.getParameter("sessionid");     
                    Service service = null;
                        
                    try {
                        // The session id is URL-encoded as the backup query value, so a space in
                        // the id is sent as "+". The accept header asks for the XML reply that
                        // getNodeElements parses.
                        service = new Service("POST", "SASContentServer/admin/copy?backup=" + URLEncoder.encode(backupID, "UTF-8"));
                        service.addHeader("accept", "application/xml");
                       
                    } catch (UnsupportedEncodingException e1) {
                    
                        logger.info(RB.getStringResource("SCSCommonHandler.SCS.Error.copy.txt") + e1);
                    }
                     
                    //check if there is an additional protocol option
                    String protocolUsed  = "http";
                    // Protocol precedence is the default "http", then a non-empty httpprotocol
                    // parameter, then the backupserver.scs.protocol config property, which wins
                    // over both.
                    if(!command.getParameter("httpprotocol").isEmpty()){
                        protocolUsed = command.getParameter("httpprotocol");
                    }
                    
                    if (!BackupServerUtil.isEmpty(intCtx.getProperty("backupserver.scs.protocol"))) {
                        protocolUsed =  intCtx.getProperty("backupserver.scs.protocol");
                    }
  
                    logger.debug("protocol used is " + protocolUsed);
                   
                    
                    EnvironmentContext context = new EnvironmentContext();
                    context.setHost(host);
                    context.setPort(port);
                    context.setUser(user);
                    context.setPassword(password);
                    context.setProtocol(protocolUsed);
                    
                    // The Service built above carries only the method, path and header, so host,
                    // port, credentials and protocol are placed in the holder before
                    // executor.execute runs.
                    EnvironmentContextHolder.set(context);
 
                    ServiceExecutor executor = new ServiceExecutor();
                    try {
                        BasicResponse basicResponse = executor.execute(service); 
                        int successCode = basicResponse.getStatusCode();
                        logger.info("Success Code " + successCode);
                        logger.debug("Response" + basicResponse.getRawResponse());
                        logger.debug("Response header" + basicResponse.getHeaders().toString());
                        //Write back to session vars
                        Map<String,String> nodes = null; 
                        // The reply body is parsed only for status 200, so nodes stays null for
                        // any other status and no result properties are written.
                        if(successCode == 200) {
                             nodes = getNodeElements( 
                                        basicResponse.getRawResponse().toString() );
                                   
                             WriteToResultProperties(session, nodes );
                        }
                        
                        // An existing "path" directory on this machine is taken as a backup on the
                        // primary node, and a missing one as a backup on a cluster node. Both
                        // count as success, and any status other than 200 fails with the tool
                        // error code.
                        File directory = nodes!= null ?  new File(nodes.get("path")) : null;      
                        boolean dropZoneDirExists = directory != null ? directory.exists() : false;
                        
                        if(successCode == 200 && dropZoneDirExists) {
                            logger.debug("SCS Back up happened on the primary node");
                            rc = 0;
                            
                        }else if(successCode == 200 && !dropZoneDirExists) {
                            logger.debug("SCS Back up happened on the cluster node");
                            rc = 0;
                        }else {
                            logger.error(RB.getStringResource("SCSCommonHandler.backup.Server.isup.txt"));

                            rc = BackupServer.ReturnCode.COMMAND_TOOL_ERROR_SCS.getErrorCode();
                            throw new BackupException(RB.getStringResource("SCSCommonHandler.backup.Server.isup.txt"), rc);
                        }


                    }catch(BackupException e){
                        throw e;
                    }catch(Exception e) { 
                            logger.info(RB.getStringResource("SCSCommonHandler.backup.Server.isup.txt"));
                    logger.info(RB.getStringResource("SCSCommonHandler.backup.unsuccessfull.txt") + e);
                    rc = BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode();
                    throw new BackupException(RB.getStringResource("SCSCommonHandler.backup.unsuccessfull.txt"), e,BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
                     
                }
                    
                 } //end if backup section
                

                if( rc == 0 && command.getCommandType().equals(CommandContext.CommandType.BACKUP)) {
                    logger.info(RB.getStringResource("SCSCommonHandler.backup.successfull.txt"));
                }else
                    if(rc != 0 && command.getCommandType().equals(CommandContext.CommandType.BACKUP)) {
                        logger.info(RB.getStringResource("SCSCommonHandler.backup.unsuccessfull.txt"));
                    }
        
      
            }catch(BackupException e){
                throw e;
            }catch(Exception e) { 
               throw new BackupException(e, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
            }
            
            // A final guard so that execute only returns normally with rc equal to OK. Every other
            // rc surfaces as a BackupException carrying that code.
            if(rc != com.ralnoro.svcs.backup.server.BackupServer.ReturnCode.OK.getErrorCode()){
                throw new BackupException(rc);
            }
            
        return rc;
    }
    
    
    /**
     * Stores the backup path and the content server host name as one Properties object under
     * "result.properties", replacing any value already there. Nothing is stored when nodes is
     * null.
     */
    private void WriteToResultProperties(BackupSession session,
            Map<String, String> nodes)throws BackupException {
        Properties result = new Properties();
        
        if(nodes != null) {
            result.setProperty("scs.Backup.Path", nodes.get("path"));
             
            //The host name is the part of the instance id after the last underscore
            String instanceName = nodes.get("instanceid");
            // For an instanceid of "scs_node_host1", lastIndexOf gives the final underscore and
            // the host is "host1". An id with no underscore gives -1 + 1 = 0, so the whole id is
            // used.
            String SCSHostName = instanceName.substring(instanceName.lastIndexOf("_")+1);
            result.setProperty("scs.Backup.Host", SCSHostName );
       
            logger.info("Setting scs proeprties : " + SCSHostName + " " + nodes.get("path"));
            session.putSessionData("result.properties", result);
            //input to restore
            
        }
    }


    /**
     * Returns the "path" and "instanceid" texts from every backup element in the reply. Later
     * backup elements overwrite earlier ones, so the last one wins. A null or empty string returns
     * an empty map without parsing.
     */
    public Map<String,String> getNodeElements(String xmlString) throws Exception {
        
        Map<String,String> mapNodes = new HashMap<>();
         logger.info("SCS Returned result : " + xmlString);
         if(xmlString == null || xmlString.isEmpty())
             return mapNodes;
   
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The parser rejects any document that contains a DOCTYPE declaration, so such a reply
        // fails in db.parse instead of being processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
 
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xmlString));
 
        Document doc = db.parse(is);
 
        NodeList nodes = doc.getElementsByTagName("backup");

        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);

            NodeList name = element.getElementsByTagName("path");
            // Only the first path descendant of each backup element is read. The same applies to
            // instanceid below.
            Element line = (Element) name.item(0);
            mapNodes.put("path", getCharacterDataFromElement(line));

            NodeList title = element.getElementsByTagName("instanceid");
            line = (Element) title.item(0);
            mapNodes.put("instanceid", getCharacterDataFromElement(line));
              
        }
        return mapNodes;
    }
    
    
    /**
     * Returns the data of the element's first child only when that child is character data. For
     * example, <path>/a/b</path> gives "/a/b", while an empty element gives "".
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
           CharacterData cd = (CharacterData) child;
           return cd.getData();
        }
        return "";
      }
    
    
    /**
     * Copies the source in 1024-byte chunks to toFile, creating or overwriting it. A missing
     * source, or one that is a directory, is only logged, and the method returns without error.
     */
    public void copyFile( String fromFile, String toFile) throws BackupException{
    
         FileInputStream fin = null;
         FileOutputStream fout = null;
 
         try{
             // File to be copied
              File file = new File(fromFile);
 
              if(file.exists() && file.isFile()){
                 fin = new FileInputStream(file);
                 fout = new FileOutputStream(toFile);
                 int bytesRead;
                 byte[] buffer = new byte[1024];
                 while((bytesRead = fin.read(buffer)) > 0){
                     fout.write(buffer,0,bytesRead);
                 }
              }else {
                   logger.info(RB.getStringResource("SCSCommonHandler.repository.file.not.found.txt"));
                   return;
              }

         }catch(IOException ioe){
            // I/O errors while opening, reading or writing are logged and rethrown with the SCS
            // internal error code. The finally block still closes both streams and ignores any
            // error from closing them.
            logger.error(RB.getStringResource("SCSCommonHandler.io.exception.txt") + ioe);
            throw new BackupException(RB.getStringResource("SCSCommonHandler.io.exception.txt"),ioe, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_SCS.getErrorCode());
         }finally{
             try{
              if(fin!=null){
                  fin.close();
              }
              if(fout!=null){
                  fout.close();
              }
             }catch(IOException ioe){

             }
         }
    }
    
    /**
     * Logs the absolute path of every regular file below the directory, recursing into each
     * subdirectory. A null name, a missing path, or a path that listFiles cannot list does
     * nothing.
     */
    public void listFilesAndFilesSubDirectories(String directoryName){

        if(directoryName != null){  
            File directory = new File(directoryName);
            if(directory.exists()){ 
                File[] fList = directory.listFiles();
                if(fList != null && !BackupServerUtil.isEmpty(fList)) {
                    for (File file : fList){ 
                        //This will produce the output
                        if(file.isFile()){ 
                            logger.info("FilePath@ " + file.getAbsolutePath());
                        }else if (file.isDirectory()){
                            listFilesAndFilesSubDirectories(file.getAbsolutePath());
                        }
                     }//end for   
                }//end if
            }
        }//end if
    }//end method
    
}
