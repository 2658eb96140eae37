package com.ralnoro.contentserver.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.jackrabbit.core.util.db.ConnectionHelper;
import org.apache.jackrabbit.core.util.db.ResultSetWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * This connection helper adds the tenant to the parameters of a statement whenever the statement contains exactly
 * one more parameter placeholder than parameters were given; otherwise the parameters are passed on unchanged.
 * 
 */
public class TenantConnectionHelper extends ConnectionHelper {

  private static final Logger log = LoggerFactory.getLogger(TenantConnectionHelper.class);

  public TenantConnectionHelper(DataSource dataSrc, boolean block) {
    super(dataSrc, block);
  }

  protected TenantConnectionHelper(DataSource dataSrc, boolean checkWithUserName, boolean block) {
    super(dataSrc, checkWithUserName, block);
  }

  /**
   * Executes the provided parameterized <code>stmt</code> with the given <code>params</code>, after adding the
   * tenant to the parameters.
   * 
   * @param stmt
   *          the prepared statement
   * @param params
   *          the query parameters
   * @return the already executed prepared statement
   * @throws SQLException
   *           if an error occurs while executing the statement
   */
  @Override
  protected PreparedStatement execute(PreparedStatement stmt, Object[] params) throws SQLException {
    Object[] tenantParams = TenantUtils.addTenant(params);
    return super.execute(stmt, tenantParams);
  }

  /**
   * Executes without adding the tenant, for statements whose parameters are already complete.
   */
  protected PreparedStatement executeNoTenant(PreparedStatement stmt, Object[] params) throws SQLException {
    return super.execute(stmt, params);
  }

  /**
   * Performs the actual execution of the db-statement.
   * 
   * @param sql
   *          sql statement
   * @param params
   *          optional list of parameters
   * @throws SQLException
   *           if an error occurs while executing the statement
   */
  @SuppressWarnings("resource")
  protected void reallyExec(String sql, Object... params) throws SQLException {
    Connection con = null;
    Statement stmt = null;
    try {
      con = getConnection();
      // SQL without any "?" runs as a plain statement and never receives the tenant, even if
      // params were passed.
      if (!sql.contains("?")) {
        stmt = con.createStatement();
        stmt.execute(sql);
      } else if (StringUtils.countOccurrencesOf(sql, "?") == (params == null ? 0 : params.length) + 1) {
        PreparedStatement p = con.prepareStatement(sql);
        stmt = p;
        execute(p, params);
      } else {
        PreparedStatement p = con.prepareStatement(sql);
        stmt = p;
        // Placeholder count differs from params+1 (equal, fewer or more), so the parameters go
        // through exactly as given without the tenant.
        executeNoTenant(p, params);
      }
    } finally {
      closeResources(con, stmt, null);
    }
  }

  /**
   * Performs the actual execution of the prepared query.
   * 
   * @param sql
   *          query statement
   * @param params
   *          optional list of parameters
   * @param returnGeneratedKeys
   *          indicates if generated keys are to be returned
   * @param maxRows
   *          the maximum number of rows to return
   * @return the result of the execute(Statement) operation, or null if there is none.
   * @throws SQLException
   *           if an error occurs while executing the query.
   */
  protected ResultSet reallyExec(String sql, Object[] params, boolean returnGeneratedKeys, int maxRows)
      throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = getConnection();
      if (returnGeneratedKeys) {
        stmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      } else {
        stmt = con.prepareStatement(sql);
      }
      stmt.setMaxRows(maxRows);
      // a value of zero means use the driver default
      int currentFetchSize = fetchSize;
      // The fetch size is capped at maxRows when a positive limit is below it, e.g. maxRows 10
      // with fetchSize 100 fetches 10; zero maxRows keeps fetchSize.
      if ((maxRows > 0) && (maxRows < currentFetchSize)) {
        currentFetchSize = maxRows;
      }
      stmt.setFetchSize(currentFetchSize);

      if (StringUtils.countOccurrencesOf(sql, "?") == (params == null ? 0 : params.length) + 1) {
        execute(stmt, params);
      } else {
        executeNoTenant(stmt, params);
      }

      if (returnGeneratedKeys) {
        rs = stmt.getGeneratedKeys();
      } else {
        rs = stmt.getResultSet();
      }
      // No result set: the connection and statement are closed here before returning.
      if (rs == null) {
        closeResources(con, stmt, rs);
        return null;
      }

      // In batch mode the connection is left out of the wrapper so closing the result set does not
      // close the shared batch connection.
      if (inBatchMode()) {
        return ResultSetWrapper.newInstance(null, stmt, rs);
      } else {
        return ResultSetWrapper.newInstance(con, stmt, rs);
      }
    } catch (SQLException e) {
      // Resources are closed only on failure; on success the returned wrapper owns them.
      closeResources(con, stmt, rs);
      throw e;
    }
  }

}
