/*
 * Serializable record of one backup error: numeric code, descriptive texts, timing, log location,
 * alert flag, stack trace and related messages, each with a plain getter and setter.
 * getDisplayString turns it into an indented block of labelled lines, taking each label from
 * RB.getStringResource.
 */
package com.ralnoro.svcs.backup.common.definitions;

import java.io.Serializable;

public class BackupErrorEntry implements Serializable {
	/**
	 * Kept at 1, so serialized entries still load after fields are added or removed; fields absent
	 * from the stream take their default values.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * This is a primitive int, so an entry whose code was never set reports 0, the same number as
	 * ErrorCodes.OK.
	 */
	private int errorCode;
	private String errorImpact;
	private String errorName;
	private String errorCategory;
	private String operationType;
	private String errorSummary;
	private String dateTimeOfError;
	private String logName;
	private String logFileLocation;
	private boolean alertRequired;
	private String errorMessage;
	/**
	 * Separate from errorMessage; getDisplayString prints this field, not errorMessage, under the
	 * error message label.
	 */
	private String errorMessageForMail;
	private String stackTrace;
	private String possibleCause;
	private String originalMessage;
	private String remedyMessage;
	private String errorOriginatingTier;
	private String errorClassification;

	
	public BackupErrorEntry() {
		// No operation
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorImpact() {
		return errorImpact;
	}

	public void setErrorImpact(String errorImpact) {
		this.errorImpact = errorImpact;
	}

	public String getErrorName() {
		return errorName;
	}

	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}

	public String getErrorCategory() {
		return errorCategory;
	}

	public void setErrorCategory(String errorCategory) {
		this.errorCategory = errorCategory;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public String getErrorSummary() {
		return errorSummary;
	}

	public void setErrorSummary(String errorSummary) {
		this.errorSummary = errorSummary;
	}

	public String getDateTimeOfError() {
		return dateTimeOfError;
	}

	public void setDateTimeOfError(String dateTimeOfError) {
		this.dateTimeOfError = dateTimeOfError;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogFileLocation() {
		return logFileLocation;
	}

	public void setLogFileLocation(String logFileLocation) {
		this.logFileLocation = logFileLocation;
	}

	public boolean isAlertRequired() {
		return alertRequired;
	}

	public void setAlertRequired(boolean alertRequired) {
		this.alertRequired = alertRequired;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getStackTrace() {
		return stackTrace;
	}

	public String getErrorMessageForMail() {
		return errorMessageForMail;
	}

	public void setErrorMessageForMail(String errorMessageForMail) {
		this.errorMessageForMail = errorMessageForMail;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getPossibleCause() {
		return possibleCause;
	}

	public void setPossibleCause(String possibleCause) {
		this.possibleCause = possibleCause;
	}

	public String getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	public String getRemedyMessage() {
		return remedyMessage;
	}

	public void setRemedyMessage(String remedyMessage) {
		this.remedyMessage = remedyMessage;
	}
	
	public String getErrorOriginatingTier() {
		return errorOriginatingTier;
	}

	public void setErrorOriginatingTier(String errorOriginatingTier) {
		this.errorOriginatingTier = errorOriginatingTier;
	}
	
	public String getErrorClassification() {
		return errorClassification;
	}

	public void setErrorClassification(String errorClassification) {
		this.errorClassification = errorClassification;
	}
	
	/**
	 * Starts with a heading line and the status code, which always appear. It then adds one line
	 * per set field in a fixed order: name, category, classification, date, log name, log
	 * location, operation, originating tier, mail message, stack trace. Null fields are skipped.
	 * errorImpact, errorSummary, errorMessage, possibleCause, originalMessage, remedyMessage and
	 * alertRequired never appear.
	 */
	public String getDisplayString(){
		// Example: with code 656, a name set and everything else null, the result is a newline, a
		// tab and the heading. Two lines follow, each opened by a newline and two tabs: the status
		// label with 656, then the name label with the name.
		StringBuffer sb = new StringBuffer("\n\t "+RB.getStringResource("BackupErrorDetails.backup.error.entry.label.txt")+" ");
		sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.status.code.label.txt")+" "+this.errorCode);
		if(null!=errorName){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.name.label.txt")+" "+this.errorName);
		}
		if(null!=errorCategory){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.category.label.txt")+" "+this.errorCategory);
		}
		if(null!=errorClassification){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.classification.label.txt")+" "+this.errorClassification);
		}
		if(null!=this.dateTimeOfError){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.date.label.txt")+" "+this.dateTimeOfError);
		}
		if(null!=this.logName){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.log.name.label.txt")+" "+this.logName);
		}
		if(null!=this.logFileLocation){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.log.file.location.label.txt")+" "+this.logFileLocation);
		}
		if(null!=this.operationType){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.operation.type.label.txt")+" "+this.operationType);
		}
		if(null!=errorOriginatingTier){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.originating.tier.label.txt")+" "+this.errorOriginatingTier);
		}
		if(null!=errorMessageForMail){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.error.message.label.txt")+" "+this.errorMessageForMail);
		}
		// The stack trace goes in as stored, so a multi-line trace keeps its own line breaks
		// without the two-tab indent.
		if(null!=stackTrace){
			sb.append("\n\t\t "+RB.getStringResource("BackupErrorEntry.stack.trace.label.txt")+" "+stackTrace);
		}
		return sb.toString();
	}
}
