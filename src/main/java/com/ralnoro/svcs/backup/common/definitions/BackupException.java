package com.ralnoro.svcs.backup.common.definitions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/** 
 * This class is the default exception of the backup tool.
 * It carries an error code and extra information about the exception.
 */

public class BackupException extends RuntimeException 
{
	private static final long serialVersionUID = 12121212L;
	public final static String  LOG_COMMA	= ", ";

	/**
	 * Defaults to the unknown code; every constructor overwrites it with the status code it is
	 * given.
	 */
	private int    errorCode = BackupErrorConstants.ErrorCodes.ERROR_CODE_UNKNOWN.getErrorCode();
	private Map<String, String> errorInfo = new HashMap<String, String>();
	/**
	 * Holds the map size recorded just before serialization and is checked again after reading, so
	 * it must stay a non-transient field.
	 */
	private int errorInfoSize;

	private boolean logInNewSession;
	
	/**
	 * Entry point for the builder; the status code is required up front and the other parts are
	 * optional.
	 */
	public static BackupExceptionBuilder getBuilder(int statusCode)
	{
		return new BackupExceptionBuilder(statusCode);
	}
	
	public static class BackupExceptionBuilder
	{
		private int 	statusCode;
		private String	message;
		private Throwable	cause;
		private Map<String, String>	info;
		private boolean logInNewSession;
		
		
		public BackupExceptionBuilder(int statusCode)
		{
			this.statusCode = statusCode;
			info = new HashMap<String, String>();
		}
		
		
		public BackupExceptionBuilder setCause(Throwable cause)
		{
			this.cause = cause;
			
			return this;
		}
		
		public BackupExceptionBuilder setMessage(String message)
		{
			this.message = message;
			
			return this;
		}
		
		public BackupExceptionBuilder addInfo(String key, String value)
		{
			info.put(key, value);
			
			return this;
		}
		public BackupExceptionBuilder setLogInNewSession(boolean logInNewSession)
		{
			this.logInNewSession = logInNewSession;
			
			return this;
		}
		
		/**
		 * Picks the constructor from what was set: with a message plus cause, the cause text is
		 * appended to the trace; a cause without a message is dropped; with no message only the
		 * code and time are recorded.
		 */
		public BackupException build()
		{
			BackupException be = null;
			
			if (message != null)
			{
				if (cause != null)
				{
					be = new BackupException(message, cause, statusCode);
				}
				else
				{
					be = new BackupException(message, statusCode);
				}
			}
			else
			{
				be = new BackupException(statusCode);
			}
			
			// Entries added through the builder are applied after construction, so a "stackTrace"
			// or "errorCode" key given here replaces the value the constructor computed.
			if (!info.isEmpty())
			{
				for (Map.Entry<String, String> entry : info.entrySet())
				{
					be.setErrorInfo(entry.getKey(), entry.getValue());
				}
			}

			be.setLogInNewSession(logInNewSession);
			
			return be;
		}
	}

	/**
	 * Instantiates a new exception by using cause.
	 * Also it stores both current and nested stack trace.
	 *
	 * @param cause the cause
	 */
	public BackupException(Throwable cause, int statusCode) 
	{
		super(cause);
		// The summary keeps the cause message followed by at most two frames and a trailing "..."
		// when there are more, so the map entry stays short instead of holding the full trace.
		StringBuffer stackTraceString =  new StringBuffer();
		if(cause.getMessage( )!= null)
		{
			stackTraceString.append(cause.getMessage( ));
		}
		StackTraceElement[] trace = cause.getStackTrace();
        if (trace.length > 0) 
        {
        	 stackTraceString.append(trace[0].toString());
        	if(trace.length > 1)
        		stackTraceString.append(" ").append(trace[1].toString()).append("...");
        }

		// A nested BackupException carries its code and its own summary forward, so chains of
		// wrapped exceptions keep every code in one string.
		if(cause instanceof BackupException)
		{
			int errorCode=((BackupException)cause).getErrorCode();
			stackTraceString.append(" Nested BackupException : Error code - ").append(errorCode);
			String nestedTrace= ((BackupException)cause).getErrorInfo("stackTrace");
			if(nestedTrace!= null)
			{
				
				stackTraceString.append(" Stack Trace - ").append(nestedTrace);
			}
		}
		this.errorCode = statusCode;
		errorInfo.put("errorCode", Integer.toString(statusCode));
		errorInfo.put("stackTrace", stackTraceString.toString()); 
		

	setExceptionTime();		

	}
	
	/**
	 * Instantiates a new exception.
	 * Also it stores both current and nested stack trace.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public BackupException(String message, Throwable cause, int statusCode) 
	{
		super(message, cause);
		
		StringBuffer stackTraceString =  new StringBuffer();
		if(cause.getMessage( )!= null)
		{
			stackTraceString.append(cause.getMessage( ));
		}
		StackTraceElement[] trace = cause.getStackTrace();
        if (trace.length > 0) 
        {
        	 stackTraceString.append(trace[0].toString());
        	if(trace.length > 1)
        		stackTraceString.append(" ").append(trace[1].toString()).append("...");
        }
		if(cause instanceof BackupException)
		{
			int errorCode=((BackupException)cause).getErrorCode();
			stackTraceString.append(" Nested BackupException : Error code - ").append(errorCode);
			String nestedTrace= ((BackupException)cause).getErrorInfo("stackTrace");
			if(nestedTrace!= null)
			{
				stackTraceString.append(" Stack Trace - ").append(nestedTrace);
			}
		}
		// The given message goes first, then ", ", then the cause summary; a null message becomes
		// the text "null" in StringBuffer.
		StringBuffer sb=new StringBuffer(message).append(LOG_COMMA).append(stackTraceString);

		this.errorCode = statusCode;
		errorInfo.put("errorCode", Integer.toString(statusCode));
		errorInfo.put("stackTrace", sb.toString());
		
		// Its return value is not used, so this call leaves errorInfo unchanged.
		ExceptionUtils.getStackTrace( cause );

		setExceptionTime();
		
	}

	/**
	 * Instantiates a new exception.
	 *
	 * @param message the message
	 */
	public BackupException(String message, int statusCode) 
	{
		super(message);
		errorCode = statusCode;
		// With no cause, the message itself serves as the stored trace text.
		errorInfo.put("stackTrace", message); 
		errorInfo.put("errorCode", Integer.toString(statusCode));

		setExceptionTime();	
	        
	}
	
	/**
	 * Instantiates a new exception.
	 */
	public BackupException(int statusCode)
	{
		// Only the code and the time are stored here, so "stackTrace" stays absent and toString
		// prints the code alone.
		errorCode = statusCode;
		errorInfo.put("errorCode", Integer.toString(statusCode));		
		setExceptionTime();	
	}
	
	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	
	/**
	 * Gets the error message with the error code and stored stack trace.
	 *
	 * @return the error message
	 */
	public String toString()
	{
		// Prints "Error Code: N" and adds ", Stack Trace: ..." only when a trace entry exists.
		StringBuffer errorMessage = new StringBuffer();
		try
		{
			errorMessage.append("Error Code: ").append(errorCode);
			String trace = errorInfo.get("stackTrace");
			if (trace != null)
			{
				errorMessage.append(", Stack Trace: ").append(trace);		
			}
		}
		catch (Exception e)
		{
			//Ignored
			
		}
		
		return errorMessage.toString();
	}

	/**
	 * Gets the error info.
	 *
	 * @return the error info
	 */
	public String getErrorInfo(String errorKey)
	{
		// Unknown keys return null; a key that was set to null also returns null.
		if (errorInfo.containsKey(errorKey))
		{
			return errorInfo.get(errorKey);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Sets the error info.
	 */
	public void setErrorInfo(String errorKey, String errorValue)
	{
		errorInfo.put(errorKey, errorValue);
	}

	/**
	 * Deserialising BackupException,
	 * validate right object is deserialized
	 */	
	private void readObject(
			ObjectInputStream aInputStream
			) throws ClassNotFoundException, IOException
	{
		//always perform the default de-serialization first
		aInputStream.defaultReadObject();

		//Validating the object we deserialized
		validateState();

	}

	/**
	 * A size mismatch after reading means the map came back different from what was written, so
	 * the object is rejected rather than used.
	 */
	private void validateState() 
	{
		//Validating deserialized object by checking size of errorInfo map
		//This only can happen when error info was not serialized correctly
		if ( (errorInfo != null) && (errorInfoSize != errorInfo.size()))
		{
			throw new IllegalStateException(
					"Validation failed for deserialzed object."
					);
		}
	}

	/**
	 * Records the error info size before default serialization,
	 * so it can be validated on deserialization
	 */	
	private void writeObject(
			ObjectOutputStream aOutputStream
			) throws IOException
	{
		// Must run before defaultWriteObject so the recorded size is written with the map.
		errorInfoSize = errorInfo.size();

		aOutputStream.defaultWriteObject();
	}
	
	//This method will set error date and time with default format
	private void setExceptionTime() {
	
		Date currentDate = new Date();
		// Underscores stand in for colons, for example 2020-01-31T14_05_09, keeping the value free
		// of colons.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");
		String dateTime = formatter.format( currentDate );
		
		if (dateTime!=null){
			setErrorInfo(BackupErrorXMLConstants.TAG_ERROR_MSG_DATETIMEOFERROR, dateTime);
		}
		else{
			setErrorInfo(BackupErrorXMLConstants.TAG_ERROR_MSG_DATETIMEOFERROR,BackupErrorXMLConstants.ERROR_XML_DEFAULT_VALUE);
		}
	
	
}
	
public boolean isLogInNewSession() {
	return logInNewSession;
}
public void setLogInNewSession(boolean logInNewSession) {
	this.logInNewSession = logInNewSession;
}
}
