/*
 * Holds the addresses, sender, subject and body of one SMS between NotificationSmsTransformer and
 * SmsMailTransformer; values are fixed by the constructor and the list is kept as passed.
 */
package com.ralnoro.svcs.notifications.integration;

import java.util.List;

public class SmsData {

	private List<String> addresses;
	private String from;
	private String subject;
	private String message;

	public SmsData(List<String> addresses, String from, String subject, String message) {
		this.addresses = addresses;
		this.from = from;
		this.subject = subject;
		this.message = message;
	}

	public List<String> getAddresses() {
		return this.addresses;
	}

	public String getFrom() {
		return this.from;
	}

	public String getSubject() {
		return this.subject;
	}

	public String getMessage() {
		return this.message;
	}
}
