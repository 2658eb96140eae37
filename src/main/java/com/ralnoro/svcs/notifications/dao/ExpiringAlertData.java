package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.ExpiringAlert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Provides a wrapper that surrounds the ExpiringAlert class that handles the serialization of the
 * event object to a byte array used for persistence.
 */
public class ExpiringAlertData {
	/**
	 * Wrapped alert; the accessors below delegate to it, so this object and the alert share state.
	 */
	private ExpiringAlert alert;
	/**
	 * Serialized form of the alert's original event; stays null when the alert has no event or
	 * serialization failed.
	 */
	private byte[] eventBytes;
	private Logger logger = Logger.getLogger(getClass());
	
	public ExpiringAlertData() {
		alert = new ExpiringAlert();
	}
	
	public ExpiringAlertData(ExpiringAlert ea) {
		alert = ea;
		// Serialize eagerly so the byte array is ready before the insert reads it.
		convertToData();
	}
	
	public void setEventBytes(byte[] e) {
		eventBytes = e;
	}
	public byte[] getEventBytes() {
		return eventBytes;
	}
	
	public long getId() {
		return alert.getId();
	}
	public void setId(long id) {
		alert.setId(id);
	}
	
	public Date getExpirationDate() {
		return alert.getExpirationDate();
	}
	public void setExpirationDate(Date d) {
		alert.setExpirationDate(d);
	}
	
	public int getNotificationType() {
		return alert.getNotificationType();
	}
	public void setNotificationType(int t) {
		alert.setNotificationType(t);
	}
	
	public String getAction() {
		return alert.getAction();
	}
	public void setAction(String a) {
		alert.setAction(a);
	}
	
	/**
	 * Serializes the original event with Java serialization into eventBytes. A null event leaves
	 * eventBytes untouched; an IOException is only logged, so eventBytes may stay null and the
	 * event is then not persisted.
	 */
	public void convertToData() {
		Object event = alert.getOriginalEvent();
		if(null == event) {
			return;
		}
		
		ByteArrayOutputStream bos = null;
		ObjectOutputStream out = null;
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);   
			out.writeObject(event);
			eventBytes = bos.toByteArray();
		} catch (IOException ioe) {
			logger.warn("Unable to convert event object to byte array: " + ioe.getMessage());
		} finally {
			if(null != out)
				try {
					out.close();
				} catch (IOException ioe) {}
		}
	}
	
	/**
	 * Retrieves the expiring alert object, de-serializing the event object from the stored
	 * byte array.
	 * 
	 * @return the collective expiring alert information
	 */
	public ExpiringAlert getExpiringAlert() {
		// Nothing to restore; returning early also avoids building a stream over a null array.
		if(eventBytes == null)
			return alert;
		
		// The original event is stored in a byte array but it is not de-serialized until getExpiringAlert is
		// called on this class.
		Object event = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(eventBytes));
			event = in.readObject(); 
		} catch (ClassNotFoundException cnfe) {
			logger.error("Unable to retrieve from storage the event object for expiring alert '" + alert.getId() + "': " + cnfe.getMessage());
			event = null;
		} catch(IOException ioe) {
			logger.error("Unable to retrieve from storage the event object for expiring alert '" + alert.getId() + "': " + ioe.getMessage());
			event = null;
		} finally {
			if(null != in)
				try {
					in.close();
				} catch (IOException ioe) {}
		}
		
		// Overwrites any event already set, including with null after a read failure, so the alert
		// always reflects what storage held.
		alert.setOriginalEvent(event);
		return alert;
	}
	
}
