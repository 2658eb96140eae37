package com.ralnoro.contentserver.security;

import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.security.login.PFSGroupPrincipal;
import com.ralnoro.services.security.login.PFSRolePrincipal;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.api.security.principal.ItemBasedPrincipal;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.core.ItemManager;
import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.PropertyId;
import org.apache.jackrabbit.core.security.SystemPrincipal;
import org.apache.jackrabbit.core.security.authorization.AccessControlUtils;
import org.apache.jackrabbit.core.security.authorization.CompiledPermissions;
import org.apache.jackrabbit.core.security.authorization.PrivilegeManagerImpl;
import org.apache.jackrabbit.core.security.authorization.acl.CompiledPermissionsImpl;
import org.apache.jackrabbit.core.security.authorization.acl.EntryCollector;
import org.apache.jackrabbit.core.security.principal.AdminPrincipal;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.name.PathFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class SASACLProvider extends NonInheritingAclProvider {
    /**
     * the default logger
     */
    private static final Logger log = LoggerFactory.getLogger(SASACLProvider.class);

    /**
     * Absolute path of the version storage; items below it have no access control of their own and
     * are checked through the versionable node they belong to.
     */
    private static final Path VERSION_STORAGE_PATH = PathFactoryImpl.getInstance()
            .create("{}\t{http://www.jcp.org/jcr/1.0}system\t{http://www.jcp.org/jcr/1.0}versionStorage");

    private Map<Principal, Principal> jcrPrincipalsCache;

    @Override
    public void init(Session systemSession, Map options) throws RepositoryException {
        super.init(systemSession, options);
        jcrPrincipalsCache = new HashMap<>();
    }

    @Override
    public CompiledPermissions compilePermissions(Set<Principal> principals) throws RepositoryException {
        checkInitialized();

        if (isAdminOrSystem(principals)) {
            return getAdminPermissions();
        } else {
            return new SASCompiledPermissions(
                    principals,
                    session,
                    entryCollector,
                    this, true);
        }
    }

    @Override
    public boolean canAccessRoot(Set<Principal> principals) throws RepositoryException {
        return super.canAccessRoot(principals);
    }


    /**
     * Maps each item to the resource node whose access control decides it, so version storage
     * items, jcr:content and policy items share the rights of their owner.
     */
    private class SASCompiledPermissions extends CompiledPermissionsImpl {
        SASCompiledPermissions(Set<Principal> principals,
                               SessionImpl session,
                               EntryCollector entryCollector,
                               AccessControlUtils util,
                               boolean listenToEvents) throws RepositoryException {
            super(principals, session, entryCollector, util, listenToEvents);
        }

        /**
         * Either argument may be null; the missing one is derived from the other, and when neither
         * can be derived the check falls through to the default behaviour.
         */
        @Override
        public boolean canRead(Path itemPath, ItemId itemId) throws RepositoryException {
            Path absPath = itemPath;
            ItemId id = itemId;

            // ensure both are set
            if (absPath == null && id != null) {
                absPath = session.getHierarchyManager().getPath(id);
            } else if (absPath != null && id == null) {
                id = session.getHierarchyManager().resolvePath(absPath);
            }

            if (absPath != null && id != null) {
                // protect the history by checking the versionable node it belongs to
                if (absPath.isDescendantOf(VERSION_STORAGE_PATH)) {
                    final ItemManager itemMgr = session.getItemManager();

                    // A property in version storage is judged by its parent node, since only nodes
                    // can be versions, histories or frozen nodes.
                    NodeId nodeId = id.denotesNode() ? (NodeId) id : ((PropertyId) id).getParentId();
                    final NodeImpl n = (NodeImpl) itemMgr.getItem(nodeId);
                    String nodeIdString = null;

                    if (n instanceof Version) {
                        // get protected node state
                        final NodeImpl frozenNode = (NodeImpl) n.getNode("jcr:frozenNode");
                        nodeIdString = frozenNode.getProperty("jcr:frozenUuid").getString();
                    } else if (n instanceof VersionHistory) {
                        nodeIdString = ((VersionHistory) n).getVersionableIdentifier();
                    } else if (n.isNodeType("nt:frozenNode")) {
                        nodeIdString = n.getProperty("jcr:frozenUuid").getString();
                        // A frozen jcr:content node carries its own frozen uuid, so the uuid of
                        // the frozen resource above it is used instead, keeping content and
                        // resource under one rule.
                        if (n.getName().equals("jcr:content")) {
                            // use the parent node's frozen uuid
                            nodeIdString = n.getParent().getProperty("jcr:frozenUuid").getString();
                        }
                    }

                    if (nodeIdString != null) {
                        // The check is redone by id only, against the live versionable node; the
                        // path argument is null so that the id alone decides.
                        try {
                            return super.canRead(null, new NodeId(nodeIdString));
                        } catch (ItemNotFoundException e) {
                            // the versionable node no longer exists; use the default check below
                        }
                    } else {
                        //we don't have any info.. just send whatever is given
                        log.error("Invalid nodetype in version storage " + n.getPath() + ", node type " + n.getPrimaryNodeType().getName());
                    }
                } else {
                    //protecting /jcr:content nodes.. we make them same as resource
                    if (!id.denotesNode()) {
                        // this is a property item
                        // special protection for the 'content' and 'policy' node
                        if ((absPath.getString().contains("{http://www.jcp.org/jcr/1.0}content"))) {
                            // A property under jcr:content, such as the data of a file, has the
                            // path resource/jcr:content/property, so going up two levels reaches
                            // the resource.
                            return super.canRead(absPath.getAncestor(2), null);
                        } else if ((absPath.getString().contains("{internal}policy"))) {
                            // Calls this class's own canRead, not super, so the policy ancestor
                            // reached here passes through the policy rules once more.
                            return canRead(absPath.getAncestor(2), null);
                        }
                        // in any other case apply check for PROPERTY item
                        return super.canRead(null, ((PropertyId) id).getParentId());
                    } else {
                        // this is a node item
                        // special protection for the /jcr:content node
                        if (absPath.getString().contains("{http://www.jcp.org/jcr/1.0}content")) {
                            // The node jcr:content itself is one level below its resource.
                            return super.canRead(absPath.getAncestor(1), null);
                        } else if (absPath.getString().contains("{internal}policy")) {
                            if (absPath.getString().endsWith("{internal}policy")) {
                                // policy node
                                return super.canRead(absPath.getAncestor(1), null);
                            } else {
                                // access control entries nodes
                                return super.canRead(absPath.getAncestor(2), null);
                            }
                        }
                    }
                }
            }
            // Any item outside the special cases, or one whose node type in version storage gave
            // no uuid or whose versionable node no longer exists, gets the default check with the
            // original arguments.
            return super.canRead(itemPath, itemId);
        }

        /**
         * Picks the path whose entries decide the result, by the same mapping as canRead, so that
         * cached results and read checks agree.
         */
        @Override
        protected Result buildResult(Path absPath) throws RepositoryException {

            ItemId itemId = session.getHierarchyManager().resolvePath(absPath);
            String path = session.getJCRPath(absPath);
            /*
             * items in the version storage are protected by the versionable
             * node they belong to
             */
            if (itemId != null) {
                if (absPath.isDescendantOf(VERSION_STORAGE_PATH)) {
                    // A property in version storage is judged by its parent node.
                    NodeId versionNodeId = itemId.denotesNode() ? (NodeId) itemId : ((PropertyId) itemId).getParentId();
                    NodeImpl n = (NodeImpl) session.getNodeById(versionNodeId);
                    String nodeId = null;
                    if (n instanceof Version) {
                        // get protected node state
                        final NodeImpl frozenNode = (NodeImpl) n.getNode("jcr:frozenNode");
                        nodeId = frozenNode.getProperty("jcr:frozenUuid").getString();
                    } else if (n instanceof VersionHistory) {
                        nodeId = ((VersionHistory) n).getVersionableIdentifier();
                    } else if (n.isNodeType("nt:frozenNode")) {
                        nodeId = n.getProperty("jcr:frozenUuid").getString();
                        if (n.getName().equals("jcr:content")) {
                            // use the parent node's frozen uuid
                            nodeId = n.getParent().getProperty("jcr:frozenUuid").getString();
                        }
                    }

                    // if the path is beyond version history, protect by resource node
                    if (nodeId != null) {
                        // The stored uuid is turned back into the path of the versionable node,
                        // because the result is built from a path.
                        return super.buildResult(session.getHierarchyManager().getPath(new NodeId(nodeId)));
                    } else {
                        //we don't have any info.. just send whatever is given
                        log.error("Invalid nodetype in version storage " + n.getPrimaryNodeType());
                    }
                } else {
                    // /jcr:content is not separate from the resource
                    if (!itemId.denotesNode()) {
                        // A property under jcr:content is two levels below its resource; any other
                        // property is one level below its node.
                        if (path.contains("jcr:content")) {
                            return super.buildResult(absPath.getAncestor(2));
                        }
                        return super.buildResult(absPath.getAncestor(1));
                    } else if (path.contains("jcr:content")) {
                        return super.buildResult(absPath.getAncestor(1));
                    }
                }
                // Reached for ordinary nodes and for version storage nodes whose type gave no
                // uuid.
                return super.buildResult(absPath);
            } else {
                // item doesn't exist: resolve against an existing ancestor
                if (path.contains("jcr:content")) {
                    // if path itself is not a jcr:content, then use the resource above it.
                    if (!path.substring(path.lastIndexOf('/') + 1, path.length()).equals("jcr:content")) {
                        // A missing item below jcr:content, as in resource/jcr:content/x, is
                        // resolved against the resource two levels up. The call recurses, walking
                        // up until an existing item is found.
                        return buildResult(absPath.getAncestor(2));
                    }
                }

            }
            // otherwise use the parent
            return buildResult(absPath.getAncestor(1));
        }

        protected PrivilegeManagerImpl getPrivilegeManagerImpl() throws RepositoryException {
            return SASACLProvider.this.getPrivilegeManagerImpl();
        }

    } // SASCompiledPermissions


    /**
     * Maps session principals to repository principals; empty names and unknown principal types
     * are dropped, and an empty input set still gains the three default groups unless an admin
     * principal is present.
     */
    protected Set<Principal> convertToJCRPrincipals(Set<Principal> omrPrincipals) throws RepositoryException {
        Set<Principal> jcrPrincipals = new HashSet<Principal>();
        // An admin principal named "admin" keeps only its own rights and is not put into the
        // shared groups.
        if (!omrPrincipals.contains(new AdminPrincipal("admin"))) {
            // all sas users belong to jcr:all, so that anything marked for jcr:all is accessible to them
            jcrPrincipals.add(super.session.getUserManager().getAuthorizable("jcr:all").getPrincipal());
            jcrPrincipals.add(super.session.getUserManager().getAuthorizable("jcr:authenticated").getPrincipal());
            jcrPrincipals.add(super.session.getUserManager().getAuthorizable("SASUSERS").getPrincipal());

        }
        for (final Principal p : omrPrincipals) {
            if (p instanceof AdminPrincipal || p instanceof SystemPrincipal || p instanceof EveryonePrincipal) {
                // same for admin & system
                jcrPrincipals.add(p);
            } else if (p.getName() == null || p.getName().equals("")) {
                // ignore empty name.
            } else if (p instanceof OMIServerPrincipal || p instanceof PFSGroupPrincipal || p instanceof PFSRolePrincipal) {
                // a sas principal, mapped to its jcr authorizable.
                Principal jcrPrincipal = jcrPrincipalsCache.get(p);
                // Only found mappings are cached, so a principal with no authorizable is looked up
                // again on every call.
                if (jcrPrincipal != null) {
                    jcrPrincipals.add(jcrPrincipal);
                } else {
                    final Authorizable auth = super.session.getUserManager().getAuthorizable(p.getName());
                    if (auth != null) {
                        jcrPrincipals.add(auth.getPrincipal());
                        jcrPrincipalsCache.put(p, auth.getPrincipal());
                    }
                }
            } else if (p instanceof ItemBasedPrincipal) {
                // item based principals are kept as they are
                jcrPrincipals.add(p);
            }
        }
        return jcrPrincipals;
    }

} // SASACLProvider
