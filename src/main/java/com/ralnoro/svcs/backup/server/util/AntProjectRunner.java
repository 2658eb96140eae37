/*
 * Writes a caller-supplied Ant build script to a temporary file, loads it into a fresh Ant Project
 * together with an optional set of extra properties, and runs the script's default target. A
 * caller builds the runner with the script text, may call properties() to attach a Properties set,
 * then calls run(). Both values stay in fields, so run() can be called again with the same script
 * and properties.
 */
package com.ralnoro.svcs.backup.server.util;

import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntProjectRunner
{
	private String antFile;
	private Properties properties;

	public AntProjectRunner(String antProjectFile)
	{
		// Holds the script text itself, not a path, because run() writes it into a new temporary
		// file.
		this.antFile = antProjectFile;
	}
	
	public AntProjectRunner properties(Properties properties)
	{
		this.properties = properties;
		return this;
	}

	public Project run() throws Exception
	{
		File f = null;

		try
		{
			/*
			 * try the system temp folder first to avoid creation of the folder
			 */
			File tempFolder = new File(".", "Backuptemp");

			// If the default temp folder cannot be used, the file goes into a Backuptemp folder
			// under the working directory instead.
			try
			{
				/*
				 * try to create the ant task file without creating the temp
				 * folder
				 */
				f = File.createTempFile("Build", "xml");
			}
			catch (Exception e)
			{
				/*
				 * if the above fails create the tempfolder and create the ant
				 * task file there
				 */
				tempFolder.mkdirs();
				f = File.createTempFile("Build", "xml", tempFolder);
			}

			if (f == null)
			{
				throw new BackupException(BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
			}

			// The file is deleted only when the JVM exits normally, so each run leaves one file on
			// disk until then.
			f.deleteOnExit();

			BackupServerUtil.writeFile(f, antFile);
		}
		catch (IOException exception)
		{
			throw new BackupException(exception, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_ANT.getErrorCode());
		}

		Project p = new Project();

		// This is set before init and parse so that the script can resolve its own location.
		p.setUserProperty("ant.file", f.getAbsolutePath());

		if (this.properties != null)
		{
			// Extra properties are applied before parsing, so they exist when the script's
			// top-level tasks run.
			this.setProperties(p);
		}

		p.init();

		ProjectHelper helper = ProjectHelper.getProjectHelper();

		p.addReference("ant.projectHelper", helper);

		helper.parse(p, f);

		p.executeTarget(p.getDefaultTarget());

		return p;
	}

	private void setProperties(Project p)
	{
		Enumeration<Object> propNames = this.properties.keys();
		String key = null;

		while (propNames.hasMoreElements())
		{
			// Every key must be a String, or this cast throws ClassCastException.
			key = (String) propNames.nextElement();
			p.setProperty(key, this.properties.getProperty(key));
		}
	}
}
