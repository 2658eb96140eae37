/*
 * Creates user and group principals in the content repository from the Person and IdentityGroup
 * objects held on a metadata server. Properties given at construction set the server host and
 * port, and whether and how often to resync. loadDefaultPrincipals starts one daemon
 * PrincipalMonitor thread per tenant, kept in a static map shared by every instance, and blocks
 * until that thread finishes its first pass or records an exception. Each pass fetches objects
 * that are new or changed since the last successful pass and creates any principals missing from
 * the monitor's in-memory name cache. With monitoring off only one pass runs; with it on, the
 * logout callback interrupts the thread, which then closes its metadata connection.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.core.session.AdminSessionHelper;
import com.ralnoro.framework.commons.holders.TenantHolder;
import com.ralnoro.metadata.remote.FastMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.user.MembershipCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OMRUserManager extends SASUserManagerImpl {
	static Logger log = LoggerFactory.getLogger(OMRUserManager.class);
	/**
	 * These markers are matched by isConnectionException as case-sensitive substrings of an
	 * exception message.
	 */
	private final static String EX_MSG_CONNECTIONABORT = "connection abort";
	private final static String EX_MSG_EOFEXCEPTION = "EOFException";
	private final static String EX_MSG_SOCKETEXCEPTION = "SocketException";
	String omrHost;
	String omrPort;
	boolean monitorPrincipalChanges = false;
	/**
	 * Milliseconds the monitor sleeps between passes; 5*60*1000 is 300000, or five minutes.
	 * Despite its constant-style name it is an instance field, and loadProperties may overwrite
	 * it.
	 */
	long SYNC_DELAY = 5*60*1000;
	/**
	 * Keyed by the tenant id from TenantHolder, so all instances serving one tenant share a single
	 * monitor.
	 */
	private static Map<Integer, PrincipalMonitor> tenantPrincipalMonitors = new HashMap<Integer, PrincipalMonitor>();
	public static final String PFS_PUBLIC_USER = "unknown";
	

    /**
     * Skips loadProperties, so omrHost and omrPort stay null and monitoring stays off unless the
     * setter turns it on.
     */
    public OMRUserManager(SessionImpl session, String adminId) throws RepositoryException {
        super(session, adminId);
    }

    public OMRUserManager(SessionImpl session, String adminId, Properties properties) throws RepositoryException {
        super(session, adminId, properties);
        loadProperties(properties);
    }

    public OMRUserManager(SessionImpl session, String adminId, Properties properties, MembershipCache mCache) throws RepositoryException {
        super(session, adminId, properties, mCache);
        loadProperties(properties);
    }
    
    /**
     * A missing host or port falls back to localhost and 8561. monitorPrincipalChanges must be
     * read before syncDelay, because syncDelay is applied only when monitoring is already on.
     */
    private void loadProperties(Properties properties){
		if (!properties.containsKey("omrHost")){
			log.warn("omrHost not specified. Using default=localhost");
			omrHost = "localhost";
		}else{
			omrHost = properties.getProperty("omrHost");
		}
		if (!properties.containsKey("omrPort")){
			log.warn("omrPort not specified. Using default=8561");
			omrPort = "8561";
		}else{
			omrPort = properties.getProperty("omrPort");
		}
		if (properties.containsKey("monitorPrincipalChanges")){
			String monitor = properties.getProperty("monitorPrincipalChanges");
			// Matching is exact and case-sensitive, so "TRUE" reaches the warning branch and
			// leaves the flag at its current value.
			if (monitor.equals("true")){
				this.monitorPrincipalChanges=true;
			}
			else if (monitor.equals("false")){
				this.monitorPrincipalChanges=false;
			}else{
				log.warn("The only valid values for monitorPrincipalChanges are true or false. Defaulting to false.");
			}
		}
		if (properties.containsKey("syncDelay")){
			if (this.monitorPrincipalChanges){
				String delay = properties.getProperty("syncDelay");
				// A non-numeric value such as "abc" leaves SYNC_DELAY at 300000. The range check
				// below catches "0" or "-5" and restores 300000.
				try{
					this.SYNC_DELAY = Long.parseLong(delay);
				}
				catch(NumberFormatException e){
					log.warn("syncDelay must be a valid number greater than 0. Defaulting to 300000");
				}
				
				if (this.SYNC_DELAY <= 0){
					log.warn("syncDelay must be a valid number greater than 0. Defaulting to " + (5*60*1000));
					this.SYNC_DELAY = 5*60*1000;
				}
			}else{
				log.warn("syncDelay has been set but monitorPrincipalChanges is either not set or false. Ignoring syncDelay.");
			}
		}
    }
	
	/**
	 * Checks every 300 ms until the tenant's monitor reports its first pass done. An exception the
	 * monitor records before then is rethrown as a RepositoryException.
	 */
	@Override	
	public void loadDefaultPrincipals(SessionImpl adminSession) throws RepositoryException{
		int tid = TenantHolder.get().getId();
		// Only the first call for a tenant starts a thread. Later calls from any instance reuse
		// the running monitor, so they usually return at once.
		if (tenantPrincipalMonitors.get(tid)==null){
			PrincipalMonitor principalMonitor = new PrincipalMonitor(adminSession);
			// A daemon thread, so a monitor sleeping between passes does not keep the JVM alive.
			principalMonitor.setDaemon(true);
			principalMonitor.start();
			adminSession.addListener(this); //This is used to get a notification that the session has logged out and thus we can shutdown the PrincipalMonitor
			tenantPrincipalMonitors.put(tid, principalMonitor);
		}
		// firstLoaded is set in the pass's inner finally, so a RepositoryException while creating
		// principals still counts as loaded. Only failures while connecting, scanning the
		// repository or querying metadata reach getException and abort startup.
		while (!isLoaded(tid)){

			Exception e = getException(tid);
			if (e != null){
				log.error("Failed to load initial principals", e);
				// The failed monitor is dropped, so the tenant's next initialization starts another.
				tenantPrincipalMonitors.remove(tid).interrupt();
				throw new RepositoryException("Failed to load initial principals", e);
			}else{
				try {
					// The interrupt is printed and swallowed, so the wait keeps looping.
					Thread.sleep(300);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the blocking load with initSession, then points the tenant's monitor at primarySession
	 * so later passes create principals through it.
	 */
	public void loadDefaultPrincipals(SessionImpl initSession, SessionImpl primarySession) throws RepositoryException{
		loadDefaultPrincipals(initSession);
		// Not null here, because the call above either stored a monitor for this tenant or threw.
		PrincipalMonitor monitor = tenantPrincipalMonitors.get(TenantHolder.get().getId());
		monitor.setSession(primarySession);
	}
	
	/**
	 * Assumes the tenant already has a monitor in the map; it is called only from the wait loop,
	 * after the monitor is stored.
	 */
	private boolean isLoaded(int tid){
		return tenantPrincipalMonitors.get(tid).isLoaded();
	}
	
	private Exception getException(int tid){
		return tenantPrincipalMonitors.get(tid).getException();
	}

    /**
     * Syncs principals for one tenant in its own thread. The outer class reads its flags and may
     * replace its session.
     */
    private class PrincipalMonitor extends Thread{
    	private Exception exception = null;
    	private SessionImpl adminSession;
    	/**
    	 * Formats lastCheck for the metadata query; the constructor sets its zone to GMT.
    	 */
    	private SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy:HH:mm:ss",Locale.ENGLISH);
    	private Date lastCheck;
    	/**
    	 * Names of principals known to exist in the repository. It is filled once by scanning the
    	 * repository and then with each principal this thread creates; it is a list, so each
    	 * contains check scans it in full.
    	 */
    	List<String> loadedPrincipals; 
    	String repositoryId;
    	/**
    	 * Null means there is no open metadata connection; checkInitialized reconnects whenever it
    	 * finds it null.
    	 */
    	MdFactory jomaMdFact;
    	private boolean initialized;
    	private boolean firstLoaded;

    	PrincipalMonitor(SessionImpl adminSession){

    		// Do date stuff only once
			TimeZone gmt = TimeZone.getTimeZone("GMT");
			sdf.setTimeZone(gmt);
    		lastCheck = null;
    		repositoryId = null;
    		jomaMdFact = null;
    		initialized = false;
    		firstLoaded = false;
    		this.adminSession = adminSession;
    		if (loadedPrincipals==null){
    			loadedPrincipals = new ArrayList<String>();
    		}
    	}
    	
    	/**
    	 * Called at the start of each pass. The repository scan runs once per thread, but the
    	 * metadata connection is rebuilt whenever an earlier failure cleared jomaMdFact. If
    	 * connecting fails, a partly built factory is disposed and nulled before the exception is
    	 * rethrown, so the next attempt starts fresh.
    	 */
    	private void checkInitialized() throws AccessDeniedException, RepositoryException, MdException, RemoteException{
    		
    		// The selector Authorizable.class matches users and groups alike.
    		if (!initialized){
    			//Add authorizables in jcr to internal cache
				Iterator<Authorizable> auths = adminSession.getUserManager().findAuthorizables(new Query()
				{
					public <T> void build(QueryBuilder<T> builder) {
						builder.setSelector(Authorizable.class);
					}
				});
				while (auths.hasNext()){
					Authorizable auth = auths.next();
					loadedPrincipals.add(auth.getPrincipal().getName());
					if (log.isDebugEnabled()){
						log.debug("found principal " + auth.getPrincipal().getName() + " in repository. cached");
					}
				}
				// Set only after the whole scan, so a scan that throws is repeated on the next
				// pass; names already added stay in the list.
				initialized = true;
    		}
			if (jomaMdFact==null){
				//Create the MdFactory
				try{
					jomaMdFact = new MdFactoryImpl(false);
		    		jomaMdFact.getConnection().makeOMRConnection(omrHost,
		    													 omrPort,
		    													 AdminSessionHelper.getUsername(),
		    													 AdminSessionHelper.getPassword());
		    		// repositoryId scopes both metadata queries in run.
		    		repositoryId = jomaMdFact.getOMIUtil().getFoundationReposID();
				}catch (MdException ex){
					if (jomaMdFact!=null){
						try{
							jomaMdFact.dispose();
						}catch (Exception e){
							//Ignore
						}
						jomaMdFact = null;
					}
					throw ex;
				}catch (RemoteException ex){
					if (jomaMdFact!=null){
						try{
							jomaMdFact.dispose();
						}catch (Exception e){
							//Ignore
						}
						jomaMdFact = null;
					}
					throw ex;
				}
			}
    	}
    	
    	public synchronized boolean isLoaded(){
    		return this.firstLoaded;
    	}
    	
    	/**
    	 * returns the Exception that occurred or null if no exception occurred
    	 */
    	public Exception getException(){
    		return this.exception;
    	}
    	
    	/**
    	 * Each loop iteration runs one sync pass and then sleeps SYNC_DELAY. The sleep comes
    	 * before the loop test, so even a single-pass monitor waits one delay before closing its
    	 * connection, unless it is interrupted.
    	 */
    	public void run(){
    		try{
    			do{
    				// Each pass catches its own failure, so a lost connection ends only that pass: the
    				// next pass connects again in checkInitialized.
    				try{
    					checkInitialized();
    					List<String> usersToLoad = new ArrayList<String>();
    					List<String> groupsToLoad = new ArrayList<String>();
    					// The four built-in jcr groups are queued whenever they are missing from
    					// the cache, so they are created on the first pass along with the server's
    					// groups.
    					if (!loadedPrincipals.contains("jcr:all")){
    						groupsToLoad.add("jcr:all");
    					}
    					if (!loadedPrincipals.contains("jcr:authenticated")){
    						groupsToLoad.add("jcr:authenticated");
    					}
    					if (!loadedPrincipals.contains("jcr:unauthenticated")){
    						groupsToLoad.add("jcr:unauthenticated");
    					}
    					if (!loadedPrincipals.contains("jcr:owner")){
    						groupsToLoad.add("jcr:owner");
    					}
    					// The first pass has no lastCheck and sends an empty selector, so every
    					// Person and IdentityGroup is fetched; later passes ask only for objects
    					// whose MetadataUpdated is after the start of the previous successful pass,
    					// formatted in GMT.
    					Date passStart = new Date();
    					String dateSelect = lastCheck==null?"":"<XMLSelect search=\"*[@MetadataUpdated GT '"+sdf.format(lastCheck)+"']\"/>";
    					// The flags differ between the full first fetch and the filtered later
    					// fetches and are passed through unchanged.
    					int flags = lastCheck==null?0:384;
    					List<FastMetadata> fastPersons = jomaMdFact.getOMIUtil().getFastMetadataObjects("Person", repositoryId, dateSelect, flags);
    					List<FastMetadata> fastGroups = jomaMdFact.getOMIUtil().getFastMetadataObjects("IdentityGroup", repositoryId, dateSelect, flags);

    					// Create an array of person id's that have not been loaded
    					for (FastMetadata person:fastPersons){
    						if (!loadedPrincipals.contains(person.getAttribute("Name"))){
    							usersToLoad.add(person.getAttribute("Name"));
    						}
    					}                

    					// Create an array of group id's that have not been loaded
    					for (FastMetadata group:fastGroups){
    						if (!loadedPrincipals.contains(group.getAttribute("Name"))){
    							groupsToLoad.add(group.getAttribute("Name"));
    						}
    					}

    					try{
    						// Principals are created through whichever session setSession last
    						// set, which may be the primary session after startup.
    						OMRUserManager adminUserManager = (OMRUserManager) adminSession.getUserManager();
    						//Create any user principals that have not been loaded.
    						if (!usersToLoad.isEmpty())
    						{
    							for (String user:usersToLoad)
    							{
    								//Check to see if it already exists first.
    								Authorizable auth = adminUserManager.getAuthorizable(user);
    								// A name that already exists in the repository is not added to
    								// the cache, so it is looked up again whenever a later pass
    								// returns it.
    								if(auth == null)
    								{
    									adminUserManager.createUser(user , "");
    									// We have an unsaved change in the user manager for sure since we just created a user so no need to check if we're actually modified first.
    									if (!adminUserManager.isAutoSave()){
    										adminSession.save();
    									}
    									loadedPrincipals.add(user);
    									if (log.isDebugEnabled()){
    										log.debug("Added person principal for: " + user);
    									}
    								}
    								else
    								{
    									if (log.isDebugEnabled()){
    										log.debug("User principal already exists for: " + user);
    									}
    								}
    							}
    						}

    						//Create any group principals that have not been loaded.
    						if (!groupsToLoad.isEmpty()){
    							for (String group:groupsToLoad)
    							{
    								//Check to see if it already exists first.
    								Authorizable auth = adminUserManager.getAuthorizable(group);
    								if(auth == null)
    								{
    									adminUserManager.createGroup(group);
    									// We have an unsaved change in the user manager for sure since we just created a group so no need to check if we're actually modified first.
    									if (!adminUserManager.isAutoSave()){
    										adminSession.save();
    									}
    									loadedPrincipals.add(group);
    									if (log.isDebugEnabled()){
    										log.debug("Added group principal for: " + group);
    									}
    								}
    								else
    								{
    									if (log.isDebugEnabled()){
    										log.debug("Group principal already exists for: " + group);
    									}
    								}
    							}
    						}
    						// Reached only if every creation succeeded. After a
    						// RepositoryException, lastCheck keeps its old value and the next pass
    						// asks for the same window again.
    						lastCheck = passStart;
    					}catch(RepositoryException ex){
    						//Log and continue.
    						log.warn("Error loading OMR principal. Continuing...", ex);
    					}
    					finally{
    						//Cleanup at the end
    						usersToLoad.clear();
    						groupsToLoad.clear();
    						// Set even when creation failed, which is what lets
    						// loadDefaultPrincipals return after the first pass.
    						this.firstLoaded = true;
    					}
    				}catch(RemoteException ex){
    					// A RemoteException leaves the factory in place; the error is stored and
    					// the loop goes on to its sleep and the next pass.
    					log.error("Error loading OMR principals.", ex);
    					this.exception=ex;
    				}catch(MdException ex){
    					// Only a connection failure drops the factory, which makes the next pass
    					// reconnect. Other metadata errors keep the connection.
    					if (OMRUserManager.this.isConnectionException(ex)){
    						try{
    							jomaMdFact.dispose();
    						}catch (Exception e){
    							//Ignore
    						}
    						jomaMdFact = null;
    					}
    					log.error("Error loading OMR principals.", ex);
    					this.exception=ex;
    				}catch (AccessDeniedException ex){
    					log.error("AccessDeniedException", ex);
    					this.exception=ex;
    				}catch (RepositoryException ex){
    					log.error("RepositoryException", ex);
    					this.exception=ex;
    				}
    				try {
    					Thread.sleep(SYNC_DELAY);
    				} catch (InterruptedException e) {
    					log.error("InterruptedException", e);
    					// Restores the interrupt flag that the sleep cleared, so the loop test
    					// sees it and the thread ends.
    					Thread.currentThread().interrupt();
    				}
    			}while (!Thread.currentThread().isInterrupted() && monitorPrincipalChanges);
    		}catch (Exception e){
    			// Unchecked exceptions escape the per-pass handlers, end the thread here, and are
    			// stored for getException.
    			this.exception=e;
    		}finally{
    			try{
    				// Runs however the thread ends, whether by interrupt, by monitoring being off
    				// or by an exception, so the metadata connection is closed and disposed.
    				if (jomaMdFact!=null && jomaMdFact.getConnection()!=null){
							jomaMdFact.getConnection().closeOMRConnection();
							jomaMdFact.dispose();
    				}
					}catch (RemoteException e){
						log.error("Error closing OMR connection", e);
						this.exception=e;
					}
    		}
    	}
    	
    	/**
    	 * Called by the two-session loadDefaultPrincipals once the first pass is done.
    	 */
    	void setSession(SessionImpl session){
    		this.adminSession = session;
    	}

    }
    
	public boolean isMonitorPrincipalChanges() {
		return monitorPrincipalChanges;
	}

	public void setMonitorPrincipalChanges(boolean monitorPrincipalChanges) {
		this.monitorPrincipalChanges = monitorPrincipalChanges;
	}

	/**
	 * Loggedout callback used to stop the PrincipalMonitor thread.
	 */
	public void loggedOut(SessionImpl session){
		// With monitoring off, the single-pass thread ends on its own, so only a looping monitor
		// is interrupted. The interrupt wakes it from its sleep. The tenant comes from
		// TenantHolder on the thread that logs out.
		if (this.monitorPrincipalChanges){
			PrincipalMonitor pm = tenantPrincipalMonitors.get(TenantHolder.get().getId());
			if (pm!=null){
				log.info("Shutting down PrincipalMonitor thread");
				pm.interrupt();
			}
		}
	}
	
	/**
	 * Simple check to see if an exception was caused by a connection issue.
	 */
	boolean isConnectionException(Throwable ex){
		if (log!=null && log.isDebugEnabled()){
			log.debug("Checking exception messages for connection problem.");
		}
		// Returns true when the message contains EOFException, SocketException or connection
		// abort, or when an IOException appears anywhere in the cause chain. For example, a
		// message "java.net.SocketException: reset" matches on its text alone.
		String mexMessage = ex.getMessage();
		if ((mexMessage != null && (mexMessage.indexOf(EX_MSG_EOFEXCEPTION)>-1 || 
							  mexMessage.indexOf(EX_MSG_SOCKETEXCEPTION)>-1 ||
							  mexMessage.indexOf(EX_MSG_CONNECTIONABORT)>-1)) ||
			ioExceptionInChain(ex)){
			return true;
		}
		return false;
	}

	private boolean ioExceptionInChain(Throwable ex) {
		// Follows getCause links and stops when a throwable names itself as its own cause, which
		// ends the walk for exceptions that report themselves as their cause.
		while(ex != null){
			if(ex instanceof IOException )
				return true;
			
			Throwable t = ex.getCause();
			if(t == ex)
				break;
			ex = t;
		}
		return false;
	}

}
