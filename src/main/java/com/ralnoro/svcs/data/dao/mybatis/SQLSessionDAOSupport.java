package com.ralnoro.svcs.data.dao.mybatis;

import java.sql.SQLException;

import org.mybatis.spring.support.SqlSessionDaoSupport;

import com.ralnoro.svcs.data.vendor.DatabaseVendor;
import com.ralnoro.svcs.data.vendor.DatabaseVendorUtils;

/**
 * MyBatis DAO support that also knows the database product behind the session,
 * so that subclasses can pick vendor-specific statements.
 */
public abstract class SQLSessionDAOSupport extends SqlSessionDaoSupport
{
    private DatabaseVendor databaseVendor;

    public DatabaseVendor getDatabaseVendor()
    {
        // The vendor is resolved on first use and cached. A null result for an unknown product is
        // not cached, so each later call opens a connection again.
        if (databaseVendor == null)
        {
            try
            {
                databaseVendor = DatabaseVendorUtils.getVendor(
                        getSqlSession().getConfiguration().getEnvironment().getDataSource());
            }
            catch (SQLException e)
            {
                // Wrapped unchecked so the getter declares no SQLException.
                throw new IllegalStateException(e);
            }
        }
        return databaseVendor;
    }
}
