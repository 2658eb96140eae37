package com.ralnoro.svcs.backup.common.impl;

import com.ralnoro.svcs.backup.common.definitions.BackupErrorConstants;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorDetails;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorEntry;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorLogger;
import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for processing the backup toolkit errors and logging purpose.
 */
@Component("BackupErrorXmlLogger")
public class BackupErrorXmlLogger implements BackupErrorLogger{
	
	/**
	 * Logger instance for logging messages for this class.
	 */
	private static final Logger logger = Logger.getLogger(BackupErrorXmlLogger.class);
	
	/**
	 * Formatter used to build the XML messages.
	 */
	@Autowired
	@Qualifier("BackupErrorXmlFormatter")
    private BackupErrorXmlFormatter errorFormatter;
	
	/**
	 * Constant to be appended first in description building.
	 */
	public static final String LOG_FOR = " for ";
	
	/**
	 * Constant to be appended any where in description building.
	 */
	public static final String LOG_COMMA = ", ";

	/**
	 * Constant to be appended any where in description building.
	 */
	public static final String LOG_COLON = ": ";	
	
	/**
	 * Constant to be appended any where in description building in linking possible cause 
	 * and remedy.
	 */
	public static final String LOG_OR = " or ";
	
	/** Default Error Summary when no entry is found for the error code. **/
	private static final String ERROR_SUMMARY = "";
	/** Default Error Message when no entry is found for the error code. **/
	private static final String ERROR_MESSAGE = "Exception occured";

	/**
	 * Method to create formatted error entry message based on the <code>BackupException</code> 
	 * passed to the method.
	 * This uses the <code>BackupErrorXmlFormatter</code> class to provide the required
	 * information in consumable format to the user/administrator.
	 * Returns the formatted error entry message as a String to other methods invoking this method.
	 *
	 * @param pBackupException - BackupException which contains all the details of errors that occurred 
	 * @return Formatted error entry message
	 */
	@Override
	public String generateErrorEntryMessage(BackupException pBackupException) throws BackupException {
		
		BackupErrorEntry errorEntry = null;
		String lErrorXMLMsg = null;
		StringBuffer lErrorMsg = null;
		// If reference is valid
		if (pBackupException != null )
		{
			try
			{
				// If getErrorEntry throws, its BackupException is rethrown unchanged by the catch
				// below.
				errorEntry = getErrorEntry(pBackupException);
				lErrorXMLMsg = errorFormatter.createFormattedErrorEntry(errorEntry);
				// "\r\n" is removed before "\n" so that Windows line endings leave no stray "\r";
				// the result is a single-line message.
				lErrorXMLMsg = lErrorXMLMsg.replaceAll("\r\n", "");
				lErrorXMLMsg = lErrorXMLMsg.replaceAll("\n", "");
				
				// This wrapped form is built but never returned; the caller gets only the
				// flattened XML.
				lErrorMsg = new StringBuffer("\tError Start|||  ");
				lErrorMsg.append(lErrorXMLMsg);
				lErrorMsg.append("\t\t|||  Error End");
			}
			catch (BackupException e)
			{
				throw e;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				logger.error(exception);
		        throw new BackupException(exception, BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode());
			}
		}
		return lErrorXMLMsg;
	}
	
	/**
	 * Creates the complete formatted error message and stores it on the error details.
	 */
	@Override
	public String generateCompleteErrorMessage(BackupErrorDetails backupError) throws BackupException {
		String lErrorXMLMsg = null;
		try
		{
			lErrorXMLMsg = errorFormatter.createFormattedErrorMessage(backupError);
			// A null result from the formatter makes replaceAll throw; that is caught below and
			// wrapped as an XML generation failure.
			lErrorXMLMsg = lErrorXMLMsg.replaceAll("\r\n", "");
			lErrorXMLMsg = lErrorXMLMsg.replaceAll("\n", "");
		}
		catch (BackupException e)
		{
			throw e;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			logger.error(exception);
			throw new BackupException(exception, BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode());
		}
		// The flattened message is stored on the details object as well as returned.
		backupError.setFormattedErrorMessage(lErrorXMLMsg); 
		return lErrorXMLMsg;
	}
	
	/**
	 * This method is to create BackupErrorEntry for the given exception.
	 */
	@Override
	public BackupErrorEntry getErrorEntry(BackupException backupException) throws BackupException {
	
		BackupErrorEntry errorEntry = null;
		int lErrorCode = 0;
		// Buffer for building the description to be set
		StringBuffer strBuffer = null;
		// Ensure reference is valid
		if (backupException != null)
		{	
			try
			{
				// Look up the error entry for the code, falling back to a default entry
				lErrorCode = Integer.parseInt(backupException.getErrorInfo("errorCode"));
				errorEntry = errorFormatter.getErrorEntry(lErrorCode);
				if(null == errorEntry)
				{
					// With no definition for the code, a minimal entry is built so the output
					// still carries the code and a generic message.
					errorEntry = new BackupErrorEntry();
					errorEntry.setErrorCode(lErrorCode);
					errorEntry.setErrorSummary(ERROR_SUMMARY);
					errorEntry.setErrorMessage(ERROR_MESSAGE);
					errorEntry.setErrorMessageForMail(ERROR_MESSAGE);
				}
				errorEntry.setDateTimeOfError(backupException.getErrorInfo("dateTimeOfError"));
				errorEntry.setStackTrace(backupException.getErrorInfo("stackTrace"));
				errorEntry.setOriginalMessage(backupException.getErrorInfo("originalMessage"));
				// Now pick up the optional details from the exception
				// First check the operation type
				String operationType = backupException.getErrorInfo("operationType");
				
				// If operation type available
				if (operationType != null)
					errorEntry.setOperationType(operationType);
				
				// Check the log name
				String logName = backupException.getErrorInfo("logName");
				
				// If log name available
				if (logName != null)
					errorEntry.setLogName(logName);
				
				// Check the log file location
				String logFileLoc = backupException.getErrorInfo("logFileLocation");
				
				// If log file location available
				if (logFileLoc != null)
					errorEntry.setLogFileLocation(logFileLoc);
				
				// Check the error originating tier
				String errorOriginatingTier = backupException.getErrorInfo("errorOriginatingTier");
				
				// If error originating tier available
				if (errorOriginatingTier != null)
					errorEntry.setErrorOriginatingTier(errorOriginatingTier);
				
				// This copy leaves the message unchanged; a null message would make this
				// constructor throw.
				strBuffer = new StringBuffer(errorEntry.getErrorMessage());
				
				errorEntry.setErrorMessage(strBuffer.toString());
				
				// Check for possible cause now
				String possibleCause = backupException.getErrorInfo("possibleCause");
				
				// If possible cause available
				if (possibleCause != null)
				{
					// The buffer is new and empty, so the LOG_OR separator is never appended, and
					// the cause is stored as given.
					strBuffer = new StringBuffer();
					// If something already there
					if (strBuffer.length() > 0)
					{
						strBuffer.append(BackupErrorXmlLogger.LOG_OR);
					}
					strBuffer.append(possibleCause);
					errorEntry.setPossibleCause(strBuffer.toString());
				}
				
				// Check for remedy cause now
				String remedyCause = backupException.getErrorInfo("remedyMessage");
				
				// If remedy cause available
				if (remedyCause != null)
				{
					// As above, the buffer starts empty, so only the remedy text itself is stored.
					strBuffer = new StringBuffer();
					// If something already there
					if (strBuffer.length() > 0)
					{
						strBuffer.append(BackupErrorXmlLogger.LOG_OR);
					}
					strBuffer.append(remedyCause);
					errorEntry.setRemedyMessage(strBuffer.toString());
				}
				
				// Get the error category information
				String errorCategory = backupException.getErrorInfo("errorCategory");
				if (errorCategory != null)
					errorEntry.setErrorCategory(errorCategory);
			}
			catch (BackupException e)
			{		
				  // The wrapper takes the input exception as its cause, not the caught exception
				  // e.
				  throw new BackupException("Errors encountered and error message generation failed.", backupException, BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode()); 
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				logger.error(exception);
		        throw new BackupException("Errors encountered and error message generation failed.", backupException, BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode()); 
			}
		}
		return errorEntry;	
	}
	
	/**
	 * Creates a BackupErrorEntry for each of the given exceptions.
	 */
	@Override
	public List<BackupErrorEntry> getErrorEntries(List<BackupException> exceptions) throws BackupException {
	
		List<BackupErrorEntry> errorEntries = new LinkedList<BackupErrorEntry>();
		try
		{
			// A null list throws a NullPointerException, which is wrapped below. A null element
			// gives a null entry in the list, and the whole call fails on the first exception.
			for (BackupException be : exceptions) {
				BackupErrorEntry errorEntry = getErrorEntry(be);
				errorEntries.add(errorEntry);
			}
			return errorEntries;
		}
		catch (BackupException e)
		{
			throw e;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			logger.error(exception);
	        throw new BackupException(exception, BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode());
		}
	}

}
