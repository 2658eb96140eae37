/*
 * Extends the Jackrabbit WebDAV default IO handler with access-control, ownership and versioning
 * support. On export it adds the owner, the auto-version setting and the node's access control
 * list as DAV properties, translating JCR principal names into principal hrefs. On import it
 * applies DAV ACL, owner and enforce-versionable changes to the node, turning each href back into
 * a JCR principal name and rejecting names with reserved characters. Uploads can be refused by
 * file extension or MIME type through comma-separated lists set on the handler. After a successful
 * copy, inherited privileges are propagated onto the destination under an admin session. Property
 * export and import cast their contexts to the SASPropertyExportCtx and SASPropertyImportCtx
 * types, so they only work when those context types are passed in.
 */
package com.ralnoro.contentserver.io;

import com.ralnoro.contentserver.commons.SpecialNameChars;
import com.ralnoro.contentserver.core.session.SASSessionImpl;
import com.ralnoro.contentserver.security.SASDefaultAccessManager;
import com.ralnoro.contentserver.security.SASPrivilege;
import com.ralnoro.contentserver.webdav.AclResourceImpl;
import com.ralnoro.contentserver.webdav.SASDomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlPolicy;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.principal.PrincipalImpl;
import org.apache.jackrabbit.server.io.CopyMoveContext;
import org.apache.jackrabbit.server.io.DefaultHandler;
import org.apache.jackrabbit.server.io.ImportContext;
import org.apache.jackrabbit.server.io.PropertyExportContext;
import org.apache.jackrabbit.server.io.PropertyImportContext;
import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.HrefProperty;
import org.apache.jackrabbit.webdav.property.PropEntry;
import org.apache.jackrabbit.webdav.security.AclProperty;
import org.apache.jackrabbit.webdav.security.Principal;
import org.apache.jackrabbit.webdav.security.Privilege;
import org.apache.jackrabbit.webdav.security.SecurityConstants;
import org.apache.jackrabbit.webdav.version.VersionControlledResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

public class SASDefaultHandler extends DefaultHandler {
    
    private static Logger log = LoggerFactory.getLogger(SASDefaultHandler.class);
    /**
     * The Java literal holds the seven characters GROUPS followed by a single backslash;
     * davPrincipalToJcr looks for this prefix on incoming hrefs.
     */
    private static final String GROUPS = "GROUPS\\";
    
    /**
     * Both lists start empty, so no MIME type or extension is refused until the setters at the end
     * of the class are called.
     */
    private List<String> disallowedMimeTypes = new ArrayList<String>();
    private List<String> disallowedFileExtensions = new ArrayList<String>();
    
    public SASDefaultHandler() {
        // Passes no IOManager, then nt:davcollection as the collection node type, nt:file as the
        // default node type and nt:unstructured as the content node type to the Jackrabbit
        // constructor.
        super(null, "nt:davcollection", "nt:file", "nt:unstructured");
    }

    @Override
    public boolean exportProperties(PropertyExportContext exportContext, boolean isCollection) throws RepositoryException {
        // The superclass runs first and its result is returned unchanged; everything below only
        // adds properties to the same context.
        boolean ret = super.exportProperties(exportContext, isCollection);
        if (isCollection) {
            // Stays -1 when the node has no jcr:created property; otherwise the JCR date is read
            // through getLong as milliseconds since the epoch.
            long cTime = -1;
            Node contentNode = (Node) exportContext.getExportRoot();
            if (contentNode.hasProperty("jcr:created")) {
                cTime = contentNode.getProperty("jcr:created").getLong();
            }

            exportContext.setCreationTime(cTime);
        }
        if (ret) {

            // Only when the superclass handled the export; the principal URL is the node's own
            // repository path, not a DAV href.
            exportContext.setProperty(SecurityConstants.PRINCIPAL_URL, new HrefProperty(SecurityConstants.PRINCIPAL_URL, exportContext.getExportRoot().getPath(),
                    false));

            // dummy href properties needed to generate the proper xml element.
            exportContext.setProperty(SecurityConstants.ALTERNATE_URI_SET,
                    new HrefProperty(SecurityConstants.ALTERNATE_URI_SET, new String[]{}, false));
            exportContext.setProperty(SecurityConstants.GROUP_MEMBER_SET,
                    new HrefProperty(SecurityConstants.GROUP_MEMBER_SET, new String[]{}, false));
            exportContext.setProperty(SecurityConstants.GROUP_MEMBERSHIP,
                    new HrefProperty(SecurityConstants.GROUP_MEMBERSHIP, new String[]{}, false));
        }
        // The owner and ACL steps run even when the superclass returned false; the cast in the
        // owner step fails with ClassCastException unless the context is a SASPropertyExportCtx.
        Node node = (Node) exportContext.getExportRoot();
        
        // Export the owner.
        log.debug("Exporting Owner of " + node.getName() );
        if (node.hasProperty("jcr:owner")) {
            String owner = node.getProperty("jcr:owner").getValue().getString();
            owner = jcrToHrefPrincipal((AclResourceImpl.SASPropertyExportCtx)exportContext, owner);
            HrefProperty davOwnerProp = new HrefProperty(SecurityConstants.OWNER, owner, false);
            exportContext.setProperty(null, davOwnerProp);
            log.debug("Owner of {} is {}.", node.getName(), davOwnerProp.toString());
        }

        // Export the auto-version setting, from the node or else from its content node.
        if (node.hasProperty("jcr:auto-version")) {
            // A jcr:auto-version property on the node itself wins; propagateEnforceVersionable
            // writes exactly this property on files.
            String value = node.getProperty("jcr:auto-version").getString();
            exportContext.setProperty(VersionControlledResource.AUTO_VERSION, value);
        } else if (node.hasNode("jcr:content")) {
            // Fallback for nodes without their own setting: the jcr:content child is read under
            // the different name jcr:autoVersion.
            Node contentNode = node.getNode("jcr:content");
            if (contentNode.hasProperty("jcr:autoVersion")) {
                String value = contentNode.getProperty("jcr:autoVersion").getString();
                exportContext.setProperty(VersionControlledResource.AUTO_VERSION, value);
            }
        }
        
        /*
         * Set the acl on the node.
         */
        try {
            // An AccessDeniedException anywhere in this block only leaves the ACL property out of
            // the response; the rest of the export still succeeds.
            JackrabbitAccessControlList acl = null;
            try {
                // The first applicable policy is preferred; when the iterator is empty,
                // nextAccessControlPolicy throws NoSuchElementException, and the first policy
                // already bound to the path is used instead, if there is one.
                acl = (JackrabbitAccessControlList) node.getSession().getAccessControlManager().getApplicablePolicies(node.getPath()).nextAccessControlPolicy();
            } catch (NoSuchElementException e) {
                AccessControlPolicy[] acps = node.getSession().getAccessControlManager().getPolicies(node.getPath());
                if (acps != null && acps.length > 0) {
                    acl = (JackrabbitAccessControlList) acps[0];
                }
            }
            if (acl != null) {
                AccessControlEntry[] aces = acl.getAccessControlEntries();
                // Note: it is possible for a principal to be listed more than once.  
                // We need to merge all of its privileges into one set. 
                Map<String, HashSet<org.apache.jackrabbit.webdav.security.Privilege>> principalPrivs =
                        new HashMap<String, HashSet<org.apache.jackrabbit.webdav.security.Privilege>>();
                // Each entry is folded into one set per principal name, so two entries for the
                // same principal produce a single DAV ACE holding the union of their privileges.
                for (int i = 0; i < aces.length; i++) {
                    javax.jcr.security.Privilege[] privs = aces[i].getPrivileges();

                    List<String> privNames = new ArrayList<String>(privs.length);
                    for (int j = 0; j < privs.length; j++) {
                        // Only the text after the last colon is kept, so a privilege named x:read
                        // becomes read before it is compared with the SASPrivilege names.
                        privNames.add(privs[j].getName().substring(privs[j].getName().lastIndexOf(':') + 1));
                    }
                    
                    HashSet<org.apache.jackrabbit.webdav.security.Privilege> webdavPrivs;
                    // Reuses the set built by an earlier entry for the same principal; the put at
                    // the end of the loop stores a new set or stores the same one again.
                    if (principalPrivs.containsKey(aces[i].getPrincipal().getName())) {
                        webdavPrivs = principalPrivs.get(aces[i].getPrincipal().getName());
                    } else {
                        webdavPrivs = new HashSet<org.apache.jackrabbit.webdav.security.Privilege>(); 
                    }
                    
                    // Read and write map to the standard DAV privileges; delete, admin and the
                    // four inherit privileges map to the SASPrivilege constants. Any other
                    // privilege name is dropped without notice.
                    if (privNames.contains(SASPrivilege.PRIVILEGE_READ.getName()))
                        webdavPrivs.add(org.apache.jackrabbit.webdav.security.Privilege.PRIVILEGE_READ);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_WRITE.getName()))
                        webdavPrivs.add(org.apache.jackrabbit.webdav.security.Privilege.PRIVILEGE_WRITE);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_DELETE.getName()))
                        webdavPrivs.add(SASPrivilege.PRIVILEGE_DELETE);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_ADMIN.getName()))
                        webdavPrivs.add(SASPrivilege.PRIVILEGE_ADMIN);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_INHERIT_READ.getName()))
                        webdavPrivs.add(SASPrivilege.PRIVILEGE_INHERIT_READ);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_INHERIT_WRITE.getName()))
                        webdavPrivs.add(SASPrivilege.PRIVILEGE_INHERIT_WRITE);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_INHERIT_DELETE.getName()))
                        webdavPrivs.add(SASPrivilege.PRIVILEGE_INHERIT_DELETE);
                    if (privNames.contains(SASPrivilege.PRIVILEGE_INHERIT_ADMIN.getName()))
                        webdavPrivs.add(SASPrivilege.PRIVILEGE_INHERIT_ADMIN);
                    
                    principalPrivs.put(aces[i].getPrincipal().getName(), webdavPrivs);
                }
                
                // There really should not be an entry with no privileges; however, just in case....
                List<String> remove = new ArrayList<String>();
                // Names are gathered first and removed in a second loop, because removing from the
                // map while iterating over its key set would throw
                // ConcurrentModificationException.
                for (String principal : principalPrivs.keySet()) {
                    if (principalPrivs.get(principal).size() == 0) remove.add(principal);
                }
                for (String principal : remove) {
                    principalPrivs.remove(principal);
                }
                
                // Package everything up to send out.
                AclProperty.Ace[] webdavAces = new AclProperty.Ace[principalPrivs.size()];
                int i = 0;
                for (String principal : principalPrivs.keySet()) {
                    Principal prin = null;
                    // The four built-in JCR names map to the DAV all, authenticated,
                    // unauthenticated and owner-property principals; any other name is decoded
                    // with SpecialNameChars before its href is built.
                    if (principal.equals("jcr:all")) {
                        prin = Principal.getAllPrincipal();
                    } else if (principal.equals("jcr:authenticated")) {
                        prin = Principal.getAuthenticatedPrincipal();
                    } else if (principal.equals("jcr:unauthenticated")) {
                        prin = Principal.getUnauthenticatedPrincipal();
                    } else if (principal.equals("jcr:owner")) {
                        prin = Principal.getPropertyPrincipal(SecurityConstants.OWNER);
                    } else {
                        // translate jcr-principal into href-principal.
                        prin = Principal.getHrefPrincipal(
                                jcrToHrefPrincipal((AclResourceImpl.SASPropertyExportCtx)exportContext,
                                                    SpecialNameChars.decode(principal)));
                    }
                    // Each merged set becomes a grant ACE that is not inverted, not protected and
                    // has no inherited-from resource.
                    webdavAces[i] = AclProperty.createGrantAce(prin,
                            principalPrivs.get(principal).toArray(new org.apache.jackrabbit.webdav.security.Privilege[0]), false, false, null);
                    i++;
                }
                
                AclProperty aclProp = new AclProperty(webdavAces);
                exportContext.setProperty(SecurityConstants.ACL, aclProp);
            }
        } catch (AccessDeniedException ade) {
            // this user does not have read access on the ACL
        }

        return ret;
    }

    /**
     * Translates an 'internal' JCR-principal name into a valid DAV principal
     * resource URL.
     * 
     * @param context  export context, used for the DAV resource locator and workspace
     * @param jcrPrincipal  the JCR principal name
     * @return the href of the principal resource
     * @throws RepositoryException
     */
    private String jcrToHrefPrincipal(AclResourceImpl.SASPropertyExportCtx context, String jcrPrincipal) throws RepositoryException {
        // Builds prefix/workspace/rep:security/rep:authorizables/rep:users/ followed by the
        // escaped path first-char/first-two-chars/name. With prefix /dav, workspace default and
        // name alice this gives /dav/default/rep:security/rep:authorizables/rep:users/a/al/alice.
        // Names shorter than two characters make substring throw StringIndexOutOfBoundsException.
        return context.getDavResource().getLocator().getPrefix() + "/" +
               context.getExportRoot().getSession().getWorkspace().getName() +
               "/rep:security/rep:authorizables/rep:users/" + Text.escapePath(jcrPrincipal.substring(0, 1) + "/" + jcrPrincipal.substring(0, 2) + "/" + jcrPrincipal);
    }

    /**
     * Turns a DAV principal href into a JCR principal name and throws RepositoryException, usually
     * wrapping a 403 DavException, when the href is malformed, lies outside this repository or
     * holds reserved characters.
     */
    private String davPrincipalToJcr(PropertyImportContext ctx, String davPrincipal) throws RepositoryException {
        // A null or empty href is rejected before any parsing.
        if (davPrincipal == null || davPrincipal.length() == 0) {
            String msg = "Invalid access control element - a principal must be specified";
            log.error(msg);
            throw new RepositoryException(msg);
        }

        if (log.isDebugEnabled()) {
            log.debug("Converting DAV princiapl URI: " + davPrincipal);
        }

        String jcrPrincipal = null;

        // Principals prefixed with GROUPS\ are changed to a group path before URI parsing.
        if (davPrincipal.startsWith(GROUPS)) {
            // For example, GROUPS\staff becomes the relative path group/staff, which is then
            // parsed like any other relative href.
            davPrincipal = "group/" + davPrincipal.substring(GROUPS.length());
        }

        try {
            // The true flag treats the string as already escaped, so a raw reserved character in
            // the href makes the constructor throw URIException, which the catch at the end turns
            // into a 403.
            URI davURL = new URI(davPrincipal, true); // the href is taken as already escaped
            // A principal href may carry only scheme, authority and path.
            if (davURL.hasFragment() || davURL.hasQuery() || davURL.hasUserinfo()) {
                throw new RepositoryException("Invalid principal Href: " + davURL.toString());
            }
            // Absolute hrefs must point into this repository's principal tree. Relative hrefs skip
            // every check below and their whole path is taken as the name; for example group/staff
            // stays group/staff here.
            if (davURL.isAbsoluteURI()) {
                URI reposURL = new URI(((AclResourceImpl.SASPropertyImportCtx) ctx).getDavResource().getLocator()
                        .getPrefix(), false);

                if (log.isDebugEnabled()) {
                    log.debug("Dav URL: " + davURL);
                    log.debug("Repos URL: " + reposURL);
                }

                String reposPath = reposURL.getPath();
                // The trailing slash keeps a prefix path such as /dav from matching a principal
                // path that starts with /davx/.
                if (!reposPath.endsWith("/")) {
                    reposPath += "/";
                }
                String principalPath = davURL.getPath();

                if (!principalPath.startsWith(reposPath)) {

                    if (log.isDebugEnabled()) {
                        log.debug("Repos path (ensure trailing slash): " + reposPath);
                        log.debug("Principal path: " + principalPath);
                    }
                    String msg = "The supplied principal is not known to this repository: " + davURL.toString();
                    throw new RepositoryException(msg, new DavException(403, msg, null, SASDomUtil.RECOGNIZED_PRINCIPAL));
                }

                // strip the repository path and the workspace name
                String principalFromRoot = principalPath.substring(reposPath.length());
                // The workspace name is removed by length alone. Example: prefix path /dav/ and
                // principal path /dav/default/rep:security/rep:authorizables/rep:users/a/al/alice
                // leave default/rep:security/…, and cutting the 7 characters of default leaves
                // /rep:security/rep:authorizables/rep:users/a/al/alice.
                principalFromRoot = principalFromRoot.substring(((AclResourceImpl.SASPropertyImportCtx) ctx).getImportRoot().getSession().getWorkspace().getName().length());

                // Three roots are accepted: the users tree, the groups tree and /principals/.
                if (!principalFromRoot.startsWith("/rep:security/rep:authorizables/rep:users/")
                        && !principalFromRoot.startsWith("/rep:security/rep:authorizables/rep:groups/")
                        && !principalFromRoot.startsWith("/principals/")) {

                    if (log.isDebugEnabled()) {
                        log.debug("Repos path (ensure trailing slash): " + reposPath);
                        log.debug("Principal path: " + principalPath);
                        log.debug("Principal from root: " + principalFromRoot);
                    }
                    String msg = "The supplied principal URL ("
                            + davURL.toString()
                            + ") must be rooted at: "
                            + "/rep:security/rep:authorizables/rep:users/"
                            + " or "
                            + "/rep:security/rep:authorizables/rep:groups/";
                    throw new RepositoryException(msg, new DavException(403, msg, null, SASDomUtil.RECOGNIZED_PRINCIPAL));
                }
                // Only the last path segment is kept, so the example above yields alice.
                jcrPrincipal = principalFromRoot.substring(principalFromRoot.lastIndexOf('/') + 1); // get the principal name after the last /
            } else {
                // relative href: the path is the principal
                jcrPrincipal = davURL.getPath();
            }
            if (log.isDebugEnabled()) {
                log.debug("Jcr principal is: " + jcrPrincipal);
            }

            // Except for extid principals, which are checked below, only the text after the first
            // '/' is checked. None of / : \ < > [ ] " ' # % may appear in it, or the import fails with 403.
            if (!jcrPrincipal.startsWith("extid/")
                    && !isPrincipalNameSafe(jcrPrincipal.substring(jcrPrincipal.indexOf('/') + 1))) {
                String msg = "Invalid principal name syntax: " + jcrPrincipal;
                throw new RepositoryException(msg, new DavException(403, msg, null, SASDomUtil.RECOGNIZED_PRINCIPAL));
            }

            // if this is not a standard principal, then we need to make sure that
            // any extid principals are also well formed (separate domain from fqdn)
            if (jcrPrincipal.startsWith("extid/")) {
                // An extid principal must have the form extid/domain/name with both parts free of
                // reserved characters. extid/corp/bob passes, while extid/corp fails because no
                // second slash follows the domain.
                String extidPart = jcrPrincipal.substring(jcrPrincipal.indexOf('/') + 1);
                int slashLoc = extidPart.indexOf('/');
                // A third slash also fails, because the part after the second slash would then
                // contain a slash, which isPrincipalNameSafe rejects.
                if (slashLoc < 0
                        || !isPrincipalNameSafe(extidPart.substring(0, slashLoc))
                        || !isPrincipalNameSafe(extidPart.substring(slashLoc + 1))) {
                    String msg = "Invalid principal name syntax: " + jcrPrincipal;
                    throw new RepositoryException(msg, new DavException(403, msg, null, SASDomUtil.RECOGNIZED_PRINCIPAL));
                }
            }

            // The returned name can still contain slashes, for example group/staff; callers take
            // the part after the last slash themselves.
            return jcrPrincipal;
        } catch (URIException ex) {
            String msg = "Invalid principal Href " + ex.getMessage();
            // A URIException from either URI constructor is reported like the other syntax errors,
            // as RepositoryException wrapping a 403 DavException.
            throw new RepositoryException(msg, new DavException(403, msg, null, SASDomUtil.RECOGNIZED_PRINCIPAL));
        }
    }

    /**
     * Returns false and logs a warning at the first reserved character found; an empty name
     * passes.
     */
    private boolean isPrincipalNameSafe(String name) {
        // reject names containing any reserved character
        String specialChars = "/:\\<>[]\"'#%";
        for (int i = 0, length = specialChars.length(); i < length; i++) {
            char reservedChar = specialChars.charAt(i);
            if (name.indexOf(reservedChar) >= 0) {
                log.warn("Principal (" + name + ") not used because it contains the reserved character: "
                        + Character.toString(reservedChar) + ".");
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean importContent(ImportContext context, boolean isCollection)
            throws IOException {
        String extension = null;

        // The extension is the text after the last dot of the system id; report.PDF gives PDF,
        // which then matches a configured pdf because the comparison ignores case.
        if (context.getSystemId().lastIndexOf('.') != -1) {
            extension = context.getSystemId().substring(context.getSystemId().lastIndexOf('.'));
            // A system id ending in a dot has no extension, so only the MIME type check applies to
            // it.
            if (extension.equals(".")) {
                extension = null;
            } else {
                extension = extension.substring(1);
            }
        }

        // Returning false reports that this handler did not import the content, so nothing is
        // written by this handler.
        if (extension != null && caseInsensitiveContains(extension, disallowedFileExtensions)) {
            return false;
        }

        return super.importContent(context, isCollection);
    }

    @Override
    protected boolean importProperties(ImportContext context,
            boolean isCollection, Node contentNode) {
        // A null MIME type never matches, because equalsIgnoreCase with a null argument returns
        // false.
        if (caseInsensitiveContains(context.getMimeType(), disallowedMimeTypes)) {
            return false;
        }

        return super.importProperties(context, isCollection, contentNode);
    }

    /**
     * Linear scan; returns true at the first entry that equals the string while ignoring case.
     */
    private boolean caseInsensitiveContains(String string, List<String> list) {
        for (String s : list) {
            if (s.equalsIgnoreCase(string)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Map importProperties(PropertyImportContext importContext,
            boolean isCollection) throws RepositoryException {
        // Handle standard webdav properties.
        Map failures = super.importProperties(importContext, isCollection);

        // Runs after the superclass has imported the standard properties, so those are already
        // applied when this check fails.
        Item item = importContext.getImportRoot();
        if (!item.isNode()) {
            throw new RepositoryException("Resource must be a valid Node");
        }

        Node node = (Node) item;
        SessionImpl session = (SessionImpl) node.getSession();
        // The session and access control manager must be the Jackrabbit and SAS implementations,
        // or these casts throw ClassCastException.
        SASDefaultAccessManager acMan = (SASDefaultAccessManager) session.getAccessControlManager();

        // Handle specific exposed properties.
        for (PropEntry entry : importContext.getChangeList()) {
            if (entry instanceof AclProperty) {
                AclProperty aclProp = (AclProperty) entry;
                List<AclProperty.Ace> webDavAces = aclProp.getValue();
                // Keyed by principal; a principal listed twice in one ACL keeps only the
                // privileges of its last ACE, because put replaces the earlier list.
                Map<java.security.Principal, List<javax.jcr.security.Privilege>> aces = new HashMap<java.security.Principal, List<javax.jcr.security.Privilege>>();

                for (AclProperty.Ace webDavAce : webDavAces) {
                    String principalName = webDavAce.getPrincipal().getHref();
                    // Special DAV principals have no href and map back to the same four jcr: names
                    // that exportProperties recognizes; an href goes through davPrincipalToJcr.
                    Principal davPrincipal = webDavAce.getPrincipal();
                    // translate DAV to JCR
                    if (principalName == null) {
                        // this is a special principal supplied by the dav ns;
                        // translate it.
                        if (davPrincipal.equals(Principal.getAllPrincipal())) {
                            principalName = "jcr:all";
                        } else if (davPrincipal.equals(Principal.getAuthenticatedPrincipal())) {
                            principalName = "jcr:authenticated";
                        } else if (davPrincipal.equals(Principal.getUnauthenticatedPrincipal())) {
                            principalName = "jcr:unauthenticated";
                        } else if (davPrincipal.equals(Principal.getPropertyPrincipal(SecurityConstants.OWNER))) {
                            principalName = "jcr:owner";
                        }
                    } else {
                        principalName = davPrincipalToJcr(importContext, davPrincipal.getHref());
                    }
                    // Keeps only the last segment, so group/staff from a GROUPS\ href becomes
                    // staff.
                    principalName = principalName.substring(principalName.lastIndexOf('/') + 1);
                    // convert privileges.
                    List<javax.jcr.security.Privilege> privs = new ArrayList<javax.jcr.security.Privilege>();
                    // Read and write are matched by privilege name, the SAS privileges by equals;
                    // each maps to a privilege in the ralnoro DAV namespace, and unknown
                    // privileges are dropped.
                    for (int i = 0; i < webDavAce.getPrivileges().length; i++) {
                        Privilege webdavPriv = webDavAce.getPrivileges()[i];
                        if (webdavPriv.getName().equals(Privilege.PRIVILEGE_READ.getName())) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"));
                        } else if (webdavPriv.getName().equals(Privilege.PRIVILEGE_WRITE.getName())) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write"));
                        } else if (webdavPriv.equals(SASPrivilege.PRIVILEGE_DELETE)) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}delete"));
                        } else if (webdavPriv.equals(SASPrivilege.PRIVILEGE_ADMIN)) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin"));
                        } else if (webdavPriv.equals(SASPrivilege.PRIVILEGE_INHERIT_READ)) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read"));
                        } else if (webdavPriv.equals(SASPrivilege.PRIVILEGE_INHERIT_WRITE)) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write"));
                        } else if (webdavPriv.equals(SASPrivilege.PRIVILEGE_INHERIT_DELETE)) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete"));
                        } else if (webdavPriv.equals(SASPrivilege.PRIVILEGE_INHERIT_ADMIN)) {
                            privs.add(acMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin"));
                        }
                    }
                    // Encoding with SpecialNameChars is the reverse of the decode applied on
                    // export, so a name exported and imported again keeps its stored form.
                    aces.put(new PrincipalImpl(SpecialNameChars.encode(principalName)), privs);
                }
                // Permissions are written and saved right away for each ACL property, so they stay
                // saved even if a later entry in the change list throws.
                acMan.setSASPermissions(node, aces, true);
                // save changes
                session.save();
            } else if (entry instanceof DefaultDavProperty<?>) {
                DefaultDavProperty<?> davProp = (DefaultDavProperty<?>) entry;
                if (davProp.getName().equals(SecurityConstants.OWNER)) {
                    log.debug("Importing owner of " + node.getName() );
                    // The owner value is a DOM element whose child holds the href; an owner
                    // element with no children is rejected.
                    org.w3c.dom.Node n = (org.w3c.dom.Node) davProp.getValue();
                    NodeList list = n.getChildNodes();
                    if (list.getLength() == 0) {
                        log.debug("No owner set");
                        throw new RepositoryException("Must set exactly one owner");
                    }
                    // Only the first child is read, so any further owner hrefs are ignored.
                    org.w3c.dom.Node hrefNode = list.item(0);
                    String href = hrefNode.getTextContent();
                    String jcrOwner = davPrincipalToJcr(importContext, href);
                    // As with ACL principals, only the last path segment is stored in jcr:owner.
                    String owner = jcrOwner.substring(jcrOwner.lastIndexOf('/') + 1);
                    // Put owner in jcr.
                    node.addMixin("owner");
                    node.setProperty("jcr:owner", owner);
                } else if (davProp.getName().getName().equals("jcr:enforce-versionable".substring("jcr:enforce-versionable".indexOf(':') + 1))) {
                    // Matches on the local name enforce-versionable whatever its namespace;
                    // parseBoolean yields true only for the text true in any case, so any other
                    // value, including null, yields false.
                    boolean value = Boolean.parseBoolean(davProp.getValue().toString());
                    propagateEnforceVersionable(node, value, isCollection);
                }
            }
        }

        // Only failures reported by the superclass are returned; failures in the steps above are
        // thrown as exceptions instead.
        return failures;
    }

    @Override
    public boolean copy(CopyMoveContext context, DavResource source, DavResource destination) throws DavException {
        // Privilege propagation runs only when the superclass reports a successful copy.
        boolean ret = super.copy(context, source, destination);
        if (ret) {
            // endAdmin in the finally block runs whenever this block is entered, even if doAdmin
            // or the lookup threw; every failure is reported to the client as a 500.
            try {
                // propagate the inherited privileges onto the copy as admin
                SASSessionImpl session = (SASSessionImpl) context.getSession();
                session.doAdmin();
                // refresh(false) drops the session's pending changes and reloads saved state
                // before the admin lookup.
                session.refresh(false);
                // The destination node path is the resource path with the workspace path removed;
                // for example /default/docs/a.txt with workspace path /default gives /docs/a.txt.
                SASDefaultAccessManager adminAcMan = (SASDefaultAccessManager) session.getAccessControlManager();
                // get the destination node
                Node node = session.getNode(destination.getResourcePath().replace(destination.getLocator().getWorkspacePath(), ""));

                adminAcMan.propagateSASInheritedPrivileges(session, node);
            } catch (Exception e) {
                throw new DavException(500, e);
            } finally {
                ((SASSessionImpl) context.getSession()).endAdmin();
            }
        }
        return ret;
    }

    // Marks files and folders as enforce-versionable; files become auto-versioned,
    // folders pass the setting on to their children.
    private void propagateEnforceVersionable(Node node, boolean value, boolean isCollection) throws RepositoryException {
        // Nodes that are neither nt:file nor nt:folder are left alone, and their children are not
        // visited.
        if (!(node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}file") || node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}folder"))) {
            return;
        }
        // Every file or folder reached records the flag, whether the value is true or false.
        node.addMixin("enforce-versionable");
        node.setProperty("jcr:enforce-versionable", value);
        // A non-collection becomes versionable with auto-version set to checkout-unlocked-checkin,
        // which exportProperties later reports; this happens even when the value is false.
        if (!isCollection) {

            // make the node versionable.
            node.addMixin("mix:versionable");
            node.addMixin("auto-version");
            node.setProperty("jcr:auto-version", "checkout-unlocked-checkin");
        } else {
            // A collection passes the setting on only when it is an nt:folder; a collection of
            // another file type keeps just the flag.
            if (node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}folder")) {
                NodeIterator iter = node.getNodes();
                while (iter.hasNext()) {
                    Node childNode = iter.nextNode();
                    // Each child is treated as a collection only if it is itself an nt:folder, so
                    // files inside nested folders are reached and made auto-versioned.
                    propagateEnforceVersionable(childNode, value, childNode.isNodeType("{http://www.jcp.org/jcr/nt/1.0}folder"));
                }
            }
        }
    }

    /**
     * Replaces the whole list with the comma-separated values as given; entries are not trimmed,
     * so text/html, image/png stores a leading space before image/png and that entry never
     * matches.
     */
    public void setDisallowedMimeTypes(String mimetypes) {
        String[] types = mimetypes.split(",");
        disallowedMimeTypes = Arrays.asList(types);
    }

    /**
     * Entries are compared without the dot, so they must be given as exe rather than .exe; like
     * the MIME list they are not trimmed, and a null argument throws NullPointerException.
     */
    public void setDisallowedFileExtensions(String fileExtensions) {
        String[] extensions = fileExtensions.split(",");
        disallowedFileExtensions = Arrays.asList(extensions);
    }
}
