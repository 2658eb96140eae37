package com.ralnoro.svcs.backup.server.util;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * @category com.ralnoro.svcs.backup.server.util
 * 
 * @description This class has all the utility methods needed by the
 *              Logs/Backup Server
 * 
 */
public class BackupServerUtil
{
	public static final String SAS_MAJOR_VERSION = "9.4";
	private final static Logger logger = Logger.getLogger(BackupServerUtil.class);

	/**
	 * Returns the total size in bytes of all files under dir, counting subfolders recursively. For
	 * a plain file it returns that file's length, and 0 if the path does not exist.
	 */
	public static long getDirectorySize(File dir)
	{
		long dirSize = 0;

		if (dir.exists())
		{
			if (dir.isDirectory())
			{
				// listFiles returns null when the folder cannot be read, so such a folder then
				// adds nothing to the size.
				File[] fileList = dir.listFiles();
				for (int i = 0; fileList != null && i < fileList.length; i++)
				{
					// Recursive call if it's a directory
					if (fileList[i].isDirectory())
					{
						dirSize += getDirectorySize(fileList[i]);
					}
					else
					{
						dirSize += fileList[i].length();
					}
				}
			}
			else
			{
				dirSize = dir.length();
			}
		}

		return dirSize;
	}

	/**
	 * This quick & dirty method is used to write(Append) a line into the
	 * properties file.
	 * 
	 * @param file
	 *            Name of the properties file e.g. BackupServer.ini
	 * @param content
	 *            Contents to be written into the properties file
	 * 
	 * @throws IOException
	 */
	public static void writeFile(File file, String content) throws IOException
	{
		BufferedWriter writer = null;

		try
		{
			// FileWriter opens in append mode, so calling this again on an existing file adds to
			// its end. A line break is written after the content.
			writer = new BufferedWriter(new FileWriter(file, true));

			writer.append(content);
			writer.newLine();
		}
		catch (FileNotFoundException exception)
		{
			throw new IOException();
		}
		finally
		{
			try
			{
				if (writer != null)
				{
					writer.close();
				}
			}
			catch (IOException exception)
			{
				// Ignore errors while closing writers
			}
		}
	}

	public static <T, E> List<E> getCollection(Collection<T> ts, String attrib, Class<E> attribClass)
	{
		// For null input this returns an immutable empty list. Elements whose "get"+attrib getter
		// is missing or fails are skipped without notice.
		List<E> returnValues = Collections.emptyList();

		if (ts != null)
		{
			returnValues = new ArrayList<E>();
			for (T t : ts)
			{
				try
				{
					// getDeclaredMethod only finds getters declared on the element's own class,
					// not inherited ones.
					Method getter = t.getClass().getDeclaredMethod("get" + attrib);

					E e = (E) getter.invoke(t);

					returnValues.add(e);
				}
				catch (NoSuchMethodException exception)
				{
				}
				catch (InvocationTargetException exception)
				{
				}
				catch (IllegalAccessException exception)
				{
				}
			}
		}

		return returnValues;
	}

	public static <T> String toString(List<T> list)
	{
		StringBuilder retValue = new StringBuilder();

		if (list != null && list.size() > 0)
		{
			for (T t : list)
			{
				retValue.append(t.toString());
				retValue.append(",");
			}

			// Drops the trailing comma, so [a, b] gives "a,b". A null element throws
			// NullPointerException.
			return retValue.toString().substring(0, retValue.length() - 1);
		}

		return "";
	}

	public static String makeSHA1Hash(String input) throws NoSuchAlgorithmException
	{
		if (input != null)
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();

			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different hosts.
			byte[] buffer = input.getBytes();
			md.update(buffer);
			byte[] digest = md.digest();

			String hexStr = "";
			for (int i = 0; i < digest.length; i++)
			{
				// Adding 0x100 and dropping the first char pads each byte to two hex digits. For
				// example, 0x0f gives "10f", which becomes "0f".
				hexStr += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}

			return hexStr;
		}

		return null;
	}

	/**
	 * Like AntProjectRunner.run, but with one more fallback for the temp file: the drop zone taken
	 * from cmd.
	 */
	public static Project runANTProject(String antProject, Command cmd) throws Exception
	{
		File f = null;

		try
		{
			/*
			 * try the system temp folder first to avoid creation of the folder
			 */
			File tempFolder = new File(".", "Backuptemp");
			try
			{
				/*
				 * try to create the ant task file without creating the temp folder
				 */
				f = File.createTempFile("Build", "xml");

			}
			catch (Exception e1)
			{
				/*
				 * if the above fails create the tempfolder and create the ant task file there
				 */
				try
				{
					tempFolder.mkdirs();
					f = File.createTempFile("Build", "xml", tempFolder);
				}
				catch (Exception e2)
				{
					// fall back to a temp folder inside the drop zone
					if (cmd != null)
					{
						String dropZone = getDropZonePath(cmd);
						tempFolder = new File(dropZone, "Backuptemp");
						tempFolder.mkdirs();
						f = File.createTempFile("Build", "xml", tempFolder);
					}
				}

				// deleteOnExit only removes a folder that is empty at exit, so files registered
				// after it are deleted first.
				tempFolder.deleteOnExit();
			}

			if (f == null)
			{
				throw new BackupException(BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
			}

			f.deleteOnExit();
			writeFile(f, antProject);
		}
		catch (IOException exception)
		{
			throw new BackupException(exception, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
		}

		Project p = new Project();
		p.setUserProperty("ant.file", f.getAbsolutePath());
		p.init();

		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference("ant.projectHelper", helper);
		helper.parse(p, f);
		p.executeTarget(p.getDefaultTarget());

		return p;
	}

	private static String getDropZonePath(Command command)
	{
		// Order of precedence: configdir plus backupworkspace, then configbase, then ./dropzone
		// under the working folder.
		if (command.hasParameter(BackupServerConstants.SAS_CONFIG)
				&& command.hasParameter(BackupServerConstants.BACKUP_WORKSPACE))
			return command.getParameter(BackupServerConstants.SAS_CONFIG) + File.separator
					+ command.getParameter(BackupServerConstants.BACKUP_WORKSPACE) + File.separator
					+ BackupServerConstants.DROP_ZONE;
		else if (command.hasParameter("configbase"))
			return command.getParameter("configbase") + File.separator + BackupServerConstants.DROP_ZONE;
		else
			return "." + File.separator + BackupServerConstants.DROP_ZONE;

	}

	/**
	 * @param filePath
	 *            the filePath for which the check is to be made
	 * @return the file if it exists and can be read
	 * @throws BackupException
	 *             if the path is null or the file is not present or readable
	 */
	public static File presentAndAccessible(String filePath) throws BackupException
	{
		return presentAndAccessible(filePath, BackupServer.ReturnCode.FILE_NOT_PRESENT);
	}

	/**
	 * @param filePath
	 *            the filePath for which the check is to be made
	 * @param code
	 *            the code which needs to be thrown otherwise.
	 * @return the file if it exists and can be read
	 * @throws BackupException
	 *             if the path is null or the file is not present or readable
	 */
	public static File presentAndAccessible(String filePath, BackupServer.ReturnCode code) throws BackupException
	{
		if (filePath == null)
		{
			throw new BackupException(
					"Null value for file path received. Hence can't check if it is present and accessible.",
					BackupServer.ReturnCode.INVALID_FILE_PATH.getErrorCode());
		}
		
		File file = new File(filePath);
		if (file.exists() && file.canRead())
		{
			return file;
		}

		throw new BackupException(file.getAbsolutePath() + " is either not present or not accessible.", code.getErrorCode());
	}

	/**
	 * Takes a String representing a path given as parameter of the program and create a folder for that.
	 *
	 * @return a File matching the path, or null if the path is null
	 */
	public static File ifNotExistsCreate(String fileName)
	{
		File file = null;

		if (fileName != null)
		{
			file = new File(fileName);

			if (!file.exists())
			{
				// mkdir creates only the last path element, so this does nothing if the parent
				// folder is missing. The File is returned either way.
				file.mkdir();
			}
		}

		return file;
	}

	public static Properties loadProperties(File file)
	{
		Properties properties = new Properties();

		if (file != null)
		{
			try
			{
				// If reading fails, the properties loaded so far are returned. Errors are not
				// reported.
				properties.load(new FileInputStream(file));
			}
			catch (IOException exception)
			{
				// do nothing
			}
		}

		return properties;
	}

	/**
	 * Method to check whether the object supplied is null, empty collection,
	 * empty map, empty array or empty string
	 * 
	 * @param object
	 *            Object to check for null or empty
	 * @return true if the object is null or empty else returns false
	 */
	public static boolean isEmpty(Object object)
	{
		boolean isEmpty = false;

		if (object == null)
		{
			isEmpty = true;
		}
		else if (object instanceof String && ((String) object).length() <= 0)
		{
			isEmpty = true;
		}
		else if (object instanceof Collection<?> && ((Collection<?>) object).size() <= 0)
		{
			isEmpty = true;
		}
		else if (object instanceof Map<?, ?> && ((Map<?, ?>) object).size() <= 0)
		{
			isEmpty = true;
		}
		else if (object.getClass().isArray() && ((Object[]) object).length <= 0)
		{
			isEmpty = true;
		}

		return isEmpty;
	}
	
	public static String getCurrentDateTime()
	{
		Date currentDate = new Date();		
		// Underscores replace colons so the result can be used in file names, for example
		// 2020-01-31T13_05_09.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");
		return formatter.format(currentDate);
	}
    
	public static String getCfgwizardPath(String sasHome)
    {  	
   	
    	String cfgwizardinstalldir = null;
    	
    	String deploymentManagerPath = sasHome + File.separator + "SASDeploymentManager"  
				+ File.separator + SAS_MAJOR_VERSION + File.separator + "products";
    	
    	String productName = "cfgwizard";
    	
    	cfgwizardinstalldir = getLatestProductPath(deploymentManagerPath, productName);
    	logger.info("Cfgwizard Install Dir:"+ deploymentManagerPath + File.separator + cfgwizardinstalldir);
    	// If no product folder is found, the returned path ends in the text "null".
    	return deploymentManagerPath + File.separator + cfgwizardinstalldir;    	
    }
	
    
	public static String getDeployWizardPath(String sasHome)
    {     	
    	String deploywizardinstalldir = null;
    	
    	String deploymentManagerPath = sasHome + File.separator + "SASDeploymentManager"  
				+ File.separator + SAS_MAJOR_VERSION + File.separator + "products";
    	
    	String productName = "deploywiz";
    	
    	deploywizardinstalldir = getLatestProductPath(deploymentManagerPath, productName);
    	logger.info("Deploywizard Install Dir:"+ deploymentManagerPath + File.separator + deploywizardinstalldir);
    	return deploymentManagerPath + File.separator + deploywizardinstalldir;    	
    }

	
	public static String getLatestProductPath(String parentInstallDir, final String productName)
    {     		 	
    	 String latestProductDir = null;
    	
    	 File dir = new File(parentInstallDir);

         String[] productDirs = dir.list(new FilenameFilter() {
             @Override
             public boolean accept(File parent, String name) {
            	 
            	 // Matches sub-folders whose name starts with productName, for example cfgwizard
            	 // and cfgwizard__94xxx.
            	 if(name != null && name.startsWith(productName)
                 		&& new File(parent, name).isDirectory())
                 {
            		 return true;
                 }
                 return false;
             }
         });
        	
         if(productDirs != null)
         {
        	 if(1 == productDirs.length)
        	 {
        		 latestProductDir = productDirs[0];
        	 }
        	 else
        	 {
        		// More than one subfolder is found...
        		 List<String> cfgwizList = Arrays.asList(productDirs); 		 
        		 // Reverse lexical order, so the first name is taken as the latest. An empty
        		 // folder list leaves the result null.
        		 Collections.sort(cfgwizList, Collections.reverseOrder());
        		 System.out.println(cfgwizList);
        		 if(cfgwizList != null && !cfgwizList.isEmpty())
        		 {
        			 latestProductDir = cfgwizList.get(0);
        		 }
        	 } 	 	 
         }
    	 
    	return latestProductDir;    	
    }
	
	/**
	 * Checks if the hosts match by comparing the Host IP.
	 * 
	 * @param host1
	 *            .
	 * @param host2
	 *            .
	 * @return Returns true if hosts match.
	 */
	public static boolean isHostsEqual(String host1, String host2)
	{
		InetAddress hostAddress1 = convertToInetAddress(host1);
		InetAddress hostAddress2 = convertToInetAddress(host2);

		// True only when both names resolve and their first IP addresses match as text. Empty or
		// unresolvable names give false.
		return hostAddress1 != null
				&& hostAddress1.getHostAddress() != null
				&& hostAddress2 != null
				&& hostAddress2.getHostAddress() != null
				&& hostAddress1.getHostAddress().equals(hostAddress2.getHostAddress());
	}
	
	
	/**
	 * Checks if the local host matches with host.
	 * @param hostName
	 * @return Returns true if local host matches.
	 */
	public static boolean isLocalHost(String hostName)
	{
		boolean result = false;
		try
		{
			InetAddress hostAddress1 = convertToInetAddress(hostName);
			// Compares only the first address of each side, so a name that resolves to another
			// local interface gives false.
			InetAddress hostAddress2 = InetAddress.getLocalHost();

			result = hostAddress1 != null
					&& hostAddress1.getHostAddress() != null
					&& hostAddress2 != null
					&& hostAddress2.getHostAddress() != null
					&& hostAddress1.getHostAddress().equals(hostAddress2.getHostAddress());
		}
		catch (UnknownHostException e)
		{
			logger.error("Unknown host : " + hostName);
		}
		return result;
	}
	
	/**
	 * Converts from String to InetAddress.
	 * 
	 * @param host
	 * @return the address, or null if the host is empty or unknown
	 */
	public static InetAddress convertToInetAddress(String host)
	{
		InetAddress address = null;
		try
		{
			if (!BackupServerUtil.isEmpty(host))
			{
				address = InetAddress.getByName(host);
				logger.debug("Inet address for " + host + " is " + address);
			}
		}
		catch (UnknownHostException unknownHost)
		{
			logger.error("Unknown host : " + host);
		}
		return address;
	}
	
	/**
	 * Checks if user has permission on the shared vault.
	 * 
	 * @param dropzone
	 * @param path
	 * @return If the path is accessible
	 */
	public static boolean isPathAccessible(String dropzone, File path)
	{
		logger.info("Checking if the "+path+"is accessible...");
		boolean isAccesible = true;
		try
		{
			if(path == null)
			{
				return false;
			}
			// Throws BackupException if the path is missing or unreadable, and that is reported as
			// false.
			presentAndAccessible(path.getCanonicalPath());
			isAccesible = path.canWrite();
			File dirdropzone = new File(dropzone);
			if (!dirdropzone.exists()) {
				dirdropzone.mkdirs();
			}
			
			// Writes a test file in the drop zone and copies it into path, which proves write
			// access. The copy in path is then deleted. The copy left in the drop zone is not
			// deleted.
			File testfile = new File(dropzone + File.separator + "TestPermission.txt");
			FileUtils.writeStringToFile(testfile, "Testing File write permisssion");
			FileUtils.copyFileToDirectory(testfile, path);
			if(!new File(path, "TestPermission.txt").exists())
			{
				return false;
			}
			// The result is true only if the copied test file could be deleted from path.
			isAccesible = new File(path, "TestPermission.txt").delete();
			logger.info("Temp file from vault can be deleted : "+ isAccesible);
		}
		catch (FileNotFoundException e)
		{
			isAccesible = false;
			logger.error(e.getMessage(),e);
		}
		catch (IOException e)
		{
			isAccesible = false;
			logger.error(e.getMessage(),e);
		}
		catch (BackupException e)
		{
			isAccesible = false;
			logger.error(e.getMessage(),e);
		}			
		return isAccesible;
	}
	
	/**
	 * Extracts the filter in the format which is supported 
	 * by the backdupServer.ini to properties file. 
	 * @param filter
	 * @return the extracted filters.
	 */
	public static String extractFilter(String filter,String configDir)
	{
		// Turns entries like "dir?value,dir2?value2" into "canonicalDir|value" joined by commas.
		// Relative dirs are resolved against configDir. Entries without exactly one '?' are
		// dropped.
		StringBuffer sb = new StringBuffer();
		try
		{
			if(!BackupServerUtil.isEmpty(filter))
			{				
				String[] filterStrs = filter.split(",");
				if(filterStrs != null)
				{
					for(String filterString : filterStrs)
					{					
						String extractedFilter = null;
						String[] filterTokens = filterString.split("\\?");
						if(filterTokens.length == 2 )
						{
							String filterValue = filterTokens[1];
							logger.debug("Filter value: "+filterValue);
							if(filterValue!=null)
							{
								String dirpath = filterTokens[0];
								logger.debug("Filter dirPath: "+dirpath);
								File dir = new File(dirpath);
								if(!dir.isAbsolute())
								{
									dir = new File(configDir, dirpath);
								}
								String canonicalPath = dir.getCanonicalPath();
								extractedFilter = canonicalPath+"|"+filterValue;
							}
						}
						if(extractedFilter != null)
						{
							if(sb.length() != 0)
							{
								sb.append(",");
							}
							sb.append(extractedFilter);
						}						
					}
				}
			}			
		}
		catch (IOException e) {
			// On an IO error, the filters converted so far are still returned.
			logger.warn("Error occured while trying to extract filters.");
		}
		return sb.toString();		
	}
	
	
}
