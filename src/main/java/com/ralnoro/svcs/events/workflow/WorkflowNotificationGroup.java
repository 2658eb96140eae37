package com.ralnoro.svcs.events.workflow;

import com.ralnoro.svcs.events.client.messages.NotificationVariable;

import java.io.Serializable;
import java.util.List;

/**
 * A group named by a workflow message; each member is notified with the group's addressee type
 * and variables.
 */
public class WorkflowNotificationGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupName;
	/**
	 * Applies to every member of the group alike; members get no addressee type of their own.
	 */
	private int addresseeType;
	/**
	 * Null until set; stored by reference, so a list shared between groups is seen by each of
	 * them.
	 */
	private List<NotificationVariable> variables;

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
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
