/*
 * Sends each indexing and query call of the Jackrabbit search index to a Lucene index chosen by
 * the tenant in TenantHolder at the time of the call. The instance made through the public
 * constructor does the dispatching: doInit moves its own path to the tenant folder and registers
 * it for that tenant, and a call for any other tenant first creates a non-dispatching
 * TenantSearchIndex with copied settings. Each override finds the tenant's index, then either runs
 * the SearchIndex code on this instance or delegates to the other index. A delegated index has no
 * map, so it resolves to itself and runs the superclass code.
 */
package com.ralnoro.contentserver.core.query.lucene;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.query.InvalidQueryException;

import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.query.ExecutableQuery;
import org.apache.jackrabbit.core.query.lucene.AbstractQueryImpl;
import org.apache.jackrabbit.core.query.lucene.ConsistencyCheck;
import org.apache.jackrabbit.core.query.lucene.ExcerptProvider;
import org.apache.jackrabbit.core.query.lucene.IndexFormatVersion;
import org.apache.jackrabbit.core.query.lucene.MultiColumnQueryHits;
import org.apache.jackrabbit.core.query.lucene.MultiIndex;
import org.apache.jackrabbit.core.query.lucene.NamespaceMappings;
import org.apache.jackrabbit.core.query.lucene.Ordering;
import org.apache.jackrabbit.core.query.lucene.SearchIndex;
import org.apache.jackrabbit.core.query.lucene.SharedFieldComparatorSource;
import org.apache.jackrabbit.core.query.lucene.MultiColumnQuery;
import org.apache.jackrabbit.core.session.SessionContext;
import org.apache.jackrabbit.core.state.NodeState;
import org.apache.jackrabbit.spi.Path;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search index that keeps one Lucene index per tenant, in the configured path followed by
 * <code>-&lt;tenant id&gt;</code>. The tenant current at initialization is served by this
 * instance; every other tenant by an index of its own with the same settings, built from the
 * tenant's content when first used.
 */
public class TenantSearchIndex extends SearchIndex {
    private static Logger log = LoggerFactory.getLogger(TenantSearchIndex.class);

    /**
     * True only for the instance made by the public constructor. Tenant indexes are built with
     * false, so they neither add a second suffix to their path nor keep a map of their own.
     */
    private final boolean dispatching;
    /**
     * Maps a tenant id to its index, with this instance under the tenant current at init. It stays
     * null until doInit finishes, and getTenantIndex reads null as "serve everything here".
     * Guarded by this instance's monitor.
     */
    private Map<Integer, TenantSearchIndex> tenantIndexes;
    /**
     * The configured path without the suffix; new tenant indexes go to basePath-<id>.
     */
    private String basePath;

    public TenantSearchIndex() {
        this(true);
    }

    private TenantSearchIndex(boolean dispatching) {
        this.dispatching = dispatching;
    }

    /**
     * The path is rewritten before super.doInit so the superclass opens the tenant folder, e.g.
     * "/idx" with tenant 3 becomes "/idx-3". The map is created only after super.doInit, so calls
     * made during initialization find it null and stay on this instance.
     */
    protected void doInit() throws IOException {
        if (dispatching) {
            basePath = getPath();
            setPath(basePath + "-" + TenantHolder.get().getId());
        }
        super.doInit();
        if (dispatching) {
            tenantIndexes = new HashMap<Integer, TenantSearchIndex>();
            tenantIndexes.put(TenantHolder.get().getId(), this);
        }
    }

    /**
     * Makes sure the index of the current tenant exists, building it from the tenant's content.
     */
    public void initNewTenant() throws IOException {
        // The result is dropped; the call is made only so that a missing index gets created and
        // initialized.
        getTenantIndex();
    }

    /**
     * The index of the current tenant (this instance before and during its initialization).
     */
    private synchronized TenantSearchIndex getTenantIndex() throws IOException {
        // Null before doInit completes and always null in tenant indexes, so the call runs on this
        // instance.
        if (tenantIndexes == null) {
            return this;
        }
        TenantSearchIndex ret = tenantIndexes.get(TenantHolder.get().getId());
        if (ret == null) {
            // Created while the lock is held, so two threads asking for the same new tenant cannot
            // build two indexes on one path.
            ret = new TenantSearchIndex(false);
            // Settings and path are set before init, because they must already be in place when
            // the index is opened.
            copySettings(ret);
            ret.setPath(basePath + "-" + TenantHolder.get().getId());
            // Shares this instance's file system and query handler context.
            ret.init(fs, getContext());
            log.info("Search index of tenant " + TenantHolder.get().getId() + " at " + ret.getPath());
            // The entry is stored only after init succeeds. A failing init throws, leaves no
            // entry, and the next call tries again.
            tenantIndexes.put(TenantHolder.get().getId(), ret);
        }
        return ret;
    }

    /**
     * Used by the overrides whose signatures cannot throw IOException; the failure is wrapped in
     * an unchecked exception that keeps the cause.
     */
    private TenantSearchIndex tenantIndex() {
        try {
            return getTenantIndex();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open the search index of tenant " + TenantHolder.get().getId(), e);
        }
    }

    /**
     * Gives the index of another tenant the settings of this one (each read/write property).
     */
    private void copySettings(TenantSearchIndex target) throws IOException {
        try {
            // Introspects SearchIndex rather than the runtime class, so only the superclass's bean
            // properties are copied.
            BeanInfo info = Introspector.getBeanInfo(SearchIndex.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                // Skips properties lacking a getter or a setter, the path, which is set per
                // tenant, and textFilterClasses.
                if (pd.getReadMethod() == null || pd.getWriteMethod() == null || "path".equals(pd.getName())
                        || "textFilterClasses".equals(pd.getName())) {
                    continue;
                }
                Object value = pd.getReadMethod().invoke(this);
                // Null values are not written, so the target keeps its own default for them.
                if (value != null) {
                    pd.getWriteMethod().invoke(target, value);
                }
            }
        } catch (Exception e) {
            // Any reflection or setter failure becomes an IOException, which getTenantIndex passes
            // on before the map gets an entry.
            throw new IOException("Unable to copy the search index settings", e);
        }
    }

    /**
     * When this is true the caller must run the superclass method. Calling the override on the
     * same object would reach this check again and never end.
     */
    private boolean isOwn(SearchIndex index) {
        return index == this;
    }

    /**
     * The caller's thread must have the target tenant in TenantHolder; the node is indexed for
     * that tenant only.
     */
    public void addNode(NodeState node) throws RepositoryException, IOException {
        TenantSearchIndex index = getTenantIndex();
        if (isOwn(index)) {
            super.addNode(node);
        } else {
            index.addNode(node);
        }
    }

    public void deleteNode(NodeId id) throws IOException {
        TenantSearchIndex index = getTenantIndex();
        if (isOwn(index)) {
            super.deleteNode(id);
        } else {
            index.deleteNode(id);
        }
    }

    public void updateNodes(Iterator<NodeId> remove, Iterator<NodeState> add) throws RepositoryException, IOException {
        TenantSearchIndex index = getTenantIndex();
        if (isOwn(index)) {
            super.updateNodes(remove, add);
        } else {
            index.updateNodes(remove, add);
        }
    }

    /**
     * Uses tenantIndex because this signature allows only InvalidQueryException.
     */
    public ExecutableQuery createExecutableQuery(SessionContext sessionContext, String statement, String language)
            throws InvalidQueryException {
        TenantSearchIndex index = tenantIndex();
        return isOwn(index) ? super.createExecutableQuery(sessionContext, statement, language)
                            : index.createExecutableQuery(sessionContext, statement, language);
    }

    public Iterable<NodeId> getWeaklyReferringNodes(NodeId id) throws RepositoryException, IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index) ? super.getWeaklyReferringNodes(id) : index.getWeaklyReferringNodes(id);
    }

    /**
     * Flushes only the current tenant's index, not all of them.
     */
    public void flush() throws RepositoryException {
        TenantSearchIndex index = tenantIndex();
        if (isOwn(index)) {
            super.flush();
        } else {
            index.flush();
        }
    }

    /**
     * Closes the indexes of every tenant.
     */
    public void close() throws IOException {
        // Null when doInit never completed and in every tenant index, so those run only the
        // superclass close.
        if (tenantIndexes != null) {
            // Takes the same lock as getTenantIndex, so no index is added while the map is being
            // iterated.
            synchronized (this) {
                for (TenantSearchIndex index : tenantIndexes.values()) {
                    // This instance is skipped here and closed last by super.close.
                    if (!isOwn(index)) {
                        index.close();
                    }
                }
            }
        }
        super.close();
    }

    /**
     * Both executeQuery overloads search only the current tenant's index.
     */
    public MultiColumnQueryHits executeQuery(SessionImpl session, AbstractQueryImpl queryImpl, Query query,
                                             Path[] orderProps, boolean[] orderSpecs, String[] orderFuncs,
                                             long resultFetchHint) throws IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index)
            ? super.executeQuery(session, queryImpl, query, orderProps, orderSpecs, orderFuncs, resultFetchHint)
            : index.executeQuery(session, queryImpl, query, orderProps, orderSpecs, orderFuncs, resultFetchHint);
    }

    public MultiColumnQueryHits executeQuery(SessionImpl session, MultiColumnQuery query, Ordering[] orderings,
                                             long resultFetchHint) throws IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index) ? super.executeQuery(session, query, orderings, resultFetchHint)
                            : index.executeQuery(session, query, orderings, resultFetchHint);
    }

    public ExcerptProvider createExcerptProvider(Query query) throws IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index) ? super.createExcerptProvider(query) : index.createExcerptProvider(query);
    }

    public NamespaceMappings getNamespaceMappings() {
        TenantSearchIndex index = tenantIndex();
        return isOwn(index) ? super.getNamespaceMappings() : index.getNamespaceMappings();
    }

    public IndexReader getIndexReader() throws IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index) ? super.getIndexReader() : index.getIndexReader();
    }

    protected IndexReader getIndexReader(boolean includeSystemIndex) throws IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index) ? super.getIndexReader(includeSystemIndex) : index.getIndexReader(includeSystemIndex);
    }

    public IndexFormatVersion getIndexFormatVersion() {
        TenantSearchIndex index = tenantIndex();
        return isOwn(index) ? super.getIndexFormatVersion() : index.getIndexFormatVersion();
    }

    public ConsistencyCheck runConsistencyCheck() throws IOException {
        TenantSearchIndex index = getTenantIndex();
        return isOwn(index) ? super.runConsistencyCheck() : index.runConsistencyCheck();
    }

    /**
     * The protected accessors are routed the same way as the public ones, so code calling them on
     * the dispatcher reaches the tenant's index.
     */
    protected MultiIndex getIndex() {
        TenantSearchIndex index = tenantIndex();
        return isOwn(index) ? super.getIndex() : index.getIndex();
    }

    protected SharedFieldComparatorSource getSortComparatorSource() {
        TenantSearchIndex index = tenantIndex();
        return isOwn(index) ? super.getSortComparatorSource() : index.getSortComparatorSource();
    }
}
