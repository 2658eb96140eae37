/*
 * Runs SQL through Jackrabbit's ConnectionHelper and appends the current tenant's id as the last
 * bind parameter when the statement needs it. Both reallyExec variants count the '?' placeholders
 * in the SQL. If there is exactly one more placeholder than given parameters, the call goes
 * through execute, which adds the tenant id via TenantUtils; otherwise executeNoTenant binds the
 * parameters unchanged.
 */
package com.ralnoro.contentserver.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.jackrabbit.core.util.db.ConnectionHelper;
import org.apache.jackrabbit.core.util.db.ResultSetWrapper;
import org.springframework.util.StringUtils;

public class TenantConnectionHelper extends ConnectionHelper {

	public TenantConnectionHelper(DataSource dataSrc, boolean block) {
		super(dataSrc, block);
	}
	
	protected TenantConnectionHelper(DataSource dataSrc,
			boolean checkWithUserName, boolean block) {
		super(dataSrc, checkWithUserName, block);
	}
	
	/**
	 * Calls routed here always get the tenant id appended; with params {"a", 3} the statement is
	 * bound with {"a", 3, tenantId}.
	 */
	protected PreparedStatement execute(PreparedStatement stmt,
			Object[] params) throws SQLException {
		
		Object[] tenantParams = TenantUtils.addTenant(params);
		return super.execute(stmt, tenantParams);
	}
	
	/**
	 * Binds the parameters as given, for SQL whose placeholder count already matches them.
	 */
	protected PreparedStatement executeNoTenant(PreparedStatement stmt,
			Object[] params) throws SQLException {
		
		return super.execute(stmt, params);
	}

	protected void reallyExec(String sql, Object... params)
			throws SQLException {
		Connection con = null;
		Statement stmt = null;
		try {
			con = getConnection(inBatchMode());
			// SQL without placeholders runs as a plain Statement, and any params are ignored.
			if (!sql.contains("?")) { // statement without binding parameters
				stmt = con.createStatement();
				stmt.execute(sql);
			} else { // statement with binding parameters
				// one placeholder more than given parameters: the tenant id is bound last
            	if (StringUtils.countOccurrencesOf(sql, "?") == ((params == null ? 0 : params.length) + 1)) {
                    PreparedStatement p = con.prepareStatement(sql);
                    stmt = p;
                    execute(p, params);
            	} else {
                    PreparedStatement p = con.prepareStatement(sql);
                    stmt = p;
                    executeNoTenant(p, params);            		
            	}
			}
		} finally {
			// Runs on success and on failure; passing inBatchMode() lets the base helper decide
			// whether the connection is closed too.
			closeResources(con, stmt, null, inBatchMode());
		}
	}
	
	protected ResultSet reallyExec(String sql, Object[] params,
            boolean returnGeneratedKeys, int maxRows) throws SQLException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = getConnection(inBatchMode());
            if (returnGeneratedKeys) {
                stmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            } else {
                stmt = con.prepareStatement(sql);
            }
            // Under JDBC a maxRows of 0 means no limit, which is why the fetch size is capped only
            // for positive values; for example, maxRows 10 with fetchSize 100 gives a fetch size
            // of 10.
            stmt.setMaxRows(maxRows);
            // fetch size never exceeds the maximum number of rows
            int currentFetchSize = fetchSize;
            if (0 < maxRows && maxRows < currentFetchSize) {
                currentFetchSize = maxRows;
            }
            stmt.setFetchSize(currentFetchSize);

            
            // one placeholder more than given parameters: the tenant id is bound last
            if(StringUtils.countOccurrencesOf(sql, "?") == ((params == null ? 0 : params.length) + 1)) {
				// Example: "... WHERE id = ? AND tenant = ?" with one parameter has two
				// placeholders, so the tenant id fills the second.
				execute(stmt, params);
            } else {
				executeNoTenant(stmt, params);            	
            }
            
            if (returnGeneratedKeys) {
                rs = stmt.getGeneratedKeys();
            } else {
                rs = stmt.getResultSet();
            }
            // A null result means the statement produced no result set, for example an update, so
            // everything is closed at once.
            if (rs == null) {
                closeResources(con, stmt, rs, inBatchMode());
                return null;
            } else {
                if (inBatchMode()) {
                    // in batch mode the connection stays open
                    return ResultSetWrapper.newInstance(null, stmt, rs);
                } else {
                    // The wrapper owns the connection and statement; they are closed here only
                    // when no result set is returned or an SQLException is thrown.
                    return ResultSetWrapper.newInstance(con, stmt, rs);
                }
            }
        } catch (SQLException e) {
            // Releases whatever was opened before rethrowing, since no wrapper has taken
            // ownership.
            closeResources(con, stmt, rs, inBatchMode());
            throw e;
        }
    }

}
