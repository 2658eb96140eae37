/*
 * Serializable pair of a short type code and its name, with plain getters and setters.
 */
package com.ralnoro.svcs.notifications.client;

import java.io.Serializable;

/**
 * A notification type code and its name.
 */
public class AlertNotificationType implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A short, so codes are limited to the range -32768 to 32767.
	 */
	private short id;
	private String name;

	public short getId() {
		return id;
	}
	public void setId(short id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
