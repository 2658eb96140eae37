package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupJournal;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.DefaultCommandEnvironment;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.PurgeHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The PurgeHandler removes sessions from the Journal, Vault and Restore and
 * Backup Statusarea.
 */
public class PurgeHandler implements
        CommandHandler<DefaultCommandEnvironment>,
        CommandPostProcessor<DefaultCommandEnvironment> {

    private Logger logger = Logger
            .getLogger(PurgeHandler.class);

    private final String DATE_FORMAT = "dd/MM/yyyy";
    private DefaultCommandEnvironment runEnvironment;

    /**
     * Called for the PURGE command. Purges all requested sessions, determined
     * either directly (backupid) or indirectly (beforedate), from the Journal,
     * Vault and Backup and Restore Statusarea.
     *
     */

    @Override
    public int execute(DefaultCommandEnvironment runEnvironment,
            BackupSession session) throws BackupException {

        // The environment is kept in a field because processBeforeDatePurge and doPostProcess read
        // it; doPostProcess relies on execute having run first on this same instance.
        this.runEnvironment = runEnvironment;

        logger.info(RB.getStringResource("PurgeHandler.starting.purge.txt"));
        Command command = runEnvironment.getCommand();
        List<String> sessionIds = null;


        // A beforedate parameter takes precedence, and any backupid is then ignored.
        if (command.hasParameter("beforedate")) {
            sessionIds = processBeforeDatePurge(command, session);
        } else {
            String sessionId = command.getParameter("backupid");
            if (sessionId != null && !"".equals(sessionId)) {
                // Only a bare name is accepted, so values like "../x", "a/b" or an absolute path
                // never reach the vault or status area paths built from it.
                if (isSingleNameSegment(sessionId)) {
                    logger.info(RB.getStringResource("PurgeHandler.found.session.backup.txt"));
                    sessionIds = new ArrayList<>(1);
                    sessionIds.add(sessionId);
                    session.putSessionData("purgedSession", sessionIds);
                } else {
                    logger.warn("Ignoring backupid that is not a single directory name: " + sessionId);
                }
            }
        }

        // A null list (no usable backupid) and an empty list (no journal entries before the date)
        // both end in the nothing-to-purge branch, and the method still returns 0.
        if (sessionIds != null && !sessionIds.isEmpty()) {
            String vaultBase = runEnvironment.getVaultBase();
            String resultBase = runEnvironment.getStatusAreaBase();
            PurgeHelper helper = new PurgeHelper();
            // Vault, shared vault and status area entries are all queued on one helper, so a
            // single purge call removes the same session ids from every location.
            helper.addToPurge(vaultBase,sessionIds);
            //Shared vault backups are purged as well, so they need adding to the list for purging
            List<String> sharedVaultBackups = findSharedVaultBaseDirs(session,sessionIds, runEnvironment);
            if (sharedVaultBackups != null) {
                helper.addToPurge(sharedVaultBackups);
            }
            helper.addToPurge(resultBase, sessionIds);

            logger.info(RB.getStringResource("PurgeHandler.executing.purge.txt"));
            helper.purge(command);
            logger.info(RB.getStringResource("PurgeHandler.executon.complete.txt"));
        } else {
            logger.info(RB.getStringResource("PurgeHandler.nothng.for.purge.txt"));
        }

        logger.info(RB.getStringResource("PurgeHandler.purge.sucessfull.txt"));
        return 0;
    }

    /**
     * Checks that the given name denotes a single directory entry directly
     * below a base directory.
     *
     * @param name is the name to check
     * @return true if the name has no parent, is not absolute and is not . or ..
     */
    private static boolean isSingleNameSegment(String name) {
        // A single segment such as "abc" has no parent; "a/b" has parent "a" and is rejected.
        File file = new File(name);
        return file.getParent() == null && !file.isAbsolute()
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Find the related Shared vault base directories and return them.
     *
     * @param session is the session
     * @param sessionIds is the new List of sessionIds to delete
     * @param runEnvironment is the envt doc
     * @return - NUll or the list of filepaths for deletion
     */
    private List<String> findSharedVaultBaseDirs (BackupSession session,
            List<String> sessionIds, DefaultCommandEnvironment runEnvironment) {

        String filePath = null;
        List<String> filePaths = null;
        // Returns null only for a null list; otherwise every non-empty id yields a path under the
        // shared vault, for example shared vault "/sv" and id "s1" give "/sv" + separator + "s1".
        if (sessionIds != null) {
            filePaths = new ArrayList<>(sessionIds.size());
            session.getRequestContext().getCommand().getParameter("sharedvaultbase");
            String sharedVault = runEnvironment.getSharedVault();
 logger.info("findSharedVaultBaseDirs    sharedVault = " + sharedVault);
            String hostName = runEnvironment.getHostName();
            String tierName = session.getRequestContext().getCommand().getParameter("tier");

          String tierAndHostStr = "";
            if (BackupServerUtil.isEmpty(tierName)) {
                tierAndHostStr = hostName;
            } else {
                tierAndHostStr = tierName+"@"+hostName;
            }

            for (String sessionId : sessionIds) {
                if (sessionId != null && !"".equals(sessionId)) {
                    // Ids here are not checked with isSingleNameSegment, so callers pass ids that
                    // were already validated or taken from the journal.
                    filePath = sharedVault + File.separator + sessionId;
                    filePaths.add(filePath);
                }
            }
        }
        return filePaths;
    }

    /**
     * Collects the ids of the backup sessions journaled before the date given
     * in the beforedate parameter.
     *
     * @param command
     * @param session
     * @throws BackupException
     */
    private List<String> processBeforeDatePurge(Command command,
            BackupSession session) throws BackupException {
        String beforeDate = command.getParameter("beforedate");
        String projectFile = "";
        // Stays the immutable empty list when no entries match, so callers may read it but must
        // not add to it.
        List<String> sessionIds = Collections.emptyList();

        try {
            // The pattern is day first, for example "05/03/2024" is 5 March; a new
            // SimpleDateFormat is made per call because that class is not thread-safe.
            Date date = new SimpleDateFormat(DATE_FORMAT).parse(beforeDate);
            List<BackupJournal.JournalEntry> entries
                    = runEnvironment.getJournal().getBeforeDate(date,
                            BackupJournal.EntryType.BACKUP);
            if (!entries.isEmpty()) {
                sessionIds = BackupServerUtil.getCollection(entries,
                        "SessionId", String.class);
                // Stored under "purgedSession" so doPostProcess can archive these ids, as for a
                // backupid purge; nothing is stored when no entries match.
                session.putSessionData("purgedSession", sessionIds);
            }
            return sessionIds;
        } catch (ParseException exception) {
            throw new BackupException(BackupServer.ReturnCode.PURGE_BEFOREDATE_PARSING_ERROR.
                    getErrorCode());
        } catch (Exception exception) {
            throw new BackupException(BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.getErrorCode());
        }
    }

    @Override
    public void doPostProcess(DefaultCommandEnvironment env,
            BackupSession session) throws BackupException {
        try {

            List<String> sessionIds = session.getSessionData("purgedSession",
                    List.class);
            if (sessionIds != null) {
                String resultBase
                        = session.getRequestContext().getConfigPath() + "/Results";
                String vaultBase = runEnvironment.getVaultBase();
                File rDir = null;
                File vDir = null;
                List<String> purged = new ArrayList<>(sessionIds.size());
                for (String sessionId : sessionIds) {
                    rDir = new File(resultBase, sessionId);
                    vDir = new File(vaultBase, sessionId);
                    // An id counts as purged only when both its result and vault directories are
                    // gone, so a partly failed purge stays in the journal.
                    if (!rDir.exists() && !vDir.exists()) {
                        purged.add(sessionId);
                    }
                }
                if (purged.size() > 0) {
                    String purgedIds = BackupServerUtil.toString(purged);
                    Properties p = new Properties();
                    p.setProperty("purged.session.ids", purgedIds);
                    session.putSessionData("result.properties", p);
                    // Only sessions confirmed removed are archived, and their ids are also
                    // returned to the client through result.properties.
                    runEnvironment.getJournal().archive(purged);
                }
            }
        } catch (Exception exception) {
            throw new BackupException(BackupServer.ReturnCode.COMMAND_POST_PROCESS_ERROR.getErrorCode());
        }
    }

}
