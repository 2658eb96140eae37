package com.ralnoro.svcs.backup.server.util;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;

import org.apache.log4j.Logger;

/**
 * Class responsible for creating a correct ANT file that will delete the backup history file.
 *
 */
public class ServiceSessionHelper {

    private Logger logger = Logger.getLogger(ServiceSessionHelper.class);

    public ServiceSessionHelper() {

    }

    /**
     * Deletion of history files operation creates, runs an ANT build based on the requirements.
     *
     * @param filepath
     *            Location of the history file to delete
     * @param command
     *            Command that is associated with user control
     * @throws BackupException
     *             if there is issues with running ANT
     */
    public void deleteFile(String filepath, Command command) throws BackupException {
        logger.info("creating ANT project for deleting history file on primary backup server node");
        String antProjectFile = createANTProject(filepath);
        logger.debug(antProjectFile);
        // A null or empty path yields an empty project and nothing is run, with no error.
        if (!"".equals(antProjectFile)) {
            try {
                logger.info("Running ANT project for deleting history file on primary backup server node");
                BackupServerUtil.runANTProject(antProjectFile, command);
                logger.info("Deleted history file on primary backup server node");
            } catch (Exception exception) {
                logger.error("Exception while deleting history file on primary backup server node");
                throw new BackupException(exception, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
            }
        }
    }

    /**
     * Creates The ANT file necessary for the deletion of history file operation
     *
     * @return Will return the ANT project file as string
     */
    private String createANTProject(String filePath) {
        StringBuilder projectFile = new StringBuilder();
        if (filePath != null && !filePath.isEmpty()) {
            String projectFilePrePart = "<project name=\"deletehistory\" default=\"deletefile\">" + "<target name=\"deletefile\">";
            String projectFilePostPart = "</target></project>";
            // delete file removes the given history file; failonerror false means a missing
            // path does not make the run fail.
            String deleteCommandPrePart = "<delete file=\"";
            String deleteCommandPostPart = "\" verbose=\"true\" failonerror=\"false\"/>";
            String startEncode = "<?xml version=\"1.0\"?>";
            projectFile.append(startEncode);
            projectFile.append(projectFilePrePart);
            projectFile.append(deleteCommandPrePart);
            projectFile.append(escapeXmlAttribute(filePath));
            projectFile.append(deleteCommandPostPart);
            projectFile.append(projectFilePostPart);
        }
        return projectFile.toString();
    }

    /**
     * Escapes a value so it can be placed inside a double-quoted XML attribute
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        // Ampersand is escaped first so the entities produced for the other characters are left
        // intact.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
