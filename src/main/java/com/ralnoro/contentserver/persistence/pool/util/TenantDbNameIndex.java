package com.ralnoro.contentserver.persistence.pool.util;

import java.sql.SQLException;

import org.apache.jackrabbit.core.persistence.pool.DbNameIndex;
import org.apache.jackrabbit.core.util.db.ConnectionHelper;

/**
 * Name index whose NAMES rows belong to a tenant: every statement ends with a
 * <code>TENANT_ID</code> placeholder, which the TenantConnectionHelper binds to the current
 * tenant.
 */
public class TenantDbNameIndex extends DbNameIndex {

	public TenantDbNameIndex(ConnectionHelper conHlpr, String schemaObjectPrefix) throws SQLException {
		super(conHlpr, schemaObjectPrefix);
	}

	/**
	 * Each statement takes TENANT_ID as its last parameter, so callers bind only the leading ID or
	 * NAME and the tenant is appended after it.
	 */
	protected void init(String schemaObjectPrefix) throws SQLException {
		nameSelectSQL = "select NAME from " + schemaObjectPrefix + "NAMES where ID = ? and TENANT_ID = ?";
		indexSelectSQL = "select ID from " + schemaObjectPrefix + "NAMES where NAME = ? and TENANT_ID = ?";
		// The insert leaves ID out, so the database assigns it, and the id lookup then finds the
		// row by NAME and tenant.
		nameInsertSQL = "insert into " + schemaObjectPrefix + "NAMES (NAME, TENANT_ID) values (?, ?)";
	}
}
