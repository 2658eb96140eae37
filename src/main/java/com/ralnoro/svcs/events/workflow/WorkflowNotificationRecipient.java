package com.ralnoro.svcs.events.workflow;

import com.ralnoro.svcs.events.client.messages.NotificationVariable;

import java.io.Serializable;
import java.util.List;

/**
 * A user named by a workflow message, with the addressee type (0 To, 1 CC, 2 BCC) and own variables.
 */
public class WorkflowNotificationRecipient implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userid;
	private int addresseeType;
	/**
	 * Null until set, unlike NotificationRecipient, whose list starts empty; the setter keeps the
	 * given list without copying it.
	 */
	private List<NotificationVariable> variables;

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public int getAddresseeType() {
		return addresseeType;
	}
	public void setAddresseeType(int addresseeType) {
		this.addresseeType = addresseeType;
	}
	public List<NotificationVariable> getVariables() {
		return variables;
	}
	public void setVariables(List<NotificationVariable> variables) {
		this.variables = variables;
	}
}
