/*
 * Checks how TenantConnectionHelper fills in the current tenant from TenantHolder when a statement
 * has placeholders. Each test gets its own PostgreSQL database with a random name, created over a
 * plain connection and reached through a BasicDataSource. @After clears the tenant, closes the
 * pool and drops the database. The test inserts rows under tenants 3 and 4, then counts them. This
 * shows that a statement with one placeholder more than its arguments gets the tenant id in the
 * last one, and one with as many arguments as placeholders runs as given.
 */
package com.ralnoro.contentserver.db.util;

import static org.junit.Assert.assertEquals;

import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TenantConnectionHelperTest {
    /**
     * Twelve hex characters from a random UUID make the name unique per test instance and let it
     * stand unquoted in create and drop statements.
     */
    private final String database = "cs_helper_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private BasicDataSource dataSource;

    /**
     * Runs database-level statements over a connection to the postgres database, because a
     * database cannot be dropped while a connection to it is open.
     */
    private static void exec(String sql) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
        try {
            Statement stmt = con.createStatement();
            stmt.execute(sql);
            stmt.close();
        } finally {
            con.close();
        }
    }

    @Before
    public void createDatabase() throws Exception {
        exec("create database " + database);
        dataSource = new BasicDataSource();
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/" + database);
        dataSource.setUsername("postgres");
    }

    @After
    public void dropDatabase() throws Exception {
        TenantHolder.clear();
        dataSource.close();
        // The force option ends any connection still open to the database so the drop can go
        // through.
        exec("drop database if exists " + database + " with (force)");
    }

    /**
     * Reads the single row of a count query; the extra arguments false and 0 are passed through to
     * exec unchanged.
     */
    private int count(TenantConnectionHelper helper, String sql, Object... params) throws Exception {
        ResultSet rs = helper.exec(sql, params, false, 0);
        try {
            rs.next();
            return rs.getInt(1);
        } finally {
            rs.close();
        }
    }

    @Test
    public void theCurrentTenantIsBoundToTheOnePlaceholderLeft() throws Exception {
        TenantConnectionHelper helper = new TenantConnectionHelper(dataSource, false);
        helper.exec("create table NAMES (NAME varchar(20), TENANT_ID integer)");
        TenantHolder.set(new TenantIdentifier(3, "Server"));
        // Two placeholders and one argument, so the current tenant 3 fills TENANT_ID; the rows
        // stored are (a,3), (b,3), then (a,4) and (c,3).
        helper.exec("insert into NAMES (NAME, TENANT_ID) values (?, ?)", "a");
        helper.exec("insert into NAMES (NAME, TENANT_ID) values (?, ?)", "b");
        TenantHolder.set(new TenantIdentifier(4, "Server"));
        helper.exec("insert into NAMES (NAME, TENANT_ID) values (?, ?)", "a");
        // as many parameters as placeholders: no tenant is added
        helper.exec("insert into NAMES (NAME, TENANT_ID) values (?, ?)", "c", 3);

        // Tenant 4 has one row, (a,4); under tenant 3 the same query counts (a,3), (b,3) and
        // (c,3).
        assertEquals(1, count(helper, "select count(*) from NAMES where TENANT_ID = ?"));
        TenantHolder.set(new TenantIdentifier(3, "Server"));
        assertEquals(3, count(helper, "select count(*) from NAMES where TENANT_ID = ?"));
        assertEquals(1, count(helper, "select count(*) from NAMES where NAME = ? and TENANT_ID = ?", "a"));
        // With no placeholders no tenant is bound, so the query counts all four rows.
        assertEquals(4, count(helper, "select count(*) from NAMES"));
    }
}
