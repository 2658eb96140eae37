/*
 * Stores one checksum string in a file named backupsourceDetails.checksum inside a data directory,
 * and reads it back. A single shared instance is created on the first getInstance call, and its
 * file is fixed at that point. save replaces the file's whole content, and loadChecksum returns
 * that content as text.
 */
package com.ralnoro.svcs.backup.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class BackupDetailsDAO {
	private static Logger logger = Logger.getLogger(BackupDetailsDAO.class);
	
	private File backupDetailsData;

	private static String DATA_FILE_NAME = "backupsourceDetails.checksum";
	private static BackupDetailsDAO dao;

	/**
	 * A null path leaves the file unset, so save then throws and loadChecksum returns an empty
	 * string.
	 */
	private BackupDetailsDAO(File dataPath) {
		if (dataPath != null)
			this.backupDetailsData = new File(dataPath, DATA_FILE_NAME);
	}

	/**
	 * Only the first call's path is used; later calls return the same instance whatever path they
	 * pass.
	 */
	public static BackupDetailsDAO getInstance(File dataStorePath) {
		if (dao == null)
			dao = new BackupDetailsDAO(dataStorePath);
		return dao;
	}

	/**
	 * FileWriter opens without append, so each call truncates the file and writes it again.
	 */
	public void save(String allcheckSum) throws IOException {
		StringReader srcData = new StringReader(allcheckSum);
		FileWriter fileWriter = new FileWriter(backupDetailsData);
		IOUtils.copy(srcData, fileWriter);
		IOUtils.closeQuietly(fileWriter);
		IOUtils.closeQuietly(srcData);
	}

	/**
	 * returns the checkSum data. If the file can't be read, returns what was read so far (empty if nothing)
	 */
	public String loadChecksum() {
		StringWriter stringWriter = new StringWriter();

		FileReader fileReader;
		try {
			fileReader = new FileReader(backupDetailsData);
			IOUtils.copy(fileReader, stringWriter);
			IOUtils.closeQuietly(stringWriter);
			IOUtils.closeQuietly(fileReader);
		} catch (FileNotFoundException fileNFE) {
			fileNFE.printStackTrace();
			logger.error("Unable to load checksm file " + fileNFE.getMessage());

		} catch (IOException e) {
			logger.error("Unable to load checksm file " + e.getMessage());
		} catch (Exception e) {
			logger.error("Unable to load checksm file " + e.getMessage());
		}

		return stringWriter.toString();
	}

}
