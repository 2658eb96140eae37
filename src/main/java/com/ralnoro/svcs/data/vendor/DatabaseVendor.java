package com.ralnoro.svcs.data.vendor;

/**
 * The database products the data access objects know how to talk to.
 */
public enum DatabaseVendor
{
    /**
     * DatabaseVendorUtils maps unknown products to null, not to any of these.
     */
    DB2, SAS, MYSQL, HSQLDB, ORACLE, POSTGRES, TERADATA
}
