/*
 * Splits one Jackrabbit bundle persistence manager across tenants. Every public operation looks up
 * the manager registered for the tenant in TenantHolder, then either runs the inherited
 * implementation on this instance or forwards to that tenant's delegate. Delegates are created on
 * first use: they copy this instance's configuration, run init with the stored context, and then
 * take over its connection helper, blob store and tenant-scoped SQL. The overridden factory
 * methods supply the tenant-aware connection helper, name index, blob stores and SQL that this
 * instance and its delegates use. A delegate for another tenant needs init to have run on this
 * instance first, because its creation reads the stored context.
 */
package com.ralnoro.contentserver.persistence.pool;

import com.ralnoro.contentserver.db.util.TenantConnectionHelper;
import com.ralnoro.contentserver.persistence.pool.util.TenantDbNameIndex;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.sql.DataSource;

import org.apache.jackrabbit.core.cache.Cache;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.fs.local.LocalFileSystem;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.PropertyId;
import org.apache.jackrabbit.core.persistence.PMContext;
import org.apache.jackrabbit.core.persistence.check.ConsistencyCheckListener;
import org.apache.jackrabbit.core.persistence.check.ConsistencyReport;
import org.apache.jackrabbit.core.persistence.pool.BundleDbPersistenceManager;
import org.apache.jackrabbit.core.persistence.pool.DbNameIndex;
import org.apache.jackrabbit.core.persistence.util.BundleBinding;
import org.apache.jackrabbit.core.persistence.util.NodePropBundle;
import org.apache.jackrabbit.core.state.ChangeLog;
import org.apache.jackrabbit.core.state.ItemStateException;
import org.apache.jackrabbit.core.state.NoSuchItemStateException;
import org.apache.jackrabbit.core.state.NodeReferences;
import org.apache.jackrabbit.core.state.NodeState;
import org.apache.jackrabbit.core.state.PropertyState;
import org.apache.jackrabbit.core.util.StringIndex;
import org.apache.jackrabbit.core.util.db.CheckSchemaOperation;
import org.apache.jackrabbit.core.util.db.ConnectionFactory;
import org.apache.jackrabbit.core.util.db.ConnectionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle persistence manager that separates data by tenant. Every tenant gets
 * its own delegate persistence manager, configured like this instance and
 * sharing its connection helper; all SQL statements are restricted by
 * <code>TENANT_ID</code>.
 */
public class TenantBundleDbPersistenceManager extends BundleDbPersistenceManager {

	/**
	 * Used only to report a failure while creating a tenant delegate.
	 */
	private static Logger log = LoggerFactory.getLogger(TenantBundleDbPersistenceManager.class);

	/**
	 * Keyed by tenant id. The tenant current at construction maps to this instance, and every
	 * other tenant maps to a delegate made in getTenantPersistenceManager. Entries are never
	 * removed. After the constructor, the HashMap is only read or written inside that synchronized
	 * method.
	 */
	private Map<Integer, BundleDbPersistenceManager> tenantPersistMgrs = new HashMap<Integer, BundleDbPersistenceManager>();

	/**
	 * Set at the end of init and later handed to each delegate's init and to its BundleBinding. It
	 * stays null until init has run on this instance.
	 */
	private PMContext context;

	public TenantBundleDbPersistenceManager() {
		// Registers this instance for the tenant current at construction, so calls made while that
		// tenant is current fall through to the inherited code. A tenant must already be present
		// in TenantHolder here.
		tenantPersistMgrs.put(TenantHolder.get().getId(), this);
	}

	/**
	 * {@inheritDoc}
	 */
	protected ConnectionHelper createConnectionHelper(DataSource dataSrc) throws Exception {
		// The base init builds conHelper through this factory. getTenantPersistenceManager later
		// assigns the same helper to every delegate, so all tenants issue their SQL through this
		// one object.
		return new TenantConnectionHelper(dataSrc, false);
	}

	/**
	 * {@inheritDoc}
	 */
	protected DbNameIndex createDbNameIndex() throws SQLException {
		// Called by the base init for this instance and again once per delegate, so each delegate
		// gets its own index built on the shared helper and prefix.
		return new TenantDbNameIndex(conHelper, schemaObjectPrefix);
	}

	/**
	 * {@inheritDoc}
	 */
	protected CloseableBLOBStore createDBBlobStore(PMContext context) throws Exception {
		// The context is not used. The inner class reads schemaObjectPrefix from this outer
		// instance when it builds its statements.
		return new TenantDbBlobStore();
	}

	/**
	 * {@inheritDoc}
	 */
	protected CloseableBLOBStore createLocalFSBlobStore(PMContext context) throws Exception {
		// All tenants share a single blobs directory under the repository home. TenantFSBlobStore
		// keeps them apart by prefixing each id with the tenant.
		LocalFileSystem blobFS = new LocalFileSystem();
		blobFS.setRoot(new File(context.getHomeDir(), "blobs"));
		blobFS.init();
		return new TenantFSBlobStore(blobFS);
	}

	/**
	 * {@inheritDoc}
	 */
	protected CheckSchemaOperation createCheckSchemaOperation() {
		// The DDL is loaded relative to this class's package and named after the database type, so
		// a databaseType of "mysql" reads mysql.ddl next to this class.
		InputStream in = TenantBundleDbPersistenceManager.class.getResourceAsStream(databaseType + ".ddl");
		// The prefixed BUNDLE table is the one whose presence is checked, and every
		// ${schemaObjectPrefix} in the DDL text is replaced by the configured prefix before it
		// runs.
		return new CheckSchemaOperation(conHelper, in, schemaObjectPrefix + "BUNDLE")
				.addVariableReplacement("${schemaObjectPrefix}", schemaObjectPrefix);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSQLStatements() {
		// getStorageModel goes through tenant dispatch. For the constructing tenant it resolves to
		// this instance's own model and picks between a single binary NODE_ID column and split
		// numeric columns.
		if (getStorageModel() == SM_BINARY_KEYS) {
			// In every statement TENANT_ID is the last placeholder, after the data and node id
			// values. Whatever binds the parameters must append the tenant id after the values the
			// base class supplies, e.g. the insert takes data, id, tenant.
			bundleInsertSQL = "insert into " + schemaObjectPrefix + "BUNDLE (BUNDLE_DATA, NODE_ID, TENANT_ID) values (?, ?, ?)";
			bundleUpdateSQL = "update " + schemaObjectPrefix + "BUNDLE set BUNDLE_DATA = ? where NODE_ID = ? and TENANT_ID = ?";
			bundleSelectSQL = "select BUNDLE_DATA from " + schemaObjectPrefix + "BUNDLE where NODE_ID = ? and TENANT_ID = ?";
			bundleDeleteSQL = "delete from " + schemaObjectPrefix + "BUNDLE where NODE_ID = ? and TENANT_ID = ?";

			nodeReferenceInsertSQL = "insert into " + schemaObjectPrefix + "REFS (REFS_DATA, NODE_ID, TENANT_ID) values (?, ?, ?)";
			nodeReferenceUpdateSQL = "update " + schemaObjectPrefix + "REFS set REFS_DATA = ? where NODE_ID = ? and TENANT_ID = ?";
			nodeReferenceSelectSQL = "select REFS_DATA from " + schemaObjectPrefix + "REFS where NODE_ID = ? and TENANT_ID = ?";
			nodeReferenceDeleteSQL = "delete from " + schemaObjectPrefix + "REFS where NODE_ID = ? and TENANT_ID = ?";

			// The listing queries are filtered by tenant and ordered by node id, so paging from a
			// last-seen id stays in order and never crosses into another tenant's rows.
			bundleSelectAllIdsSQL = "select NODE_ID from " + schemaObjectPrefix + "BUNDLE where TENANT_ID = ? ORDER BY NODE_ID";
			bundleSelectAllIdsFromSQL = "select NODE_ID from " + schemaObjectPrefix + "BUNDLE WHERE NODE_ID > ? and TENANT_ID = ? ORDER BY NODE_ID";
		} else {
			// With split keys each id takes two placeholders, HI then LO. The insert therefore
			// takes four values in the order data, HI, LO, tenant, and the update and select
			// statements follow the same order.
			bundleInsertSQL = "insert into " + schemaObjectPrefix + "BUNDLE (BUNDLE_DATA, NODE_ID_HI, NODE_ID_LO, TENANT_ID) values (?, ?, ?, ?)";
			bundleUpdateSQL = "update " + schemaObjectPrefix + "BUNDLE set BUNDLE_DATA = ? where NODE_ID_HI = ? and NODE_ID_LO = ? and TENANT_ID = ?";
			bundleSelectSQL = "select BUNDLE_DATA from " + schemaObjectPrefix + "BUNDLE where NODE_ID_HI = ? and NODE_ID_LO = ? and TENANT_ID = ?";
			bundleDeleteSQL = "delete from " + schemaObjectPrefix + "BUNDLE where NODE_ID_HI = ? and NODE_ID_LO = ? and TENANT_ID = ?";

			nodeReferenceInsertSQL = "insert into " + schemaObjectPrefix + "REFS (REFS_DATA, NODE_ID_HI, NODE_ID_LO, TENANT_ID) values (?, ?, ?, ?)";
			nodeReferenceUpdateSQL = "update " + schemaObjectPrefix + "REFS set REFS_DATA = ? where NODE_ID_HI = ? and NODE_ID_LO = ? and TENANT_ID = ?";
			nodeReferenceSelectSQL = "select REFS_DATA from " + schemaObjectPrefix + "REFS where NODE_ID_HI = ? and NODE_ID_LO = ? and TENANT_ID = ?";
			nodeReferenceDeleteSQL = "delete from " + schemaObjectPrefix + "REFS where NODE_ID_HI = ? and NODE_ID_LO = ? and TENANT_ID = ?";

			bundleSelectAllIdsSQL = "select NODE_ID_HI, NODE_ID_LO from " + schemaObjectPrefix + "BUNDLE where TENANT_ID = ? ORDER BY NODE_ID_HI, NODE_ID_LO";
			// Takes three values in this order: the lower bound for NODE_ID_HI, a value that is
			// only tested for not being null, and the tenant id. Rows are therefore bounded by HI
			// and tenant alone.
			bundleSelectAllIdsFromSQL = "select NODE_ID_HI, NODE_ID_LO from " + schemaObjectPrefix +
					"BUNDLE WHERE (NODE_ID_HI >= ?) AND (? IS NOT NULL) and TENANT_ID = ? ORDER BY NODE_ID_HI, NODE_ID_LO";
		}
	}

	/**
	 * Created by createDBBlobStore. The DbBlobStore constructor runs first, and the statements it
	 * prepared are then replaced here by tenant-restricted ones using the outer instance's prefix.
	 */
	protected class TenantDbBlobStore extends DbBlobStore {
		public TenantDbBlobStore() throws SQLException {
			super();
			blobInsertSQL = "insert into " + schemaObjectPrefix + "BINVAL (BINVAL_DATA, BINVAL_ID, TENANT_ID) values (?, ?, ?)";
			blobUpdateSQL = "update " + schemaObjectPrefix + "BINVAL set BINVAL_DATA = ? where BINVAL_ID = ? and TENANT_ID = ?";
			blobSelectSQL = "select BINVAL_DATA from " + schemaObjectPrefix + "BINVAL where BINVAL_ID = ? and TENANT_ID = ?";
			// The existence test is also tenant-restricted, so a BINVAL_ID stored only under
			// another tenant counts as absent for the current one.
			blobSelectExistSQL = "select 1 from " + schemaObjectPrefix + "BINVAL where BINVAL_ID = ? and TENANT_ID = ?";
			blobDeleteSQL = "delete from " + schemaObjectPrefix + "BINVAL where BINVAL_ID = ? and TENANT_ID = ?";
		}
	}

	/**
	 * Wraps the local blobs file system so that each tenant's binaries sit under a directory named
	 * after its id.
	 */
	protected class TenantFSBlobStore extends FSBlobStore {
		public TenantFSBlobStore(FileSystem fs) {
			super(fs);
		}

		/**
		 * {@inheritDoc}
		 */
		public String createId(PropertyId id, int index) {
			// The tenant is read on every call, so the prefix follows the tenant current when the
			// id is made. For tenant 7 the result is "7/" followed by the base class's id, which
			// places the blob under blobs/7/.
			return TenantHolder.get().getId() + "/" + super.createId(id, index);
		}
	}

	/**
	 * Delegate factory for subclasses. Every dispatcher tests its result by type, not identity, so
	 * any TenantBundleDbPersistenceManager placed in the map is served by this instance's
	 * inherited state.
	 */
	protected BundleDbPersistenceManager createPersistenceManager() {
		return new BundleDbPersistenceManager();
	}

	/**
	 * Returns the manager for the current tenant and creates, configures and registers a delegate
	 * on first use. It is synchronized so that two threads cannot build two delegates for one
	 * tenant or corrupt the HashMap. The dispatchers that are not synchronized still pass through
	 * this lock for the lookup.
	 */
	private synchronized BundleDbPersistenceManager getTenantPersistenceManager() {
		BundleDbPersistenceManager ret = tenantPersistMgrs.get(TenantHolder.get().getId());
		// If any step below throws, the error is logged and rethrown unchecked. Nothing is cached,
		// so the next call tries again.
		if(ret == null) {
			try{
				ret = createPersistenceManager();
	
				// Configuration is read from this instance's fields at creation time and turned
				// into strings for the string setters, e.g. a minBlobSize of 4096 becomes "4096".
				// Later changes to this instance do not reach a delegate that already exists.
				ret.setBlockOnConnectionLoss(""+blockOnConnectionLoss);
				ret.setConsistencyCheck(""+consistencyCheck);
				// This must call super rather than the overridden getter. The overridden getter
				// would look up the current tenant again, find no entry yet because the put
				// happens at the end, and recurse without end.
				ret.setBundleCacheSize(super.getBundleCacheSize());
				ret.setConsistencyFix(""+consistencyFix);
				ret.setMinBlobSize(""+minBlobSize);
				ret.setDriver(driver);
				ret.setUrl(url);
				ret.setUser(user);
				ret.setPassword(password);
				ret.setDatabaseType(databaseType);
				ret.setSchemaObjectPrefix(schemaObjectPrefix);
	
				ret.setErrorHandling(errorHandling.toString());
				ret.setSchemaCheckEnabled(schemaCheckEnabled);
				ret.setConnectionFactory(connectionFactory);
				ret.setExternalBLOBs(externalBLOBs);
				// init runs before the binding, name index, helper and SQL are assigned, so those
				// assignments replace whatever the delegate's own init set up. A null context
				// makes the context calls below throw, which ends in the IllegalStateException.
				ret.init(context);
	
				// A separate index per delegate, created through the tenant-aware
				// createDbNameIndex on this instance's helper.
				StringIndex nameIndex = createDbNameIndex();
				// The delegate shares this instance's blob store and data store, so binaries go
				// through the tenant-restricted blob SQL or tenant path prefixes. The namespace
				// registry is cast to StringIndex and serves as the namespace index.
				ret.setBinding(new BundleBinding(
					errorHandling,
	                blobStore,
	                (StringIndex) context.getNamespaceRegistry(),
	                nameIndex,
	                context.getDataStore()));
				ret.setNameIndex(nameIndex);
	
				// Sharing conHelper and the tenant SQL is what scopes the delegate's queries by
				// TENANT_ID; a delegate without them would run the base class's statements.
				ret.conHelper = conHelper;
				ret.bundleInsertSQL = bundleInsertSQL;
				ret.bundleUpdateSQL = bundleUpdateSQL;
				ret.bundleSelectSQL = bundleSelectSQL;
				ret.bundleDeleteSQL = bundleDeleteSQL;
	
				ret.bundleSelectAllIdsFromSQL = bundleSelectAllIdsFromSQL;
				ret.bundleSelectAllIdsSQL = bundleSelectAllIdsSQL;
				ret.nodeReferenceInsertSQL = nodeReferenceInsertSQL;
				ret.nodeReferenceUpdateSQL = nodeReferenceUpdateSQL;
				ret.nodeReferenceSelectSQL = nodeReferenceSelectSQL;
				ret.nodeReferenceDeleteSQL = nodeReferenceDeleteSQL;
	
				// Registered only after every step has succeeded, so a delegate that is partly
				// configured is never returned.
				tenantPersistMgrs.put(TenantHolder.get().getId(), ret);
			} catch(Exception e) {
				log.error("Error creating new tenant persistence manager", e);
				throw new IllegalStateException("Error creating new tenant persistence manager", e);
			}
		}
		// Only reached with a fully configured manager; see above.
		return ret;
	}

    /**
     * Close this <code>PersistenceManager</code>. Database resources are freed
     * and the persistence manager can not be used afterwards.
     */
	public synchronized void close() throws Exception {
		// Closes only the current tenant's manager. Delegates of other tenants, and this instance
		// when another tenant is current, remain open.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.close();
		} else {
			persistMgr.close();
		}
	}

	public Object[] createParams(NodeId id, Object p, boolean before) {
		// Not synchronized, unlike store and destroy, so only the lookup itself holds the lock.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.createParams(id, p, before);
		}

		return persistMgr.createParams(id, p, before);
	}

	public synchronized void destroy(NodeReferences refs) throws ItemStateException {
		// Deletes the references record of the current tenant only, because every reference
		// statement carries the tenant id.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.destroy(refs);
		} else {
			persistMgr.destroy(refs);
		}
	}

	public synchronized void destroyBundle(NodePropBundle bundle) throws ItemStateException {
		// Synchronized on this instance, so bundle writes for all tenants are serialized even
		// though each tenant has its own manager.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.destroyBundle(bundle);
		} else {
			persistMgr.destroyBundle(bundle);
		}
	}

	public synchronized boolean existsReferencesTo(NodeId targetId) throws ItemStateException {
		// Answered from the current tenant's REFS rows, so references held by other tenants are
		// not seen.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.existsReferencesTo(targetId);
		}

		return persistMgr.existsReferencesTo(targetId);
	}

	public synchronized List<NodeId> getAllNodeIds(NodeId bigger, int maxCount) throws ItemStateException, RepositoryException {
		// Paging stays within the current tenant because both listing statements filter by
		// TENANT_ID, and maxCount applies to that tenant's ids alone.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getAllNodeIds(bigger, maxCount);
		}

		return persistMgr.getAllNodeIds(bigger, maxCount);
	}

	public String getBlockOnConnectionLoss() {
		// The getters report the current tenant's value. For a delegate that value is the copy
		// taken when the delegate was created.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getBlockOnConnectionLoss();
		}

		return persistMgr.getBlockOnConnectionLoss();
	}

	public String getConsistencyCheck() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getConsistencyCheck();
		}

		return persistMgr.getConsistencyCheck();
	}

	public String getConsistencyFix() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getConsistencyFix();
		}

		return persistMgr.getConsistencyFix();
	}

	public String getDatabaseType() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getDatabaseType();
		}

		return persistMgr.getDatabaseType();
	}

	public String getDataSourceName() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getDataSourceName();
		}

		return persistMgr.getDataSourceName();
	}

	public String getDriver() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getDriver();
		}

		return persistMgr.getDriver();
	}

	public String getErrorHandling() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getErrorHandling();
		}

		return persistMgr.getErrorHandling();
	}

	public String getMinBlobSize() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getMinBlobSize();
		}

		return persistMgr.getMinBlobSize();
	}

	public StringIndex getNameIndex() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getNameIndex();
		}

		return persistMgr.getNameIndex();
	}

	public String getPassword() {
		// Like every dispatcher, this getter can create and initialise a delegate as a side effect
		// of the lookup, with the database work that its init brings.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getPassword();
		}

		return persistMgr.getPassword();
	}

	public String getSchema() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getSchema();
		}

		return persistMgr.getSchema();
	}

	public String getSchemaObjectPrefix() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getSchemaObjectPrefix();
		}

		return persistMgr.getSchemaObjectPrefix();
	}

	public int getStorageModel() {
		// Also reached from buildSQLStatements, which chooses the statement shapes from this
		// value.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getStorageModel();
		}

		return persistMgr.getStorageModel();
	}

	public String getUrl() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getUrl();
		}

		return persistMgr.getUrl();
	}

	public String getUser() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getUser();
		}

		return persistMgr.getUser();
	}

	public void init(PMContext context) throws Exception {
		// The lookup runs before context is stored, so it has to resolve to this instance. That
		// happens when the current tenant is the constructing one; otherwise the delegate is built
		// while context is still null.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.init(context);
		} else {
			persistMgr.init(context);
		}
		// Stored last. Delegates created from now on receive this context in their init and
		// binding.
		this.context = context;
	}

	public boolean isExternalBLOBs() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.isExternalBLOBs();
		}

		return persistMgr.isExternalBLOBs();
	}

	public NodePropBundle loadBundle(NodeId id) throws ItemStateException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.loadBundle(id);
		}

		return persistMgr.loadBundle(id);
	}

	public synchronized NodeReferences loadReferencesTo(NodeId targetId) throws NoSuchItemStateException, ItemStateException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.loadReferencesTo(targetId);
		}

		return persistMgr.loadReferencesTo(targetId);
	}

	public NodePropBundle readBundle(NodeId id, ResultSet rs, int column) throws SQLException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.readBundle(id, rs, column);
		}

		return persistMgr.readBundle(id, rs, column);
	}

	public void setBlockOnConnectionLoss(String block) {
		// The setters change only the current tenant's manager. A value set on this instance
		// reaches only delegates created afterwards, because creation copies the fields once.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setBlockOnConnectionLoss(block);
		} else {
			persistMgr.setBlockOnConnectionLoss(block);
		}
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		// The factory given here is copied into delegates at creation, together with the other
		// connection settings.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setConnectionFactory(connectionFactory);
		} else {
			persistMgr.setConnectionFactory(connectionFactory);
		}
	}

	public void setConsistencyCheck(String consistencyCheck) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setConsistencyCheck(consistencyCheck);
		} else {
			persistMgr.setConsistencyCheck(consistencyCheck);
		}
	}

	public void setConsistencyFix(String consistencyFix) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setConsistencyFix(consistencyFix);
		} else {
			persistMgr.setConsistencyFix(consistencyFix);
		}
	}

	public void setDatabaseType(String databaseType) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setDatabaseType(databaseType);
		} else {
			persistMgr.setDatabaseType(databaseType);
		}
	}

	public void setDataSourceName(String dataSourceName) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setDataSourceName(dataSourceName);
		} else {
			persistMgr.setDataSourceName(dataSourceName);
		}
	}

	public void setDriver(String driver) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setDriver(driver);
		} else {
			persistMgr.setDriver(driver);
		}
	}

	public void setErrorHandling(String errorHandling) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setErrorHandling(errorHandling);
		} else {
			persistMgr.setErrorHandling(errorHandling);
		}
	}

	public void setExternalBLOBs(boolean externalBLOBs) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setExternalBLOBs(externalBLOBs);
		} else {
			persistMgr.setExternalBLOBs(externalBLOBs);
		}
	}

	public void setMinBlobSize(String minBlobSize) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setMinBlobSize(minBlobSize);
		} else {
			persistMgr.setMinBlobSize(minBlobSize);
		}
	}

	public void setPassword(String password) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setPassword(password);
		} else {
			persistMgr.setPassword(password);
		}
	}

	/**
	 * The older name of setDatabaseType, as in Jackrabbit: the schema is the database type.
	 */
	public void setSchema(String databaseType) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setSchema(databaseType);
		} else {
			persistMgr.setSchema(databaseType);
		}
	}

	public void setSchemaObjectPrefix(String schemaObjectPrefix) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setSchemaObjectPrefix(schemaObjectPrefix);
		} else {
			persistMgr.setSchemaObjectPrefix(schemaObjectPrefix);
		}
	}

	public void setUrl(String url) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setUrl(url);
		} else {
			persistMgr.setUrl(url);
		}
	}

	public void setUser(String user) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setUser(user);
		} else {
			persistMgr.setUser(user);
		}
	}

	public synchronized void store(ChangeLog changeLog) throws ItemStateException {
		// Writes the change log through the current tenant's manager and therefore its bundle
		// cache and tenant-scoped SQL. It is synchronized with the other writes on this instance.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.store(changeLog);
		} else {
			persistMgr.store(changeLog);
		}
	}

	public synchronized void store(NodeReferences refs) throws ItemStateException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.store(refs);
		} else {
			persistMgr.store(refs);
		}
	}

	public synchronized void storeBundle(NodePropBundle bundle) throws ItemStateException {
		// A delegate writes with the SQL strings copied from this instance, so its rows carry the
		// tenant column like this instance's own rows.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.storeBundle(bundle);
		} else {
			persistMgr.storeBundle(bundle);
		}
	}

	public String toString() {
		// Even toString performs the tenant lookup, so it can trigger creation of a delegate.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.toString();
		}

		return persistMgr.toString();
	}

	public boolean useDbBlobStore() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.useDbBlobStore();
		}

		return persistMgr.useDbBlobStore();
	}

	public boolean useLocalFsBlobStore() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.useLocalFsBlobStore();
		}

		return persistMgr.useLocalFsBlobStore();
	}

	public NodeState createNew(NodeId id) {
		// New states come from the current tenant's manager, so later loads and stores for them
		// resolve against the same tenant.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.createNew(id);
		}

		return persistMgr.createNew(id);
	}

	public PropertyState createNew(PropertyId id) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.createNew(id);
		}

		return persistMgr.createNew(id);
	}

	public void evictBundle(NodeId id) {
		// Evicts from the current tenant's cache only. Each delegate keeps its own bundle cache,
		// sized when the delegate was created.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.evictBundle(id);
		} else {
			persistMgr.evictBundle(id);
		}
	}

	public boolean exists(NodeId id) throws ItemStateException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.exists(id);
		}

		return persistMgr.exists(id);
	}

	public boolean exists(PropertyId id) throws ItemStateException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.exists(id);
		}

		return persistMgr.exists(id);
	}

	public String getBundleCacheSize() {
		// The dispatching getter that creation avoids by calling super directly.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getBundleCacheSize();
		}

		return persistMgr.getBundleCacheSize();
	}

	public StringIndex getNsIndex() {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.getNsIndex();
		}

		return persistMgr.getNsIndex();
	}

	public NodeState load(NodeId id) throws NoSuchItemStateException, ItemStateException {
		// The load misses when the id exists only under another tenant, since the select
		// statements match TENANT_ID as well as the node id.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.load(id);
		}

		return persistMgr.load(id);
	}

	public PropertyState load(PropertyId id) throws NoSuchItemStateException, ItemStateException {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.load(id);
		}

		return persistMgr.load(id);
	}

	public synchronized void onExternalUpdate(ChangeLog changes) {
		// Applied only to the manager of the tenant current during the callback. Caches of other
		// tenants' managers are not told of the change.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.onExternalUpdate(changes);
		} else {
			persistMgr.onExternalUpdate(changes);
		}
	}

	public void setBundleCacheSize(String bundleCacheSize) {
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.setBundleCacheSize(bundleCacheSize);
		} else {
			persistMgr.setBundleCacheSize(bundleCacheSize);
		}
	}

	public void disposeCache(Cache cache) {}

	public void checkConsistency(String[] uuids, boolean recursive, boolean fix) {
		// The check covers only the current tenant's bundles, because the listing and load
		// statements filter by tenant.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.checkConsistency(uuids, recursive, fix);
		} else {
			persistMgr.checkConsistency(uuids, recursive, fix);
		}
	}

	public void cacheAccessed(long accessCount) {
		// Cache statistics are reported to the current tenant's manager only.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			super.cacheAccessed(accessCount);
		} else {
			persistMgr.cacheAccessed(accessCount);
		}
	}

	/**
	 * @deprecated Use {@link #check(String[], boolean, boolean, String, ConsistencyCheckListener)} instead
	 */
	@Deprecated
	public ConsistencyReport check(String[] uuids, boolean recursive, boolean fix, String lostNFoundId)
	throws RepositoryException {
		// Forwards with no listener, so progress is not reported to anyone.
		return check(uuids, recursive, fix, lostNFoundId, null);
	}

	public ConsistencyReport check(String[] uuids, boolean recursive, boolean fix,
			String lostNFoundId, ConsistencyCheckListener listener) throws RepositoryException {
		// The consistency report, and any repairs when the flag is set, cover only the current
		// tenant.
		BundleDbPersistenceManager persistMgr = getTenantPersistenceManager();

		if(persistMgr instanceof TenantBundleDbPersistenceManager) {
			return super.check(uuids, recursive, fix, lostNFoundId, listener);
		}

		return persistMgr.check(uuids, recursive, fix, lostNFoundId, listener);
	}
}
