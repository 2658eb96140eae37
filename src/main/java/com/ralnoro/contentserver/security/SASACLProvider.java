/*
 * Computes JCR access for sessions by mapping the caller's principals onto a fixed set and then
 * evaluating non-inheriting ACLs. For a non-admin caller, the set is the jcr:all,
 * jcr:authenticated and SASUSERS group principals plus any admin, system, everyone or item-based
 * principals. Read checks and permission results for version storage, jcr:content and rep:policy
 * items are redirected to a related node: the versionable node, the file node or the node that
 * owns the policy. init must run before compilePermissions, because it fills the three group
 * principal fields. init also installs default permissions once per tenant, tracked in a static
 * map that every instance shares.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.framework.commons.holders.TenantHolder;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlException;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.principal.ItemBasedPrincipal;
import org.apache.jackrabbit.core.ItemManager;
import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.PropertyId;
import org.apache.jackrabbit.core.security.SystemPrincipal;
import org.apache.jackrabbit.core.security.authorization.AbstractCompiledPermissions;
import org.apache.jackrabbit.core.security.authorization.AccessControlEditor;
import org.apache.jackrabbit.core.security.authorization.AccessControlUtils;
import org.apache.jackrabbit.core.security.authorization.CompiledPermissions;
import org.apache.jackrabbit.core.security.authorization.PrivilegeManagerImpl;
import org.apache.jackrabbit.core.security.authorization.acl.CompiledPermissionsImpl;
import org.apache.jackrabbit.core.security.authorization.acl.EntryCollector;
import org.apache.jackrabbit.core.security.principal.AdminPrincipal;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.name.NameConstants;
import org.apache.jackrabbit.spi.commons.name.PathFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SASACLProvider extends NonInheritingAclProvider {
    private static final Logger log = LoggerFactory.getLogger(SASACLProvider.class);
    
    /**
     * Parsed from the SPI path string form, in which elements are tab separated and the first
     * element is the root, so this denotes /jcr:system/jcr:versionStorage, where versions, version
     * histories and frozen nodes live.
     */
    private static final Path VERSION_STORAGE_PATH =
        PathFactoryImpl.getInstance().create("{}\t{http://www.jcp.org/jcr/1.0}system\t{http://www.jcp.org/jcr/1.0}versionStorage");
    
    /**
     * The three group principals are looked up in init and added to every non-admin principal set
     * in convertToJCRPrincipals; they stay null until init runs.
     */
    private Principal jcrAll;
    private Principal jcrAuthenticated;
    private Principal groupSASUsers;
    
    /**
     * tenant ids whose default permissions have already been installed
     */

    private static final Map<Integer, Boolean> INITIALIZED = new HashMap<>();
    
    /**
     * Initializes this ACL provider.
     *
     * @param systemSession system session
     * @param configuration configuration
     * @throws RepositoryException if an error occurs
     */

    public void init(Session systemSession, Map configuration)
            throws RepositoryException {
        super.init(systemSession, configuration);
        // Uses the session that super.init set up; groups with these names are created by
        // createDefaultGroups in SASDefaultSecurityManager, and a missing group would make
        // getPrincipal fail here.
        jcrAll = super.session.getUserManager().getAuthorizable("jcr:all").getPrincipal();
        jcrAuthenticated = super.session.getUserManager().getAuthorizable("jcr:authenticated").getPrincipal();
        groupSASUsers = super.session.getUserManager().getAuthorizable("SASUSERS").getPrincipal();
        // Runs last because it writes ACLs and saves through the session initialised above.
        installDefaultPermissions();
    }

    public CompiledPermissions compilePermissions(Set<Principal> principals)
        throws RepositoryException {
        // Conversion comes before the admin check; convertToJCRPrincipals keeps AdminPrincipal and
        // SystemPrincipal instances, so isAdminOrSystem still detects them in the converted set.
        Set<Principal> jcrPrincipals = convertToJCRPrincipals(principals);
        checkInitialized();
        // special treatment for admin and system principals:
        if (isAdminOrSystem(jcrPrincipals)) {
            return getAdminPermissions();
        } else {
            // Every other caller gets the subclass below, which listens to events and redirects
            // reads to related nodes.
            return new SASCompiledPermissions(jcrPrincipals, session, entryCollector, this, true);
        }
    }

    /**
     * Keeps the ACL evaluation of CompiledPermissionsImpl, but rewrites which item a read check or
     * a result is computed for before it defers to that evaluation.
     */
    private class SASCompiledPermissions extends CompiledPermissionsImpl {
        SASCompiledPermissions(Set<Principal> principals, SessionImpl session, EntryCollector entryCollector, AccessControlUtils util, boolean listenToEvents) throws RepositoryException	{
            super(principals, session, entryCollector, util, listenToEvents);
        }
        public boolean canRead(Path itemPath, ItemId itemId) throws RepositoryException {
            Path absPath = itemPath;
            ItemId id = itemId;
            // Whichever of path or id is missing is filled in from the other; if both are null,
            // nothing is rewritten and the final superclass call decides.
            if (absPath == null && id != null) {
                absPath = SASACLProvider.this.session.getHierarchyManager().getPath(id);
            } else if (absPath != null && id == null) {
                id = SASACLProvider.this.session.getHierarchyManager().resolvePath(absPath);
            }
            if (absPath != null && id != null) {
                // Version data is judged by the live versionable node: a Version uses its frozen
                // node's jcr:frozenUuid, a VersionHistory uses its versionable identifier, and a
                // frozen node uses its own jcr:frozenUuid.
                if (absPath.isDescendantOf(VERSION_STORAGE_PATH)) {
                    ItemManager itemMgr = SASACLProvider.this.session.getItemManager();
                    // A property is judged through its parent node.
                    NodeId nodeId = id.denotesNode() ? (NodeId)id : ((PropertyId)id).getParentId();
                    NodeImpl node = (NodeImpl)itemMgr.getItem(nodeId);
                    String nodeIdString = null;
                    if (node instanceof Version) {
                        NodeImpl frozenNode = (NodeImpl)node.getNode("jcr:frozenNode");
                        nodeIdString = frozenNode.getProperty("jcr:frozenUuid").getString();
                    } else if (node instanceof VersionHistory) {
                        nodeIdString = ((VersionHistory)node).getVersionableIdentifier();
                    } else if (node.isNodeType("nt:frozenNode")) {
                        nodeIdString = node.getProperty("jcr:frozenUuid").getString();
                        // A frozen node named jcr:content takes the jcr:frozenUuid of its parent
                        // frozen node, so content is judged by the same node as the frozen node
                        // above it.
                        if (node.getName().equals("jcr:content")) {
                            nodeIdString = node.getParent().getProperty("jcr:frozenUuid").getString();
                        }
                    }
                    // A node of any other type in version storage produces an error log entry and
                    // then falls through to the ordinary check on its own path, as does a node
                    // whose versionable node no longer exists.
                    if (nodeIdString != null) {
                        try {
                            // The path is null, so the superclass resolves the item from this id
                            // alone.
                            return super.canRead(null, new NodeId(nodeIdString));
                        } catch (ItemNotFoundException e) {
                            // the versionable node no longer exists; use the default check below
                        }
                    } else {
                        log.error("Invalid nodetype in version storage " + node.getPath() + ", node type " + node.getPrimaryNodeType().getName());
                    }
                } else if (!id.denotesNode()) {
                    // The test runs on the expanded name form, so it matches jcr:content anywhere
                    // in the path; for example, the property /docs/f/jcr:content/jcr:data is
                    // judged at ancestor 2, /docs/f.
                    if (absPath.getString().contains("{http://www.jcp.org/jcr/1.0}content")) {
                        return super.canRead(absPath.getAncestor(2), null);
                    } else if (absPath.getString().contains("{internal}policy")) {
                        // Calls this method rather than the superclass, so the ancestor goes
                        // through these redirections again; for example,
                        // /a/rep:policy/allow/rep:principalName leads to /a/rep:policy, which a
                        // second pass maps to /a.
                        return canRead(absPath.getAncestor(2), null);
                    }
                    // Any other property is judged by its parent node.
                    return super.canRead(null, ((PropertyId)id).getParentId());
                } else {
                    if (absPath.getString().contains("{http://www.jcp.org/jcr/1.0}content")) {
                        // A node with jcr:content in its path is judged one level up; for example,
                        // /docs/f/jcr:content is judged at /docs/f.
                        return super.canRead(absPath.getAncestor(1), null);
                    } else if (absPath.getString().contains("{internal}policy")) {
                        // The policy node itself, such as /a/rep:policy, is judged at /a; an entry
                        // below it, such as /a/rep:policy/allow, is judged two levels up, also /a.
                        if(absPath.getString().endsWith("{internal}policy")) {
                            return super.canRead(absPath.getAncestor(1), null);
                        } else {
                            return super.canRead(absPath.getAncestor(2), null);
                        }
                    }
                    return super.canRead(itemPath, itemId);
                }
            }
            return super.canRead(itemPath, itemId);
        }
        /**
         * Picks the path whose ACL result applies to absPath; unlike canRead, it does not treat
         * rep:policy items and matches the prefixed form jcr:content.
         */
        protected AbstractCompiledPermissions.Result buildResult(Path absPath) throws RepositoryException {
            ItemId itemId = SASACLProvider.this.session.getHierarchyManager().resolvePath(absPath);
            String path = SASACLProvider.this.session.getJCRPath(absPath);
            if(itemId != null) {
              if (absPath.isDescendantOf(VERSION_STORAGE_PATH)) {
                
                // A property inside version storage is judged by its parent node, as in canRead.
                NodeImpl node = SASACLProvider.this.session.getNodeById(itemId.denotesNode() ? (NodeId)itemId : ((PropertyId)itemId).getParentId());
                String nodeId = null;
                if (node instanceof Version) {
                    NodeImpl frozenNode = (NodeImpl)node.getNode("jcr:frozenNode");
                    nodeId = frozenNode.getProperty("jcr:frozenUuid").getString();
                } else if (node instanceof VersionHistory) {
                    nodeId = ((VersionHistory)node).getVersionableIdentifier();
                } else if (node.isNodeType("nt:frozenNode")) {
                    nodeId = node.getProperty("jcr:frozenUuid").getString();
                    if (node.getName().equals("jcr:content")) {
                        nodeId = node.getParent().getProperty("jcr:frozenUuid").getString();
                    }
                }
                if (nodeId != null) {
                    // The result is built for the path of the live versionable node rather than
                    // the version storage path.
                    return super.buildResult(SASACLProvider.this.session.getHierarchyManager().getPath(new NodeId(nodeId)));
                } else {
                    log.error("Invalid nodetype in version storage " + node.getPrimaryNodeType());
                }
            } else if(!itemId.denotesNode()) {
                // A property under jcr:content, such as /docs/f/jcr:content/jcr:data, gets the
                // result of /docs/f; other properties get their parent's.
                if(path.contains("jcr:content")) {
                    return super.buildResult(absPath.getAncestor(2));
                } else {
                    return super.buildResult(absPath.getAncestor(1));
                }
              } else {
                // A node under jcr:content gets its parent's result; any other existing node gets
                // its own.
                if(path.contains("jcr:content")) {
                    return super.buildResult(absPath.getAncestor(1));
                }
                return super.buildResult(absPath);
              }
            } else {
                // When resolvePath finds no item, the path is walked upward through this method
                // until an existing item is reached. A missing /docs/f/jcr:content/jcr:data ends
                // in jcr:data, so the walk jumps two levels to /docs/f; a missing /docs/new steps
                // one level to /docs.
                if(path.contains("jcr:content")) {
                    if(!path.substring(path.lastIndexOf('/') + 1, path.length()).equals("jcr:content")) {
                        return buildResult(absPath.getAncestor(2));
                    }
                }
                return buildResult(absPath.getAncestor(1));
            }
            return super.buildResult(absPath);
        }

       protected PrivilegeManagerImpl getPrivilegeManagerImpl() throws RepositoryException {
          // Uses the privilege manager of the enclosing provider.
          return  SASACLProvider.this.getPrivilegeManagerImpl();
       }
    }

    /**
     * Builds a new set and leaves the input unchanged. Unless the input contains an AdminPrincipal
     * equal to one named admin, the three group principals are added first. After that, only
     * admin, system, everyone and item-based principals are copied. For example, the set
     * {everyone, P}, where P is of none of those four types, becomes {jcr:all group,
     * jcr:authenticated group, SASUSERS group, everyone}, and P is dropped.
     */
    public Set<Principal> convertToJCRPrincipals(Set<Principal> principals) throws RepositoryException {
        Set<Principal> jcrPrincipals = new HashSet<>();
        if (!principals.contains(new AdminPrincipal("admin"))) {
            jcrPrincipals.add(jcrAll);
            jcrPrincipals.add(jcrAuthenticated);
            jcrPrincipals.add(groupSASUsers);
        }
        for (Principal principal : principals) {
            if (principal instanceof AdminPrincipal || principal instanceof SystemPrincipal || principal instanceof EveryonePrincipal || principal instanceof ItemBasedPrincipal) {
                jcrPrincipals.add(principal);
            }
        }
        return jcrPrincipals;
    }

    private void installPermissions(String path, Principal principal, Privilege[] privs, AccessControlEditor editor, Map<String, Value> restrictions) 
        throws AccessDeniedException, AccessControlException, RepositoryException {
        // editAccessControlPolicies returns policies that could be applied but are not yet set;
        // when it returns none, the list already set on the path is edited instead. A null path
        // denotes the repository-level policy.
        AccessControlPolicy[] acls = editor.editAccessControlPolicies(path);
        if(acls.length == 0) { //fall back to the existing policies
            acls = editor.getPolicies(path);
        }
        // With no policy of either kind, nothing is installed and no error is raised; only the
        // first policy is used, and it must be a JackrabbitAccessControlList.
        if(acls.length > 0) {
            JackrabbitAccessControlList acl = (JackrabbitAccessControlList)acls[0];
            // Check to see if we already created the privs.
            AccessControlEntry[] entries = acl.getAccessControlEntries();
            for(AccessControlEntry entry : entries) {
                // An entry counts as a duplicate when the principal name matches, the privilege
                // count is equal and every requested privilege is present. An existing [jcr:read]
                // entry therefore blocks a [jcr:read] request, but not a request for [jcr:read,
                // jcr:write].
                if(entry.getPrincipal().getName().equals(principal.getName())) {
                	if(privs.length == entry.getPrivileges().length) {
                		List<Privilege> existing = Arrays.asList(entry.getPrivileges());
                		boolean matches = true;
                		for(Privilege priv : privs) {
                			if(!existing.contains(priv)) {
                				matches = false;
                			}
                		}
                		if(matches) {
                            return;
                		}
                	}
                }
            }
            // Adds an allow entry; the change is not saved here, so installDefaultPermissions
            // saves after both calls.
            acl.addEntry(principal, privs, true, restrictions);
            log.info("setting initial policy for " + principal.getName());
            editor.setPolicy(acl.getPath(), acl);
        }
    }
    @Override
    public boolean canAccessRoot(Set<Principal> principals) throws RepositoryException {
        // Root access is decided on the same converted principal set as compilePermissions.
        return super.canAccessRoot(convertToJCRPrincipals(principals));
    }
    private void installDefaultPermissions() throws RepositoryException {
      // Locks the shared static map so that two concurrent inits for one tenant do not both
      // install entries.
      synchronized(INITIALIZED) {
       // Keyed by the current tenant id from TenantHolder, so each tenant is initialised once per
       // JVM.
       Boolean init = INITIALIZED.get(new Integer(TenantHolder.get().getId()));
       if(init == null || init == false) {
            ValueFactory vf = session.getValueFactory();
            Map<String, Value> restrictions = new HashMap<>();
            // These restrictions are passed only to the root read entry below.
            restrictions.put(session.getJCRName(NameConstants.REP_NODE_PATH), vf.createValue(session.getRootNode().getPath(), PropertyType.PATH));
            restrictions.put(session.getJCRName(NameConstants.REP_GLOB), session.getValueFactory().createValue("", PropertyType.STRING));
            // Grants everyone namespace management at repository level, with no restrictions.
            installPermissions(null, EveryonePrincipal.getInstance(), new Privilege[]{session.getAccessControlManager().privilegeFromName(NameConstants.JCR_NAMESPACE_MANAGEMENT.toString())}, getEditor(session), null);
            // Create ACL on root Node; make the everyone group have read privilege
            installPermissions(session.getRootNode().getPath(), EveryonePrincipal.getInstance(), new Privilege[]{session.getAccessControlManager().privilegeFromName("{http://www.jcp.org/jcr/1.0}read")}, getEditor(session), restrictions);
            session.save();
            // The tenant is marked only after save succeeds, so a failure leaves it unmarked and
            // the next init tries again.
            INITIALIZED.put(new Integer(TenantHolder.get().getId()), true);
        }
      }
    }
}
