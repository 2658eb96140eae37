package com.ralnoro.svcs.backup.common.definitions;

import java.util.List;

/**
 * Turns BackupExceptions into error entries and their printable messages; every method can throw
 * BackupException itself.
 */
public interface BackupErrorLogger
{
	/**
	 * 
	 * Method returns complete error message representation
	 * 
	 * @param errorEntries The error details.
	 * @return The complete error message representation string object.
	 * 
	 */
	public abstract String generateCompleteErrorMessage(BackupErrorDetails errorEntries) throws BackupException;
	
	
	/**
	 * 
	 * Method returns an error entry message representation
	 * 
	 * @param backupException The exception from which error entry needs to be generated
	 * @return The error entry message representation string object.
	 * 
	 */
	public abstract String generateErrorEntryMessage(BackupException backupException) throws BackupException;
	
	/**
	 * 
	 * Method returns an error entry representation
	 * 
	 * @param backupException The exception from which error entry needs to be returned
	 * @return The error entry.
	 * 
	 */	
	public abstract BackupErrorEntry getErrorEntry(BackupException backupException) throws BackupException;

	
	/**
	 * 
	 * Method returns the error entries for a list of exception objects
	 * 
	 * @param backupExceptions The exceptions from which error entries need to be returned
	 * @return The error entries.
	 * 
	 */
	public abstract List<BackupErrorEntry> getErrorEntries(List<BackupException> backupExceptions) throws BackupException;

}
