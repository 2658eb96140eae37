/*
 * Runs Jackrabbit's database journal with each tenant kept apart: every journal and revision
 * statement is filtered by TENANT_ID, and the current tenant comes from TenantHolder. Locking
 * first makes sure the tenant has a GLOBAL_REVISION row. Syncing walks every tenant that has such
 * a row, switching TenantHolder to each in turn. The local revision is kept per tenant by an inner
 * class that caches rows of LOCAL_REVISIONS. All database access goes through the connection
 * helper stored when the superclass asks for one.
 */
package com.ralnoro.contentserver.core.journal;

import com.ralnoro.contentserver.db.util.TenantConnectionHelper;
import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.jackrabbit.core.journal.DatabaseJournal;
import org.apache.jackrabbit.core.journal.InstanceRevision;
import org.apache.jackrabbit.core.journal.JournalException;
import org.apache.jackrabbit.core.util.db.DbUtility;
import org.apache.jackrabbit.core.util.db.CheckSchemaOperation;
import org.apache.jackrabbit.core.util.db.ConnectionHelper;

/**
 * This is a Jackrabbit DatabaseJournal that is multi-tenant aware
 */
public class TenantDatabaseJournal extends DatabaseJournal {

    /**
     * Set by createConnectionHelper and used by the schema check, the lock, the sync and the
     * revision store; it must be set before any of them runs.
     */
    private ConnectionHelper tenantConHelper;

    /**
     * The local revision of this cluster node, one per tenant.
     */
    private final InstanceRevision tenantRevision = new TenantInstanceRevision();

    /**
     * Creates a connection helper for the specified data source.
     */
	@Override
    protected ConnectionHelper createConnectionHelper(DataSource dataSrc) throws Exception {
        // The helper is kept as well as returned, so the overridden methods below can run their
        // own tenant statements through it.
        return tenantConHelper = new TenantConnectionHelper(dataSrc, false);
    }

    /**
    * Database-specific SQL statements.
    */
    @Override
    protected void buildSQLStatements() {
        // Each statement matches the superclass's purpose but adds TENANT_ID, so, for example,
        // cleaning below revision 50 deletes only the current tenant's journal rows with
        // REVISION_ID under 50 and leaves other tenants' rows alone.
        selectRevisionsStmtSQL =
                "select REVISION_ID, JOURNAL_ID, PRODUCER_ID, REVISION_DATA from " + schemaObjectPrefix
                + "JOURNAL where REVISION_ID > ? and TENANT_ID = ? order by REVISION_ID";
        updateGlobalStmtSQL = "update " + schemaObjectPrefix + "GLOBAL_REVISION set REVISION_ID = REVISION_ID + 1 where TENANT_ID = ?";
        selectGlobalStmtSQL = 
                "select REVISION_ID from " + schemaObjectPrefix + "GLOBAL_REVISION where TENANT_ID = ?";
        insertRevisionStmtSQL =
                "insert into " + schemaObjectPrefix
                + "JOURNAL (REVISION_ID, JOURNAL_ID, PRODUCER_ID, REVISION_DATA, TENANT_ID) values (?,?,?,?,?)";
        selectMinLocalRevisionStmtSQL = 
                "select MIN(REVISION_ID) from " + schemaObjectPrefix + "LOCAL_REVISIONS where TENANT_ID = ?";      
        cleanRevisionStmtSQL = 
                "delete from " + schemaObjectPrefix + "JOURNAL where REVISION_ID < ? and TENANT_ID = ?";
        getLocalRevisionStmtSQL =
                "select REVISION_ID from " + schemaObjectPrefix + "LOCAL_REVISIONS where JOURNAL_ID = ? and TENANT_ID = ?";
        insertLocalRevisionStmtSQL = 
                "insert into " + schemaObjectPrefix + "LOCAL_REVISIONS (REVISION_ID, JOURNAL_ID, TENANT_ID) values (?,?,?)";
        updateLocalRevisionStmtSQL =
                "update " + schemaObjectPrefix + "LOCAL_REVISIONS set REVISION_ID = ? where JOURNAL_ID = ? and TENANT_ID = ?";
    }

    /**
     * The journal tables with TENANT_ID, from "<databaseType>.ddl" beside this class.
     */
    @Override
    protected CheckSchemaOperation createCheckSchemaOperation() {
        // The DDL is read from a resource beside this class named after the database type, with
        // the schema prefix substituted, and the check is keyed on the prefixed JOURNAL table.
        return new CheckSchemaOperation(tenantConHelper, TenantDatabaseJournal.class.getResourceAsStream(getDatabaseType() + ".ddl"),
                schemaObjectPrefix + "JOURNAL").addVariableReplacement(
                CheckSchemaOperation.SCHEMA_OBJECT_PREFIX_VARIABLE, schemaObjectPrefix);
    }

    /**
     * A tenant's first lock adds its GLOBAL_REVISION row.
     */
    @Override
    protected void doLock() throws JournalException {
        Integer tenantId = TenantHolder.get().getId();
        try {
            // The row starts at revision 0 and is inserted only when the tenant has none. Without
            // it, the update that raises REVISION_ID by one for this tenant would match no row.
            tenantConHelper.exec("insert into " + schemaObjectPrefix + "GLOBAL_REVISION (REVISION_ID, TENANT_ID) select 0, ? where not exists (select 1 from "
                    + schemaObjectPrefix + "GLOBAL_REVISION where TENANT_ID = ?)", tenantId, tenantId);
        } catch (SQLException e) {
            throw new JournalException("Unable to add the global revision of tenant " + tenantId, e);
        }
        // The row is added before the superclass lock, so the lock always finds the tenant's
        // counter.
        super.doLock();
    }

    /**
     * The local revision of the current tenant.
     */
    @Override
    public InstanceRevision getInstanceRevision() throws JournalException {
        // One object serves all tenants; it picks the tenant from TenantHolder on each call.
        return tenantRevision;
    }

    /**
     * Brings this cluster node up to date with the changes of every tenant that has a revision.
     */
    @Override
    public void sync(boolean startup) throws JournalException {
        List<Integer> tenants = new ArrayList<Integer>();
        ResultSet rs = null;
        try {
            // The tenant list is read fully and the result set closed before any sync starts, so
            // no cursor stays open while the superclass runs its own queries.
            rs = tenantConHelper.exec("select TENANT_ID from " + schemaObjectPrefix + "GLOBAL_REVISION", null, false, 0);
            while (rs.next()) {
                tenants.add(rs.getInt(1));
            }
        } catch (SQLException e) {
            throw new JournalException("Unable to read the tenants of the journal", e);
        } finally {
            DbUtility.close(rs);
        }
        TenantIdentifier current = TenantHolder.get();
        try {
            // Each tenant is made current in turn, with the current tenant's name carried over, so
            // the superclass reads and applies only that tenant's journal rows. With no
            // GLOBAL_REVISION rows, nothing is synced.
            for (Integer tenant : tenants) {
                TenantHolder.set(new TenantIdentifier(tenant, current.getName()));
                super.sync(startup);
            }
        } finally {
            // The caller's tenant is restored even if a tenant's sync throws.
            TenantHolder.set(current);
        }
    }

    /**
     * Keeps the local revision of each tenant in LOCAL_REVISIONS (one row per journal id and
     * tenant); a tenant new to this cluster node starts at 0, so it reads the whole journal.
     */
    private class TenantInstanceRevision implements InstanceRevision {
        /**
         * Cache of local revisions keyed by tenant id; it is filled from the database on first use
         * and is guarded by the synchronized methods.
         */
        private final Map<Integer, Long> revisions = new HashMap<Integer, Long>();

        public synchronized long get() throws JournalException {
            Integer tenant = TenantHolder.get().getId();
            Long revision = revisions.get(tenant);
            // On a cache miss the stored revision is read; if this journal id has no row, one is
            // inserted at 0. For example, a tenant first seen here reads from revision 0 onward.
            if (revision == null) {
                ResultSet rs = null;
                try {
                    rs = tenantConHelper.exec(getLocalRevisionStmtSQL, new Object[] {getId()}, false, 0);
                    if (rs.next()) {
                        revision = rs.getLong(1);
                    } else {
                        revision = 0L;
                        tenantConHelper.exec(insertLocalRevisionStmtSQL, revision, getId());
                    }
                } catch (SQLException e) {
                    throw new JournalException("Unable to read the local revision of tenant " + tenant, e);
                } finally {
                    DbUtility.close(rs);
                }
                revisions.put(tenant, revision);
            }
            return revision;
        }

        public synchronized void set(long localRevision) throws JournalException {
            get();
            try {
                tenantConHelper.exec(updateLocalRevisionStmtSQL, localRevision, getId());
            } catch (SQLException e) {
                throw new JournalException("Unable to update the local revision", e);
            }
            // The cache is updated only after the database write succeeds, so a failed write
            // leaves the old value in place.
            revisions.put(TenantHolder.get().getId(), localRevision);
        }

        /**
         * Holds no resources of its own; the connection helper belongs to the journal.
         */
        public void close() {
        }
    }
}
