/*
 * Extends Jackrabbit's default access manager with a DAV-style privilege model: read, write,
 * delete and admin, each with an inherit-* variant, plus an owner rule. On the writing side,
 * setAccessControlEntry turns a Boolean array into privileges and hands them to setSASPermissions.
 * That method adds a node-path-restricted grant and gives removeChildNodes on the parent when
 * delete is granted. The propagateSASInheritedPrivileges overloads copy a parent's inherit-*
 * grants onto a child, either through the ACL API or by building transient policy states. On the
 * checking side, canRead, isGranted and hasPrivileges let admin sessions pass, then ask the base
 * class, then fall back to ownerGranted. Many paths wrap their work in doAdmin and endAdmin, with
 * endAdmin in a finally block.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.commons.SASJcrConstants;
import com.ralnoro.contentserver.core.SASItemManager;
import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.contentserver.core.session.SASSessionImpl;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.NamespaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlException;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.ItemImpl;
import org.apache.jackrabbit.core.ItemManager;
import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.PropertyImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.WorkspaceImpl;
import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.PropertyId;
import org.apache.jackrabbit.core.security.AMContext;
import org.apache.jackrabbit.core.security.DefaultAccessManager;
import org.apache.jackrabbit.core.security.UserPrincipal;
import org.apache.jackrabbit.core.security.authorization.AccessControlConstants;
import org.apache.jackrabbit.core.security.authorization.AccessControlProvider;
import org.apache.jackrabbit.core.security.authorization.CompiledPermissions;
import org.apache.jackrabbit.core.security.authorization.Permission;
import org.apache.jackrabbit.core.security.authorization.PrivilegeBits;
import org.apache.jackrabbit.core.security.authorization.PrivilegeManagerImpl;
import org.apache.jackrabbit.core.security.authorization.PrivilegeRegistry;
import org.apache.jackrabbit.core.security.authorization.WorkspaceAccessManager;
import org.apache.jackrabbit.core.state.ChildNodeEntry;
import org.apache.jackrabbit.core.state.ItemState;
import org.apache.jackrabbit.core.state.ItemStateException;
import org.apache.jackrabbit.core.state.NodeState;
import org.apache.jackrabbit.core.state.PropertyState;
import org.apache.jackrabbit.core.state.SessionItemStateManager;
import org.apache.jackrabbit.core.value.InternalValue;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NameFactory;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.name.NameConstants;
import org.apache.jackrabbit.spi.commons.name.NameFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SASDefaultAccessManager extends DefaultAccessManager {

	/**
	 * Static so the nested static Ace class can use it for its debug output in apply.
	 */
	static final Logger log = LoggerFactory
			.getLogger(SASDefaultAccessManager.class);
	/**
	 * Kept from init so ownerGranted can compile owner permissions and the checks can reach the
	 * current session and its hierarchy manager.
	 */
	private AccessControlProvider acProvider;
	private AMContext amContext;
	/**
	 * Resolved once in init and used by isGranted and ownerGranted whenever an ADD_NODE request is
	 * checked as the addChildNodes privilege; null until init has run.
	 */
	private Privilege ADD_CHILD_NODES;

	@Override
	public void init(AMContext context, AccessControlProvider acProvider,
			WorkspaceAccessManager wspAccessManager)
			throws AccessDeniedException, Exception {

		this.acProvider = acProvider;
		this.amContext = context;

		super.init(context, acProvider, wspAccessManager);

		// Looked up after super.init, so the base manager is fully set up when the name is
		// resolved.
		ADD_CHILD_NODES = privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes");
	}

	/**
	 * Runs in admin mode and lists every authorizable. For each one it asks the session's access
	 * control manager for that principal's privileges at path. The result maps each principal to
	 * its privilege list. Principals with no privilege at the path are left out, so an empty map
	 * means nobody holds anything there.
	 */
	public Map<Principal, List<Privilege>> getAllPrincipalPrivileges(
			String path, Session session) throws AccessDeniedException,
			RepositoryException {
		Map<Principal, List<Privilege>> ret = new HashMap<Principal, List<Privilege>>();
		try {
			((SASSessionImpl) session).doAdmin();
			SASDefaultAccessManager acMan = (SASDefaultAccessManager) session
					.getAccessControlManager();
			UserManager uMan = ((SessionImpl) session).getUserManager();
			Iterator<Authorizable> auths = uMan
					.findAuthorizables(new Query() {
						@Override
						public void build(QueryBuilder builder) {
							// The % wildcard matches every name, so users and groups alike are
							// enumerated.
							builder.setCondition(builder.nameMatches("%"));
						}
					});

			while (auths.hasNext()) {
				Authorizable auth = auths.next();
				Set<Principal> principals = new HashSet<Principal>();
				principals.add(auth.getPrincipal());
				// A set holding one principal makes the result that principal's privileges alone,
				// not those of the calling session.
				Privilege[] privs = acMan.getPrivileges(path, principals);

				if (privs.length > 0) {
					ret.put(auth.getPrincipal(), Arrays.asList(privs));
				}
			}
		} finally {
			((SASSessionImpl) session).endAdmin();
		}

		return ret;
	}

	/**
	 * Builds an Ace for the user principal id from the privileges it holds at the node. Privileges
	 * outside the eight DAV names end up as no bit, because Ace ignores names it does not know.
	 */
	public static Ace getAccessControlEntry(Node node, String id)
			throws RepositoryException {
		Privilege[] privs = null;
		SASDefaultAccessManager acMgr = (SASDefaultAccessManager) node
				.getSession().getAccessControlManager();
		Set<Principal> s = new HashSet<Principal>(Arrays.asList(new UserPrincipal(id)));
		privs = acMgr.getPrivileges(node.getPath(), s);
		// Privilege names come back in prefixed form; the Ace matches expanded names.
		String[] names = new String[privs.length];
		for (int i = 0; i < privs.length; i++) {
			String n = privs[i].getName();
			int c = n.indexOf(':');
			// Example: a name p:read, where the session maps prefix p to URI U, becomes {U}read. A
			// name with no colon is passed on unchanged.
			names[i] = c < 0 ? n : "{" + node.getSession().getNamespaceURI(n.substring(0, c)) + "}" + n.substring(c + 1);
		}
		return new Ace(id, names);
	}
	
	/**
	 * Adds every entry of addList that is not yet present, then removes the entries of removeList,
	 * so removal wins when a privilege is in both lists. Example: original [read, write], add
	 * [write, delete], remove [read] gives [write, delete]. Added items are appended after the
	 * original order.
	 */
	private static Privilege[] resolvePrivileges(Privilege[] origPrivileges, List<Privilege> addList, List<Privilege> removeList) { 
		List<Privilege> result = new ArrayList<Privilege>(Arrays.asList(origPrivileges));
		
		for (Privilege p:addList) { 
			if (!result.contains(p)) {
				result.add(p);
			}
		}

		for (Privilege p:removeList) { 
			if (result.contains(p)) { 
				// List.remove(Object) drops only the first equal element, so a privilege listed
				// twice in the original array keeps one copy.
				result.remove(p);
			}
		}
		
		return result.toArray(new Privilege[] {});
	}
	
	/**
	 * Position i of permissions selects Ace.Privileges.values()[i], so the array must be no longer
	 * than the eight enum values. Every element must be non-null, because a null element fails
	 * when it is unboxed.
	 */
	private void setACL(Node node, String principal, Boolean[] permissions)
			throws RepositoryException {

		SASDefaultAccessManager acMgr = (SASDefaultAccessManager) node
				.getSession().getAccessControlManager();

		List<Privilege> privList = new ArrayList<Privilege>();
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i]) {
				privList.add(acMgr.privilegeFromName(Ace.Privileges
						.values()[i].Name()));
			}
		}
		
		// The principal's entries on the node are replaced, so a permission set to false is taken
		// away; an entry without restrictions (removeChildNodes for a child's delete) stays.
		JackrabbitAccessControlList acl = acMgr.getAclForPath(node.getPath());
		// getAccessControlEntries returns an array, so removing entries from the list inside this
		// loop does not disturb the iteration.
		for (AccessControlEntry ace : acl.getAccessControlEntries()) {
			// Principals are compared by name string. Only entries that carry restrictions are
			// dropped, and those are the kind setSASPermissions writes with rep:nodePath and
			// rep:glob.
			if (principal.equals(ace.getPrincipal().getName())
					&& ((JackrabbitAccessControlEntry) ace).getRestrictionNames().length != 0) {
				acl.removeAccessControlEntry(ace);
			}
		}
		// The pruned list is written before setSASPermissions runs, because that method fetches
		// the node's policy again and adds its entry to what is stored at this point.
		acMgr.setPolicy(node.getPath(), acl);
		setSASPermissions(new UserPrincipal(principal), node, privList);
	}

	/**
	 * Applies the permission array to node. With deep set, it recurses only below nt:davcollection
	 * nodes. Collection children get the same array. Other children get a copy with the four
	 * inherit flags cleared. Example: a folder with [T,T,F,F,T,F,F,F] gives a file child
	 * [T,T,F,F,F,F,F,F]. A non-collection child is not a collection itself, so the recursion ends
	 * after its own setACL.
	 */
	public void setAccessControlEntry(Node node, String principal,
			Boolean[] permissions, boolean deep) throws RepositoryException {
		setACL(node, principal, permissions);

		if (!deep) {
			return;
		}
		// For a non-collection node with deep set, only the node itself is updated.
		if (node.isNodeType("nt:davcollection")) { 
			NodeIterator nodes = node.getNodes();
			while (nodes.hasNext()) {
				Node _node = nodes.nextNode();
				if (_node.isNodeType("nt:davcollection")) {
					this.setAccessControlEntry(_node, principal, permissions, deep);
				} else { 					
					// non-collection children get the same ACE without the inherit_* flags
					Boolean[] filePermissions = new Boolean[permissions.length];
					// The copy keeps the caller's array, which is reused for later collection
					// siblings, with its inherit flags intact.
					System.arraycopy(permissions, 0, filePermissions, 0, permissions.length);
					
					//set inherit_* to FALSE 
					filePermissions[4] = false;
					filePermissions[5] = false;
					filePermissions[6] = false;
					filePermissions[7] = false;
					
					this.setAccessControlEntry(_node, principal, filePermissions, deep);
				}
			}
		}
	}

	/**
	 * Converts each Value with getString, keeping the order. An empty array gives an empty array.
	 */
	static String[] getStringValues(Value[] values) throws RepositoryException {
		String[] privs = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			privs[i] = values[i].getString();
		}
		return privs;
	}

	/**
	 * A principal name plus a BitSet in which bit i means privs[i]. The same index order is used
	 * by the Privileges enum and by the Boolean arrays of setAccessControlEntry and apply. Names
	 * are matched ignoring case, unknown names are skipped, and repeated names set the same bit
	 * once.
	 */
	public static class Ace {
		private String principal;
		/**
		 * The 8 is only a size hint; apply can set higher bits.
		 */
		private BitSet aceBits = new BitSet(8);

		public static enum Privileges {
			READ("{http://ralnoro.com/XmlNamespaces/DAV}read"),
			WRITE("{http://ralnoro.com/XmlNamespaces/DAV}write"),
			DELETE("{http://ralnoro.com/XmlNamespaces/DAV}delete"),
			ADMIN("{http://ralnoro.com/XmlNamespaces/DAV}admin"),
			INHERIT_READ("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read"),
			INHERIT_WRITE("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write"),
			INHERIT_DELETE("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete"),
			INHERIT_ADMIN("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin");
			private final String name;

			Privileges(String name) {
				this.name = name;
			}

			/**
			 * Returns the expanded name that setACL passes to privilegeFromName.
			 */
			String Name() {
				return this.name;
			}
		}

		/**
		 * Must stay in the same order as the Privileges enum. setACL indexes the enum and Ace
		 * indexes this array with the same position, so reordering one without the other shifts
		 * every permission.
		 */
		private final String[] privs = { "{http://ralnoro.com/XmlNamespaces/DAV}read",
					"{http://ralnoro.com/XmlNamespaces/DAV}write",
					"{http://ralnoro.com/XmlNamespaces/DAV}delete",
					"{http://ralnoro.com/XmlNamespaces/DAV}admin",
					"{http://ralnoro.com/XmlNamespaces/DAV}inherit-read",
					"{http://ralnoro.com/XmlNamespaces/DAV}inherit-write",
					"{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete",
					"{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin" };

		/**
		 * Parses a whitespace-separated list. Example: "{U}read {U}delete", with U being the DAV
		 * namespace, sets bits 0 and 2. A null string leaves every bit clear.
		 */
		public Ace(String principal, String s) {
			this.principal = principal;

			if (s != null) {

				StringTokenizer st = new StringTokenizer(s);
				while (st.hasMoreTokens()) {
					String p = st.nextToken();
					for (int i = 0; i < privs.length; i++) {
						if (p.equalsIgnoreCase(privs[i])) {
							aceBits.set(i);
						}
					}
				}
			}
		}

		/**
		 * Same matching as the string form but over an array. A null array gives no bits, while
		 * each element must be non-null.
		 */
		public Ace(String principal, String[] s) {
			this.principal = principal;

			if (s != null) {
				for (int i = 0; i < s.length; i++) {
					for (int j = 0; j < privs.length; j++) {
						if (s[i].equalsIgnoreCase(privs[j])) {
							aceBits.set(j);
						}
					}
				}
			}
		}

		/**
		 * A bit is set only when a privilege's getName() equals one of the expanded names in
		 * privs, ignoring case.
		 */
		public Ace(String principal, Privilege[] s) {
			this.principal = principal;

			if (s != null) {
				for (int i = 0; i < s.length; i++) {
					for (int j = 0; j < privs.length; j++) {
						if (privs[j].equalsIgnoreCase(s[i].getName())) {
							aceBits.set(j);
						}
					}
				}
			}
		}

		/**
		 * Reads jcr:principal and the multi-valued jcr:grant from an ACE node. A missing property
		 * leaves principal null or no bits set. A RepositoryException, including a single-valued
		 * jcr:grant, is printed and swallowed, so the Ace keeps whatever was read before the
		 * failure.
		 */
		public Ace(Node aceNode) {
			try {
				if (aceNode.hasProperty("jcr:principal")) {
					this.principal = aceNode.getProperty("jcr:principal")
							.getString();
				}
				if (aceNode.hasProperty("jcr:grant")) {
					Value[] values = aceNode.getProperty("jcr:grant")
							.getValues();
					String[] currPrivs = getStringValues(values);

					for (int i = 0; i < currPrivs.length; i++) {
						for (int j = 0; j < privs.length; j++) {
							if (currPrivs[i].equalsIgnoreCase(privs[j])) {
								aceBits.set(j);
							}
						}
					}
				}
			} catch (RepositoryException e) {
				e.printStackTrace();
			}
		}

		/*
		 * return the value of this ACE
		 */
		public String[] getValue() {
			// Names come out in privs order, not in the order they were supplied.
			ArrayList<String> result = new ArrayList<String>();

			for (int i = 0; i < privs.length; i++) {
				if (aceBits.get(i)) {
					result.add(privs[i]);
				}
			}
			return result.toArray(new String[] {});
		}

		@Override
		public String toString() {
			// Produces the same space-separated form that the String constructor parses, so new
			// Ace(p, ace.toString()) rebuilds the same bits.
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < privs.length; i++) {
				if (aceBits.get(i)) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(privs[i]);
				}
			}

			return sb.toString();
		}

		/**
		 * Returns the live BitSet, so a caller's changes alter this Ace; setBitSet likewise stores
		 * the given set without copying it.
		 */
		public BitSet getBitSet() {
			return aceBits;
		}

		public void setBitSet(BitSet bitset) {
			aceBits = bitset;
		}

		public String getPrincipal() {
			return principal;
		}

		/**
		 * Treats each element as three-state: true sets bit i, false clears it, and null leaves it
		 * unchanged. Example: bits {0} with [null, true, false] become {0, 1}, and the debug text
		 * reads "1,-2". Indices beyond 7 set bits that getValue and toString never show, since
		 * both stop at privs.length.
		 */
		public void apply(Boolean[] permissions) {
			if (log.isDebugEnabled()) {
				StringBuffer permStr = new StringBuffer();

				for (int i = 0; i < permissions.length; i++) {
					if (permissions[i] != null) {
						if (permissions[i]) {
							if (permStr.length() > 0)
								permStr.append(",");
							permStr.append(i);
						} else {
							if (permStr.length() > 0)
								permStr.append(",");
							permStr.append("-" + i);
						}
					}
				}

				log.debug("Ace resolve permissions for " + principal + ", "
						+ aceBits.toString() + " {" + permStr.toString() + "}");
			}

			for (int i = 0; i < permissions.length; i++) { 
				Boolean b = permissions[i];				
				if (b != null) {
					if (b) {
						aceBits.set(i);
					} else {
						aceBits.clear(i);
					}
				}
			}
		}
	}
	
	/**
	 * Adds an allow entry to the policy found by getAclForPath, with restrictions when a map is
	 * given. getAclForPath returns null when the path has no applicable or existing policy, and
	 * addEntry then fails.
	 */
	public void grantPrivileges(Principal principal, String absPath,
			List<Privilege> privs, Map<String, Value> restrictions)
			throws AccessDeniedException, PathNotFoundException,
			RepositoryException {
		JackrabbitAccessControlList acl = getAclForPath(absPath);
		if (restrictions != null) {
			acl.addEntry(principal, privs.toArray(new Privilege[privs.size()]), true,
					restrictions);
		} else {
			acl.addEntry(principal, privs.toArray(new Privilege[privs.size()]), true);
		}

		setPolicy(absPath, acl);
	}

	public AccessControlProvider getAccessControlProvider() {
		return acProvider;
	}

	/**
	 * Removes only the first entry whose principal equals the given one. The policy is written
	 * back only when such an entry exists.
	 */
	public void removeAceForPrincipal(Node node, Principal principal)
			throws AccessControlException, RepositoryException {

		JackrabbitAccessControlList acl = getAclForPath(node.getPath());

		AccessControlEntry ace = getAceForPrincipal(acl, principal);

		if (ace != null) {
			acl.removeAccessControlEntry(ace);
			setPolicy(node.getPath(), acl);
		}

	}

	/**
	 * Prefers a policy that could still be applied, meaning none is set yet. When the iterator is
	 * empty, nextAccessControlPolicy throws NoSuchElementException, and the first policy already
	 * set on the path is used instead. Returns null when neither exists.
	 */
	public JackrabbitAccessControlList getAclForPath(String absPath)
			throws AccessDeniedException, PathNotFoundException,
			RepositoryException {
		JackrabbitAccessControlList acl = null;
		try {
			acl = (JackrabbitAccessControlList) getApplicablePolicies(
					absPath).nextAccessControlPolicy();
		} catch (NoSuchElementException e) {
			AccessControlPolicy[] acls = getPolicies(absPath);
			if (acls != null && acls.length > 0) {
				acl = (JackrabbitAccessControlList) acls[0];
			}
		}

		return acl;
	}

	/**
	 * Matches with Principal.equals and returns the first hit, or null when no entry matches.
	 */
	private AccessControlEntry getAceForPrincipal(AccessControlList acl,
			Principal principal) throws AccessControlException,
			RepositoryException {

		for (AccessControlEntry ace : acl.getAccessControlEntries()) {
			if (ace.getPrincipal().equals(principal)) {
				return ace;
			}
		}

		return null;
	}

	/**
	 * Adds one allow entry for the principal, restricted by rep:nodePath set to the node's path
	 * and by a rep:glob value. When delete is among privs, the parent also gets an unrestricted
	 * removeChildNodes entry. The root is skipped because it has no parent.
	 */
	public void setSASPermissions(Principal principal, Node node,
			List<Privilege> privs) throws AccessControlException,
			RepositoryException {

		JackrabbitAccessControlList acl = null;
		List<Privilege> parentPrivs = new ArrayList<Privilege>();
		
		for (Privilege priv : privs) {
			// Privilege.equals decides the match, and the delete privilege is looked up again on
			// each pass.
			if (priv.equals(privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete"))) {
				parentPrivs.add(privilegeFromName("{http://www.jcp.org/jcr/1.0}removeChildNodes"));
			}
		}

		SessionImpl session = (SessionImpl) node.getSession();
		ValueFactory vf = session.getValueFactory();
		Map<String, Value> restrictions = new HashMap<String, Value>();
		restrictions.put(session.getJCRName(NameConstants.REP_NODE_PATH),
				vf.createValue(node.getPath(), PropertyType.PATH));
		restrictions.put(session.getJCRName(NameConstants.REP_GLOB),
				vf.createValue("", PropertyType.STRING));

		try {
			acl = (JackrabbitAccessControlList) getApplicablePolicies(
					node.getPath()).nextAccessControlPolicy();
		} catch (NoSuchElementException e) {
			AccessControlPolicy[] acls = getPolicies(node.getPath());
			if (acls != null && acls.length > 0) {
				acl = (JackrabbitAccessControlList) acls[0];
			} else {
				// With no policy of either kind, the whole method returns without touching the
				// node or its parent.
				return;
			}
		}

		acl.addEntry(principal, privs.toArray(new Privilege[privs.size()]), true, restrictions);

		setPolicy(node.getPath(), acl);

		// delete also needs removeChildNodes on the parent
		if (!node.getPath().equals(session.getRootNode().getPath()) && !parentPrivs.isEmpty()) {
			Node parent = node.getParent();

			try {
				acl = (JackrabbitAccessControlList) getApplicablePolicies(
						parent.getPath()).nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				// The parent lookup has no empty check, so the parent must have an applicable or
				// an existing policy; otherwise indexing [0] fails.
				acl = (JackrabbitAccessControlList) getPolicies(parent
						.getPath())[0];
			}

			acl.addEntry(principal, parentPrivs.toArray(new Privilege[parentPrivs.size()]), true);

			setPolicy(parent.getPath(), acl);
		}
	}
	
	/**
	 * Admin sessions may read anything. Otherwise the base check decides, and only a denial falls
	 * through to the owner rule. Any RepositoryException from ownerGranted, such as an unsaved
	 * item or an unresolvable path, is read as not granted.
	 */
	@Override
	public boolean canRead(Path itemPath, ItemId itemId)
			throws RepositoryException {
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();
		
		if (session.isAdmin())
			return true;
		boolean userGranted = super.canRead(itemPath, itemId);
		if (userGranted) {
			return true;
		} else {
			try {//check if owner
				// ItemNotFoundException is a RepositoryException, so an item that cannot be found
				// also lands in the catch below.
				return ownerGranted(itemPath, itemId, Permission.READ);
			} catch (RepositoryException e) {
				return userGranted;
			}
		}
	}

	/**
	 * First the base check, then the owner rule on the item itself. If either throws a
	 * RepositoryException, for example because ownerGranted meets an unsaved item, the decision
	 * moves to an ancestor. That is the parent, or a higher node for content inside a file. Admin
	 * sessions skip all of this.
	 */
	@Override
	public boolean isGranted(Path absPath, int permissions)
			throws RepositoryException {
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();

		if (session.isAdmin())
			return true;
		try {//regular users can have rights granted on their nodes
			boolean userGranted = super.isGranted(absPath, permissions);
			if (userGranted) {
				return true;
			} else {
				return ownerGranted(absPath, null, permissions);
			}
		} catch (RepositoryException e) {
			try {
				int level = 1;
				boolean nodeGranted = false;
				// The contains test looks at the whole path string, so any path with a jcr:content
				// segment is treated as file content.
				if (session.getJCRPath(absPath).contains("jcr:content")) {//if this boolean is true we will treat the node as if it didn't have jcr:content, since we check privileges only on the nt:file			
					if (session.getJCRPath(absPath.getLastElement()).equals("jcr:content")) {//this is a jcr:content node, we need to get the parent which should be the nt:file
						// With level 2 the check moves two steps up. Example: /a/f/jcr:content is
						// checked at /a.
						level = 2;
					} else {//this is a member of a jcr:content node. We need to get the fathers
						// Example for level 3: /a/f/jcr:content/x is checked at /a.
						level = 3;
					}
				}
				ItemId id = null;
				// The parent is resolved through this session's hierarchy manager first and,
				// failing that, through the tenant's system session for the same workspace.
				if (level == 1) { //only do this if we are on level 1 - we don't care with nt:files, either the read/write have been properly set or we can't do it anyways
					SessionImpl systemSession = null;
					id = amContext.getHierarchyManager().resolvePath(absPath.getAncestor(level));
					if (id == null) {
						systemSession = ((TenantRepositoryImpl) session.getRepository()).getSystemSession(session.getWorkspace().getName());
						id = ((WorkspaceImpl)systemSession.getWorkspace()).getHierarchyManager().resolvePath(absPath.getAncestor(level));
					}
					if (id != null) {//need to resolve the id				
						ItemManager itemManager = null;
						if (systemSession != null) {
							itemManager = systemSession.getItemManager();
						} else {
							itemManager = session.getItemManager();
						}
						Item item = itemManager.getItem(id);
						// When the parent itself is still unsaved, the check moves one step higher
						// and the id is dropped, so ownerGranted resolves the grandparent from its
						// path.
						if (item.isNew()) {
							level = 2;
							id = null;
						}
					}
				}
				// OR-ing with the complement of ADD_NODE gives all ones exactly when the ADD_NODE
				// bit is set. Example: for ADD_NODE alone the result is -1 and this branch runs.
				if ((permissions | ~Permission.ADD_NODE) == -1) {
					// need to check also on the folder as add_node might be there but not read
					String path = (absPath.getAncestor(level))
							.getString().replace("\t", "/").replace("{}", "");
					if (path.length() == 0) {
						path = "/";
					}
					// The other requested bits are checked on the item itself. Because the
					// ADD_NODE bit is known to be set, subtracting it is the same as clearing it.
					nodeGranted = super.isGranted(absPath, (permissions)
							- Permission.ADD_NODE);
					boolean parentGranted = this.hasPrivileges(path,	new Privilege[] { ADD_CHILD_NODES });

					if (nodeGranted && parentGranted) {
						return true;
					} else {//here we simulate that there is a grant
						// The owner rule may only widen the parent result, and the item-level
						// result must still hold. An exception thrown from ownerGranted here
						// leaves isGranted with that exception.
						session.doAdmin();
						parentGranted |= this.ownerGranted(absPath.getAncestor(level), id, Permission.ADD_NODE);
					}	
					return nodeGranted && parentGranted;

				} else {
					// For requests without ADD_NODE, the ancestor's grant with the same bits
					// decides, and after that the ancestor's owner rule.
					boolean parentGranted = super.isGranted(absPath.getAncestor(level), permissions);
					if (parentGranted) {
						return true;
					}
					return ownerGranted(absPath.getAncestor(level), null, permissions); //still haven't found reason to authorize - might still be owner
				}
			} finally {
				// Runs for every outcome of the fallback, including the branch that called
				// doAdmin.
				session.endAdmin();
			}
		}
	}

	/**
	 * Base privileges first. Otherwise the item is taken from this session, or from the tenant
	 * system session when the session returns null. The requested privileges are then converted to
	 * Permission bits and checked by the owner rule. Exceptions from ownerGranted are passed on to
	 * the caller.
	 */
	@Override
	public boolean hasPrivileges(String absPath, Privilege[] privileges)
			throws PathNotFoundException, RepositoryException {
		boolean ret = super.hasPrivileges(absPath, privileges);
		if (ret) {
			return true;
		}
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();
		Item item = session.getItem(absPath);
		if (item == null) {
			item = ((TenantRepositoryImpl) session.getRepository()).getSystemSession(session.getWorkspace().getName()).getItem(absPath);
		}
		if (item != null) {
			return ownerGranted(((ItemImpl) item).getPrimaryPath(), ((ItemImpl) item).getId(),
					PrivilegeRegistry.calculatePermissions(((PrivilegeManagerImpl) ((WorkspaceImpl) session.getWorkspace()).getPrivilegeManager()).getBits(privileges), PrivilegeBits.EMPTY, true, false));
		} else {
			return false;
		}
	}

	/**
	 * Resolves the item, moving to the nearest node and, for content inside a file, one level
	 * further up. It reads jcr:owner there and checks it against the session user. On a match, the
	 * permissions come from the ACEs of the authorizable with id jcr:owner, evaluated at the
	 * original itemPath. It throws ItemNotFoundException when no id can be resolved and a
	 * RepositoryException for unsaved items.
	 */
	private boolean ownerGranted(Path itemPath, ItemId itemId, int permissions) throws AccessDeniedException, ItemNotFoundException,
			RepositoryException {
		CompiledPermissions ownerPerms = null;
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();
		ItemId id = itemId;
		boolean ownerGranted = false;
		try {
			session.doAdmin();
			SessionImpl systemSession = null;
			if (id == null) {
				id = amContext.getHierarchyManager().resolvePath(itemPath);
				if (id == null) {
					systemSession = ((TenantRepositoryImpl) session.getRepository()).getSystemSession(session.getWorkspace().getName());
					id = ((WorkspaceImpl)systemSession.getWorkspace()).getHierarchyManager().resolvePath(itemPath);
				}
			}
			// A null itemId with a path that neither the session nor the system session can
			// resolve ends here.
			if (id == null) {
				throw new ItemNotFoundException();
			}
			ItemManager itemManager = null;
			if (systemSession == null) {
				itemManager = session.getItemManager();
			} else {
				itemManager = systemSession.getItemManager();
			}
			ItemImpl item = itemManager.getItem(id);
			if (item.isNew()) {
				//No need to check ownership on new items, unfortunately we can't reload them because this is not technically saved yet
				throw new RepositoryException();
			}
			// A property is replaced by its parent node, so the checks that follow always see a
			// node.
			if (!item.isNode()) {//ok this is something other than a node, we can't deal with that
				NodeImpl parentNode = (NodeImpl)item.getParent();
				item = itemManager.getItem(parentNode.getId());
			}
			if (session.getJCRPath(item.getPrimaryPath()).contains("jcr:content")) {
				if (item.isNode()) {
					// Example: for /a/f/jcr:content the owner is read from /a/f.
					item = itemManager.getItem(((NodeImpl) item).getParentId());
				} else {//this is a property
					NodeImpl parentNode = (NodeImpl)item.getParent();
					item = itemManager.getItem(parentNode.getParentId());
				}
			}
			if (itemManager.itemExists(new PropertyId((NodeId)item.getId(), session.getQName("jcr:owner")))) {
				Property owner = (PropertyImpl) itemManager.getItem(new PropertyId((NodeId)item.getId(), session.getQName("jcr:owner")));
				String ownerString = owner.getString();
				// Drops one leading category segment. Example: "group/editors" becomes "editors"
				// before it is compared with the user id.
				if (ownerString.startsWith("person/") || ownerString.startsWith("group/")) { //cuts the "person" string if it's there, normally there shouldn't be.
					ownerString = ownerString.substring(ownerString.indexOf('/')+1);
				}
				if (ownerString.equals(session.getUserID())) {
					Set<Principal> ownerSet = new HashSet<Principal>();
					// The principal used is that of the authorizable with id jcr:owner, not the
					// current user's own, so only ACEs written for that principal count.
					ownerSet.add(session.getUserManager().getAuthorizable("jcr:owner").getPrincipal());
					ownerPerms = acProvider.compilePermissions(ownerSet);
					// Exact matches only: READ goes to canRead, and ADD_NODE is checked as the
					// addChildNodes privilege. Any other mask, including READ combined with other
					// bits, goes to grants.
					if (permissions == Permission.READ) {
						ownerGranted = ownerPerms.canRead(itemPath, id);
					} else if (permissions == Permission.ADD_NODE) {
						ownerGranted = ownerPerms.hasPrivileges(itemPath, new Privilege[] { ADD_CHILD_NODES });
					} else {
						ownerGranted = ownerPerms.grants(itemPath, permissions);	
					}
				}
			}
		} finally {
			// Whenever an id was resolved and access was not granted, that item is evicted from
			// the session's item manager, even when it was loaded through the system session. The
			// compiled permissions are closed on every path.
			if (id != null && !ownerGranted) { //if owner granted we want to keep this in cache
				SASItemManager itemManager = (SASItemManager) session.getItemManager();
				itemManager.evictItem(id);
			}
			session.endAdmin();
			if (ownerPerms != null) {
				ownerPerms.close();
			}
		}
		return ownerGranted;						
	}

	/**
	 * Copies the parent's inherit-* grants to a saved child node in admin mode. For each
	 * principal, each inherit-X on the parent becomes X plus inherit-X on the child, in one entry
	 * restricted to the child's path. Example: a parent ACE granting inherit-read and write gives
	 * the child read and inherit-read only. The session is saved when any entry was added.
	 */
	public void propagateSASInheritedPrivileges(Session session, Node node)
			throws AccessDeniedException, PathNotFoundException,
			ItemNotFoundException, AccessControlException, NamespaceException,
			ValueFormatException, RepositoryException {

		try {
			String nodePath = node.getPath();
			// A substring test, so descendants of policy or content nodes are skipped as well.
			if (nodePath.contains("rep:policy") || nodePath.contains("rep:accesscontrol") || nodePath.contains("jcr:content")) {
				return;
			}
			((SASSessionImpl) session).doAdmin();
			SASDefaultAccessManager adminAcMan = (SASDefaultAccessManager) session
					.getAccessControlManager();
			JackrabbitAccessControlList parentAcl = null;

			try {
				parentAcl = (JackrabbitAccessControlList) adminAcMan
						.getApplicablePolicies(node.getParent().getPath())
						.nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				parentAcl = (JackrabbitAccessControlList) adminAcMan
						.getPolicies(node.getParent().getPath())[0];
			}

			Privilege inheritReadPrivilege = adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read");
			Privilege inheritWritePrivilege = adminAcMan
					.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write");
			Privilege inheritDeletePrivilege = adminAcMan
					.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete");
			Privilege inheritAdminPrivilege = adminAcMan
					.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin");
			Privilege removeChildNodesPrivilege = adminAcMan
					.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeChildNodes");
			Map<Principal, HashSet<Privilege>> principalPrivs = new HashMap<Principal, HashSet<Privilege>>();
			List<Principal> principalsWithRemoveChildNodesPrivilege = new ArrayList<Principal>();

			for (AccessControlEntry ace : parentAcl.getAccessControlEntries()) {
				HashSet<Privilege> inheritPrivs = null;
				// Merges all parent entries of one principal into one set. A principal with no
				// inherit privilege still gets an empty set, which the loop below skips.
				if (principalPrivs.containsKey(ace.getPrincipal())) {
					inheritPrivs = principalPrivs.get(ace.getPrincipal());
				} else {
					inheritPrivs = new HashSet<Privilege>();
				}
				Privilege[] privs = ace.getPrivileges();
				for (int i = 0; i < privs.length; i++) {
					if (privs[i].equals(inheritReadPrivilege)) {
						inheritPrivs.add(adminAcMan
								.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"));
						inheritPrivs.add(inheritReadPrivilege);
					} else if (privs[i].equals(inheritWritePrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write"));
						inheritPrivs.add(inheritWritePrivilege);
					} else if (privs[i].equals(inheritDeletePrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete"));
						inheritPrivs.add(inheritDeletePrivilege);
					} else if (privs[i].equals(inheritAdminPrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin"));
						inheritPrivs.add(inheritAdminPrivilege);
					} else if (privs[i].equals(removeChildNodesPrivilege)) {
						// The same principal may be added more than once; only contains() is used
						// later.
						principalsWithRemoveChildNodesPrivilege.add(ace
								.getPrincipal());
					}
				}
				principalPrivs.put(ace.getPrincipal(), inheritPrivs);
			}

			if (!principalPrivs.isEmpty()) {
				JackrabbitAccessControlList acl = null;
				try {
					acl = (JackrabbitAccessControlList) adminAcMan
							.getApplicablePolicies(node.getPath())
							.nextAccessControlPolicy();
				} catch (NoSuchElementException e) {
					acl = (JackrabbitAccessControlList) adminAcMan
							.getPolicies(node.getPath())[0];
				}

				boolean entryAdded = false;
				boolean updateParentAcl = false;

				for (Principal principal : principalPrivs.keySet()) {
					HashSet<Privilege> inheritPrivs = principalPrivs
							.get(principal);
					if (inheritPrivs.size() > 0) {
						ValueFactory vf = session.getValueFactory();

						Map<String, Value> restrictions = new HashMap<String, Value>();
						restrictions.put(((SessionImpl) session)
								.getJCRName(NameConstants.REP_NODE_PATH), vf
								.createValue(node.getPath(),
										PropertyType.PATH));
						restrictions.put(((SessionImpl) session)
								.getJCRName(NameConstants.REP_GLOB), vf
								.createValue("", PropertyType.STRING));

						acl.addEntry(
								principal,
								inheritPrivs.toArray(new Privilege[inheritPrivs
										.size()]), true, restrictions);
						entryAdded = true;

						// A principal that inherits delete needs removeChildNodes on the parent.
						// It is added only when no parent entry already grants it.
						if (inheritPrivs.contains(inheritDeletePrivilege)
								&& !principalsWithRemoveChildNodesPrivilege
										.contains(principal)) {
							updateParentAcl = true;

							parentAcl.addEntry(
									principal,
									new Privilege[] { removeChildNodesPrivilege },
									true);
						}
					}
				}

				if (entryAdded) {
					adminAcMan.setPolicy(node.getPath(), acl);

					if (updateParentAcl) {
						adminAcMan.setPolicy(node.getParent().getPath(),
								parentAcl);
					}

					// Session.save writes both policy changes together with any other pending
					// changes in this session.
					session.save();
				}
			}
		} finally {
			((SASSessionImpl) session).endAdmin();
		}
	}

	/**
	 * Does the same propagation for a node that exists only as transient state. It writes the
	 * rep:policy node, its ACE nodes and their properties directly into the session item state
	 * manager. The name is taken from the parent's child entry so the node does not need to be
	 * resolvable by path.
	 */
	public void propagateSASInheritedPrivileges(Session session, SessionItemStateManager sism, Node parent, NodeState state)
			throws AccessDeniedException, PathNotFoundException,
			ItemNotFoundException, AccessControlException, NamespaceException,
			ValueFormatException, RepositoryException, ItemStateException {

		try {
			((SASSessionImpl) session).doAdmin();
			NodeState parentState = (NodeState) sism.getTransientItemState(state.getParentId());
			ChildNodeEntry cne = parentState.getChildNodeEntry(state.getNodeId());
			String nodeName = parent.getSession().getNamespacePrefix(cne.getName().getNamespaceURI()) + ":" + cne.getName().getLocalName();
			// A name in the empty namespace has an empty prefix. Example: ":doc" is trimmed to
			// "doc".
			if (nodeName.startsWith(":")) {
				nodeName = nodeName.substring(1);
			}
			if (nodeName.contains("rep:policy") || nodeName.contains("rep:accesscontrol") || nodeName.contains("jcr:content")) {
				return;
			}
			ItemId mixinTypesId = null;
			// When the parent carries jcr:owner, the new node gets the owner mixin and a jcr:owner
			// holding the creating session's user id. Its jcr:mixinTypes id is kept so the block
			// below can extend that property.
			if (parentState.hasPropertyName(((SessionImpl) parent.getSession()).getQName("jcr:owner"))) {
				Set<Name> mixins = state.getMixinTypeNames();
				mixins.add(SASJcrConstants.NT_OWNER_MIXIN);
				state.setMixinTypeNames(mixins);		

				PropertyState mixinTypes = sism.createTransientPropertyState(state.getNodeId(), NameConstants.JCR_MIXINTYPES, ItemState.STATUS_NEW);
				mixinTypes.setType(PropertyType.NAME);
				mixinTypes.setMultiValued(true);
				mixinTypes.setValues(new InternalValue[] { InternalValue.create(SASJcrConstants.NT_OWNER_MIXIN) });            			
				state.addPropertyName(NameConstants.JCR_MIXINTYPES);
				mixinTypesId = mixinTypes.getId();

				PropertyState ownerProperty = sism.createTransientPropertyState(state.getNodeId(), SASJcrConstants.JCR_OWNER_NAME, ItemState.STATUS_NEW);
				ownerProperty.setType(PropertyType.STRING);
				ownerProperty.setValues(new InternalValue[] { InternalValue.create(parent.getSession().getUserID()) });
				state.addPropertyName(SASJcrConstants.JCR_OWNER_NAME);
			}

			JackrabbitAccessControlList parentAcl = null;
			try {
				parentAcl = (JackrabbitAccessControlList) 
					getApplicablePolicies(parent.getPath())
						.nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				// Indexing [0] requires the parent to have a policy when no applicable one is
				// offered.
				parentAcl = (JackrabbitAccessControlList) getPolicies(parent
						.getPath())[0];
			}
						
			Privilege readPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read");
			Privilege writePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write");
			Privilege deletePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete");
			Privilege adminPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin");
			Privilege inheritReadPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read");
			Privilege inheritWritePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write");
			Privilege inheritDeletePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete");
			Privilege inheritAdminPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin");
			Privilege removeChildNodesPrivilege = privilegeFromName( "{http://www.jcp.org/jcr/1.0}removeChildNodes");

			Map<Principal, HashSet<Privilege>> principalPrivs = new HashMap<Principal, HashSet<Privilege>>();
			List<Principal> principalsWithRemoveChildNodesPrivilege = new ArrayList<Principal>();

			for (AccessControlEntry ace : parentAcl.getAccessControlEntries()) {
				HashSet<Privilege> inheritPrivs = null;
				if (principalPrivs.containsKey(ace.getPrincipal())) {
					inheritPrivs = principalPrivs.get(ace.getPrincipal());
				} else {
					inheritPrivs = new HashSet<Privilege>();
				}
				Privilege[] privs = ace.getPrivileges();

				for (int i = 0; i < privs.length; i++) {
					if (privs[i].equals(inheritReadPrivilege)) {
						inheritPrivs.add(readPrivilege);
						inheritPrivs.add(inheritReadPrivilege);
					} else if (privs[i].equals(inheritWritePrivilege)) {
						inheritPrivs.add(writePrivilege);
						inheritPrivs.add(inheritWritePrivilege);
					} else if (privs[i].equals(inheritDeletePrivilege)) {
						inheritPrivs.add(deletePrivilege);
						inheritPrivs.add(inheritDeletePrivilege);
					} else if (privs[i].equals(inheritAdminPrivilege)) {
						inheritPrivs.add(adminPrivilege);
						inheritPrivs.add(inheritAdminPrivilege);
					} else if (privs[i].equals(removeChildNodesPrivilege)) {
						principalsWithRemoveChildNodesPrivilege.add(ace.getPrincipal());
					}
				}
				principalPrivs.put(ace.getPrincipal(), inheritPrivs);
			}

			if (!principalPrivs.isEmpty()) {

				boolean policyCreated = false;
				boolean updateParentAcl = false;
				NameFactory NF = NameFactoryImpl.getInstance();
				NodeState policyNodeState = null;

				// Gives ACE node names: the first is "allow", then "allow0", "allow1" and so on.
				// Example: three principals give -1, 0 and 1 before each increment, so the names
				// are allow, allow0 and allow1.
				int allowCount = -1;

				for (Principal principal : principalPrivs.keySet()) {
					HashSet<Privilege> inheritPrivs = principalPrivs
							.get(principal);
					if (inheritPrivs.size() > 0) {

						// The policy node is created only once, for the first principal that has
						// something to inherit, so a node with nothing to inherit gets no mixin
						// and no policy.
						if (!policyCreated) {

							Set<Name> mixins = state.getMixinTypeNames();
							mixins.add(AccessControlConstants.NT_REP_ACCESS_CONTROLLABLE);
							state.setMixinTypeNames(mixins);
							PropertyState mixinTypes = null;
							InternalValue[] oldValues = null;

							if (mixinTypesId == null) {
								mixinTypes = sism.createTransientPropertyState(
										state.getNodeId(),
										NameConstants.JCR_MIXINTYPES,
										ItemState.STATUS_NEW);
							} else {
								mixinTypes = (PropertyState) sism
										.getTransientItemState(mixinTypesId);
								oldValues = mixinTypes.getValues();
							}

							InternalValue[] values = null;
							if (oldValues != null) {
								// The access-controllable mixin is put first, followed by the
								// owner mixin value written above.
								values = new InternalValue[oldValues.length + 1];
								values[0] = InternalValue
										.create(AccessControlConstants.NT_REP_ACCESS_CONTROLLABLE);

								for (int i = 0; i < oldValues.length; i++) {
									values[i + 1] = oldValues[i];
								}
							} else {
								values = new InternalValue[] { InternalValue
										.create(AccessControlConstants.NT_REP_ACCESS_CONTROLLABLE) };
							}

							mixinTypes.setType(PropertyType.NAME);
							mixinTypes.setMultiValued(true);
							mixinTypes.setValues(values);
							state.addPropertyName(NameConstants.JCR_MIXINTYPES);

							policyNodeState = sism.createTransientNodeState(null, AccessControlConstants.NT_REP_ACL, state.getNodeId(), ItemState.STATUS_NEW);

							PropertyState primaryType = sism.createTransientPropertyState(policyNodeState.getNodeId(), NameConstants.JCR_PRIMARYTYPE, ItemState.STATUS_NEW);
							primaryType.setType(PropertyType.NAME);
							primaryType.setValues(new InternalValue[] { InternalValue.create(AccessControlConstants.NT_REP_ACL) });
							policyNodeState.addPropertyName(NameConstants.JCR_PRIMARYTYPE);

							// The policy is linked as the node's child entry, and nodeModified
							// records the change to the parent state.
							state.addChildNodeEntry(AccessControlConstants.N_POLICY, policyNodeState.getNodeId());
							sism.nodeModified(state);

							policyCreated = true;
						}

						NodeState allow = sism.createTransientNodeState(null, AccessControlConstants.NT_REP_GRANT_ACE, policyNodeState.getNodeId(), ItemState.STATUS_NEW);
						String allowName = "allow";
						if (allowCount == -1) {
							policyNodeState.addChildNodeEntry(NF.create("{}allow"), allow.getNodeId());
						} else {
							allowName += allowCount;
							policyNodeState.addChildNodeEntry(NF.create("{}allow" + allowCount), allow.getNodeId());
						}
						PropertyState primaryType = sism.createTransientPropertyState(allow.getNodeId(), NameConstants.JCR_PRIMARYTYPE, ItemState.STATUS_NEW);

						primaryType.setType(PropertyType.NAME);
						primaryType.setValues(new InternalValue[] { InternalValue.create(AccessControlConstants.NT_REP_GRANT_ACE) });
						allow.addPropertyName(NameConstants.JCR_PRIMARYTYPE);

						PropertyState principalProperty = sism.createTransientPropertyState(allow.getNodeId(), AccessControlConstants.P_PRINCIPAL_NAME, ItemState.STATUS_NEW);
						principalProperty.setType(PropertyType.STRING);
						principalProperty.setValues(new InternalValue[] { InternalValue.create(principal.getName()) });
						allow.addPropertyName(AccessControlConstants.P_PRINCIPAL_NAME);

						// Unlike the first overload, these ACE nodes carry rep:glob but no
						// rep:nodePath property.
						PropertyState globProperty = sism.createTransientPropertyState(allow.getNodeId(), AccessControlConstants.P_GLOB, ItemState.STATUS_NEW);
						globProperty.setType(PropertyType.STRING);
						globProperty.setValues(new InternalValue[] { InternalValue.create("") });
						allow.addPropertyName(AccessControlConstants.P_GLOB);

						PropertyState privProperty = sism
								.createTransientPropertyState(
										allow.getNodeId(),
										AccessControlConstants.P_PRIVILEGES,
										ItemState.STATUS_NEW);
						privProperty.setType(PropertyType.NAME);
						privProperty.setMultiValued(true);

						InternalValue[] privs = new InternalValue[inheritPrivs.size()];
						int privCount = 0;
						// Converts each prefixed privilege name to a qualified Name through the
						// session's prefix mapping. Every name must contain a colon, or
						// substring(0, -1) throws.
						for (Privilege priv : inheritPrivs) {
							String namespaceUri = parent.getSession().getNamespaceURI(priv.getName().substring(0, priv.getName().indexOf(':')));

							privs[privCount] = InternalValue.create(NF.create(namespaceUri, priv.getName().substring(priv.getName().indexOf(':') + 1)));
							privCount++;
						}

						privProperty.setValues(privs);
						allow.addPropertyName(AccessControlConstants.P_PRIVILEGES);
						allowCount++;

						if (inheritPrivs.contains(inheritDeletePrivilege) && !principalsWithRemoveChildNodesPrivilege.contains(principal)) {
							updateParentAcl = true;

							parentAcl.addEntry(principal, new Privilege[] { removeChildNodesPrivilege }, true);
						}
					}
				}

				// Nothing is saved here. The transient states and the parent policy change stay
				// pending in the session.
				if (updateParentAcl) {
					setPolicy(parent.getPath(), parentAcl);
				}
			}
		} finally {
			((SASSessionImpl) session).endAdmin();
		}
	}


	/**
	 * Admin sessions bypass the base permission check completely; all other sessions get the
	 * unchanged base behaviour.
	 */
	@Override
	protected void checkPermission(String absPath, int permission)
			throws AccessDeniedException, RepositoryException {
		if (((SessionImpl) amContext.getSession()).isAdmin()) {
			return;
		}
		super.checkPermission(absPath, permission);
	}
}
