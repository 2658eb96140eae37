package com.ralnoro.svcs.events.client.messages;

import java.io.Serializable;

/**
 * A named value an event hands to the notification templates; flagged ones are also passed on as
 * HTTP parameters of the target URL.
 */
public class NotificationVariable implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Type of a string value. */
	public static final int TYPE_STRING = 0;
	/** Type of any other value. */
	public static final int TYPE_OBJECT = 3;

	private String name;
	private Object value;
	/**
	 * False by default, so a variable becomes an HTTP parameter of the target URL only after
	 * setHttpParam(true).
	 */
	private boolean httpParam;

	public NotificationVariable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}

	/**
	 * 0 for a string (or no) value, 3 for any other object.
	 */
	public int getType() {
		// A null value counts as a string, so a variable without a value reports type 0, never 3.
		return (null == value || value instanceof String) ? TYPE_STRING : TYPE_OBJECT;
	}

	public boolean isHttpParam() {
		return httpParam;
	}
	public void setHttpParam(boolean httpParam) {
		this.httpParam = httpParam;
	}
}
