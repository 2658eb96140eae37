/*
 * Gives the Oracle connection helper the same tenant binding: every call to execute appends the
 * current tenant's id as the last parameter, with no placeholder check.
 */
package com.ralnoro.contentserver.db.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.jackrabbit.core.util.db.OracleConnectionHelper;

public class TenantOracleConnectionHelper extends OracleConnectionHelper {

	public TenantOracleConnectionHelper(DataSource dataSrc, boolean block) {
		super(dataSrc, block);
	}
	
	protected PreparedStatement execute(PreparedStatement stmt,
			Object[] params) throws SQLException {
		
		Object[] tenantParams = TenantUtils.addTenant(params);
		return super.execute(stmt, tenantParams);
	}


}
