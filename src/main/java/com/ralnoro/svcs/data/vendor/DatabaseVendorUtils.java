/*
 * Static helpers that map a data source, or a JDBC product name, to a DatabaseVendor constant; the
 * private constructor keeps the class from being instantiated.
 */
package com.ralnoro.svcs.data.vendor;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Tells which database product stands behind a data source.
 */
public final class DatabaseVendorUtils
{
    private DatabaseVendorUtils()
    {
    }

    public static DatabaseVendor getVendor(DataSource dataSource) throws SQLException
    {
        // A connection is opened only to read its metadata; the finally block closes it even when
        // the lookup throws.
        Connection connection = dataSource.getConnection();
        try
        {
            return getVendor(connection.getMetaData().getDatabaseProductName());
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Maps a JDBC product name to a vendor; null when the product is not one of them.
     */
    public static DatabaseVendor getVendor(String productName)
    {
        // Upper-casing makes every test case-insensitive; a null product name throws
        // NullPointerException here.
        String name = productName.toUpperCase();
        if (name.startsWith("DB2"))
            return DatabaseVendor.DB2;
        // The tests run in this order and the first match wins. DB2, HSQL, ORACLE, TERADATA and
        // SAS must start the name, while POSTGRES, MYSQL and MARIADB may appear anywhere in it, so
        // "MariaDB" maps to MYSQL and "PostgreSQL" to POSTGRES.
        if (name.contains("POSTGRES"))
            return DatabaseVendor.POSTGRES;
        if (name.contains("MYSQL") || name.contains("MARIADB"))
            return DatabaseVendor.MYSQL;
        if (name.startsWith("HSQL"))
            return DatabaseVendor.HSQLDB;
        if (name.startsWith("ORACLE"))
            return DatabaseVendor.ORACLE;
        if (name.startsWith("TERADATA"))
            return DatabaseVendor.TERADATA;
        if (name.startsWith("SAS"))
            return DatabaseVendor.SAS;
        // An unknown product yields null rather than an exception, so callers must handle a null
        // vendor.
        return null;
    }
}
