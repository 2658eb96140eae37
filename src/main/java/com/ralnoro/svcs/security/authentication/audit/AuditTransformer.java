package com.ralnoro.svcs.security.authentication.audit;

import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditEntry;
import com.ralnoro.svcs.audit.client.AuditableAction;
import com.ralnoro.svcs.security.authentication.handler.support.SasJaasAuthenticationHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.integration.annotation.Header;

/**
 * Transforms a SAS authentication audit event in the {@link Audit} format.
 */
public class AuditTransformer {
	/**
	 * Maps actionPerformed values to audit action types, and any other value gives a null action
	 * type. A failed authentication also maps to LOGIN, with actionSucceeded false.
	 */
	public static final Map<String, String> actionMap = new HashMap<String, String>();

	static {
		actionMap.put("TICKET_GRANTING_TICKET_CREATED", AuditableAction.LOGIN.toString());
		actionMap.put("AUTHENTICATION_FAILED", AuditableAction.LOGIN.toString());
		actionMap.put("TICKET_GRANTING_TICKET_DESTROYED", AuditableAction.LOGOUT.toString());
	}

	/**
	 * Create an {@link Audit} object from available information
	 * <p>The method signature is flexible as the required arguments are determined by the attribute names of the message payload (auditContext) and headers (sessionId).</p>
	 * 
	 * @param auditContext map of audit data
	 * @param sessionId the session identifier
	 * @return a transformed out audit object
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public Audit transform(Map<String, Object> auditContext, @Header(required = false, value = "SAS_SESSION_IDENTIFIER") String sessionId) throws SecurityException, NoSuchMethodException {
		Audit audit = new Audit();
		audit.setTimestamp(getDate(auditContext));
		audit.setUserId(getUserid(auditContext));
		audit.setActionType(getAction(auditContext));
		audit.setSessionId(sessionId);
		audit.setActionSucceeded(getSuccessFlag(auditContext));
		// A missing address still adds an entry, with a null value.
		audit.getAuditEntries().add(new AuditEntry("client_ip_address", (String) auditContext.get("clientIpAddress")));
		audit.getAuditEntries().add(new AuditEntry("server_ip_address", (String) auditContext.get("serverIpAddress")));

		return audit;
	}

	/**
	 * Keeps what follows the first colon, with every ']' removed and then trimmed: "[principal:
	 * user1]" gives "user1". A missing principal throws NullPointerException.
	 */
	private String getUserid(Map<String, Object> auditContext) {
		String id = (String) auditContext.get("principal");
		id = id.replace("]", "");
		id = id.substring(id.indexOf(":")+1).trim();

		// The id is split only when "$$#$$" appears after its first character. Then the second
		// part is used: "realm$$#$$user1" gives "user1".
		if(id.indexOf("$$#$$")>0) {
			String[] v = SasJaasAuthenticationHandler.splitIdentity(id);

			if(v.length>1) {
				id = v[1];				
			}
		}

		return id;
	}

	private Date getDate(Map<String, Object> auditContext) {
		// Expects a Long of epoch milliseconds under this flattened key. A missing value throws
		// NullPointerException.
		return new Date(((Long) auditContext.get("whenActionWasPerformed.time")).longValue());
	}

	private String getAction(Map<String, Object> auditContext) {
		String actionPerformed = getActionPerformed(auditContext);

		return actionMap.get(actionPerformed);
	}

	private String getActionPerformed(Map<String, Object> auditContext) {
		return (String) auditContext.get("actionPerformed");
	}

	private boolean getSuccessFlag(Map<String, Object> auditContext) {
		String actionPerformed = getActionPerformed(auditContext);

		boolean flag = true;

		// An action ending in FAILED or NOT_CREATED counts as failed, and every other action,
		// mapped or not, as succeeded. A null action throws.
		if (actionPerformed.endsWith("FAILED") || actionPerformed.endsWith("NOT_CREATED")) {
			flag = false;
		}

		return flag;

	}
}
