package com.ralnoro.svcs.backup.common.definitions;

/** 
 * The Class BackupErrorXMLConstants.
 * This class holds metadata values for the Backup Error xml 
 *  
 * <BackupErrors>
 *	<BackupError>
 *		<BackupErrorEntry>
 *			<errorHeader>
 *				<errorCode></errorCode>
 *				<errorImpact></errorImpact> 
 *				<errorClassification></errorClassification>
 *				<errorName></errorName>			
 *				<errorCategory></errorCategory>
 *				<errorSummary></errorSummary>
 *				<dateTimeOfError></dateTimeOfError>
 *				<logFileLocation></logFileLocation>			
 *				<logName></logName>			
 *				<alertRequired></alertRequired>
 *			</errorHeader>
 *			<errorBody>			
 *				<errorMessage></errorMessage>
 *				<operationType></operationType>
 *				<stackTrace></stackTrace>
 *				<possibleCause></possibleCause>
 *				<originalMessage></originalMessage>
 *				<errorOriginatingTier></errorOriginatingTier> 
 *				<remedyMessage></remedyMessage>			
 *			</errorBody>
 *			<errorNotificationInformation>			
 *				<isUserNotified></isUserNotified>
 *				<logDateTime></logDateTime>
 *				<mailDetails>			
 *					<mailSubject></mailSubject>	
 *					<mailToAddress></mailToAddress>
 *					<mailCCAddress></mailCCAddress>
 *					<mailAdditionalDetails></mailAdditionalDetails>
 *				</mailDetails>
 *			</errorNotificationInformation>
 *		</BackupErrorEntry>
 *	</BackupError>
 *</BackupErrors>
*/

public final class BackupErrorXMLConstants 
{
	//Root of Backup Error XML
	public final static String TAG_ERROR_MSG_ROOT 			  		= "BackupErrors";
	//First level of Backup Error XML
	public final static String TAG_BACKUP_ERROR	 					= "BackupError";
	//Second level of Backup Error XML 
	public final static String TAG_BACKUP_ERROR_ENTRY  				= "BackupErrorEntry";
	//Elements in Error Header
	public final static String TAG_ERROR_MSG_ERRHEADER		 		= "errorHeader";
	/**
	 * Header element names; the nesting shown in the class comment is the required order within
	 * errorHeader.
	 */
	public final static String TAG_ERROR_MSG_ERRCODE 				= "errorCode";
	public final static String TAG_ERROR_MSG_ERRIMPACT				= "errorImpact";
	public final static String TAG_ERROR_MSG_ERRCLASSIFICATION 		= "errorClassification";
	public final static String TAG_ERROR_MSG_ERRNAME				= "errorName";
	public final static String TAG_ERROR_MSG_ERRCATEGORY			= "errorCategory";
	public final static String TAG_ERROR_MSG_ERRSUMMARY				= "errorSummary";
	/**
	 * BackupException stores its formatted creation time under this same key, so the string
	 * doubles as an errorInfo map key.
	 */
	public final static String TAG_ERROR_MSG_DATETIMEOFERROR		= "dateTimeOfError";
	public final static String TAG_ERROR_MSG_LOGNAME 				= "logName";
	public final static String TAG_ERROR_MSG_LOGFILELOC				= "logFileLocation";
	public final static String TAG_ERROR_MSG_ALERTREQIRED			= "alertRequired";
	

	
	//Elements in Error Details
	public final static String TAG_ERROR_MSG_ERRBODY 		   		= "errorBody";
	/**
	 * Body element names; BackupException also stores its captured trace text under the literal
	 * key "stackTrace", so this value must stay in step with it.
	 */
	public final static String TAG_ERROR_MSG_ERRMSG 		 		= "errorMessage";
	public final static String TAG_ERROR_OPEARATION_TYPE 			= "operationType";
	public final static String TAG_ERROR_MSG_STACKTRACE 	 		= "stackTrace";
	public final static String TAG_ERROR_MSG_POSSIBLECAUSE 		= "possibleCause";
	public final static String TAG_ERROR_MSG_ORIGINALMSG 	 		= "originalMessage";
	public final static String TAG_ERROR_ORIGINATING_TIER 	 		= "errorOriginatingTier";
	public final static String TAG_ERROR_MSG_REMEDYMSG 	 			= "remedyMessage";
		
	//Elements in Error notification information
	public final static String TAG_ERROR_MSG_ERRNOTIFICATIONINFO	= "errorNotificationInformation";
	/**
	 * A marker value rather than an element name, kept beside the notification tags.
	 */
	public final static String BLANK 							    = "BLANK";
	public final static String TAG_ERROR_MSG_ISUSERNOTIFIED			= "isUserNotified";
	public final static String TAG_ERROR_MSG_lOGDATETIME	 		= "logDateTime";
	
	
	/**
	 * Children of mailDetails, which sits inside errorNotificationInformation.
	 */
	public final static String TAG_ERROR_MSG_MAILDETAILS		  	= "mailDetails";
	public final static String TAG_ERROR_MSG_MAILSUBJECT		 	= "mailSubject";
	public final static String TAG_ERROR_MSG_MAILTOADDR				= "mailToAddress";
	public final static String TAG_ERROR_MSG_MAILCCADDR				= "mailCCAddress";
	public final static String TAG_ERROR_MSG_MAILADDDETAILS			= "mailAdditionalDetails";

	/**
	 * Text written in place of a value that is not available, for example when no error time could
	 * be formatted.
	 */
	public final static String ERROR_XML_DEFAULT_VALUE	= "Not Available";


}
