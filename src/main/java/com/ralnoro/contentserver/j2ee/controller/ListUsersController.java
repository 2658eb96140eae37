package com.ralnoro.contentserver.j2ee.controller;

import com.ralnoro.contentserver.commons.SpecialNameChars;
import com.ralnoro.contentserver.security.SASDefaultAccessManager;
import com.ralnoro.contentserver.springextensions.jcr.JcrCallback;
import com.ralnoro.contentserver.springextensions.jcr.JcrTemplate;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.UserPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller displays all users in a chosen content repository, and also
 * supports viewing and modifying permissions on directories in the content
 * repository.
 */
@Controller
public class ListUsersController {
	/**
	 * Form flag values: the Changed variants mark a checkbox the user changed. isChanged accepts
	 * only YES_CHANGED and NO_CHANGED.
	 */
	private final String YES_CHANGED = "YesChanged";

	private final String YES_UNCHANGED = "YesUnchanged";

	private final String NO_CHANGED = "NoChanged";

	private static Logger log = LoggerFactory.getLogger(ListUsersController.class);

	@Autowired
	private ServletContext servletContext;

	@Autowired
	private JcrTemplate jcrTemplate;

	/**
	 * Displays all users in a content repository.
	 * 
	 * @param path
	 * @param model
	 * @throws ServletException
	 * @throws IOException
	 */
	@RequestMapping("/listusers.htm")
	public ModelAndView handleListUsers(@RequestParam("path") String path, Model model)
			throws ServletException, IOException {
		final ModelMap myModel = new ModelMap();
		myModel.put("now", new Date());
		myModel.put("path", path);
		final List<PrincipalDTO> principals = new ArrayList<PrincipalDTO>();

		jcrTemplate.execute(new JcrCallback<Object>() {

			public Object doInJcr(Session session) throws java.io.IOException, RepositoryException {

				PrincipalManager pm = ((JackrabbitSession) session).getPrincipalManager();
				PrincipalIterator pIter = pm.getPrincipals(PrincipalManager.SEARCH_TYPE_GROUP);
				while (pIter.hasNext()) {
					Principal p = pIter.nextPrincipal();
					// The principal name serves as both name and id.
					principals.add(new PrincipalDTO(p.getName(), p.getName(), "group"));
				}

				pIter = pm.getPrincipals(PrincipalManager.SEARCH_TYPE_NOT_GROUP);
				while (pIter.hasNext()) {
					Principal p = pIter.nextPrincipal();
					principals.add(new PrincipalDTO(p.getName(), p.getName(), "user"));
				}
				return null;
			}

		});

		// Groups and users are merged into one list in PrincipalDTO's natural order.
		Collections.sort(principals);
		myModel.addAttribute("principals", principals);

		return new ModelAndView("listusers", "model", myModel);
	}

	/**
	 * Returns a form that lets a user view the privileges on a single directory.
	 * 
	 * @param path
	 * @param model
	 * @throws ServletException
	 * @throws IOException
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/dirperms.htm")
	public ModelAndView handleGetDirPerms(@RequestParam("path") String path, Model model)

	throws ServletException, IOException {
		final ModelMap myModel = new ModelMap();

		jcrTemplate.execute(new JcrCallback<Void>() {

			public Void doInJcr(Session session) throws java.io.IOException, RepositoryException {
				populateModelWithAceInfo(session, path, myModel);
				return null;
			}

		});

		return new ModelAndView("dirperms", "model", myModel);
	}

	/**
	 * Modifies the privileges assigned to a single directory.
	 * 
	 * @param request
	 * @param path
	 * @param changeOwner
	 * @param model
	 * @throws ServletException
	 * @throws IOException
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/dirperms.htm")
	public ModelAndView handlePostDirPerms(final HttpServletRequest request, @RequestParam("path") final String path,
			@RequestParam("changeOwner") final String changeOwner, Model model) throws ServletException, IOException {
		final ModelMap myModel = new ModelMap();

		try {
			final List<PrincipalDTO> changedPrincipals = new ArrayList<PrincipalDTO>();
			Enumeration<String> parms = request.getParameterNames();
			while (parms.hasMoreElements()) {
				String parmName = parms.nextElement();
				String parmValue = request.getParameter(parmName);
				// A parameter "<principal>_RMV" with value "T" marks the principal for removal.
				// Any other parameter whose value is a changed flag names its principal before the
				// last underscore, so "a_b_RF" gives "a_b".
				if (parmName.endsWith("_RMV") && "T".equals(parmValue)) {
					parmName = parmName.substring(0, parmName.length() - 4);
					if (!changedPrincipals.contains(parmName)) {
						changedPrincipals.add(new PrincipalDTO(parmName, "id", "location"));
					}
				} else {

					if (isChanged(parmValue)) {
						int p = parmName.lastIndexOf('_');
						// Skips names with no underscore or with the underscore first, which would
						// give an empty principal name.
						if (p > 0) {
							parmName = parmName.substring(0, p);

							PrincipalDTO p1 = new PrincipalDTO(parmName, "id", "location");
							// One principal sends several flag parameters, so duplicates are
							// dropped by PrincipalDTO equality.
							if (!changedPrincipals.contains(p1)) {
								changedPrincipals.add(p1);
							}
						}
					}
				}
			}
			// Changing the owner and changing permissions are exclusive: with changeOwner "true",
			// the permission flags are ignored, and a missing or empty foundprn changes nothing.
			if (changeOwner != null && changeOwner.equals("true")) {
				final String newOwner = request.getParameter("foundprn");
				if (newOwner != null && !newOwner.equals("")) {
					jcrTemplate.execute(new JcrCallback<Node>() {

						public Node doInJcr(Session session) throws java.io.IOException, RepositoryException {
							Node node = session.getNode(SpecialNameChars.encode(path));
							// The jcr:owner property needs the "owner" mixin, which is added only
							// once.
							if (!node.isNodeType("owner")) {
								node.addMixin("owner");
							}
							node.setProperty("jcr:owner", newOwner);

							session.save();
							return null;
						}

					});
					
				}

			} else {
				jcrTemplate.execute(new JcrCallback<Node>() {

					public Node doInJcr(Session session) throws java.io.IOException, RepositoryException {
						Node node = (Node) session.getItem(SpecialNameChars.encode(path));
						for (PrincipalDTO p : changedPrincipals) {

							readAndSetPermissions(request, SpecialNameChars.encode(node.getPath()), p);
						}
						return null;
					}

				});
				
			}

		} catch (Throwable e) {
			log.error("Unable to update permissions for " + path, e);
			throw new ServletException(e);
		}

		// The model is read back from the repository after the changes, so the page shows what was
		// stored.
		jcrTemplate.execute(new JcrCallback<Void>() {

			public Void doInJcr(Session session) throws java.io.IOException, RepositoryException {
				populateModelWithAceInfo(session, path, myModel);
				return null;
			}

		});

		return new ModelAndView("dirperms", "model", myModel);
	}

	/**
	 * Displays a list of files and directories within the given directory.
	 * 
	 * @param path
	 * @param model
	 * @throws ServletException
	 * @throws IOException
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/dircontents.htm")
	public ModelAndView handleGetDirContents(@RequestParam("path") final String path, Model model)

	throws ServletException, IOException {
		final ModelMap myModel = new ModelMap();
		final List<NodeDTO> nodes = new ArrayList<NodeDTO>();

		jcrTemplate.execute(new JcrCallback<Void>() {

			public Void doInJcr(Session session) throws java.io.IOException, RepositoryException {
				Node parent = (Node) session.getItem(SpecialNameChars.encode(path));
				if (parent.hasNodes()) {
					NodeIterator nIter = parent.getNodes();
					while (nIter.hasNext()) {
						// "none" stands in for a missing date.
						String created = "none";
						String modified = "none";
						Node node = nIter.nextNode();
						// Only files and dav collections are listed; other child nodes are hidden.
						if (node.isNodeType("nt:file") || node.isNodeType("nt:davcollection")) {
							if (node.hasProperty("jcr:created")) {
								created = node.getProperty("jcr:created").getString();
							}
							Node contentNode = node;
							if (node.isNodeType("nt:file")) {
								// A file keeps jcr:lastModified on its jcr:content child, a
								// collection on itself.
								contentNode = node.getNode("jcr:content");
							}
							if (contentNode.hasProperty("jcr:lastModified")) {
								modified = contentNode.getProperty("jcr:lastModified").getString();
							}

							nodes.add(new NodeDTO(SpecialNameChars.decode(node.getName()), SpecialNameChars
									.decode(node.getPath()), node.getPrimaryNodeType().getName(), created, modified));
						}
					}

				}
				return null;
			}

		});
		Collections.sort(nodes);
		myModel.addAttribute("nodes", nodes);
		myModel.addAttribute("path", path);
		return new ModelAndView("dircontents", "model", myModel);
	}

	/**
	 * Modifies the contents of a directory on the repository.
	 * 
	 * @param request
	 * @param path
	 * @param model
	 * @throws ServletException
	 * @throws IOException
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/dircontents.htm")
	public ModelAndView handlePostDirContents(final HttpServletRequest request,
			@RequestParam("path") final String path, Model model) throws ServletException, IOException {
		final ModelMap myModel = new ModelMap();
		final List<NodeDTO> nodes = new ArrayList<NodeDTO>();

		jcrTemplate.execute(new JcrCallback<Void>() {

			public Void doInJcr(Session session) throws java.io.IOException, RepositoryException {
				Node parentNode = (Node) session.getItem(SpecialNameChars.encode(path));
				String folderName = SpecialNameChars.encode(request.getParameter("newfolder"));
				boolean doSave = false;
				// An existing child of that name is left as it is, without an error.
				if (folderName != null && folderName.length() > 0 && !parentNode.hasNode(folderName)) {
					parentNode.addNode(folderName, "nt:davcollection");
					doSave = true;
				}

				String deletes[] = request.getParameterValues("deletes");
				if (deletes != null && deletes.length > 0) {
					for (String name : deletes) {
						try {
							Node node = parentNode.getNode(SpecialNameChars.encode(name));
							node.remove();
							doSave = true;
						} catch (RepositoryException ex) {
							// Ignore failures when trying to remove a name
							// that's not in the repository.
						}
					}
				}
				// The session is saved once, and only when a folder was added or a node removed.
				if (doSave) {
					session.save();
				}
				// The listing is read after the save, so it shows the result of this request.
				NodeIterator nIter = parentNode.getNodes();
				while (nIter.hasNext()) {
					String created = "none";
					String modified = "none";
					Node node = nIter.nextNode();
					if (node.isNodeType("nt:file") || node.isNodeType("nt:davcollection")) {
						if (node.hasProperty("jcr:created")) {
							created = node.getProperty("jcr:created").getString();
						}
						Node contentNode = node;
						if (node.isNodeType("nt:file")) {
							contentNode = node.getNode("jcr:content");
						}
						if (contentNode.hasProperty("jcr:lastModified")) {
							modified = contentNode.getProperty("jcr:lastModified").getString();
						}

						nodes.add(new NodeDTO(SpecialNameChars.decode(node.getName()), SpecialNameChars
								.decode(node.getPath()), node.getPrimaryNodeType().getName(), created, modified));
					}
				}

				return null;
			}

		});
		Collections.sort(nodes);
		myModel.addAttribute("nodes", nodes);
		myModel.addAttribute("path", path);
		return new ModelAndView("dircontents", "model", myModel);
	}

	/**
	 * Populates the model with access control list information about a single
	 * directory.
	 * 
	 * @param session
	 * @param path
	 * @param model
	 * @throws RepositoryException
	 */
	private void populateModelWithAceInfo(Session session, String path, ModelMap model) throws RepositoryException {
		String encodedPath = SpecialNameChars.encode(path);
		AccessControlManager acMgr = session.getAccessControlManager();
		AccessControlPolicy[] acls = acMgr.getPolicies(encodedPath);
		Map<Principal, List<Privilege>> privMap = new HashMap<Principal, List<Privilege>>();
		// Only the first policy at the path is read.
		if (acls != null && acls.length > 0) {
			AccessControlList acl = (AccessControlList) acMgr.getPolicies(encodedPath)[0];
			AccessControlEntry[] aces = acl.getAccessControlEntries();
			for (AccessControlEntry ace : aces) {
				JackrabbitAccessControlEntry jace = (JackrabbitAccessControlEntry) ace;
				if (log.isDebugEnabled()) {
					dump(jace);
				}
				boolean appliesToNode = true;
				String[] restrictionNames = jace.getRestrictionNames();
				// An entry with restrictions counts for this node only when its rep:glob is the
				// empty string, which limits it to the node itself. Entries with any other glob,
				// or without a glob, are skipped; entries with no restrictions always count.
				if (restrictionNames.length > 0) {
					Value glob = jace.getRestriction("rep:glob");
					appliesToNode = glob != null && glob.getString() != null && glob.getString().length() == 0;
				}
				if (appliesToNode) {
					List<Privilege> privileges = new ArrayList<Privilege>(Arrays.asList(jace.getPrivileges()));
					// Privileges of several entries for the same principal are merged into one
					// list.
					List<Privilege> existingPrivileges = privMap.get(jace.getPrincipal());
					if (existingPrivileges != null) {
						privileges.addAll(existingPrivileges);
					}
					privMap.put(jace.getPrincipal(), privileges);
					String principalName = jace.getPrincipal().getName();
					// The owner is shown only when an entry is granted to the "jcr:owner"
					// principal.
					if (principalName.equals("jcr:owner")) {
						String owner = "none";
						Node node = session.getNode(encodedPath);
						if (node.hasProperty("jcr:owner")) {
							owner = node.getProperty("jcr:owner").getValue().getString();
						}

						model.addAttribute("owner", owner);
					}
				}
			}
			// Principals holding only "jcr:" privileges are dropped from the display.
			filterPrivilegeMapForSASPermissions(privMap);
		} // if acls != null

		model.addAttribute("privMap", privMap);
		model.addAttribute("path", path);
		// The node must exist here; this runs even when the path has no policies.
		model.addAttribute("nodeType", session.getNode(encodedPath).getPrimaryNodeType().getName());
	}

	private boolean isChanged(String paramValue) {
		if (paramValue == null) {
			return false;
		}
		return (paramValue.equals(NO_CHANGED) || paramValue.equals(YES_CHANGED));
	}

	/**
	 * Sets the modified permissions on the selected directory.
	 * 
	 * @param req
	 * @param path
	 * @param principal
	 * @throws RepositoryException
	 */
	private void readAndSetPermissions(final HttpServletRequest req, final String path, final PrincipalDTO principal)
			throws RepositoryException {
		jcrTemplate.execute(new JcrCallback<Void>() {

			public Void doInJcr(Session session) throws java.io.IOException, RepositoryException {
				SessionImpl sessionImpl = (SessionImpl) session;
				SASDefaultAccessManager acMgr = (SASDefaultAccessManager) sessionImpl.getAccessManager();

				// With removal, every flag is ignored and the principal's entries are dropped.
				boolean remove = getStringParameter(req, principal.getName() + "_RMV", "F").equals("T");
				// aceapply: OVERWRITE applies every flag sent, not just the changed ones; DIRONLY
				// skips the subtree. The default SUBDIRS, and any unknown value, applies only
				// changed flags and recurses. OVERWRITE still recurses.
				String applyOption = getStringParameter(req, "aceapply", "SUBDIRS");
				boolean recurse = true;
				boolean changesOnly = true;
				if ("OVERWRITE".equalsIgnoreCase(applyOption)) {
					changesOnly = false;
				}
				if ("DIRONLY".equalsIgnoreCase(applyOption)) {
					recurse = false;
				}
				List<Privilege> addList = new ArrayList<Privilege>();
				List<Privilege> removeList = new ArrayList<Privilege>();
				if (!remove) {
					Boolean test;
					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_RF", null));
					process(addList, removeList, test, acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"));

					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_WF", null));
					process(addList, removeList, test,
							acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write"));

					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_DF", null));
					process(addList, removeList, test,
							acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete"));
					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_PF", null));
					process(addList, removeList, test, acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin"));

					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_IRF", null));
					process(addList, removeList, test,
							acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read"));

					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_IWF", null));
					process(addList, removeList, test,
							acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write"));

					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_IDF", null));
					process(addList, removeList, test,
							acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete"));
					test = getValue(changesOnly, getStringParameter(req, principal.getName() + "_IPF", null));
					process(addList, removeList, test,
							acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin"));

					if (log.isDebugEnabled()) {
						log.debug("Setting permissions " + addList);
					}

				} // end if not a delete
				// Aggregates are expanded so that removing one also removes each privilege it
				// contains.
				removeList = expandAggregatePrivileges(removeList);
				Principal p = null;
				// "addp" is the row for a new principal, whose real name comes from
				// "addprincipal". Both branches build a UserPrincipal.
				if ("addp".equals(principal.getName())) {
					p = new UserPrincipal(getStringParameter(req, "addprincipal", null));
				} else {
					p = new UserPrincipal(principal.getName());
				}
				Node node = session.getNode(SpecialNameChars.encode(path));
				applyChanges(acMgr, p, node, addList, removeList, remove, recurse);
				// Each principal's changes are saved on their own.
				session.save();
				return null;
			}

		});
	}

	/**
	 * Applies the specified change in permissions to a directory and, if recurse is set, to all subdirectories.
	 * 
	 * @param acMgr
	 * @param p
	 * @param node
	 * @param addList
	 * @param removeList
	 * @param remove
	 * @param recurse
	 * @throws AccessDeniedException
	 * @throws PathNotFoundException
	 * @throws RepositoryException
	 */
	private void applyChanges(SASDefaultAccessManager acMgr, Principal p, Node node, List<Privilege> addList,
			List<Privilege> removeList, boolean remove, boolean recurse) throws AccessDeniedException,
			PathNotFoundException, RepositoryException {

		JackrabbitAccessControlList jacl = acMgr.getAclForPath(node.getPath());

		// A checked-in versionable node is checked out before its access control is changed.
		if (node.isNodeType("mix:versionable")) {
			// check out files having version mixins.
			if (!node.isCheckedOut()) {
				node.checkout();
			}
		}

		boolean found = false;
		for (AccessControlEntry ace : jacl.getAccessControlEntries()) {
			JackrabbitAccessControlEntry jace = (JackrabbitAccessControlEntry) ace;
			// Only entries carrying restrictions are matched against the principal; entries
			// without restrictions are left in place.
			if (jace.getRestrictionNames().length != 0) {
				// Only entries carrying restrictions are processed.
				if (p.getName().equals(ace.getPrincipal().getName())) {
					Privilege[] resolvedPrivileges = resolvePrivileges(ace.getPrivileges(), addList, removeList);

					if (!remove) {
						if (removeList.size() > 0) {
							jacl.removeAccessControlEntry(ace);
							if (jacl.isEmpty()) {
								acMgr.removePolicy(node.getPath(), jacl); // Avoid storing empty policies forever.
							} else {
								acMgr.setPolicy(node.getPath(), jacl); // Updates can to be stored this way.
							}
						}
						acMgr.setSASPermissions(p, node, Arrays.asList(resolvedPrivileges));
					} else {
						// Removing permissions for the current principal.
						jacl.removeAccessControlEntry(ace);
						if (jacl.isEmpty()) {
							acMgr.removePolicy(node.getPath(), jacl); // Avoid storing empty policies forever.
						} else {
							acMgr.setPolicy(node.getPath(), jacl); // Updates can to be stored this way.
						}
					} // end else we're removing permissions
					found = true;
				} // end if principal name matches
			} // end if restriction names list is not empty
		} // end for ACEs

		// When no matching entry exists, only the added privileges are set; the removals have
		// nothing to act on.
		if (!found && !remove) {
			// Principal wasn't found in the current ACL. Create a new ACE
			// applying to the current node and add it to the list.
			acMgr.setSASPermissions(p, node, addList);
		} // end if principal was not found among ACEs

		// Only collections recurse; files are changed but have no children to visit, and child
		// nodes of any other type are skipped.
		if (recurse && node.isNodeType("nt:davcollection")) {
			// Recurse into child collections and files.
			NodeIterator nIter = node.getNodes();
			while (nIter.hasNext()) {
				Node child = nIter.nextNode();
				if (child.isNodeType("nt:davcollection")) {
					applyChanges(acMgr, p, child, addList, removeList, remove, recurse);
				} else if (child.isNodeType("nt:file")) {
					applyChanges(acMgr, p, child, addList, removeList, remove, recurse);
				}
			}
		}
	}

	/**
	 * Expands any aggregate privileges in the given list, which is needed in order to use the Jackrabbit APIs for
	 * removing privileges.
	 * 
	 * @param removeList
	 */
	private List<Privilege> expandAggregatePrivileges(List<Privilege> removeList) {
		List<Privilege> result = new ArrayList<Privilege>();
		result.addAll(removeList);
		for (Privilege p : removeList) {
			if (p.isAggregate()) {
				for (Privilege p2 : expandAggregatePrivilege(p)) {
					if (!result.contains(p2)) {
						// Not already there. Add it.
						result.add(p2);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Expands an aggregate privilege first into direct aggregate privileges, determining if each of those direct
	 * aggregates is itself an aggregate, if so decomposing it as well, recursively.
	 * 
	 * @param priv
	 */
	private List<Privilege> expandAggregatePrivilege(Privilege priv) {
		// The result may repeat a privilege reached through two aggregates;
		// expandAggregatePrivileges drops repeats.
		List<Privilege> result = new ArrayList<Privilege>(Arrays.asList(priv.getAggregatePrivileges()));
		for (Privilege p : priv.getAggregatePrivileges()) {
			if (p.isAggregate()) {
				// recursively expand aggregates.
				result.addAll(expandAggregatePrivilege(p));
			}
		}
		return result;
	}

	/**
	 * A null flag leaves the privilege untouched; true adds it and false removes it.
	 */
	private void process(List<Privilege> addList, List<Privilege> removeList, Boolean b, Privilege privilege) {
		if (b != null && b) {
			// add it
			addList.add(privilege);
		} else if (b != null && !b) {
			removeList.add(privilege);
		}
	}

	/**
	 * Adds new and removes deleted privileges from an ACE's privilege list.
	 * 
	 * @param origPrivileges
	 * @param addList
	 * @param removeList
	 */
	private Privilege[] resolvePrivileges(Privilege[] origPrivileges, List<Privilege> addList, List<Privilege> removeList) {
		// Additions are applied before removals, so a privilege in both lists ends up removed.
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
		return result.toArray(new Privilege[0]);
	}

	/**
	 * Both YES values mean granted; any other non-null value means not granted.
	 */
	private Boolean getFlag(String paramValue) {
		if (paramValue == null) {
			return null;
		}
		if (paramValue.equals(YES_CHANGED) || paramValue.equals(YES_UNCHANGED)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns the value of a given request parameter. Tries the request parameters first, then falls back to
	 * searching the query string.
	 * 
	 * @param req
	 * @param name
	 * @param defValue
	 */
	public String getStringParameter(HttpServletRequest req, String name, String defValue) {
		// An empty parameter counts as missing and falls back to the raw query string.
		String result = req.getParameter(name);
		if (result == null || result.equals("")) {
			result = getQueryParameter(req, name, defValue);
		}
		return result;
	}

	/**
	 * Searches for the given parameter in the query string.
	 * 
	 * @param req
	 * @param parameter
	 * @param defValue
	 *            Value to return if there is no valid query string, or if the parameter isn't found in the query
	 *            string.
	 */
	public String getQueryParameter(HttpServletRequest req, String parameter, String defValue) {
		// The query string is scanned raw, without URL decoding. Names compare ignoring case and
		// the first match wins, so "x=1&aceapply=DIRONLY" gives "DIRONLY" for "aceapply".
		String src = req.getQueryString();
		String pair;  // name=value
		String key, value;

		if (src == null) {
			return defValue;
		}

		while (src.length() > 0) {
			int separator = src.indexOf("&");
			if (separator == -1) {
				// this is the last value
				pair = src;
				src = "";
			} else {
				// find the value before the separator
				pair = src.substring(0, separator);
				// throw all this away
				src = src.substring(separator + 1);
			} // end else more than one parameter remains
			// find the end of the key
			int equalsign = pair.indexOf("=");
			if (equalsign == -1) {
				// this is key with no value
				key = pair;
				// A key with no "=" yields an empty value, not the default.
				value = new String();
			} else {
				key = pair.substring(0, equalsign);
				value = pair.substring(equalsign + 1);
			} // end else = found

			if (key.equalsIgnoreCase(parameter)) {
				return value;
			}
		} // end while pairs between separators

		// It looks like we didn't find what we were looking for.
		return defValue;
	}

	/**
	 * Returns null when the parameter is absent, or when only changed flags apply and this one is
	 * unchanged.
	 */
	private Boolean getValue(boolean bOnlyChanged, String paramValue) {
		if (paramValue == null) {
			return null;
		}
		if (bOnlyChanged && !isChanged(paramValue)) {
			return null;
		}

		return getFlag(paramValue);
	}

	/**
	 * Removes principals whose privileges are all non-SAS ("jcr:") privileges.
	 * 
	 * @param privMap
	 */
	private void filterPrivilegeMapForSASPermissions(Map<Principal, List<Privilege>> privMap) {
		// Removal goes through the iterator so the map can shrink while it is walked.
		Iterator<Map.Entry<Principal,List<Privilege>>> entries = privMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Principal,List<Privilege>> entry = entries.next();

			boolean found = false;
			for (Privilege priv : entry.getValue()) {
				String name = priv.getName();
				if (!name.startsWith("jcr:")) {
					found = true;
					break;
				}
			}
			if (!found) {
				entries.remove();
			}
		}
	}

	/**
	 * Called only when debug logging is on.
	 */
	private static void dump(JackrabbitAccessControlEntry jace) throws RepositoryException {
		StringBuffer sb = new StringBuffer();
		sb.append(jace.getPrincipal().getName()).append(": [");
		Privilege[] privileges = jace.getPrivileges();
		for (int i = 0; i < privileges.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(privileges[i].getName());
		}
		sb.append("] {");
		String[] rnames = jace.getRestrictionNames();
		for (int i = 0; i < rnames.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(rnames[i]).append(": ").append(jace.getRestriction(rnames[i]).getString());
		}
		sb.append("}");
		log.debug(sb.toString());

	}
}
