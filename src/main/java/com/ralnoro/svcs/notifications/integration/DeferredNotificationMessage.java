/*
 * Holds one digest entry as four plain strings (date, sender, subject and body), each kept with no
 * parsing or checks, so the date must arrive already formatted.
 */
package com.ralnoro.svcs.notifications.integration;

/**
 * One message of an email digest, as the digest template shows it.
 */
public class DeferredNotificationMessage {
	private String date;
	private String from;
	private String subject;
	private String messageBody;

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
}
