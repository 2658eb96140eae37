/*
 * Builds WebDAV resources for JCR nodes: ACL-aware resources, plus version and version-history
 * resources when the repository reports versioning support. Both createResource overloads check
 * that the DAV session is a JcrDavSession and look up the locator's repository path through
 * getNode. They attach the shared lock manager to each resource they return themselves. Any case
 * they do not handle goes to the ResourceFactoryImpl superclass.
 */
package com.ralnoro.contentserver.webdav;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletRequest;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.jcr.JcrDavSession;
import org.apache.jackrabbit.webdav.lock.LockManager;
import org.apache.jackrabbit.webdav.security.AclResource;
import org.apache.jackrabbit.webdav.simple.ResourceConfig;
import org.apache.jackrabbit.webdav.simple.ResourceFactoryImpl;
import org.apache.jackrabbit.webdav.simple.VersionHistoryResourceImpl;
import org.apache.jackrabbit.webdav.simple.VersionResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SASResourceFactoryImpl extends ResourceFactoryImpl {


    /**
     * private logger
     */
    private static Logger log = LoggerFactory.getLogger(SASResourceFactoryImpl.class);

    /**
     * Kept here so that resources built by this subclass get the same config and lock manager that
     * were passed to the superclass constructor.
     */
    private final ResourceConfig resourceConfig;
    private final LockManager lockMgr;

    public SASResourceFactoryImpl(LockManager lockMgr, ResourceConfig resourceConfig) {
        super(lockMgr, resourceConfig);
        this.resourceConfig = resourceConfig;
        this.lockMgr = lockMgr;
    }

    /**
     * Request-based lookup. Since aclSupported holds for every session, a node that exists at the
     * locator's path and is neither a Version nor a VersionHistory is returned as an ACL resource
     * with the lock manager attached. A missing node, a property item or a version node is created
     * by the superclass from the request.
     */
    public org.apache.jackrabbit.webdav.DavResource createResource(DavResourceLocator locator, DavServletRequest request, DavServletResponse statusResponse) throws DavException {
        // Rejects a session that is not a JcrDavSession, so the cast on the next line holds.
        JcrDavSession.checkImplementation(request.getDavSession());
        JcrDavSession sessionImpl = (JcrDavSession) request.getDavSession();
        Session repoSession = sessionImpl.getRepositorySession();

        if (aclSupported(repoSession)) {
            try {
                Node node = getNode(sessionImpl, locator);
                DavResource resource = null;
                if (node instanceof Version) {
                    new VersionResourceImpl(locator, this, sessionImpl, resourceConfig, node);
                } else if (node instanceof VersionHistory) {
                    new VersionHistoryResourceImpl(locator, this, sessionImpl, resourceConfig, node);
                } else if (node != null) {
                    resource = createAclResource(node, locator, sessionImpl);
                    resource.addLockManager(lockMgr);
                    return resource;
                }
            } catch (RepositoryException e) {
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            }
        }

        return super.createResource(locator, request, statusResponse);
    }

    /**
     * Session-based lookup. When versioning is reported, version and version-history nodes get
     * their own resource types. Everything else becomes an ACL resource, including a null node for
     * a path with no item. Without versioning, the node is served as an ACL resource directly.
     */
    public DavResource createResource(org.apache.jackrabbit.webdav.DavResourceLocator locator, org.apache.jackrabbit.webdav.DavSession session) throws org.apache.jackrabbit.webdav.DavException {
        JcrDavSession.checkImplementation(session);
        JcrDavSession sessionImpl = (JcrDavSession) session;
        Session repoSession = sessionImpl.getRepositorySession();
        DavResource resource;
        if (versioningSupported(repoSession)) {
            try {
                Node node = getNode(session, locator);
                resource = null;
                if (node instanceof Version) {
                    resource = new VersionResourceImpl(locator, this, sessionImpl, resourceConfig, node);
                } else if (node instanceof VersionHistory) {
                    resource = new VersionHistoryResourceImpl(locator, this, sessionImpl, resourceConfig, node);
                } else {
                    resource = createAclResource(node, locator, session);
                }
                // Every resource built in this branch shares the factory's lock manager, so locks
                // taken through one resource are seen by the others.
                resource.addLockManager(lockMgr);
                return resource;
            } catch (RepositoryException e) {
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            }
        } else if (aclSupported(repoSession)) {
            try {
                Node node = getNode(session, locator);
                resource = createAclResource(node, locator, session);
                resource.addLockManager(lockMgr);
                return resource;
            } catch (RepositoryException e) {
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            }
        } else {
            return super.createResource(locator, session);
        }
    }


    private AclResource createAclResource(Node node, DavResourceLocator locator, DavSession session) throws DavException {
        return new AclResourceImpl(locator, this, session, resourceConfig, node);
    }

    /**
     * The descriptor is a string. Boolean.valueOf returns true only for "true" in any letter case,
     * so a missing (null) descriptor counts as unsupported.
     */
    private static boolean versioningSupported(Session repoSession) {
        String desc = repoSession.getRepository().getDescriptor(Repository.OPTION_VERSIONING_SUPPORTED);
        return Boolean.valueOf(desc);
    }

    private static boolean aclSupported(Session repoSession) {
        return true;
    }

    /**
     * Returns null rather than failing when the locator has no repository path, when nothing
     * exists at the path, or when the item there is a property. Other repository errors propagate,
     * and callers turn them into 500 responses.
     */
    private Node getNode(DavSession sessionImpl, org.apache.jackrabbit.webdav.DavResourceLocator locator) throws RepositoryException {
        Node node = null;
            try {
                String repoPath = locator.getRepositoryPath();
                if (repoPath != null) {
                    Session session = ((JcrDavSession) sessionImpl).getRepositorySession();
                    Item item = session.getItem(repoPath);
                    if (item instanceof Node) {
                        node = (Node) item;
                    }
                }
            } catch (PathNotFoundException e) {
                // no item at this path, node stays null
            }
        return node;
    }
}
