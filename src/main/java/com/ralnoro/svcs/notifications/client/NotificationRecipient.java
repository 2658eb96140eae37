/*
 * Carries one recipient of a notification as a serializable bean: the user id fixed at
 * construction, the delivery and addressee types, the target strings, the id of the alert it comes
 * from, and a list of merge variables. The variable list starts empty and non-null. setVariables
 * replaces it with a fresh copy, while getVariables and addVariable work on the held list itself.
 */
package com.ralnoro.svcs.notifications.client;

import com.ralnoro.svcs.events.client.messages.NotificationVariable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One user to notify, with the delivery type (a bit mask; 0 means the user's preference), the
 * addressee type (0 To, 1 CC, 2 BCC) and the variables merged into the templates.
 */
public class NotificationRecipient implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userid;
	private short deliveryType;
	private int addresseeType;
	private String targetUrl;
	private String targetDirective;
	private String targetDesc;
	private String targetParms;
	private long sourceAlertId;
	/**
	 * Starts empty, so addVariable and getVariables work before any setVariables call.
	 */
	private List<NotificationVariable> variables = new ArrayList<NotificationVariable>();

	public NotificationRecipient(String userid) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}
	public short getDeliveryType() {
		return deliveryType;
	}
	public void setDeliveryType(short deliveryType) {
		this.deliveryType = deliveryType;
	}
	public int getAddresseeType() {
		return addresseeType;
	}
	public void setAddresseeType(int addresseeType) {
		this.addresseeType = addresseeType;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public String getTargetDirective() {
		return targetDirective;
	}
	public void setTargetDirective(String targetDirective) {
		this.targetDirective = targetDirective;
	}
	public String getTargetDesc() {
		return targetDesc;
	}
	public void setTargetDesc(String targetDesc) {
		this.targetDesc = targetDesc;
	}
	public String getTargetParms() {
		return targetParms;
	}
	public void setTargetParms(String targetParms) {
		this.targetParms = targetParms;
	}
	public long getSourceAlertId() {
		return sourceAlertId;
	}
	public void setSourceAlertId(long sourceAlertId) {
		this.sourceAlertId = sourceAlertId;
	}
	/**
	 * Returns the held list, not a copy, so a caller's changes to it reach this recipient.
	 */
	public List<NotificationVariable> getVariables() {
		return variables;
	}

	/**
	 * Copies the given variables, so variables added later stay with this recipient only.
	 */
	public void setVariables(List<NotificationVariable> variables) {
		// A null argument leaves an empty list rather than null.
		this.variables = new ArrayList<NotificationVariable>();
		if (null != variables) {
			this.variables.addAll(variables);
		}
	}

	/**
	 * Appends to whatever list is held; after setVariables that is the private copy, so the
	 * caller's list stays unchanged.
	 */
	public void addVariable(NotificationVariable variable) {
		this.variables.add(variable);
	}

	@Override
	public String toString() {
		return "NotificationRecipient[" + userid + "]";
	}
}
