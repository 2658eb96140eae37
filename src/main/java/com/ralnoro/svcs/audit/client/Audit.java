/*
 * Holds one audit record as plain mutable fields: the time, user, action type and session of an
 * action, whether it succeeded, and the named values recorded with it.
 */
package com.ralnoro.svcs.audit.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One audited action: who did what when, in which session, whether it succeeded, with its entries.
 */
public class Audit {
	private Date timestamp;
	private String userId;
	private String actionType;
	private String sessionId;
	private boolean actionSucceeded;
	/**
	 * Created once and never replaced; there is no setter, so entries are added to the list that
	 * getAuditEntries returns.
	 */
	private final List<AuditEntry> auditEntries = new ArrayList<AuditEntry>();

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isActionSucceeded() {
		return actionSucceeded;
	}

	public void setActionSucceeded(boolean actionSucceeded) {
		this.actionSucceeded = actionSucceeded;
	}

	/**
	 * Returns the live list, not a copy, so anything the caller adds becomes part of this audit.
	 */
	public List<AuditEntry> getAuditEntries() {
		return auditEntries;
	}
}
