/*
 * Turns the backup server's configuration properties into a working installation on disk.
 * configure first builds an in-memory Ant project from the directory properties and runs it to
 * create those directories. It then writes launcher scripts into the workspace directory, choosing
 * the script dialect from the detected OS family, and finally saves every property to an ini file
 * there. All steps read the same Properties object passed to the constructor, and they run in this
 * order so the workspace directory exists before any file is written into it.
 */
package com.ralnoro.svcs.backup.server.util;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * One instance is bound to one Properties object, and configure is its only public entry point, so
 * the other methods run only through it.
 */
public class ConfigurationHelper {

    /**
     * Constant names are matched exactly against the string from OSUtils.getOS_Family by
     * Enum.valueOf, so renaming a constant changes which platforms are recognised.
     */
    public static enum OS_FAMILY
    {
        Undefined, Windows, Unix, MVS, ZOS, VMS
    }

    private Logger logger = Logger.getLogger(ConfigurationHelper.class);

    /**
     * Holds the caller's own Properties object rather than a copy; every script generator reads
     * from it, and CreateIniFile writes all of it out.
     */
    private Properties cProperties = null;

    public ConfigurationHelper(Properties prop)
    {
        this.cProperties = prop;
    }

    /**
     * Currently only configures the directories for Backup Server
     */
    public void configure(Command command) throws BackupException
    {
        // The returned project text always contains at least the XML header, so the Ant run is
        // attempted on every call.
        String antProjectFile = createANTProject();
        if (!"".equals(antProjectFile))
        {
            try
            {
                // If the directory-creating Ant run throws, neither the scripts nor the ini file
                // are written.
                BackupServerUtil.runANTProject(antProjectFile, command);

                //Create Shell based on OS platform
                CreateExexutable();

                //Create Ini File of backup server
                CreateIniFile();
            }
            catch (Exception exception)
            {
                // Any failure in the three steps, including script and ini write errors that carry
                // their own codes, surfaces here with the Ant error code.
                throw new BackupException(exception,
                    BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
            }
        }
    }

    /**
     * Builds a project whose default target, configure, antcalls mkDirs; mkDirs creates the
     * workspace, vault, result, log and drop zone directories plus a config folder inside the drop
     * zone.
     */
    private String createANTProject()
    {
        StringBuilder projectFile = new StringBuilder();
        String startEncode = "<?xml version=\"1.0\"?>";
        String projectFilePrePart =
            "<project name=\"ConfigureBackup\" default=\"configure\">";

        String projectFileConfigTargetPart =
            "<target name=\"configure\">" +
                "<antcall target=\"mkDirs\" inheritrefs=\"true\"/>" +
                "</target>";

        // Each path is escaped before it goes into a double-quoted attribute. A missing property
        // becomes null, which string concatenation writes as the text null, so that mkdir gets a
        // directory literally named null.
        String ConfigTargetMkdirPart = "<target name=\"mkDirs\" " +
            "description=\"This will create directories\">" +
            "<mkdir dir=\"" +
            escapeXmlAttribute(cProperties.getProperty("backupserver.workspace.dir")) +
            "\"/>" +
            "<mkdir dir=\"" +
            escapeXmlAttribute(cProperties.getProperty("backupserver.vault.dir")) +
            "\"/>" +
            "<mkdir dir=\"" +
            escapeXmlAttribute(cProperties.getProperty("backupserver.result.dir")) +
            "\"/>" +
            "<mkdir dir=\"" +
            escapeXmlAttribute(cProperties.getProperty("backupserver.log.dir")) +
            "\"/>" +
            "<mkdir dir=\"" +
            escapeXmlAttribute(cProperties.getProperty("backupserver.drop.zone")) +
            "\"/>" +
            "<mkdir dir=\"" +
            escapeXmlAttribute(cProperties.getProperty("backupserver.drop.zone")) +
            "/" + "config" +
            "\"/>" +
            "</target>";

        String projectFilePostPart = "</project>";
        projectFile.append(startEncode);
        projectFile.append(projectFilePrePart);
        projectFile.append(projectFileConfigTargetPart);
        projectFile.append(ConfigTargetMkdirPart);
        projectFile.append(projectFilePostPart);
        return projectFile.toString();
    }

    /**
     * Escapes a value so it can be placed inside a double-quoted XML attribute
     */
    private static String escapeXmlAttribute(String value)
    {
        // Null is passed through unchanged so callers can concatenate it as they would the raw
        // property.
        if (value == null)
        {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the next two replacements
        // are not escaped again; for example, a"b&c becomes a&quot;b&amp;c. The > and ' characters
        // are left alone, which is enough inside double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Creates the launcher scripts based on the OS platform:
     * for windows family it would be a batch file and for non windows family
     * it would be shell file
     */
    private void CreateExexutable() throws BackupException
    {
        String extension = null;
        String exeExtension = null;
        // Enum.valueOf throws IllegalArgumentException for a string that matches no constant and
        // NullPointerException for null; configure wraps either one as a BackupException.
        String FAMILY = OSUtils.getOS_Family();
        //check to see what the os family
        OS_FAMILY osfamily = OS_FAMILY.valueOf(FAMILY);

        switch (osfamily)
        {

            // An unrecognised platform only logs a message; no launcher or repository-copy script
            // is created.
            case Undefined:
                logger.info(RB.getStringResource("ConfigurationHelper.os.not.found.txt"));
                break;
            case Windows:
                extension = ".bat";
                exeExtension = ".exe";
                CreateExe_winfamily(extension, exeExtension);
                CreateJCR_winFamily(extension);
                break;
            // Unix uses an empty executable extension, so the launcher runs
            // install.dir/BackupServer directly.
            case Unix:
                extension = ".sh";
                exeExtension = "";
                CreateExe_nonwinfamily(extension, exeExtension);
                CreateJCR_nonwinFamily(extension);
                break;
            // VMS, MVS and ZOS share the same shell scripts but invoke a .rexx program.
            case VMS:
                extension = ".sh";
                exeExtension = ".rexx";
                CreateExe_nonwinfamily(extension, exeExtension);
                CreateJCR_nonwinFamily(extension);
                break;
            case MVS:
                extension = ".sh";
                exeExtension = ".rexx";
                CreateExe_nonwinfamily(extension, exeExtension);
                CreateJCR_nonwinFamily(extension);
                break;
            case ZOS:
                extension = ".sh";
                exeExtension = ".rexx";
                CreateExe_nonwinfamily(extension, exeExtension);
                CreateJCR_nonwinFamily(extension);
                break;
            default:
                logger.info(RB.getStringResource("ConfigurationHelper.os.not.found.txt"));
                break;

        }
    }

    /**
     * This method create JCR file for non windows platform
     * 
     * @param extension
     *            script extension, .sh
     * 
     */
    private void CreateJCR_nonwinFamily(String extension) throws BackupException
    {

        // For example, a workspace of /opt/ws with .sh gives /opt/ws/JCRCopyRepository.sh.
        String path =
            cProperties.getProperty("backupserver.workspace.dir") +
                File.separator + "JCRCopyRepository" + extension;
        String jndiName = cProperties.getProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JNDI_NAME);
        String jdbcUrl = cProperties.getProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JDBC_URL);
        String jdbcDriver =
            cProperties.getProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JDBC_DRIVER);

        // All three connection properties must be present; if any is missing, the script is
        // skipped with a log message instead of an error.
        if (jndiName == null || jdbcUrl == null || jdbcDriver == null)
        {
            logger.info(RB.getStringResource("ConfigurationHelper.os.bat.not.created.txt"));
            return;
        }

        File file = new File(path);
        FileWriter fstream = null;
        BufferedWriter out = null;

        try
        {
            // FileWriter overwrites any existing script and uses the platform default encoding.
            fstream = new FileWriter(file);
            out = new BufferedWriter(fstream);
            out.write("#!/bin/sh");
            out.newLine();
            out.write("# JCRCopyRepository.sh");
            out.newLine();
            // The script sources the level environment from the parent of its own directory, which
            // defines variables used below such as LEVEL_ROOT and JAVA_JRE_COMMAND.
            out.write(". `dirname $0`/../level_env.sh");
            out.newLine();

            out.write("LAUNCHERJAR=$SASVJR_HOME"
                + File.separator
                + "eclipse"
                + File.separator
                + "plugins"
                + File.separator
                + "sas.launcher.jar");
            out.newLine();
            out.write("UTILITIESDIR=$LEVEL_ROOT" + File.separator + "Backup");
            out.newLine();
            out.write("PICKLISTS=$SAS_HOME" + File.separator + "SASPlatformObjectFramework"
                + File.separator + "9.4" + File.separator + "picklists" + File.separator
                + "sas.svcs.admin.backup.batch.picklist");
            out.newLine();

            out.write("DRIVER=$LEVEL_ROOT" + File.separator + "Web" + File.separator + "Scripts"
                + File.separator + "AppServer" + File.separator + "jdbc" + File.separator
                + "postgresql-9.1-901.jdbc4.jar");
            out.newLine();

            out.write("CLASSPATH=$UTILITIESDIR:$LAUNCHERJAR");
            out.newLine();
            // The whole Java command is written on one line. Positional arguments map as follows:
            // $1 and $2 go to the main class, $3 is the user, $4 the password, and $5 the
            // temporary directory.
            out.write("$JAVA_JRE_COMMAND ");
            out.write("-classpath $CLASSPATH ");
            out.write("-Djava.system.class.loader=com.ralnoro.app.AppClassLoader ");
            out.write("-Dsas.app.launch.config=$PICKLISTS ");
            out.write("-Dsas.app.repository.path=$SASVJR_REPOSITORYPATH ");
            out.write("-Dsas.app.class.path=$UTILITIESDIR:$DRIVER ");
            out.write("-Dsas.ext.config=$SAS_HOME/sas.java.ext.config ");
            out.write("-Djava.security.auth.login.config=../Web" + File.separator +
                "Common" + File.separator + "login.config ");
            out.write("-Xmx256m ");
            out.write("-Dscs.jndi.jndiName=" + jndiName + " ");
            out.write("-Dscs.jndi.jdbcUrl=" + jdbcUrl + " ");
            out.write("-Dscs.jndi.driver=" + jdbcDriver + " ");
            out.write("-Dscs.jndi.user=$3 ");
            out.write("-Dscs.jndi.pwd=$4 ");
            out.write("-Djava.io.tmpdir=$5 ");
            out.write("com.ralnoro.contentserver.core.JCRCopyRepository $1 $2 ");
            out.newLine();
            // The script always ends with status 0, whatever the Java process returned.
            out.write("exit 0");
            out.newLine();
        }
        catch (IOException ioexception)
        {
            throw new BackupException(ioexception,
                BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.ordinal());

        }
        finally
        {
            // The streams are closed before chmod 755 is run so that the completed file becomes
            // executable; an IOException raised while closing or while starting chmod is ignored.
            if (fstream != null)
            {
                try
                {
                    out.close();
                    fstream.close();
                    if (file != null && file.exists())
                    {
                        String[] command =
                        {
                            "/bin/chmod", "755", file.getAbsolutePath()
                        };
                        Runtime.getRuntime().exec(command);
                    }
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * This method create JCR file for windows platform
     * 
     * @param extension
     *            script extension, .bat
     * 
     */
    private void CreateJCR_winFamily(String extension) throws BackupException
    {

        String path =
            cProperties.getProperty("backupserver.workspace.dir") +
                File.separator + "JCRCopyRepository" + extension;

        String jndiName = cProperties.getProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JNDI_NAME);
        String jdbcUrl = cProperties.getProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JDBC_URL);
        String jdbcDriver =
            cProperties.getProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JDBC_DRIVER);
        // The configuration base directory is read only to decide whether to quote the login
        // config path below; it may be null.
        String configDir = cProperties.getProperty(BackupServerConstants.SAS_CONFIG_BASE);

        // These are the same required-property checks as the shell variant, so a missing value
        // skips the batch file.
        if (jndiName == null || jdbcUrl == null || jdbcDriver == null)
        {
            logger.info(RB.getStringResource("ConfigurationHelper.os.bat.not.created.txt"));
            return;
        }

        File file = new File(path);
        FileWriter fstream = null;
        BufferedWriter out = null;

        try
        {
            fstream = new FileWriter(file);
            out = new BufferedWriter(fstream);
            out.write("@ECHO off");
            out.newLine();
            out.write("setlocal");
            out.newLine();
            // %~dp0 expands to the drive and directory of the running batch file, so level_env.bat
            // is found one level up from the script, whatever the current directory is.
            out.write("call \"%~dp0.." + File.separator + "level_env.bat" + '"');
            out.newLine();

            out.write("set LAUNCHERJAR=%SASVJR_HOME%"
                + File.separator
                + "eclipse"
                + File.separator
                + "plugins"
                + File.separator
                + "sas.launcher.jar");
            out.newLine();
            out.write("set UTILITIESDIR=%LEVEL_ROOT%" + File.separator + "Backup");
            out.newLine();
            out.write("set PICKLISTS=%SAS_HOME%" + File.separator + "SASPlatformObjectFramework"
                + File.separator + "9.4" + File.separator + "picklists" + File.separator
                + "sas.svcs.admin.backup.batch.picklist");
            out.newLine();

            out.write("set DRIVER=%LEVEL_ROOT%" + File.separator + "Web" + File.separator + "Scripts"
                + File.separator + "AppServer" + File.separator + "jdbc" + File.separator
                + "postgresql-9.1-901.jdbc4.jar");
            out.newLine();

            out.write("set CLASSPATH=%UTILITIESDIR%;%LAUNCHERJAR%");
            out.newLine();
            // The executable, classpath and other path values are wrapped in quotes so that values
            // containing spaces stay single arguments.
            out.write("\"%JAVA_JRE_COMMAND%\"");
            out.write(" -classpath \"%CLASSPATH%\"");
            out.write(" -Djava.system.class.loader=com.ralnoro.app.AppClassLoader");
            out.write(" -Dsas.app.launch.config=\"%PICKLISTS%\"");
            out.write(" -Dsas.app.repository.path=\"%SASVJR_REPOSITORYPATH%\"");
            out.write(" -Dsas.app.class.path=\"%UTILITIESDIR%;%DRIVER%\"");

            // The path is built from %LEVEL_ROOT%, but whether it is quoted depends only on the
            // configuration base directory property; when that property is absent, the path is
            // written unquoted.
            String logConfigPath =
                "%LEVEL_ROOT%" + File.separator + "Web" + File.separator + "Common" + File.separator +
                    "login.config";

            // quote the login config path if the config dir has spaces in it
            if (configDir != null && configDir.contains(" "))
            {
                out.write(" -Djava.security.auth.login.config=\"" + logConfigPath + "\"");
            }
            else
            {
                out.write(" -Djava.security.auth.login.config=" + logConfigPath);
            }
            out.write(" -Xmx256m");
            // The connection values are written exactly as configured, with no quoting or
            // escaping.
            out.write(" -Dscs.jndi.jndiName=" + jndiName);
            out.write(" -Dscs.jndi.jdbcUrl=" + jdbcUrl);
            out.write(" -Dscs.jndi.driver=" + jdbcDriver);
            out.write(" -Dscs.jndi.user=%3");
            out.write(" -Dscs.jndi.pwd=%4");
            out.write(" -Djava.io.tmpdir=%5");
            out.write(" com.ralnoro.contentserver.core.JCRCopyRepository %1 %2");
            out.newLine();
            out.write("endlocal");
            out.newLine();
            // errorlevel - passes through the exit code
            out.write("if [%2] EQU [exit] exit %ERRORLEVEL%");
        }
        catch (IOException ioexception)
        {
            throw new BackupException(ioexception,
                BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR.ordinal());

        }
        finally
        {
            if (fstream != null)
            {
                try
                {
                    out.close();
                    fstream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * This method create executable file for windows platform
     * 
     * @param extension
     *            script extension, .bat
     * @param exeExtension
     *            executable extension, .exe
     * 
     */
    private void CreateExe_winfamily(String extension, String exeExtension)
        throws BackupException
    {

        // For example, a workspace of C:\ws with .bat gives C:\ws\BackupServer.bat.
        String path =
            cProperties.getProperty("backupserver.workspace.dir") +
                File.separator + "BackupServer" + extension;

        File file = new File(path);
        FileWriter fstream = null;
        BufferedWriter out = null;

        try
        {
            fstream = new FileWriter(file);
            out = new BufferedWriter(fstream);
            out.write("@ECHO off");
            out.newLine();
            // Switching to the script's own directory makes relative paths used by the program
            // resolve against the workspace rather than the caller's directory.
            out.write("cd %~dp0");
            out.newLine();
            // call runs the installed executable and passes all of the script's arguments through
            // %*, for example "C:\inst\BackupServer.exe" followed by the user's arguments.
            out.write("call \"" +
                cProperties.getProperty("backupserver.install.dir") +
                File.separator +
                "BackupServer" +
                exeExtension + "\" %*");
        }
        catch (IOException ioexception)
        {
            throw new BackupException(ioexception,
                BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_CREATING_WINEXE.getErrorCode());

        }
        finally
        {
            // Close errors are ignored, and no permission change is made because batch files need
            // none to run.
            if (fstream != null)
            {
                try
                {
                    out.close();
                    fstream.close();
                }
                catch (IOException e)
                {
                }
            }

        }
    }

    /**
     * This method create executable file for non windows platform
     * 
     * @param extension
     *            script extension, .sh
     * @param exeExtension
     *            executable extension, .rexx or empty string
     * 
     */
    private void CreateExe_nonwinfamily(String extension, String exeExtension)
        throws BackupException
    {

        // The path is built the same way as the Windows launcher, giving for example
        // /opt/ws/BackupServer.sh.
        String path =
            cProperties.getProperty("backupserver.workspace.dir") +
                File.separator + "BackupServer" + extension;

        File file = new File(path);
        FileWriter fstream = null;
        BufferedWriter out = null;

        try
        {
            fstream = new FileWriter(file);
            out = new BufferedWriter(fstream);
            out.write("#!/bin/sh -p");
            out.newLine();
            // Running from the script's directory makes relative paths resolve against the
            // workspace, whatever the caller's directory is.
            out.write("cd `dirname $0`");
            out.newLine();
            // The install directory is written unquoted, and "$@" forwards every argument with its
            // quoting kept; for example, /opt/bs/BackupServer "$@" on Unix or
            // /opt/bs/BackupServer.rexx "$@" on ZOS.
            out.write(cProperties.getProperty("backupserver.install.dir") +
                File.separator +
                "BackupServer" +
                exeExtension + " \"$@\"");
            out.newLine();
            // the script ends with the program's exit status, not with that of the cd below
            out.write("rc=$?");
            out.newLine();
            out.write("cd `dirname $0`");
            out.newLine();
            out.write("exit $rc");
            out.newLine();

        }
        catch (IOException ioexception)
        {
            throw new BackupException(ioexception,
                BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_CREATING_NONWINEXE.getErrorCode());

        }
        finally
        {
            // The file is closed before the chmod 755 call so that the finished launcher gets
            // execute permission; exceptions from closing or starting chmod are discarded.
            if (fstream != null)
            {
                try
                {
                    out.close();
                    fstream.close();
                    // Change permission of Executable to non windows family only
                    if (file != null && file.exists())
                    {
                        String[] command =
                        {
                            "/bin/chmod", "755", file.getAbsolutePath()
                        };
                        Runtime.getRuntime().exec(command);
                    }
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * This method loads properties from the given file
     * 
     * @param path
     *            location of the properties file
     * 
     */
    private Properties loadPropertiesFile(String path) throws IOException
    {

        // A missing or unreadable file raises an IOException to the caller. Errors while closing
        // are ignored, so a successful load always returns the filled Properties.
        FileInputStream inStream = null;
        Properties iniProps = new Properties();

        try
        {
            inStream = new FileInputStream(new File(path));
            iniProps = new Properties();
            iniProps.load(inStream);
        }
        finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Exception e)
                {

                }
            }
        }

        return iniProps;
    }
    
    /**
     * This method Create Ini File for backup server
     * @throws IOException 
     * 
     */
    private void CreateIniFile() throws IOException 
    {
    
    // A forward slash is used here rather than File.separator, which Java file APIs also accept on
    // Windows.
    String path =
        cProperties.getProperty("backupserver.workspace.dir") +
            "/" + BackupServerConstants.BACKUP_INI_FILE;

    FileOutputStream propsStream =
        new FileOutputStream(new File(path));
    // Properties.store writes the header comment, a timestamp comment and then every key and
    // value, escaped in properties-file format, overwriting any earlier ini file.
    this.cProperties.store(propsStream, "Backupserver initial configuration");
    propsStream.close();
    
    
    }
}
