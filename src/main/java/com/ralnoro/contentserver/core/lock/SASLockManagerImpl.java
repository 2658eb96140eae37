/*
 * Routes every lock operation to the lock manager of the tenant that TenantHolder reports as
 * current. The superclass part of this object serves the tenant current at construction, and other
 * tenants get plain LockManagerImpl instances, created on first use and cached by tenant id. Each
 * override obtains that manager through getTenantLockManager, or through tenantLockManager for
 * methods without checked exceptions, and calls either the superclass implementation or the cached
 * manager. The event channel is remembered so that managers created later receive it, and close
 * shuts them all down.
 */
package com.ralnoro.contentserver.core.lock;

import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.contentserver.db.util.TenantUtils;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockException;

import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.cluster.LockEventChannel;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.lock.LockInfo;
import org.apache.jackrabbit.core.lock.LockManagerImpl;
import org.apache.jackrabbit.spi.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock manager of a workspace that keeps each tenant's locks apart: every tenant has a lock
 * manager of its own, bound to the tenant's system session and keeping its open-scoped locks in
 * the tenant's folder (<code>/tenants/&lt;tenant id&gt;</code>) of the workspace file system. The
 * tenant current at construction is served by this instance.
 */
public class SASLockManagerImpl extends LockManagerImpl {
    private static Logger log = LoggerFactory.getLogger(SASLockManagerImpl.class);

    /**
     * Maps a tenant id to its lock manager, with the construction tenant mapped to this. It is
     * assigned only after super returns, so it is null while the superclass constructor runs.
     */
    private Map<Integer, LockManagerImpl> tenantLockMgrs;
    private final SessionImpl session;
    private final FileSystem fs;
    private final ScheduledExecutorService executor;
    /**
     * The last channel given to setEventChannel; it is applied to each tenant manager created
     * after it was set.
     */
    private LockEventChannel eventChannel;

    public SASLockManagerImpl(SessionImpl session, FileSystem fs, ScheduledExecutorService executor)
            throws RepositoryException {
        // The file system handed to the superclass is derived while the construction tenant is
        // current, so this instance's own locks are kept apart from other tenants' locks.
        super(session, TenantUtils.tenantFileSystem(fs), executor);
        this.session = session;
        this.fs = fs;
        this.executor = executor;
        this.tenantLockMgrs = new HashMap<Integer, LockManagerImpl>();
        // Registers this instance under the construction tenant, so that tenant never gets a
        // second manager.
        this.tenantLockMgrs.put(TenantHolder.get().getId(), this);
    }


    /**
     * The lock manager of the current tenant (this instance while it is being built).
     */
    public synchronized LockManagerImpl getTenantLockManager() throws RepositoryException {
        // This is true only during the superclass constructor, when any overridden method it calls
        // then works on this instance.
        if (tenantLockMgrs == null) {
            return this;
        }
        LockManagerImpl ret = tenantLockMgrs.get(TenantHolder.get().getId());
        if (ret == null) {
            // The new manager is bound to the system session the repository returns for this
            // workspace, looked up while the new tenant is current, rather than to the session
            // this instance was built with; this requires the repository to be a
            // TenantRepositoryImpl.
            SessionImpl systemSession = ((TenantRepositoryImpl) session.getRepository())
                .getSystemSession(session.getWorkspace().getName());
            // As in the constructor, the file system is derived while the new tenant is current,
            // so each tenant's locks are stored separately.
            ret = new LockManagerImpl(systemSession, TenantUtils.tenantFileSystem(fs), executor);
            if (eventChannel != null) {
                ret.setEventChannel(eventChannel);
            }
            // Cached under the tenant id so later calls for the same tenant reuse it; because the
            // method is synchronized, two threads cannot create two managers for one tenant.
            tenantLockMgrs.put(TenantHolder.get().getId(), ret);
        }
        return ret;
    }

    /**
     * Serves the overrides whose signatures allow no RepositoryException: a failure to create the
     * manager is logged and rethrown as IllegalStateException.
     */
    private LockManagerImpl tenantLockManager() {
        try {
            return getTenantLockManager();
        } catch (RepositoryException e) {
            log.error("Unable to create the lock manager of tenant " + TenantHolder.get().getId(), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * An identity check, because this instance's own manager must be reached through super;
     * calling the public method on this would dispatch back here.
     */
    private boolean isOwn(LockManagerImpl mgr) {
        return mgr == this;
    }

    /**
     * Closes the lock managers of every tenant.
     */
    public synchronized void close() {
        // Other tenants' managers are closed first; this instance is skipped in the loop and
        // closed by super.close().
        for (LockManagerImpl mgr : tenantLockMgrs.values()) {
            if (!isOwn(mgr)) {
                mgr.close();
            }
        }
        super.close();
    }

    public void copyOpenScopedLocksFrom(LockManagerImpl source) {
        LockManagerImpl mgr = tenantLockManager();
        if (isOwn(mgr)) {
            super.copyOpenScopedLocksFrom(source);
        } else {
            mgr.copyOpenScopedLocksFrom(source);
        }
    }

    public LockInfo getLockInfo(NodeId id) throws RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.getLockInfo(id) : mgr.getLockInfo(id);
    }

    public Lock lock(NodeImpl node, boolean isDeep, boolean isSessionScoped)
            throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.lock(node, isDeep, isSessionScoped) : mgr.lock(node, isDeep, isSessionScoped);
    }

    public Lock lock(NodeImpl node, boolean isDeep, boolean isSessionScoped, long timoutHint, String ownerInfo)
            throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.lock(node, isDeep, isSessionScoped, timoutHint, ownerInfo)
                          : mgr.lock(node, isDeep, isSessionScoped, timoutHint, ownerInfo);
    }

    public Lock getLock(NodeImpl node) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.getLock(node) : mgr.getLock(node);
    }

    public Lock[] getLocks(SessionImpl session) throws RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.getLocks(session) : mgr.getLocks(session);
    }

    public void unlock(NodeImpl node) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.unlock(node);
        } else {
            mgr.unlock(node);
        }
    }

    public boolean holdsLock(NodeImpl node) throws RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.holdsLock(node) : mgr.holdsLock(node);
    }

    public boolean isLocked(NodeImpl node) throws RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        return isOwn(mgr) ? super.isLocked(node) : mgr.isLocked(node);
    }

    public void checkLock(NodeImpl node) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.checkLock(node);
        } else {
            mgr.checkLock(node);
        }
    }

    public void checkLock(Path path, Session session) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.checkLock(path, session);
        } else {
            mgr.checkLock(path, session);
        }
    }

    public void checkUnlock(Session session, NodeImpl node) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.checkUnlock(session, node);
        } else {
            mgr.checkUnlock(session, node);
        }
    }

    public void addLockToken(SessionImpl session, String lt) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.addLockToken(session, lt);
        } else {
            mgr.addLockToken(session, lt);
        }
    }

    public void removeLockToken(SessionImpl session, String lt) throws LockException, RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.removeLockToken(session, lt);
        } else {
            mgr.removeLockToken(session, lt);
        }
    }

    public void beginUpdate() {
        LockManagerImpl mgr = tenantLockManager();
        if (isOwn(mgr)) {
            super.beginUpdate();
        } else {
            mgr.beginUpdate();
        }
    }

    public void endUpdate() {
        LockManagerImpl mgr = tenantLockManager();
        if (isOwn(mgr)) {
            super.endUpdate();
        } else {
            mgr.endUpdate();
        }
    }

    public void cancelUpdate() {
        LockManagerImpl mgr = tenantLockManager();
        if (isOwn(mgr)) {
            super.cancelUpdate();
        } else {
            mgr.cancelUpdate();
        }
    }

    public void setEventChannel(LockEventChannel eventChannel) {
        // Stored before dispatch so that managers for tenants seen later also get the channel; of
        // the managers that already exist, only the current tenant's receives it now.
        this.eventChannel = eventChannel;
        LockManagerImpl mgr = tenantLockManager();
        if (isOwn(mgr)) {
            super.setEventChannel(eventChannel);
        } else {
            mgr.setEventChannel(eventChannel);
        }
    }

    /**
     * External lock events are applied to the tenant that is current on the calling thread.
     */
    public void externalLock(NodeId nodeId, boolean isDeep, String lockOwner) throws RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.externalLock(nodeId, isDeep, lockOwner);
        } else {
            mgr.externalLock(nodeId, isDeep, lockOwner);
        }
    }

    public void externalUnlock(NodeId nodeId) throws RepositoryException {
        LockManagerImpl mgr = getTenantLockManager();
        if (isOwn(mgr)) {
            super.externalUnlock(nodeId);
        } else {
            mgr.externalUnlock(nodeId);
        }
    }
}
