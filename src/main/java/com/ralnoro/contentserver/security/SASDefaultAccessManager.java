/*
 * Extends Jackrabbit's DefaultAccessManager so that a node's recorded owner can be granted access
 * that the ordinary ACL check refuses, and adds helpers that write DAV-style grant entries. init
 * rewrites the subject's principals through SASACLProvider before the superclass sets itself up.
 * canRead, isGranted and hasPrivileges first ask the superclass and then fall back to
 * ownerGranted, which compares the jcr:owner property with the session user and evaluates the
 * permissions of the authorizable named jcr:owner. setAccessControlEntry, setSASPermissions and
 * both propagateSASInheritedPrivileges overloads add allow entries; for the DAV delete privilege
 * they also give removeChildNodes on the parent. Most of these bracket their work in
 * doAdmin/endAdmin on the session, and canRead, isGranted and checkPermission let a call through
 * at once when the session reports isAdmin.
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
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.security.auth.Subject;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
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
import org.apache.jackrabbit.core.security.SystemPrincipal;
import org.apache.jackrabbit.core.security.UserPrincipal;
import org.apache.jackrabbit.core.security.authorization.AccessControlConstants;
import org.apache.jackrabbit.core.security.authorization.AccessControlProvider;
import org.apache.jackrabbit.core.security.authorization.CompiledPermissions;
import org.apache.jackrabbit.core.security.authorization.Permission;
import org.apache.jackrabbit.core.security.authorization.PrivilegeBits;
import org.apache.jackrabbit.core.security.authorization.PrivilegeManagerImpl;
import org.apache.jackrabbit.core.security.authorization.PrivilegeRegistry;
import org.apache.jackrabbit.core.security.authorization.WorkspaceAccessManager;
import org.apache.jackrabbit.core.security.principal.AdminPrincipal;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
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

/**
 * The casts to SASACLProvider, SASSessionImpl, SessionImpl and TenantRepositoryImpl throughout
 * mean that this manager only works with those implementations; any other provider or session
 * fails with ClassCastException.
 */
public class SASDefaultAccessManager extends DefaultAccessManager {

	/**
	 * Static and package-private so that the nested Ace class can log from apply.
	 */
	static final Logger log = LoggerFactory.getLogger(SASDefaultAccessManager.class);
	
	/**
	 * Kept from init so that ownerGranted can compile permissions for the owner principal, and
	 * exposed through getAccessControlProvider.
	 */
	private AccessControlProvider acProvider;

	/**
	 * Supplies the session and hierarchy manager that every override and ownerGranted read from.
	 */
	private AMContext amContext;
	/**
	 * Resolved only at the end of init, after super.init, so it is null before init completes;
	 * isGranted and ownerGranted use it for ADD_NODE checks.
	 */
	private Privilege ADD_CHILD_NODES;

	@Override
	public void init(AMContext context, AccessControlProvider acProvider, WorkspaceAccessManager wspAccessManager)
			throws AccessDeniedException, Exception {
		this.acProvider = acProvider;
		this.amContext = context;

		// A read-only Subject throws IllegalStateException when its principal set is modified, so
		// such subjects keep their principals unchanged and only super.init runs.
		if (!context.getSubject().isReadOnly()) {
			// This is the subject's live set, so the everyone and admin principals are added to
			// the subject itself before conversion.
			Set<Principal> principals = context.getSubject().getPrincipals();
			// get pseudo principal identifying all the users and groups
			principals.add(EveryonePrincipal.getInstance());

			// True when the subject holds a SystemPrincipal or an AdminPrincipal; the everyone
			// principal added just above does not affect this test.
			boolean isSystemOrAdmin = isSystemOrAdmin(context.getSubject());

			// add the admin principal for 'system' and 'admin'
			if (isSystemOrAdmin) {
				principals.add(new AdminPrincipal("admin"));
				log.debug("adding admin principal");
			}

			// The provider converts the gathered set into the principals JCR evaluates ACLs
			// against; the result, not the original set, is what goes back into the subject.
			principals = ((SASACLProvider)acProvider).convertToJCRPrincipals(principals);
			
			// Clear all principals and add in the JCR specific ones
			context.getSubject().getPrincipals().clear();

			// now set the principals for JCR
			for (Principal principal : principals) {
				context.getSubject().getPrincipals().add(principal);
			}
		}
		// Runs after the principal rewrite, so the superclass is initialised with the converted
		// principals rather than the login principals.
		super.init(context, acProvider, wspAccessManager);
		
		// Needs the privilege manager that super.init prepares, which is why this lookup comes
		// last.
		ADD_CHILD_NODES = privilegeFromName("{http://www.jcp.org/jcr/1.0}addChildNodes");
	}
	
	/**
	 * Runs in admin mode and asks, for each authorizable on its own, which privileges it holds at
	 * path. Principals with no privileges are left out, so an empty map means no authorizable
	 * holds any privilege there. endAdmin sits in finally so that admin mode is ended even when
	 * the query or a privilege lookup throws.
	 */
	public Map<Principal, List<Privilege>> getAllPrincipalPrivileges(String path, Session session) throws AccessDeniedException, RepositoryException {
		
		Map<Principal, List<Privilege>> ret = new HashMap<Principal, List<Privilege>>();
		
		try {
			((SASSessionImpl)session).doAdmin();

			// Uses the session's own access control manager, which must be this class, rather than
			// this instance.
			SASDefaultAccessManager acMan = (SASDefaultAccessManager) session.getAccessControlManager();
			Iterator<Authorizable> auths = ((SessionImpl)session).getUserManager().findAuthorizables(new Query() {
				
				@Override
				public void build(QueryBuilder builder) {
					// nameMatches takes a LIKE-style pattern, so a lone % matches every
					// authorizable name.
					builder.setCondition(builder.nameMatches("%"));
				}
			});
			
			while(auths.hasNext()) {
				Authorizable auth = auths.next();
			
				// A single-principal set makes getPrivileges report only what that principal is
				// granted, without group or everyone entries mixed in.
				Set<Principal> principals = new HashSet<Principal>();
				principals.add(auth.getPrincipal());
				Privilege[] privs = acMan.getPrivileges(path, principals);
				if (privs.length > 0) {
					ret.put(auth.getPrincipal(), Arrays.asList(privs));
				}
			}
		} finally {
			((SASSessionImpl)session).endAdmin();
		}
		
		return ret;
		
	}
	
	/**
	 * Builds an Ace from the privileges that a UserPrincipal named id holds at the node. Each
	 * privilege name is expanded to {uri}local form so that it can match Ace's name table. Names
	 * outside the eight DAV privileges, such as jcr:read, match no entry and set no bit.
	 */
	public static Ace getAccessControlEntry(Node node, String id) throws RepositoryException {

		SASDefaultAccessManager acMgr = (SASDefaultAccessManager) node.getSession().getAccessControlManager();

		Set<Principal> s = new HashSet<Principal>(Arrays.asList(new UserPrincipal(id)));
		Privilege[] privs = acMgr.getPrivileges(node.getPath(), s);

		// Privilege names come back in prefixed form, so they are expanded to match the Ace names.
		String[] names = new String[privs.length];
		for (int i = 0; i < privs.length; i++) {
			names[i] = ((SessionImpl) node.getSession()).getQName(privs[i].getName()).toString();
		}

		return new Ace(id, names);
	}

	/**
	 * Starts from a copy of origPrivileges, appends each added privilege not already present, then
	 * drops each removed one, so a removal wins. Example: orig [read], add [write, read], remove
	 * [write] gives [read]. If origPrivileges holds a duplicate, one copy survives a removal,
	 * because List.remove drops only the first occurrence.
	 */
	private static Privilege[] resolvePrivileges(Privilege[] origPrivileges, List<Privilege> addList,
			List<Privilege> removeList) {
		List<Privilege> result = new ArrayList<Privilege>(Arrays.asList(origPrivileges));

		for (Privilege p : addList) {
			if (!result.contains(p)) {
				result.add(p);
			}
		}

		for (Privilege p : removeList) {
			if (result.contains(p)) {
				result.remove(p);
			}
		}

		return result.toArray(new Privilege[] {});

	}

	/**
	 * Index i of permissions stands for Ace.Privileges ordinal i, so the array may have at most
	 * eight elements, and every element must be non-null because each is unboxed. Example: [true,
	 * false, true, false, false, false, false, false] yields the DAV read and delete privileges.
	 */
	private void setACL(Node node, String principal, Boolean[] permissions) throws RepositoryException {

		SASDefaultAccessManager acMgr = (SASDefaultAccessManager) node.getSession().getAccessControlManager();

		List<Privilege> privList = new ArrayList<Privilege>();

		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i]) {
				privList.add(acMgr.privilegeFromName(Ace.Privileges.values()[i].Name()));
			}
		}

		// The principal's entries on the node are replaced, so a permission set to false is taken
		// away; an entry without restrictions (removeChildNodes for a child's delete) stays.
		JackrabbitAccessControlList acl = acMgr.getAclForPath(node.getPath());
		for (AccessControlEntry ace : acl.getAccessControlEntries()) {
			// Entries are matched to the principal by name string. Only entries that carry
			// restrictions are dropped, and those are the kind setSASPermissions writes.
			if (principal.equals(ace.getPrincipal().getName())
					&& ((JackrabbitAccessControlEntry) ace).getRestrictionNames().length != 0) {
				acl.removeAccessControlEntry(ace);
			}
		}
		// The pruned list is stored before the new entry is added, because setSASPermissions
		// fetches the node's list itself rather than taking this one; it is called without
		// overwrite, so other principals' entries stay.
		acMgr.setPolicy(node.getPath(), acl);
		setSASPermissions(new UserPrincipal(principal), node, privList);
	}

	/**
	 * Applies the permissions to the node. When deep is set and the node is a DAV collection, it
	 * walks the whole subtree: child collections get the same array, and other children get a copy
	 * with the four inherit flags cleared. Example: read plus inherit-read on a folder gives a
	 * contained file only read. A non-collection child is passed deep=true, but its recursive call
	 * stops at the node-type check.
	 */
	public void setAccessControlEntry(Node node, String principal, Boolean[] permissions, boolean deep)
			throws RepositoryException {

		// set the acl on the node with the new permissions
		setACL(node, principal, permissions);

		// if node is a folder and deep is set to true then recurse
		if (deep && node.isNodeType("nt:davcollection")) {
			NodeIterator nodes = node.getNodes();

			while (nodes.hasNext()) {
				Node _node = nodes.nextNode();

				if (_node.isNodeType("nt:davcollection")) {
					// recurse and set node and its children
					setAccessControlEntry(_node, principal, permissions, deep);

				} else {
					// node cannot have any child permissions so we need
					// to remove them from the permissions array
					Boolean[] filePermissions = new Boolean[permissions.length];
					// Clearing the flags on a copy keeps the caller's array intact for the
					// collections and files later in the loop.
					System.arraycopy(permissions, 0, filePermissions, 0, permissions.length);

					// Requires an array of at least eight elements, because the inherit flags sit
					// at ordinals 4 to 7.
					filePermissions[Ace.Privileges.INHERIT_READ.ordinal()] = false;
					filePermissions[Ace.Privileges.INHERIT_WRITE.ordinal()] = false;
					filePermissions[Ace.Privileges.INHERIT_DELETE.ordinal()] = false;
					filePermissions[Ace.Privileges.INHERIT_ADMIN.ordinal()] = false;

					// set node permissions
					setAccessControlEntry(_node, principal, filePermissions, deep);

				}
			}
		}

	}

	/**
	 * Holds one principal's DAV privileges as a bit set in which bit i stands for privs[i] and for
	 * Privileges ordinal i. The constructors fill the bits from a whitespace-separated string, a
	 * string array, a Privilege array or an ACE node. All of them match expanded {uri}local names
	 * case-insensitively and ignore names outside the table.
	 */
	static public class Ace {

		private String principal;
		/**
		 * Eight bits are used, at indices 0 to 7; apply can set higher bits, but getValue and
		 * toString ignore those.
		 */
		private BitSet aceBits = new BitSet(8); // one bit per privilege

		/**
		 * The declaration order fixes the ordinals that setACL, setAccessControlEntry and apply
		 * use as array indexes, so the order must stay the same as privs.
		 */
		public enum Privileges {

			// explicits
			READ("{http://ralnoro.com/XmlNamespaces/DAV}read"), WRITE("{http://ralnoro.com/XmlNamespaces/DAV}write"),
			DELETE("{http://ralnoro.com/XmlNamespaces/DAV}delete"), ADMIN("{http://ralnoro.com/XmlNamespaces/DAV}admin"),

			// children inherits
			INHERIT_READ("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read"),
			INHERIT_WRITE("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write"),
			INHERIT_DELETE("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete"),
			INHERIT_ADMIN("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin");

			private final String name;

			private Privileges(String name) {
				this.name = name;
			}

			/**
			 * Package-private accessor giving setACL the expanded name to resolve with
			 * privilegeFromName.
			 */
			String Name() {
				return name;
			}
		}

		/**
		 * Same names in the same order as Privileges; the position of a name in this array is its
		 * bit number.
		 */
		private final String privs[] = { "{http://ralnoro.com/XmlNamespaces/DAV}read",
				"{http://ralnoro.com/XmlNamespaces/DAV}write", "{http://ralnoro.com/XmlNamespaces/DAV}delete",
				"{http://ralnoro.com/XmlNamespaces/DAV}admin", "{http://ralnoro.com/XmlNamespaces/DAV}inherit-read",
				"{http://ralnoro.com/XmlNamespaces/DAV}inherit-write", "{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete",
				"{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin" };

		/**
		 * StringTokenizer splits on whitespace, so a string with the read and delete names
		 * separated by a space sets bits 0 and 2; a null string leaves every bit clear.
		 */
		public Ace(String principal, String s) {
			this.principal = principal;

			if (s != null) {
				StringTokenizer st = new StringTokenizer(s);

				while (st.hasMoreTokens()) {
					// grab the token
					String p = st.nextToken();

					// walk the privs finding the index to set
					for (int i = 0; i < privs.length; i++) {
						// see if we have a match
						if (p.equalsIgnoreCase(privs[i])) {
							aceBits.set(i);
						}
					}
				}
			}
		}

		/**
		 * A null array leaves every bit clear, while a null element throws NullPointerException at
		 * equalsIgnoreCase.
		 */
		public Ace(String principal, String s[]) {
			this.principal = principal;

			if (s != null) {
				for (int i = 0; i < s.length; i++) {
					for (int j = 0; j < privs.length; j++) {
						// see if we have a match
						if (s[i].equalsIgnoreCase(privs[j])) {
							aceBits.set(j);
						}
					}
				}
			}
		}

		/**
		 * Compares the value of getName() with the expanded names, so only privileges whose name
		 * comes back in {uri}local form set a bit; prefixed names set none.
		 */
		public Ace(String principal, Privilege s[]) {
			this.principal = principal;

			if (s != null) {
				for (int i = 0; i < s.length; i++) {
					for (int j = 0; j < privs.length; j++) {
						// see if we have a match
						if (privs[j].equalsIgnoreCase(s[i].getName())) {
							aceBits.set(j);
						}
					}
				}
			}
		}

		/**
		 * Reads the principal from jcr:principal and the bits from jcr:grant; either property may
		 * be missing, leaving principal null or no bits set. A RepositoryException is printed and
		 * the Ace keeps whatever had been read up to that point.
		 */
		public Ace(Node aceNode) {
			try {
				if (aceNode.hasProperty("jcr:principal")) {
					principal = aceNode.getProperty("jcr:principal").getString();
				}

				if (aceNode.hasProperty("jcr:grant")) {
					Value[] values = aceNode.getProperty("jcr:grant").getValues();

					String[] currPrivs = getStringValues(values);

					// we have an existing set of permissions
					for (int i = 0; i < currPrivs.length; i++) {
						// now we need to match values to bit number
						for (int j = 0; j < privs.length; j++) {
							// see if we have a match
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

		/**
		 * Returns the names of the set bits in table order; bits above 7 are skipped because the
		 * loop stops at privs.length.
		 */
		public String[] getValue() {
			ArrayList<String> result = new ArrayList<String>();

			for (int i = 0; i < privs.length; i++) {
				// now we need to match values to bit number
				if (aceBits.get(i)) {
					result.add(privs[i]);
				}
			}

			return result.toArray(new String[] {});
		}

		/**
		 * Produces the same space-separated form that the String constructor parses, so bits {0,
		 * 4} give the read and inherit-read names separated by a space and can be read back into
		 * an equal bit set.
		 */
		public String toString() {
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
		 * Returns the live BitSet, so changes made by the caller alter this Ace.
		 */
		public BitSet getBitSet() {
			return aceBits;
		}

		/**
		 * Stores the caller's BitSet by reference; later changes to it show through this Ace.
		 */
		public void setBitSet(BitSet bitset) {
			aceBits = bitset;
		}

		public String getPrincipal() {
			return principal;
		}

		/**
		 * Treats permissions as three-state: true sets bit i, false clears it and null leaves it
		 * as it is. Example: bits {0, 1} with [null, false, null, null, true] become {0, 4}.
		 */
		public void apply(Boolean[] permissions) {
			if (log.isDebugEnabled()) {
				StringBuffer permStr = new StringBuffer();
				// The debug string lists set indexes plainly and cleared ones with a minus sign,
				// so [true, null, false] logs {0,-2}.
				for (int i = 0; i < permissions.length; i++) {
					if (permissions[i] != null) {
						if (permissions[i]) {
							if (permStr.length() > 0) {
								permStr.append(",");
							}
							permStr.append(i);
						} else {
							if (permStr.length() > 0) {
								permStr.append(",");
							}
							permStr.append("-" + i);
						}
					}
				}
				log.debug("Ace resolve permissions for " + principal + ", " + aceBits.toString() + " {" + permStr.toString() + "}");
			}
			for (int i = 0; i < permissions.length; i++) {
				Boolean b = permissions[i];
				if (b != null) {
					if (b) {
						aceBits.set(i); // set the bit
					} else {
						aceBits.clear(i); // unset the bit
					}
				}
			}
		}

	}

	/**
	 * Adds a single allow entry to the node's list, with restrictions when a map is given, and
	 * stores the list. If the path has neither an applicable list nor a bound one, getAclForPath
	 * returns null and addEntry throws NullPointerException.
	 */
	public void grantPrivileges(Principal principal, String path, List<Privilege> privs,
			Map<String, Value> restrictions) throws AccessDeniedException, PathNotFoundException, RepositoryException {

		JackrabbitAccessControlList acl = getAclForPath(path);

		if (restrictions != null) {
			acl.addEntry(principal, privs.toArray(new Privilege[privs.size()]), true, restrictions);
		} else {
			acl.addEntry(principal, privs.toArray(new Privilege[privs.size()]), true);
		}
		setPolicy(path, acl);
	}

	public AccessControlProvider getAccessControlProvider() {
		return acProvider;
	}

    /**
     * Removes only the first entry whose principal equals the given one, so further entries for
     * that principal remain. The policy is written only when an entry was found.
     */
    public void removeAceForPrincipal(Node node, Principal principal) throws AccessControlException, RepositoryException {
        JackrabbitAccessControlList acl = getAclForPath(node.getPath());
        AccessControlEntry ace = getAceForPrincipal(acl, principal);
        if (ace != null) {
            acl.removeAccessControlEntry(ace);
            setPolicy(node.getPath(), acl);
        }
    }

	/**
	 * JCR returns a list from getApplicablePolicies only while none is bound to the node; once one
	 * is bound the iterator is empty and nextAccessControlPolicy throws NoSuchElementException, so
	 * the first bound policy is taken instead. Returns null when neither exists.
	 */
	public JackrabbitAccessControlList getAclForPath(String path) throws AccessDeniedException,
			PathNotFoundException, RepositoryException {

		JackrabbitAccessControlList acl = null;
		try {
			acl = ((JackrabbitAccessControlList) getApplicablePolicies(path).nextAccessControlPolicy());
		} catch (java.util.NoSuchElementException e) {
			AccessControlPolicy[] acls = getPolicies(path);

			if (acls != null && acls.length > 0) {
				acl = ((JackrabbitAccessControlList) acls[0]);
			} 
		}

		return acl;
	}

    /**
     * Matches principals with equals and returns the first hit, or null when no entry belongs to
     * the principal.
     */
    private AccessControlEntry getAceForPrincipal(AccessControlList acl, Principal principal) throws AccessControlException, RepositoryException {
        for (AccessControlEntry ace : acl.getAccessControlEntries()) {
            if (ace.getPrincipal().equals(principal)) {
                return ace;
            }
        }
        return null;
    }
	
	/**
	 * Wraps the single principal in a map and adds to the node's entries without overwrite.
	 */
	public void setSASPermissions(Principal principal, Node node, List<Privilege> privs) throws AccessControlException, RepositoryException {
		Map<Principal, List<Privilege>> m = new HashMap<Principal, List<Privilege>>();
		m.put(principal, privs);
		
		setSASPermissions(node, m, false);
	}
	
	/**
	 * Adds, for each principal in privs, an allow entry restricted to this node. Any principal
	 * given the DAV delete privilege also gets an unrestricted removeChildNodes entry on the
	 * parent, since JCR removal also needs that privilege on the parent. With overwrite set, the
	 * node's existing multi-privilege entries are removed first. If the node has neither an
	 * applicable nor a bound list, the method returns without writing anything.
	 */
	public void setSASPermissions(Node node, Map<Principal, List<Privilege>> privs, boolean overwrite) throws AccessControlException, RepositoryException {

		// MODIFY_AC goes to this class's checkPermission, which admin sessions skip. The check
		// runs before doAdmin, so it is made with the caller's own rights.
		checkPermission(node.getPath(), Permission.MODIFY_AC);
		
		SASSessionImpl session = ((SASSessionImpl)node.getSession());

		try {
		
			session.doAdmin();
			
			// put replaces, so a principal ends with exactly one parent privilege. Example: P with
			// [read, delete] maps to [removeChildNodes].
			Map<Principal, List<Privilege>> parentPrivs = new HashMap<Principal, List<Privilege>>();
			for (Principal principal : privs.keySet()) {
				for (Privilege priv : privs.get(principal)) {
					if (priv.equals(privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete"))) {
						parentPrivs.put(principal, Arrays.asList(new Privilege[] {privilegeFromName("{http://www.jcp.org/jcr/1.0}removeChildNodes")}));
					}
				}
			}
			
			ValueFactory vf = session.getValueFactory();
			
	        Map<String, Value> restrictions = new HashMap<String, Value>();
	        // rep:nodePath pins the entry to this node's path, and under Jackrabbit's glob rules
	        // an empty rep:glob matches that path alone, so the grant does not reach descendants.
	        // The same map is shared by every entry added below.
	        restrictions.put(session.getJCRName(NameConstants.REP_NODE_PATH), vf.createValue(node.getPath(), PropertyType.PATH));
	        restrictions.put(session.getJCRName(NameConstants.REP_GLOB), vf.createValue("", PropertyType.STRING));

			JackrabbitAccessControlList acl = null;
			try {
				acl = (JackrabbitAccessControlList) getApplicablePolicies(node.getPath()).nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				AccessControlPolicy[] acls = getPolicies(node.getPath());
				if (acls != null && acls.length > 0) {
					acl = (JackrabbitAccessControlList) acls[0];
				} else {
					return;
				}
			}
			
			if (overwrite) {
				// Example: entries [read, write] and [read, removeChildNodes] and [read] leave
				// only the last two.
				for (AccessControlEntry ace : acl.getAccessControlEntries()) {
					// Never remove an ace with a single privilege or one holding removeChildNodes
					// We are probably dealing with a parent ace that has automatically been added
					if ((ace.getPrivileges().length == 1) ||
							Arrays.asList(ace.getPrivileges()).contains(privilegeFromName("{http://www.jcp.org/jcr/1.0}removeChildNodes"))) {
						continue;
					}
					acl.removeAccessControlEntry(ace);
				}
			}
			
			for (Principal principal : privs.keySet()) {
				acl.addEntry(principal, privs.get(principal).toArray(new Privilege[privs.get(principal).size()]), true, restrictions);
			}
			
			setPolicy(node.getPath(), acl);
			
			// The root has no parent, and nothing needs to be written to the parent when no
			// principal was given delete.
			if (!node.getPath().equals(session.getRootNode().getPath()) && !parentPrivs.isEmpty()) {
				// get policy for parent as well
				Node parent = node.getParent();
				JackrabbitAccessControlList parentAcl;
				try {
					parentAcl = (JackrabbitAccessControlList) getApplicablePolicies(parent.getPath()).nextAccessControlPolicy();
				} catch (NoSuchElementException p) {
					// Throws ArrayIndexOutOfBoundsException if the parent has neither an
					// applicable nor a bound list.
					parentAcl = (JackrabbitAccessControlList) getPolicies(parent.getPath())[0];
				}
				
				for (Map.Entry<Principal, List<Privilege>> entry : parentPrivs.entrySet()) {
					// Parent entries carry no restrictions, which is how setACL tells them apart
					// and keeps them when it prunes a principal's entries.
					parentAcl.addEntry(entry.getKey(), entry.getValue().toArray(new Privilege[entry.getValue().size()]), true);
				}
				
				setPolicy(parent.getPath(), parentAcl);
				
			}
			
		} finally {
			session.endAdmin();
		}
	}
	
	/**
	 * Grants in three steps: admin session, then the superclass's ACL check, then the owner check.
	 * ownerGranted throws for items that cannot be resolved and for new items, and that exception
	 * is turned into false, the value userGranted holds by then.
	 */
	@Override
	public boolean canRead(Path itemPath, ItemId itemId) throws RepositoryException {
		
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();
		
		if (session.isAdmin()) {
			return true;
		}
		
		boolean userGranted = super.canRead(itemPath, itemId);
		if (userGranted) {
			return true;
		}
		
		try {
			return ownerGranted(itemPath, itemId, Permission.READ);
		} catch (RepositoryException re) {
			return userGranted;
		}
	}

	/**
	 * Admin sessions pass at once; otherwise the ACL check runs and then the owner check. When
	 * either throws RepositoryException, which ownerGranted does for new or unresolved items, the
	 * decision is taken on an ancestor instead, and endAdmin runs in finally on every path through
	 * that fallback.
	 */
	@Override
	public boolean isGranted(Path absPath, int permissions) throws RepositoryException {
		
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();
		
		if (session.isAdmin()) {
			return true;
		}
		
		try {
			boolean userGranted = super.isGranted(absPath, permissions);
			if (userGranted) {
				return true;
			}
			return ownerGranted(absPath, null, permissions);
		} catch (RepositoryException re) {
		
			try {
				// level is the number of steps up. /a/file/jcr:content gives level 2, which is /a.
				// A path running deeper through jcr:content, such as /a/file/jcr:content/x, gives
				// level 3, again /a. Any other path gives level 1, the parent.
				int level = 1;
				boolean nodeGranted = false;
					
				if (session.getJCRPath(absPath).contains("jcr:content")) {
					
					if (session.getJCRPath(absPath.getLastElement()).equals("jcr:content")) {
						level = 2;
					}
					else {
						level = 3;
					}
				}
				
				ItemId id = null;

				if (level == 1) {
	                SessionImpl systemSession = null;
	                // The parent is looked up first through this session's hierarchy and then
	                // through the workspace's system session, whose hierarchy can resolve paths
	                // this session cannot.
	                id = amContext.getHierarchyManager().resolvePath(absPath.getAncestor(level));
	                if (id == null) {
	                	systemSession = ((TenantRepositoryImpl) session.getRepository()).getSystemSession(session.getWorkspace().getName());
	                	id = ((WorkspaceImpl) systemSession.getWorkspace()).getHierarchyManager().resolvePath(absPath.getAncestor(level));
	                }
					if (id != null) {
						ItemManager itemManager = null;
						if (systemSession != null) {
							itemManager = systemSession.getItemManager();
						} else {
							itemManager = session.getItemManager();	
						}
						Item item = itemManager.getItem(id);
						// A parent that is itself new carries no saved owner or ACL, so the check
						// moves up to the grandparent and drops the id, which ownerGranted then
						// resolves from the path.
						if (item.isNew()) {
							level = 2;
							id = null;
						}
					}
				}
				
				// True only when every ADD_NODE bit is set in permissions: OR-ing with the
				// complement of ADD_NODE gives all ones, -1, exactly then. Example:
				// ADD_NODE|SET_PROPERTY passes, while READ alone does not.
				if ((permissions | ~Permission.ADD_NODE) == -1) {
					// Turns the ancestor's path string into slash form by replacing tab separators
					// and dropping empty-namespace markers; an empty result is the root.
					String path = absPath.getAncestor(level).getString().replace("\t","/").replace("{}", "");
					if (path.length() == 0) {
						path = "/";
					}
					// Because every ADD_NODE bit is set, subtracting it leaves just the other
					// requested bits, which are checked on the item itself, while the right to add
					// is checked as addChildNodes on the ancestor.
					nodeGranted = super.isGranted(absPath, permissions - Permission.ADD_NODE);
					boolean parentGranted = hasPrivileges(path, new Privilege[] {ADD_CHILD_NODES});
					if (nodeGranted && parentGranted) {
						return true;
					}
					session.doAdmin();
					// Ownership of the ancestor can stand in for the addChildNodes privilege
					// there, but the remaining bits must still pass on the item itself.
					boolean parentOwnerGranted = ownerGranted(absPath.getAncestor(level), id, Permission.ADD_NODE);
					parentGranted |= parentOwnerGranted;
					return nodeGranted && parentGranted;
				} else {
					// For any request without ADD_NODE, the ancestor must itself pass the same
					// permission bits, first by ACL and then by ownership.
					boolean parentGranted = super.isGranted(absPath.getAncestor(level), permissions);	
					if (parentGranted) {
						return true;
					}
					return ownerGranted(absPath.getAncestor(level), null, permissions);
				}
				
			} finally {	
				session.endAdmin();
			}
		}
	}
	
	/**
	 * Falls back to ownership when the ACL check fails. The privileges are converted to permission
	 * bits with no parent bits, as an allow, and without policy protection, and those bits go to
	 * ownerGranted together with the item's primary path and id. isGranted reaches this method
	 * through its addChildNodes check on an ancestor.
	 */
	@Override
	public boolean hasPrivileges(String path, Privilege[] privileges)
			throws PathNotFoundException, RepositoryException {
		boolean ret = super.hasPrivileges(path, privileges);
		if (ret) {
			return true;
		}
		
		SASSessionImpl session = (SASSessionImpl)amContext.getSession();
		Item item = session.getItem(path);
		if (item == null) {
			// Fall back to the system session
			item = ((TenantRepositoryImpl) session.getRepository()).getSystemSession(session.getWorkspace().getName()).getItem(path);
		}
		
		if (item != null) {
			return ownerGranted(((ItemImpl)item).getPrimaryPath(), ((ItemImpl)item).getId(), PrivilegeRegistry.calculatePermissions(((PrivilegeManagerImpl)((WorkspaceImpl)session.getWorkspace()).getPrivilegeManager()).getBits(privileges), PrivilegeBits.EMPTY, true, false));
		}
		
		return false;
	}

	/**
	 * Resolves the item, first through the session and then through the system session, and throws
	 * ItemNotFoundException if neither finds it and RepositoryException if it is new. It then
	 * moves to the node that carries the owner. When jcr:owner names the session user, the
	 * requested bits are evaluated with the compiled permissions of the authorizable jcr:owner,
	 * always against the original itemPath. The finally block ends admin mode and closes the
	 * compiled permissions even on exceptions.
	 */
	private boolean ownerGranted(Path itemPath, ItemId itemId, int permissions) throws AccessDeniedException, ItemNotFoundException, RepositoryException {
		
		CompiledPermissions ownerPerms = null;
		SASSessionImpl session = (SASSessionImpl) amContext.getSession();
		ItemId id = itemId;
		boolean ownerGranted = false;
		
		try {
			session.doAdmin();
			
			SessionImpl systemSession = null;
			
			if(id == null) {
				id = amContext.getHierarchyManager().resolvePath(itemPath);
				if (id == null) {
					systemSession = ((TenantRepositoryImpl) session.getRepository()).getSystemSession(session.getWorkspace().getName());
					id = ((WorkspaceImpl) systemSession.getWorkspace()).getHierarchyManager().resolvePath(itemPath);
				}
			}
			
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
				throw new RepositoryException();
			}
			
			// Properties have no owner of their own, so the parent node is used.
			if (!item.isNode()) {
				NodeImpl parentNode = (NodeImpl)item.getParent();
				item = itemManager.getItem(parentNode.getId());
			}
			
			String primaryPath = session.getJCRPath(item.getPrimaryPath());
			// Items in version storage carry no owner. The check recurses on the versionable node
			// whose identifier the history records, passing its path.
			if (primaryPath.contains("jcr:versionStorage")) {
				VersionHistory history = null;
				String versionId = primaryPath;
				Item versionItem = item;
				// Walks up from the item to the nearest Version or VersionHistory, then reads the
				// versionable node's identifier from the history; the recursive call repeats the
				// whole check on that node.
				while (!(versionItem instanceof Version) && !(versionItem instanceof VersionHistory)) {
					versionItem = versionItem.getParent();
				}
				if (versionItem instanceof Version) {
					history = ((Version)versionItem).getContainingHistory();
				}
				else {
					history = (VersionHistory) versionItem;
				}
				
				versionId = history.getVersionableIdentifier();
				
				NodeId versionableId = new NodeId(versionId);
				return ownerGranted(itemManager.getItem(versionableId).getPrimaryPath(), versionableId, permissions);
			}
			
			// A node inside a file's content is replaced by its parent, so for /a/file/jcr:content
			// the owner is read from /a/file.
			if (session.getJCRPath(item.getPrimaryPath()).contains("jcr:content")) {
				if (item.isNode()) {
					item = itemManager.getItem(((NodeImpl)item).getParentId());
				} else {
					NodeImpl parentNode = (NodeImpl)item.getParent();
					item = itemManager.getItem(parentNode.getParentId());
				}
			}
			
			if (itemManager.itemExists(new PropertyId(((NodeId)item.getId()), session.getQName("jcr:owner")))) {
				Property owner = (PropertyImpl)itemManager.getItem(new PropertyId(((NodeId)item.getId()), session.getQName("jcr:owner")));
				String ownerString = owner.getString();
				// Only the part after the first slash is compared: person/a/b becomes a/b, and
				// group/staff becomes staff.
				if (ownerString.startsWith("person/") || ownerString.startsWith("group/")) {
					ownerString = ownerString.substring(ownerString.indexOf('/')+1);
				}
				if (ownerString.equals(session.getUserID())) {
					Set<Principal> ownerSet = new HashSet<Principal>();
					ownerSet.add(session.getUserManager().getAuthorizable("jcr:owner").getPrincipal());
					
					ownerPerms = acProvider.compilePermissions(ownerSet);
					// READ goes through canRead, and ADD_NODE on its own is checked as the
					// addChildNodes privilege at itemPath; any other combination of bits goes
					// through grants.
					if (permissions == Permission.READ) {
						ownerGranted = ownerPerms.canRead(itemPath, id);
					} 
					else if (permissions == Permission.ADD_NODE) {
						ownerGranted = ownerPerms.hasPrivileges(itemPath, new Privilege[] {ADD_CHILD_NODES});
					}
					else {
						ownerGranted = ownerPerms.grants(itemPath, permissions);
					}
				}
			}
			
			return ownerGranted;
			
		} finally {
			// Runs when an id was resolved and access was not granted, including when an exception
			// is on its way out, and evicts that id from this session's item manager.
			if (id != null && ownerGranted != true) {
				SASItemManager itemManager = (SASItemManager)session.getItemManager();
				itemManager.evictItem(id);
			}
			session.endAdmin();
			if (ownerPerms != null) {
			    ownerPerms.close();
			}
		}
	}
	
	
	/**
	 * Copies inherit grants from the parent's list to this node: each inherit privilege on the
	 * parent gives the node both the plain privilege and the inherit privilege, so the grant keeps
	 * passing down. Nodes whose path contains a policy, access-control or jcr:content segment are
	 * skipped. The policies are set and the session saved only when at least one entry was added.
	 */
	public void propagateSASInheritedPrivileges(Session session, Node node) throws AccessDeniedException, PathNotFoundException, ItemNotFoundException, AccessControlException, NamespaceException, ValueFormatException, RepositoryException {
		try {
			String nodePath = node.getPath();
			if (nodePath.contains("rep:policy") || nodePath.contains("rep:accesscontrol") || nodePath.contains("jcr:content")) {
				return;
			}
			
			((SASSessionImpl)session).doAdmin();
			
			SASDefaultAccessManager adminAcMan = (SASDefaultAccessManager) session.getAccessControlManager();
			JackrabbitAccessControlList parentAcl;
			
			try {
				parentAcl = (JackrabbitAccessControlList) adminAcMan.getApplicablePolicies(node.getParent().getPath()).nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				parentAcl = (JackrabbitAccessControlList) adminAcMan.getPolicies(node.getParent().getPath())[0];
			}
			
			Privilege inheritReadPrivilege = adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read");
			Privilege inheritWritePrivilege = adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write");
			Privilege inheritDeletePrivilege = adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete");
			Privilege inheritAdminPrivilege = adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin");
			
			Privilege removeChildNodesPrivilege = adminAcMan.privilegeFromName("{http://www.jcp.org/jcr/1.0}removeChildNodes");
			
			// Several parent entries for one principal merge into one set. Example:
			// P:[inherit-read] and P:[removeChildNodes, inherit-delete] give [read, inherit-read,
			// delete, inherit-delete], and P is recorded as already holding removeChildNodes on
			// the parent.
			Map<Principal, HashSet<Privilege>> principalPrivs = new HashMap<Principal, HashSet<Privilege>>();
			List<Principal> principalsWithRemoveChildNodesPrivilege = new ArrayList<Principal>();
			for (AccessControlEntry ace : parentAcl.getAccessControlEntries()) {
				
				HashSet<Privilege> inheritPrivs;
				if (principalPrivs.containsKey(ace.getPrincipal())) {
					inheritPrivs = principalPrivs.get(ace.getPrincipal());
				}
				else {
					inheritPrivs = new HashSet<Privilege>();
				}

				
				Privilege[] privs = ace.getPrivileges();
				for (int i = 0; i < privs.length; i++) {
					if (privs[i].equals(inheritReadPrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"));
						inheritPrivs.add(inheritReadPrivilege);
					}
					else if (privs[i].equals(inheritWritePrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write"));
						inheritPrivs.add(inheritWritePrivilege);
					}
					else if (privs[i].equals(inheritDeletePrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete"));
						inheritPrivs.add(inheritDeletePrivilege);
					}
					else if (privs[i].equals(inheritAdminPrivilege)) {
						inheritPrivs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin"));
						inheritPrivs.add(inheritAdminPrivilege);
					}
					else if (privs[i].equals(removeChildNodesPrivilege)) {
						principalsWithRemoveChildNodesPrivilege.add(ace.getPrincipal());
					}
				}
				principalPrivs.put(ace.getPrincipal(), inheritPrivs);
			}
			
			// Every principal found gets a map entry, even one with an empty set, so this returns
			// only when the parent list has no entries at all; empty sets are skipped in the loop
			// below.
			if (principalPrivs.isEmpty()) {
				return;
			}
			
			JackrabbitAccessControlList acl;
			try {
				acl = (JackrabbitAccessControlList) adminAcMan.getApplicablePolicies(node.getPath()).nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				acl = (JackrabbitAccessControlList) adminAcMan.getPolicies(node.getPath())[0];
			}
			
			boolean entryAdded = false;
			boolean updateParentAcl = false;
			for (Principal principal : principalPrivs.keySet()) {
				HashSet<Privilege> inheritPrivs = principalPrivs.get(principal);
				if (inheritPrivs.size() > 0) {
					
					ValueFactory vf = session.getValueFactory();
					
			        Map<String, Value> restrictions = new HashMap<String, Value>();
			        restrictions.put(((SessionImpl)session).getJCRName(NameConstants.REP_NODE_PATH), vf.createValue(node.getPath(), PropertyType.PATH));
			        restrictions.put(((SessionImpl)session).getJCRName(NameConstants.REP_GLOB), vf.createValue("", PropertyType.STRING));
			        
					acl.addEntry(principal, inheritPrivs.toArray(new Privilege[inheritPrivs.size()]), true, restrictions);
					entryAdded = true;
					
					// A principal given inherit-delete on the child needs removeChildNodes on the
					// parent to delete it; this is added only when that principal's parent entries
					// do not already hold it.
					if (inheritPrivs.contains(inheritDeletePrivilege) && !principalsWithRemoveChildNodesPrivilege.contains(principal)) {
						updateParentAcl = true;
						parentAcl.addEntry(principal, new Privilege[] {removeChildNodesPrivilege}, true);
					}
				}
			}
			if (entryAdded) {
				adminAcMan.setPolicy(node.getPath(), acl);
				if (updateParentAcl) {
					adminAcMan.setPolicy(node.getParent().getPath(), parentAcl);
				}
				session.save();
			}
		} finally {
			((SASSessionImpl)session).endAdmin();
		}
	}
	
	/**
	 * Does the same inheritance as the Node overload, but on the transient item states of a node
	 * being created, writing the mixins, a rep:policy child and grant ACE nodes directly into the
	 * state manager. If the parent has jcr:owner, the node is first given the owner mixin and a
	 * jcr:owner equal to the session user. The parent's list is updated with setPolicy, but
	 * nothing is saved here.
	 */
	public void propagateSASInheritedPrivileges(Session session, SessionItemStateManager sism, NodeState state) throws AccessDeniedException, PathNotFoundException, ItemNotFoundException, AccessControlException, NamespaceException, ValueFormatException, RepositoryException, ItemStateException {
		try {
			((SASSessionImpl)session).doAdmin();
			
			NodeState parentState = (NodeState)sism.getTransientItemState(state.getParentId());
			Node parent = session.getNodeByIdentifier(parentState.getId().toString());

			ChildNodeEntry cne = parentState.getChildNodeEntry(state.getNodeId());
			
			// The child name is rendered as prefix:local; a name in the empty namespace gives a
			// leading colon, which is then stripped.
			String nodeName = parent.getSession().getNamespacePrefix(cne.getName().getNamespaceURI()) + ":" + cne.getName().getLocalName();
			if (nodeName.startsWith(":")) {
				nodeName = nodeName.substring(1);
			}
			if (nodeName.contains("rep:policy") || nodeName.contains("rep:accesscontrol") || nodeName.contains("jcr:content") || parent.getName().contains("rep:policy")) {
				return;
			}
			
			ItemId mixinTypesId = null;
			if (state.hasPropertyName(NameConstants.JCR_MIXINTYPES)) {
				mixinTypesId = sism.getItemState( new PropertyId(state.getNodeId(), NameConstants.JCR_MIXINTYPES)).getId();
			}
			
			//If the parent has an owner property, give the new node the owner mixin and the session user as owner.
			if (parentState.hasPropertyName(((SessionImpl)parent.getSession()).getQName("jcr:owner"))) {
				// The owner mixin is put first in jcr:mixinTypes, before any existing values;
				// mixinTypesId is updated below, so the access-controllable step later in this
				// method adds to this same property instead of creating a second one.
				Set <Name> mixins = state.getMixinTypeNames();
				mixins.add(SASJcrConstants.NT_OWNER_MIXIN);
				state.setMixinTypeNames(mixins);
				
				PropertyState mixinTypes = null;
				InternalValue[] oldValues = null;
				if (mixinTypesId == null) {
					mixinTypes = sism.createTransientPropertyState(state.getNodeId(), NameConstants.JCR_MIXINTYPES, ItemState.STATUS_NEW);
				}
				else {
					mixinTypes = (PropertyState)sism.getTransientItemState(mixinTypesId);
					oldValues = mixinTypes.getValues();	
				}
				InternalValue[] values = null;
				if (oldValues != null) {
					values = new InternalValue[oldValues.length + 1];
					values[0] = InternalValue.create(SASJcrConstants.NT_OWNER_MIXIN); 
					for (int i = 0 ; i < oldValues.length; i++) {
						values[i+1] = oldValues[i];
					}
				} else {
					values = new InternalValue[] {InternalValue.create(SASJcrConstants.NT_OWNER_MIXIN)};
				}
				mixinTypes.setType(PropertyType.NAME);
				mixinTypes.setMultiValued(true);
				mixinTypes.setValues(values);
				state.addPropertyName(NameConstants.JCR_MIXINTYPES);
				mixinTypesId = mixinTypes.getId();
				
				PropertyState ownerProperty = sism.createTransientPropertyState(state.getNodeId(), SASJcrConstants.JCR_OWNER_NAME, ItemState.STATUS_NEW);
				ownerProperty.setType(PropertyType.STRING);
				ownerProperty.setValues(new InternalValue[] {InternalValue.create(parent.getSession().getUserID())});
				state.addPropertyName(SASJcrConstants.JCR_OWNER_NAME);
			}
			
			JackrabbitAccessControlList parentAcl;
			
			try {
				parentAcl = (JackrabbitAccessControlList) getApplicablePolicies(parent.getPath()).nextAccessControlPolicy();
			} catch (NoSuchElementException e) {
				parentAcl = (JackrabbitAccessControlList) getPolicies(parent.getPath())[0];
			}
			
			Privilege readPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read");
			Privilege writePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write");
			Privilege deletePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete");
			Privilege adminPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin");
			
			Privilege inheritReadPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read");
			Privilege inheritWritePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write");
			Privilege inheritDeletePrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete");
			Privilege inheritAdminPrivilege = privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin");
			
			Privilege removeChildNodesPrivilege = privilegeFromName("{http://www.jcp.org/jcr/1.0}removeChildNodes");
			
			// Builds the same principal-to-privileges map as the Node overload, with the plain and
			// inherit privileges resolved once up front.
			Map<Principal, HashSet<Privilege>> principalPrivs = new HashMap<Principal, HashSet<Privilege>>();
			List<Principal> principalsWithRemoveChildNodesPrivilege = new ArrayList<Principal>();
			
			for (AccessControlEntry ace : parentAcl.getAccessControlEntries()) {
				
				HashSet<Privilege> inheritPrivs;
				if (principalPrivs.containsKey(ace.getPrincipal())) {
					inheritPrivs = principalPrivs.get(ace.getPrincipal());
				}
				else {
					inheritPrivs = new HashSet<Privilege>();
				}

				
				Privilege[] privs = ace.getPrivileges();
				for (int i = 0; i < privs.length; i++) {
					if (privs[i].equals(inheritReadPrivilege)) {
						inheritPrivs.add(readPrivilege);
						inheritPrivs.add(inheritReadPrivilege);
					}
					else if (privs[i].equals(inheritWritePrivilege)) {
						inheritPrivs.add(writePrivilege);
						inheritPrivs.add(inheritWritePrivilege);
					}
					else if (privs[i].equals(inheritDeletePrivilege)) {
						inheritPrivs.add(deletePrivilege);
						inheritPrivs.add(inheritDeletePrivilege);
					}
					else if (privs[i].equals(inheritAdminPrivilege)) {
						inheritPrivs.add(adminPrivilege);
						inheritPrivs.add(inheritAdminPrivilege);
					}
					else if (privs[i].equals(removeChildNodesPrivilege)) {
						principalsWithRemoveChildNodesPrivilege.add(ace.getPrincipal());
					}
				}
				principalPrivs.put(ace.getPrincipal(), inheritPrivs);
			}
			
			if (principalPrivs.isEmpty()) {
				return;
			}
			
			boolean policyCreated = false;
			boolean updateParentAcl = false;
			NameFactory NF = NameFactoryImpl.getInstance();
			NodeState policyNodeState = null;
			int allowCount = -1;
			
			for (Principal principal : principalPrivs.keySet()) {
				HashSet<Privilege> inheritPrivs = principalPrivs.get(principal);
				if (inheritPrivs.size() > 0) {
					
					// The mixin and the rep:policy node are created only once, for the first
					// principal with a non-empty set. Example: a node with no mixins under an
					// owned parent ends with jcr:mixinTypes holding access-controllable first and
					// then the owner mixin.
					if (!policyCreated) {
						//Set mixin type
						Set <Name> mixins = state.getMixinTypeNames();
						mixins.add(AccessControlConstants.NT_REP_ACCESS_CONTROLLABLE);
						state.setMixinTypeNames(mixins);
						
						PropertyState mixinTypes = null;
						InternalValue[] oldValues = null;
						if (mixinTypesId == null) {
							mixinTypes = sism.createTransientPropertyState(state.getNodeId(), NameConstants.JCR_MIXINTYPES, ItemState.STATUS_NEW);
						}
						else {
							mixinTypes = (PropertyState)sism.getTransientItemState(mixinTypesId);
							oldValues = mixinTypes.getValues();	
						}
						InternalValue[] values = null;
						if (oldValues != null) {
							values = new InternalValue[oldValues.length + 1];
							values[0] = InternalValue.create(AccessControlConstants.NT_REP_ACCESS_CONTROLLABLE); 
							for (int i = 0 ; i < oldValues.length; i++) {
								values[i+1] = oldValues[i];
							}
						} else {
							values = new InternalValue[] {InternalValue.create(AccessControlConstants.NT_REP_ACCESS_CONTROLLABLE)};
						}
						mixinTypes.setType(PropertyType.NAME);
						mixinTypes.setMultiValued(true);
						mixinTypes.setValues(values);
						state.addPropertyName(NameConstants.JCR_MIXINTYPES);
						
						// The new rep:ACL state is registered in the parent node's child list
						// under N_POLICY, and nodeModified then marks the node state as changed.
						policyNodeState = sism.createTransientNodeState(null, AccessControlConstants.NT_REP_ACL, state.getNodeId(), ItemState.STATUS_NEW);

						PropertyState primaryType = sism.createTransientPropertyState(policyNodeState.getNodeId(), NameConstants.JCR_PRIMARYTYPE, ItemState.STATUS_NEW);
						primaryType.setType(PropertyType.NAME);
						primaryType.setValues(new InternalValue[] {InternalValue.create(AccessControlConstants.NT_REP_ACL)});
						policyNodeState.addPropertyName(NameConstants.JCR_PRIMARYTYPE);
						
						state.addChildNodeEntry(AccessControlConstants.N_POLICY, policyNodeState.getNodeId());

						sism.nodeModified(state);
						
						policyCreated = true;
					}
					
					NodeState allow = sism.createTransientNodeState(null, AccessControlConstants.NT_REP_GRANT_ACE, policyNodeState.getNodeId(), ItemState.STATUS_NEW);

					// allowCount starts at -1, so the ACE nodes are named allow, allow0, allow1
					// and so on in the order principals come out of the map.
					String allowName = "allow";
					if (allowCount == -1) {
						policyNodeState.addChildNodeEntry(NF.create("{}" + allowName), allow.getNodeId());
					}
					else {
						allowName = allowName + allowCount;
						policyNodeState.addChildNodeEntry(NF.create("{}" + allowName), allow.getNodeId());
					}

					PropertyState primaryType = sism.createTransientPropertyState(allow.getNodeId(), NameConstants.JCR_PRIMARYTYPE, ItemState.STATUS_NEW);
					primaryType.setType(PropertyType.NAME);
					primaryType.setValues(new InternalValue[] {InternalValue.create(AccessControlConstants.NT_REP_GRANT_ACE)});
					allow.addPropertyName(NameConstants.JCR_PRIMARYTYPE);
					
					PropertyState principalProperty = sism.createTransientPropertyState(allow.getNodeId(), AccessControlConstants.P_PRINCIPAL_NAME, ItemState.STATUS_NEW);
					principalProperty.setType(PropertyType.STRING);
					principalProperty.setValues(new InternalValue[] {InternalValue.create(principal.getName())});
					allow.addPropertyName(AccessControlConstants.P_PRINCIPAL_NAME);
						
					PropertyState globProperty = sism.createTransientPropertyState(allow.getNodeId(), AccessControlConstants.P_GLOB, ItemState.STATUS_NEW);
					globProperty.setType(PropertyType.STRING);
					globProperty.setValues(new InternalValue[] {InternalValue.create("")});
					allow.addPropertyName(AccessControlConstants.P_GLOB);
					
					PropertyState privProperty = sism.createTransientPropertyState(allow.getNodeId(), AccessControlConstants.P_PRIVILEGES, ItemState.STATUS_NEW);
					privProperty.setType(PropertyType.NAME);
					privProperty.setMultiValued(true);
					
					InternalValue[] privs = new InternalValue[inheritPrivs.size()];
					int privCount = 0;
					
					for (Privilege priv : inheritPrivs) {
						// Splits a prefixed privilege name at its first colon and resolves the
						// prefix to a namespace URI; a name without a colon makes substring throw
						// StringIndexOutOfBoundsException.
						String namespaceUri = parent.getSession().getNamespaceURI(priv.getName().substring(0, priv.getName().indexOf(':')));
						privs[privCount] = InternalValue.create(NF.create(namespaceUri, priv.getName().substring(priv.getName().indexOf(':')+1)));
						privCount++;
					}
					
					privProperty.setValues(privs);
					allow.addPropertyName(AccessControlConstants.P_PRIVILEGES);
					
					allowCount++;
					 
					if (inheritPrivs.contains(inheritDeletePrivilege) && !principalsWithRemoveChildNodesPrivilege.contains(principal)) {
						updateParentAcl = true;
						parentAcl.addEntry(principal, new Privilege[] {removeChildNodesPrivilege}, true);
					}
				}
			}
			// The removeChildNodes entries go through the regular ACL API on the parent, which
			// already exists, unlike the child's policy, which was built from raw states.
			if (updateParentAcl) {
				setPolicy(parent.getPath(), parentAcl);
			}
		} finally {
			((SASSessionImpl)session).endAdmin();
		}
	}
	
	/**
	 * Admin sessions skip the check entirely; setSASPermissions depends on calling this before it
	 * enters admin mode.
	 */
	@Override
	protected void checkPermission(String absPath, int permission) throws AccessDeniedException,
		RepositoryException {
		
		if (((SessionImpl)amContext.getSession()).isAdmin()) {
			return;
		}
		super.checkPermission(absPath, permission);
	}
	
    /**
     * A null subject counts as neither system nor admin.
     */
    protected boolean isSystemOrAdmin(Subject subject) {
        if (subject == null) {
            return false;
        }

        return !subject.getPrincipals(SystemPrincipal.class).isEmpty()
                || !subject.getPrincipals(AdminPrincipal.class).isEmpty();
    }
    
    
    /**
     * Returns the string forms in the same order as the values, and an empty array for no values.
     */
    static String[] getStringValues(Value[] values) throws RepositoryException {
        String [] privs = new String[values.length];
        
        for (int i = 0; i < values.length; i++) {
            privs[i] = values[i].getString();
        }
            
        return privs;
    }
	

}
