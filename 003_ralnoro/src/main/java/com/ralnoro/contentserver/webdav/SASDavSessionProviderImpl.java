package com.ralnoro.contentserver.webdav;

import com.ralnoro.contentserver.commons.SpecialNameChars;
import com.ralnoro.contentserver.core.session.SASSessionImpl;
import com.ralnoro.contentserver.security.SASDefaultAccessManager;
import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.Privilege;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.principal.PrincipalImpl;
import org.apache.jackrabbit.server.SessionProvider;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.WebdavRequest;
import org.apache.jackrabbit.webdav.jcr.JcrDavException;
import org.apache.jackrabbit.webdav.simple.DavSessionImpl;
import org.apache.jackrabbit.webdav.simple.DavSessionProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>DavSessionProvider</code> that keeps the repository session and the
 * tenant id on the http session and creates the user's home folder.
 */
public class SASDavSessionProviderImpl extends DavSessionProviderImpl {

    /**
     * private logger
     */
    private static Logger log = LoggerFactory.getLogger(SASDavSessionProviderImpl.class);

    /**
     * Kept as fields because the parent constructor receives them but this class needs them again
     * in attachSession.
     */
    private Repository rep;
    private SessionProvider sesProvider;

    /**
     * Create a new <code>SASDavSessionProviderImpl</code>.
     *
     * @param rep
     * @param sesProvider
     */
    public SASDavSessionProviderImpl(Repository rep, SessionProvider sesProvider) {
        super(rep, sesProvider);
        this.rep = rep;
        this.sesProvider = sesProvider;
    }




    //--------------------------------------------------< DavSessionProvider >---
    /**
     * Attaches a session to the given request. The repository session is
     * taken from the http session if present, otherwise a new one is obtained
     * from the <code>SessionProvider</code> and stored on the http session.
     *
     * @param request The WebDAV request that needs the session.
     * @return <code>true</code> if a session could be attached to the given
     *         request, <code>false</code> otherwise.
     */
    public boolean attachSession(WebdavRequest request) throws DavException {

        try {
            // An empty workspace name is treated like a missing one, so the provider falls back to
            // its default workspace.
            String workspaceName = request.getRequestLocator().getWorkspaceName();
            if (workspaceName != null && "".equals(workspaceName)) {
                // no workspace name was specified
                workspaceName = null;
            }

            DavSessionImpl impl;

            HttpSession httpSession = request.getSession();
            // Requests of one http session share its JCR session, so they run one at a time: the
            // lock is taken here and released in releaseSession.
            ReentrantLock lock;
            synchronized (this) {
                lock = (ReentrantLock) httpSession.getAttribute("JCR-SESSION-LOCK");
                if (lock == null) {
                    lock = new ReentrantLock();
                    httpSession.setAttribute("JCR-SESSION-LOCK", lock);
                }
            }
            lock.lock();
            DavSession ds = null;
            Session jcrSession = null;

            // Stays true unless a repository session is reused from the http session; only a newly
            // obtained session triggers the home folder check.
            boolean bCreatedJcrSession = true;
            // A new http session never carries a stored repository session or tenant id, so both
            // are always created here.
            if (httpSession.isNew()) {
                // use SessionProvider to create a new session
                jcrSession = sesProvider.getSession(request, rep, workspaceName);
                // A null session means the provider could not authenticate or open the workspace;
                // false tells the caller no session was attached.
                if (jcrSession == null) {
                    log.debug("Could not to retrieve a repository session.");
                    return false;
                }

                // store a ref in the http session
                httpSession.setAttribute("JCR-SESSION", jcrSession);

                // get the user's current tenant id
                httpSession.setAttribute("tenantId", TenantHolder.get().getId());

                impl = new DavSessionImpl(jcrSession);
            }
            else {
                log.debug("Using an existing http session '" + httpSession.getId() + "', created at '" + httpSession.getCreationTime() + "' and last accessed at '" + httpSession.getLastAccessedTime() + "'");
                jcrSession = (Session) httpSession.getAttribute("JCR-SESSION");
                // The tenant id is stored whenever a repository session is stored, so a reused
                // session comes with the tenant it was opened under.
                Integer tenantId = (Integer) httpSession.getAttribute("tenantId");

                // The http session can outlive its stored attributes, so a repository session is
                // obtained again if the attribute is absent.
                if (jcrSession == null) {
                    if (log.isDebugEnabled())
                        log.debug("No existing session on http session. Creating new one");
                    // use SessionProvider to create a new session
                    jcrSession = sesProvider.getSession(request, rep, workspaceName);
                    if (jcrSession == null) {
                        log.debug("Could not to retrieve a repository session.");
                        return false;
                    }

                    // store a ref in the http session
                    httpSession.setAttribute("JCR-SESSION", jcrSession);

                    // get the user's current tenant id
                    tenantId = TenantHolder.get().getId();
                    httpSession.setAttribute("tenantId", tenantId);
                } else {
                    bCreatedJcrSession = false;
                }

                // The tenant of the current thread is replaced with the one saved on the http
                // session, so requests served by other threads act for the same tenant.
                impl = new DavSessionImpl(jcrSession);
                // restore the tenant stored on the http session for this thread
                TenantHolder.set(new TenantIdentifier(tenantId, "Server"));
            }

            // getUserID is called on jcrSession, which is non-null here because every null path
            // returned false earlier.
            log.debug("Attaching session '" + impl + "' to HttpSession '" + httpSession.getId() + "' for '" + request.getMethod() + "' request by user '" + jcrSession.getUserID() + "'");

            // make session available to the request:
            request.setDavSession(impl);

            // create the user's home directory if it does not exist
            if (bCreatedJcrSession) {

                // The cast assumes a Jackrabbit core session; any other implementation fails with
                // ClassCastException, which becomes a 500 DavException.
                Set<Principal> principals = ((org.apache.jackrabbit.core.SessionImpl) jcrSession).getSubject().getPrincipals();
                for (Iterator iterator = principals.iterator(); iterator.hasNext();) {

                    Principal principal = (Principal) iterator.next();

                    // Groups are skipped because only a user principal should get a home folder;
                    // the loop stops at the first match, so only one folder is created per login.
                    if (principal instanceof PrincipalImpl && !(principal instanceof Group)) {
                        createUserFolder(jcrSession, principal.getName());
                        break;
                    }
                }
            }

            // Discards pending changes and pulls in changes saved by other sessions, such as the
            // folder created in admin mode, so the request sees current content.
            jcrSession.refresh(false);

        } catch (NoSuchWorkspaceException e) {
            throw new JcrDavException(e, HttpServletResponse.SC_NOT_FOUND);
        } catch (RepositoryException e) {
            throw new JcrDavException(e);
        } catch (ServletException e) {
            throw new DavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        catch (Exception e) {
            // Any other failure, including casts and a missing tenant, is reported as a 500 with
            // the exception's message.
            throw new DavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return true;
    }

    /**
     * create the <username> folder in sasdav/Users
     */
    synchronized private void createUserFolder(Session jcrSession, String username) throws RepositoryException {

        SASSessionImpl session = (SASSessionImpl) jcrSession;
        try {
            // Admin mode is needed to create nodes and grant privileges under the Users folder;
            // the finally block always ends it, even on failure.
            session.doAdmin();
            // The user name is encoded so that characters not allowed in node names can be used in
            // the path.
            String userNodeName = SpecialNameChars.encode(username);
            String userWorkspace = "/sasdav/Users/" + userNodeName;
            if(!session.itemExists(userWorkspace)) {

                try {
                    String ownerID = jcrSession.getUserID();

                    Node usersNode = (Node)session.getItem("/sasdav/Users/");
                    Node pNode = usersNode.addNode(userNodeName, "nt:davcollection");

                    pNode.setProperty("jcr:owner", ownerID);

                    String prefix = null;
                    try {
                    // try to get an existing one
                        prefix = session.getNamespacePrefix("http://www.ralnoro.com/rnd/itech/WebDAV");
                    } catch(NamespaceException nse) {
                        // create a new one
                        NamespaceRegistry nsReg = session.getWorkspace().getNamespaceRegistry();
                        // Looks for the first unused prefix sas1, sas2 and so on; if sas1 and sas2
                        // are taken, the namespace is registered as sas3.
                        boolean found = false;
                        int index = 1;
                        while(!found) {
                            try {
                                session.getNamespaceURI("sas" + index);
                                index++;
                            } catch(NamespaceException nse2) {
                                found = true;
                                prefix = "sas" + index;
                                nsReg.registerNamespace(prefix, "http://www.ralnoro.com/rnd/itech/WebDAV");
                            }
                        }
                    }

                    pNode.setProperty(prefix +":type", "person");

                    // set acl rights for this node
                    SASDefaultAccessManager adminAcMan = (SASDefaultAccessManager) session.getAccessControlManager();


                    List<Privilege> privs = new ArrayList<Privilege>();

                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"));
                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read"));
                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write"));
                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write"));
                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete"));
                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin"));
                    privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin"));

                    // The owner gets read, write and admin on the folder, each with its inherit
                    // variant, plus inherit-delete.
                    adminAcMan.grantPrivileges(session.getPrincipalManager().getPrincipal(username), pNode.getPath(), privs, null);

                    // The grant is saved before the authenticated-users entry is removed, so the
                    // removal works on the persisted ACL.
                    session.save();

                    // remove access for all other authenticated users
                    adminAcMan.removeAceForPrincipal(pNode, session.getPrincipalManager().getPrincipal("jcr:authenticated"));

                    session.save();
                } catch(PathNotFoundException e2) {
                    // the Users folder does not exist yet
                }
            }
        } finally {
            session.endAdmin();
        }
    }

    /**
     * Releases the session from the given request.
     *
     * @param request
     */
    public void releaseSession(WebdavRequest request) {

        if (log.isDebugEnabled()) {
            // All of this is for logging only; the session is detached below whether or not debug
            // is on.
            DavSession ds = request.getDavSession();
            if (ds != null && ds instanceof DavSessionImpl) {
                Session repSession = ((DavSessionImpl)ds).getRepositorySession();
                // getSession(false) avoids creating an http session just to log its id.
                HttpSession httpSession = request.getSession(false);
                String sessionId = "unknown";
                if (null != httpSession) {
                    sessionId = httpSession.getId();
                }
                log.debug("Releasing session '" + ds + "' from HttpSession '" + sessionId + "' for user '" + repSession.getUserID() + "'");
            }
        }
        // make sure, the cached session on request is always removed
        request.setDavSession(null);
        HttpSession httpSession = request.getSession(false);
        ReentrantLock lock = httpSession == null ? null : (ReentrantLock) httpSession.getAttribute("JCR-SESSION-LOCK");
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
