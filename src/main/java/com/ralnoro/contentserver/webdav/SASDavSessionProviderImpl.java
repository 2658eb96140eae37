/*
 * Binds a repository session to each WebDAV request and keeps it on the HTTP session, so later
 * requests of that HTTP session reuse it. attachSession takes a lock kept per HTTP session and
 * gets or creates the JCR session. It also stores or restores the tenant id through TenantHolder
 * and wraps the session for the request. When it had to create the JCR session, it also builds a
 * personal collection for the user. releaseSession detaches the wrapper and frees the lock, so the
 * two calls belong in that order around each request, on the same thread.
 */
package com.ralnoro.contentserver.webdav;

import com.ralnoro.contentserver.commons.SpecialNameChars;
import com.ralnoro.contentserver.core.session.SASSessionImpl;
import com.ralnoro.contentserver.security.SASDefaultAccessManager;
import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.security.Principal;
import java.util.ArrayList;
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
import javax.servlet.http.HttpSession;

import org.apache.jackrabbit.api.security.principal.GroupPrincipal;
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

public class SASDavSessionProviderImpl extends DavSessionProviderImpl {
	private static Logger log = LoggerFactory.getLogger(SASDavSessionProviderImpl.class);
	
    /**
     * Kept alongside the superclass copy so attachSession can call sesProvider.getSession itself
     * with this repository.
     */
    private Repository rep;

    private SessionProvider sesProvider;
    /**
     * Create a new <code>SASDavSessionProviderImpl</code>.
     */
    public SASDavSessionProviderImpl(Repository rep, SessionProvider sesProvider) {
        super(rep, sesProvider);
        this.rep = rep;
        this.sesProvider = sesProvider;
    }
    
    /**
     * Once the lock is taken, it is still held on every exit, including a false return and any
     * thrown DavException, so releaseSession must follow in each case.
     */
    public boolean attachSession(WebdavRequest request) throws DavException {
        try {
            String workspaceName = request.getRequestLocator().getWorkspaceName();
            // if default workspace has been requested set name to null in order
            // to let the repository return the default ws
            if (workspaceName != null && "".equals(workspaceName)) {
                workspaceName = null;
            }

            Session jcrSession;
            DavSessionImpl impl = null;
            /* The JCR session is kept on the http session and re-used
             * for later requests of the same http session.
             */

            HttpSession httpSession = request.getSession();
            // Requests of one http session share its JCR session, so they run one at a time: the
            // lock is taken here and released in releaseSession.
            ReentrantLock lock;
            // Synchronizing on the provider makes the lookup and store of the lock atomic, so two
            // first requests of one HTTP session cannot each create their own lock and then run
            // together.
            synchronized (this) {
                lock = (ReentrantLock) httpSession.getAttribute("JCR-SESSION-LOCK");
                if (lock == null) {
                    lock = new ReentrantLock();
                    httpSession.setAttribute("JCR-SESSION-LOCK", lock);
                }
            }
            // Blocks until any other request of the same HTTP session has called releaseSession.
            lock.lock();
            DavSession ds = null;
            jcrSession = null;
            // Stays true unless an existing JCR session is found on the HTTP session; it decides
            // below whether the user folder step runs.
            boolean bCreatedJcrSession = true;
            // A brand-new HTTP session carries no stored session, so one is created at once and
            // the current tenant id from TenantHolder is recorded with it.
            if (httpSession.isNew() == true) {
               jcrSession = sesProvider.getSession(request, rep, workspaceName);
               if (jcrSession == null) {
            	   log.debug("Could not to retrieve a repository session.");
            	   return false;
               }
               httpSession.setAttribute("JCR-SESSION", jcrSession);
               httpSession.setAttribute("tenantId", TenantHolder.get().getId());
               impl = new DavSessionImpl(jcrSession);
           } 
            else {
            	log.debug("Using an existing http session '"+ httpSession.getId() + "', created at '" + httpSession.getCreationTime() + "' and last accessed at '" + httpSession.getLastAccessedTime() + "'");
                jcrSession = (Session) httpSession.getAttribute("JCR-SESSION");
                // The tenant id saved when the JCR session was created; it is put back into
                // TenantHolder below, so this request runs for that same tenant.
                Integer tenantId = (Integer)httpSession.getAttribute("tenantId");
                if (jcrSession == null) {
                	if (log.isDebugEnabled()) {
                		log.debug("No existing session on http session. Creating new one");
                	}
                	// Create it for the first time
                    jcrSession = sesProvider.getSession(request, rep, workspaceName);
                    if (jcrSession == null) {
                 	   log.debug("Could not to retrieve a repository session.");
                 	   return false;
                    }
                    httpSession.setAttribute("JCR-SESSION", jcrSession);
                    // The session is fresh here, so the tenant in the current TenantHolder is the
                    // one recorded.
                    tenantId = TenantHolder.get().getId();
                    httpSession.setAttribute("tenantId", tenantId);
                } else {
                	bCreatedJcrSession = false;
                }
                impl = new DavSessionImpl(jcrSession);
                // Re-establishes the tenant for this thread from the stored id, with the name
                // "Server".
                TenantHolder.set(new TenantIdentifier(tenantId, "Server"));
            }            

            log.debug("Attaching session '" + impl + "' to HttpSession '" + httpSession.getId() + "' for '" + request.getMethod() + "' request by user '" + jcrSession.getUserID() + "'");
            request.setDavSession(impl);
            // The folder step runs only on requests that created a JCR session, so each HTTP
            // session tries it at most once, and createUserFolder itself skips users whose folder
            // already exists.
            if (bCreatedJcrSession) {
            	Set<Principal> principals = ((SessionImpl) jcrSession).getSubject().getPrincipals();
            	// only the first user (non-group) principal gets a folder
            	for (Principal principal : principals) {
            		if (principal instanceof PrincipalImpl && !(principal instanceof GroupPrincipal)) {
            			String username = principal.getName();
            			createUserFolder(jcrSession, username);
            			break;
            		}
            	}
            }            
            
            // refresh(false) discards pending changes held by the session, so each request starts
            // from persisted state rather than from what an earlier request of this HTTP session
            // left unsaved.
            jcrSession.refresh(false);

            return true;
        } catch (NoSuchWorkspaceException e) {
            // A workspace name the repository does not know maps to HTTP 404.
            throw new JcrDavException(e, 404);
        } catch (RepositoryException e) {
            throw new JcrDavException(e);
        } catch (ServletException e) {
            throw new DavException(500, e.getMessage());
        } catch (Exception e) {
            throw new DavException(500, e.getMessage());
        }
    }

    /**
     * Between doAdmin and endAdmin, it creates /sasdav/Users/<encoded name> as an nt:davcollection
     * owned by the session's user id and grants that user rights on it. It is synchronized on the
     * provider, so two sessions of one user cannot both pass the existence check and add the node
     * twice.
     */
    private synchronized void createUserFolder(Session jcrSession, String username) throws RepositoryException {
    	SASSessionImpl session = (SASSessionImpl)jcrSession;
    	
    	try {
	    	session.doAdmin();
	    	// The user name is encoded with SpecialNameChars before it is used as a single node
	    	// name under /sasdav/Users.
	    	String userNodeName = SpecialNameChars.encode(username);
	    	String userWorkspace = "/sasdav/Users/" + userNodeName;
	    	// If the folder already exists, nothing is created; only the admin mode is ended in
	    	// the finally block.
	    	if (!session.itemExists(userWorkspace)) {
	
	            try {
	            	String ownerID = jcrSession.getUserID();
	        		Node usersNode = (Node)session.getItem("/sasdav/Users/");
	        		Node pNode = usersNode.addNode(userNodeName,"nt:davcollection");
	        		pNode.setProperty("jcr:owner", ownerID);
	    	        // look up the prefix of the WebDAV namespace; if it is not registered yet,
	    	        // register it under the first free prefix 'sas#' where # is a number.
	    	        String prefix = null;
	    	        try {
	    	        	prefix = session.getNamespacePrefix("http://www.ralnoro.com/rnd/itech/WebDAV");
	    	        } catch (NamespaceException nse) {
	    	            NamespaceRegistry nsReg = session.getWorkspace().getNamespaceRegistry();
	    	            boolean found = false;
	    	            // Prefixes are probed from sas1 upward: if sas1 and sas2 are mapped but
	    	            // sas3 is not, getNamespaceURI throws for sas3 and the URI is registered
	    	            // as sas3.
	    	            int index = 1;
	    	            while (!found) {
	    	                try {
	    	                    session.getNamespaceURI("sas"+index);
	    	                    index++;
	    	                } catch (NamespaceException nse2) {
	    	                    found = true;
	    	                    prefix = "sas"+index;
	    	                    nsReg.registerNamespace(prefix, "http://www.ralnoro.com/rnd/itech/WebDAV");
	    	                }
	    	            }
	    	        }
	    	        // The prefix found or registered above qualifies the type property, which is
	    	        // set to "person".
	    	        pNode.setProperty(prefix+":type", "person");
	    	        SASDefaultAccessManager adminAcMan = (SASDefaultAccessManager)session.getAccessControlManager();
	    	        List<Privilege> privs = new ArrayList<Privilege>();
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"));
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-read"));
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write"));
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-write"));
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete"));
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}admin"));
	    	        privs.add(adminAcMan.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin"));
	    	        // The user's principal gets read, write and admin plus their inherit variants,
	    	        // and inherit-delete, on the new node; this is saved before the
	    	        // jcr:authenticated entry is removed.
	    	        adminAcMan.grantPrivileges(session.getPrincipalManager().getPrincipal(username), pNode.getPath(), privs, null);
	        		session.save();
	        		// Removes the access entry of the jcr:authenticated principal on the new node;
	        		// the second save persists that removal.
	        		adminAcMan.removeAceForPrincipal(pNode, session.getPrincipalManager().getPrincipal("jcr:authenticated"));
	               	session.save();
	
	            } catch (PathNotFoundException e) {
	            }
	    	}
    	} finally {
    		// Because it is in finally, endAdmin runs on every exit, including the skip for an
    		// existing folder and any thrown repository error.
    		session.endAdmin();
    	}
    }
    
    /**
     * @see SessionProvider#releaseSession(javax.jcr.Session)
     */
    public void releaseSession(WebdavRequest request) {
        // These lookups only build a log line; the release below runs at any log level.
        if (log.isDebugEnabled()) {
            DavSession ds = request.getDavSession();
            if (ds != null && ds instanceof DavSessionImpl) {
                Session repSession = ((DavSessionImpl) ds).getRepositorySession();
                HttpSession httpSession = request.getSession(false);
                String sessionId = "unknown";
                if (httpSession != null) {
                	sessionId = httpSession.getId();
                }
                
                log.debug("Releasing session '" + ds + "' from HttpSession '" + sessionId + "' for user '" + repSession.getUserID() + "'");
            }
        }
        // The repository session itself is not logged out; it stays on the HTTP session for the
        // next request.
        request.setDavSession(null);
        // getSession(false) avoids creating an HTTP session just to look for the lock; without an
        // HTTP session there is nothing to unlock.
        HttpSession httpSession = request.getSession(false);
        ReentrantLock lock = httpSession == null ? null : (ReentrantLock) httpSession.getAttribute("JCR-SESSION-LOCK");
        // The isHeldByCurrentThread check guards unlock, which throws IllegalMonitorStateException
        // when this thread does not hold the lock, as when attachSession failed before reaching
        // lock.lock().
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
