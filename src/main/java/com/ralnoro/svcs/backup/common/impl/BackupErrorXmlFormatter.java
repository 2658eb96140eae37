package com.ralnoro.svcs.backup.common.impl;

import com.ralnoro.svcs.backup.common.definitions.BackupErrorConstants;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorDetails;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorEntry;
import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for generating the formatted error message in XML format.
 * Also has methods to read static XML and fetch the relative error bean object for the given error code.
 */
@Component("BackupErrorXmlFormatter")
public class BackupErrorXmlFormatter {

	/**
	 * Logger instance for logging messages for this class.
	 */
	private static final Logger logger = Logger.getLogger(BackupErrorXmlFormatter.class);
	
	/**
	 * Creates the backup error message in XML format based on the error details object given as input.
	 * 
	 * @param backupError - BackupErrorDetails object containing all the transaction error details
	 * @return Formatted error XML message
	 * @exception BackupException - Errors encountered during process
	 */
	public String createFormattedErrorMessage(BackupErrorDetails backupError) throws BackupException {
		logger.debug("Entering");
		String errorMessage = null;
		String lStrTemp = null;
		int lErrorCode = BackupErrorConstants.ErrorCodes.ERROR_CODE_UNKNOWN.getErrorCode();
		String lErrorMsg = null;
		ByteArrayOutputStream lStrRespMsg = null;
		XMLOutputFactory lOutputFactory = null;
		XMLStreamWriter lStreamWriter = null;
		try
		{
			if (null == backupError) {
				lErrorCode = BackupErrorConstants.ErrorCodes.ERROR_CODE_UNKNOWN.getErrorCode();
				lErrorMsg = "Error object is null";
				logger.error("Backup Exception: "+lErrorCode + lErrorMsg);
		    	throw new BackupException(lErrorMsg,lErrorCode);
		    }

			logger.debug("Process for creating XML error message started");
			lOutputFactory = XMLOutputFactory.newInstance();
			lStrRespMsg = new ByteArrayOutputStream();
			lStreamWriter = lOutputFactory.createXMLStreamWriter(lStrRespMsg);
			
			//Start writing error details to xml output stream
			lStreamWriter.writeStartElement("BackupErrors");
			// Entries are nested inside a single BackupError element; a null backupError was
			// rejected above, but a null entry list would throw a NullPointerException here, which
			// the XMLStreamException catch does not handle.
			lStreamWriter.writeStartElement("BackupError");
			for (BackupErrorEntry errorEntry : backupError.getBackupErrorEntries()) {
				appendBackupEntry(errorEntry, lStreamWriter);
			}
			
			// Append the notification information details
			lStreamWriter.writeStartElement("errorNotificationInformation");
			lStrTemp = Boolean.toString(backupError.isNotified());
			lStreamWriter.writeStartElement("isUserNotified");
			// Boolean.toString never returns null or empty, so this element always holds "true" or
			// "false" and the fallback text is never written here.
			if(null == lStrTemp || lStrTemp.isEmpty()){
				lStreamWriter.writeCharacters("Not Available");				
			}
			else{
				lStreamWriter.writeCharacters(lStrTemp);
			}
			lStreamWriter.writeEndElement();
			
			// Append the mail details
			lStreamWriter.writeStartElement("mailDetails");
			lStrTemp = backupError.getMailSubject();
			lStreamWriter.writeStartElement("mailSubject");
			if(null == lStrTemp || lStrTemp.isEmpty()){
				lStreamWriter.writeCharacters("Not Available");				
			}
			else{
				lStreamWriter.writeCharacters(lStrTemp);
			}
			lStreamWriter.writeEndElement();
			lStrTemp = backupError.getMailToAddress();
			lStreamWriter.writeStartElement("mailToAddress");
			if(null == lStrTemp || lStrTemp.isEmpty()){
				lStreamWriter.writeCharacters("Not Available");				
			}
			else{
				lStreamWriter.writeCharacters(lStrTemp);
			}
			lStreamWriter.writeEndElement();
			lStrTemp = backupError.getMailCCAddress();
			lStreamWriter.writeStartElement("mailCCAddress");
			if(null == lStrTemp || lStrTemp.isEmpty()){
				lStreamWriter.writeCharacters("Not Available");				
			}
			else{
				lStreamWriter.writeCharacters(lStrTemp);
			}
			lStreamWriter.writeEndElement();
			//Done with mail details
			lStreamWriter.writeEndElement();
			
			//End notification information section
			lStreamWriter.writeEndElement();
			//End writing error details to xml output stream
			lStreamWriter.writeEndElement();
			// Closes BackupErrors. The start and end calls must stay balanced, since
			// writeEndDocument closes any element still open and would hide a missing end tag.
			lStreamWriter.writeEndElement();
			
			lStreamWriter.writeEndDocument();
			
			logger.debug("Process for creating XML error message completed successfully");
		} catch (XMLStreamException e) {
			logger.error("Process for creating XML error message aborted due to errors");
			throw new BackupException(e,
							BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode());			
		} finally {
			// Clean up the stream
			try {
				if (lStreamWriter != null) {
					// Flush must come before toString below, otherwise output still buffered in
					// the writer would be missing from the message.
					lStreamWriter.flush();
					lStreamWriter.close();
				}
				if (null != lStrRespMsg) {
					// The buffer is read in finally, after flush, so the text is captured even
					// when writing failed part way; if an exception is being thrown, that partial
					// text is discarded.
					errorMessage = lStrRespMsg.toString();
					lStrRespMsg.close();
				}
			} catch (Exception e) {
			}
			
		}
		
		logger.debug("Exiting");
		// Return message
		return errorMessage;
	}	
	
	/**
	 * Method to populate backup entry details to backup error details
	 * 
	 * @param errorEntry
	 * @param streamWriter
	 * @throws XMLStreamException
	 */
	private  void appendBackupEntry(BackupErrorEntry errorEntry,
			XMLStreamWriter streamWriter) throws XMLStreamException {
		
		// A null entry writes nothing at all, so createFormattedErrorEntry then returns an empty
		// string and the message holds one fewer entry.
		if (errorEntry != null) {
			logger.debug("Creating XML error entry  for error code: "+errorEntry.getErrorCode());
			streamWriter.writeStartElement("BackupErrorEntry");

			String temp = null;

			// Append the error section
			streamWriter.writeStartElement("errorHeader");

			// Append the error code
			streamWriter.writeStartElement("errorCode");
			// Integer.toString never yields null or empty, so the error code is always written as
			// digits.
			temp = Integer.toString(errorEntry.getErrorCode());
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append error impact
			streamWriter.writeStartElement("errorImpact");
			temp = errorEntry.getErrorImpact();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append error classification
			streamWriter.writeStartElement("errorClassification");
			temp = errorEntry.getErrorClassification();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append error name
			streamWriter.writeStartElement("errorName");
			temp = errorEntry.getErrorName();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append error category
			streamWriter.writeStartElement("errorCategory");
			temp = errorEntry.getErrorCategory();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append error summary
			streamWriter.writeStartElement("errorSummary");
			temp = errorEntry.getErrorSummary();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append error date time information
			streamWriter.writeStartElement("dateTimeOfError");
			temp = errorEntry.getDateTimeOfError();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();
			// Append the log information
			temp = errorEntry.getLogName();
			streamWriter.writeStartElement("logName");
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append the log information
			temp = errorEntry.getLogFileLocation();
			streamWriter.writeStartElement("logFileLocation");
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();
			// Append the operation type
			temp = errorEntry.getOperationType();
			streamWriter.writeStartElement("operationType");
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append the error originating tier
			temp = errorEntry.getErrorOriginatingTier();
			streamWriter.writeStartElement("errorOriginatingTier");
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Done with appending the error header
			streamWriter.writeEndElement();

			// Now appending the content details
			streamWriter.writeStartElement("errorBody");
			// Append the error message
			streamWriter.writeStartElement("errorMessage");
			temp = errorEntry.getErrorMessage();
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append the stack trace
			temp = errorEntry.getStackTrace();
			streamWriter.writeStartElement("stackTrace");
			// Stack traces go in CDATA so multi-line text keeps its layout; an empty trace gives
			// an empty element rather than "Not Available", unlike the other fields.
			if (temp != null) {
				streamWriter.writeCData(temp);
			}
			streamWriter.writeEndElement();
			// Append the possible cause
			temp = errorEntry.getPossibleCause();
			streamWriter.writeStartElement("possibleCause");
			if (null == temp || temp.isEmpty()) {
				streamWriter.writeCharacters("Not Available");				
			} else {
				streamWriter.writeCharacters(temp);
			}
			streamWriter.writeEndElement();

			// Append the original message
			temp = errorEntry.getOriginalMessage();
			streamWriter.writeStartElement("originalMessage");
			// Only null gets the fallback here; an empty original message is written as an empty
			// CDATA section.
			if (null != temp) {
				streamWriter.writeCData(temp);
			} else {
				streamWriter.writeCharacters("Not Available");				
			}
			streamWriter.writeEndElement();

			// Append the remedy message
			temp = errorEntry.getRemedyMessage();
			streamWriter.writeStartElement("remedyMessage");
			// As with originalMessage, only null is replaced; an empty remedy produces an empty
			// element.
			if (null != temp) {
				streamWriter.writeCharacters(temp);
			} else {
				streamWriter.writeCharacters("Not Available");				
			}
			streamWriter.writeEndElement();
			// Done with appending the error body
			streamWriter.writeEndElement();
			// Done with appending backup entry details
			streamWriter.writeEndElement();
			logger.debug("Completed XML entry creation for error code: "+errorEntry.getErrorCode());
		}
	}
	
	/**
	 * Creates the backup error entry in XML format based on the error entry
	 * object given as input.
	 * 
	 * @param errorEntry
	 *            - BackupErrorEntry object containing the error details
	 * @return Formatted error entry XML message
	 * @exception BackupException
	 *                - Errors encountered during process
	 */
	public String createFormattedErrorEntry(BackupErrorEntry errorEntry)
			throws BackupException {
		logger.debug("Creating formatted error entry");
		String errorMessage = null;
		ByteArrayOutputStream strEntry = null;
		XMLOutputFactory outputFactory = null;
		XMLStreamWriter streamWriter = null;
		try {
			outputFactory = XMLOutputFactory.newInstance();
			strEntry = new ByteArrayOutputStream();
			streamWriter = outputFactory.createXMLStreamWriter(strEntry);
			// No writeStartDocument or writeEndDocument is issued, so the result is a bare
			// BackupErrorEntry fragment without an XML declaration.
			appendBackupEntry(errorEntry, streamWriter);
		} catch (XMLStreamException e) {
			logger.error("Process for creating XML error message aborted due to errors");
			throw new BackupException(
					e,
					BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_XML_GENERATION_FAILED.getErrorCode());
		} finally {
			// Clean up the stream
			try {
				if (null != strEntry) {
					// The writer must be flushed before the buffer is read, or the entry text
					// would be incomplete.
					if (streamWriter != null) {
						streamWriter.flush();
						streamWriter.close();
					}
					errorMessage = strEntry.toString();
				}
				// This repeats the flush and close from above on the same writer; any exception
				// raised by it is swallowed by the empty catch.
				if (streamWriter != null) {
					streamWriter.flush();
					streamWriter.close();
				}
			} catch (Exception e) {
			}
		}
		// Return message
		logger.debug("Finished with Creating formatted error entry.");
		return errorMessage;
	}
	
	/**
	 * This method is responsible for builds the <code>BackupErrorEntry</code> bean for the given error code.
	 * Returns the <code>BackupErrorEntry</code> if information is there with the given error code
	 * else returns null
	 * 
	 * @param errorCode - error code whose details are to be extracted from the file
	 * @return Error bean object for the given error code or null if error details not found 
	 * @exception BackupException - Errors encountered during process
	 */
	public BackupErrorEntry getErrorEntry(int errorCode) throws BackupException
	{
		BackupErrorEntry errorEntry = null;
		InputStream stream = null;
		try 
		{
		// Convert the error code to string
		String strErrorCode = Integer.toString(errorCode);
		
		// The error definitions are read from the classpath and parsed again on every call;
		// nothing is cached.
		stream = BackupErrorXmlFormatter.class.getResourceAsStream("/com/ralnoro/svcs/backup/common/definitions/BackupErrors.xml");

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// If the resource is absent the stream is null and parse throws; that is rethrown below as
		// an entry-generation failure and not returned as null.
		Document doc = docBuilder.parse(stream);

		if (doc != null) {
			// Normalize the xml file
			doc.getDocumentElement().normalize();
			// The return value is discarded, so this call has no effect.
			doc.getFirstChild();
			// Get the root element
			Element docEle = doc.getDocumentElement();
			
			// Get all the error entries
			NodeList nList = docEle.getElementsByTagName("BackupError");

			// If there are entries against errors
			if (nList != null && nList.getLength() > 0) {
				// The loop does not stop at the first match; if several BackupError elements share
				// a code, the last one wins.
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					// Every node matched by getElementsByTagName is an Element, so getAttributes
					// never returns null here.
					Node tempAttrNode = nNode.getAttributes().getNamedItem("errorCode");
					// If node has attribute
					if (tempAttrNode != null)
					{
						// If error code matches
						if (tempAttrNode.getNodeValue().equals(strErrorCode))
						{
							// Create object of backup error
							errorEntry = new BackupErrorEntry();
							errorEntry.setErrorCode(errorCode);
							NamedNodeMap attribs = nNode.getAttributes();
							// Populate the backup object with descriptions
							errorEntry.setErrorImpact(getAttribValue(attribs,"errorImpact"));
							errorEntry.setErrorCategory(getAttribValue(attribs,"errorCategory"));
							errorEntry.setErrorClassification(getAttribValue(attribs,"errorClassification"));
							errorEntry.setErrorSummary(getAttribValue(attribs,"errorSummary"));
							// A missing attribute gives null, and Boolean.valueOf(null) is false,
							// so alertRequired defaults to false.
							errorEntry.setAlertRequired(Boolean.valueOf(getAttribValue(attribs,"alertRequired")));
							
							errorEntry.setErrorMessage(getAttribValue(attribs,"errorMessage"));
							logger.debug("Setting value from ResourceBundle for ErrorMessageForMail without passing locale");
							// Mail text uses the default bundle locale, not the client locale; a
							// value that does not end in ".txt" gives null here, unlike
							// getAttribValue, which returns the raw value.
							errorEntry.setErrorMessageForMail(getAttribValueInDefaultLocale(attribs,"errorMessage"));
							errorEntry.setOriginalMessage(getAttribValue(attribs,"originalMessage"));
							errorEntry.setErrorName(getAttribValue(attribs,"errorName"));
						}
					}
				}
			}
		}
		} catch (Exception e) {
			logger.error("Process for creating backup error entry details using BackupErrors.xml aborted due to errors.");
			throw new BackupException(
					"Process for creating backup error entry details using BackupErrors.xml aborted due to errors.",
					e,
					BackupErrorConstants.ErrorCodes.ERROR_CODE_ERROR_ENTRY_GENERATION_FAILED.getErrorCode());					
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {		
				}
			}
		}
		
		return errorEntry;
	}
	
	/**
	 * This method is to load the attribute values from BackupErrors.xml 
	 * for a given property name in the default locale.
	 * @param attribs
	 * @param attribName
	 * @return
	 */
	private String getAttribValueInDefaultLocale(NamedNodeMap attribs, String attribName) {
		logger.debug("Fetch value from ResourceBundle for " + attribName
				+ " without passing locale");
		Node attribNode = attribs.getNamedItem(attribName);
		String attribVauleFromRB = null;
		if (attribNode != null) {
			String value = attribNode.getNodeValue();
			// Only values ending in ".txt" are treated as bundle keys; if the key is missing, the
			// key itself is returned.
			if (value != null && value.endsWith(".txt")) {
				try {
					attribVauleFromRB = RB.getStringResource(value);
				} catch (MissingResourceException e) {
					attribVauleFromRB = value;
				}
			}
		}
		return attribVauleFromRB;
	}

	/**
	 * This method is to load the attribute values from BackupErrors.xml 
	 * for a given property name in client locale.
	 * 
	 * @param attribs
	 * @param attribName
	 * @return
	 */
	private String getAttribValue(NamedNodeMap attribs, String attribName) {
		if (attribs != null) {
			for (int i = 0; i < attribs.getLength(); i++) {
				Node attrib = attribs.item(i);
				if (attrib.getNodeName().equals(attribName)) {
					String value = attrib.getNodeValue();
					// A ".txt" suffix marks a bundle key that is resolved in the client locale;
					// any other value is returned literally. If the key is missing, it is logged
					// and the key is returned.
					if (value != null && value.endsWith(".txt")) {
						try {
							return getPropertyValueFromRB(value);
						} catch (MissingResourceException e) {
							logger.error(e.getMessage(), e);
							return value;
						}
					} else {
						return value;
					}
				}
			}
		}
		// An absent attribute and a null map both give null.
		return null;
	}
	
	/**
	 * This method fetches the property value from server resource bundle for supplied client locale.
	 * 
	 * @param propertyName
	 * @return
	 */
	public String getPropertyValueFromRB(String propertyName) {
		String propertyValue = null;
		Locale locale = LocaleContextHolder.getLocale();
		logger.debug("Client locale: " + locale); 
		if (propertyName != null) {
			if (locale != null) {
				try {
				    propertyValue = RB.getStringResource(propertyName, locale);
				} catch (Exception e) {
				    propertyValue = RB.getStringResource(propertyName);
				}
			} else {
				propertyValue = RB.getStringResource(propertyName);
			}
		}
		// Results are trimmed; for example, " Disk full " becomes "Disk full".
		return (propertyValue == null) ? propertyValue : propertyValue.trim();
	}
}
