/*
 * Keeps repository users and groups in step with the metadata server and answers principal
 * searches from it. getPrincipal reads the stored principal, asks the metadata server whether the
 * name is a Person or IdentityGroup, then creates or removes the matching authorizable so both
 * sides agree. Searches go straight to the metadata server and return a list-backed iterator. The
 * connection is built lazily from the params properties; after any search failure it is disposed,
 * cleared and tried once more. A per-name timestamp map skips repeat metadata checks within one
 * second, and close clears that map, the skipped-name set and the connection.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.commons.SpecialNameChars;
import com.ralnoro.metadata.remote.FastMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.core.security.principal.DefaultPrincipalProvider;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.apache.jackrabbit.core.security.principal.PrincipalImpl;
import org.apache.jackrabbit.core.security.user.UserManagerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>SAS CAR specific user and group provider based on the sas omr api.</p>
 *
 * <p>The metadata server connection is configured by the parameters
 * omrHost, omrPort, adminName and adminPass.</p>
 */
public class OMRPrincipalProvider extends DefaultPrincipalProvider {

	Logger log = LoggerFactory.getLogger(OMRPrincipalProvider.class);

	/**
	 * Foundation repository id read when the connection is made and passed to every metadata
	 * search.
	 */
	private String repositoryId = null;
	/**
	 * Null means no live connection; it is reset to null after a failed search or on close, so the
	 * next search reconnects.
	 */
	private MdFactory jomaMdFact = null;
	private Properties params = null;
	private Session session = null;
	private UserManagerImpl userMgr = null;
	/**
	 * Guards init so that super.init runs once even if init is called again.
	 */
	private boolean initialized = false;
	/**
	 * Names that getPrincipal never checks against the metadata server and never creates or
	 * removes.
	 */
	private Set<String> defaultPrincipalNames;
	/**
	 * Principal name to the millisecond time of its last getPrincipal check, read and refreshed by
	 * isCached.
	 */
	private Map<String, Long> principalsCache;

	private enum PrincipalType {
		USER, GROUP
	};

	/**
	 * The session and user manager kept here are the ones getPrincipal uses to create, remove and
	 * save authorizables.
	 */
	public OMRPrincipalProvider(Session systemSession,
								UserManagerImpl systemUserManager,
								Properties params)
								throws RepositoryException {
		super(systemSession, systemUserManager);
		this.session = systemSession;
		this.userMgr = systemUserManager;
		this.params = params;
		this.defaultPrincipalNames = new HashSet<String>();
		this.defaultPrincipalNames.add("jcr:all");
		this.defaultPrincipalNames.add("jcr:authenticated");
		this.defaultPrincipalNames.add("jcr:unauthenticated");
		this.defaultPrincipalNames.add("jcr:owner");
		this.defaultPrincipalNames.add("SASUSERS");
		this.defaultPrincipalNames.add(EveryonePrincipal.getInstance().getName());
		this.principalsCache = new HashMap<String, Long>();
	}

	@Override
	public synchronized void init(Properties options) {
		if (initialized) {
			// already initialized
			return;
		}
		super.init(options);
		initialized = true;
	}

	/**
	 * Overridden implementation so that principal resolution also consults
	 * the OMR.
	 * 
	 * @see org.apache.jackrabbit.core.security.principal.DefaultPrincipalProvider#getPrincipal(java.lang.String)
	 */
	@Override
	public synchronized Principal getPrincipal(String principalName) {

		// Stored names are encoded with SpecialNameChars, while existsInOMR decodes before
		// querying the metadata server.
		Principal ret = super.getPrincipal(SpecialNameChars.encode(principalName));
		try {
			// Ensure the principal exists in CAR if it can be found in the OMR.
			if (!defaultPrincipalNames.contains(principalName)) {
				// trap check to verify that we did not just check OMR repository for this user
				if (!isCached(principalName)) {
					PrincipalType type = existsInOMR(principalName);
					// Cases: found in both keeps ret; only in the metadata server creates it; only
					// in the repository removes it and returns null; in neither returns null.
					if ((ret != null) || (type != null)) {
						if ((ret == null) && (type != null)) {
							if (type == PrincipalType.USER) {
								// New users get an empty password string.
								userMgr.createUser(SpecialNameChars.encode(principalName), "");
							} else {
								userMgr.createGroup(SpecialNameChars.encode(principalName));
							}
							// Without this save the new authorizable stays a pending change of the
							// system session when the user manager does not auto-save.
							if (!userMgr.isAutoSave() && session.hasPendingChanges()) {
								session.save();
							}
							// Read again so the returned principal is the one just stored.
							ret = super.getPrincipal(SpecialNameChars.encode(principalName));
						} else if ((ret != null) && (type == null)) {
							// cleanup because the OMR apparently removed the principal
							Authorizable auth = userMgr.getAuthorizable(ret);
							// When no authorizable backs ret, ret is returned unchanged.
							if (auth != null) {
								auth.remove();
								if (!userMgr.isAutoSave() && session.hasPendingChanges()) {
									session.save();
								}
								ret = null;
							}
						}
					}
				}
			}
		} catch (RepositoryException e) {
			// The error is only logged; whatever ret held at that point is returned.
			log.error("RepositoryException", e);
		}
		return ret;
	}

	/**
	 * omrHost defaults to localhost and omrPort to 8561, but a missing adminName or adminPass
	 * throws before the factory exists, so jomaMdFact stays null and the next search tries again.
	 */
	private synchronized void checkOMRInitialized() throws MdException, RemoteException {

		if (jomaMdFact == null) {
			// initialize OMA factory once based on the module config values
			log.info("Metadata connection unavailable. Creating...");
			String omrHost = null;
			if (params.containsKey("omrHost")) {
				omrHost = params.getProperty("omrHost");
			} else {
				log.warn("omrHost property not specified in configuration file. Using default = localhost");
				omrHost = "localhost";
			}
			String omrPort = null;
			if (params.containsKey("omrPort")) {
				omrPort = params.getProperty("omrPort");
			} else {
				log.warn("omrPort not specified in configuration file. Using default=8561");
				omrPort = "8561";
			}
			String adminUser = null;
			if (params.containsKey("adminName")) {
				adminUser = params.getProperty("adminName");
			} else {
				log.error("adminUser not specified in configuration file. This parameter must be set to continue.");
				throw new RemoteException("adminName not specified in configuration file. This parameter must be set to continue.");
			}
			String adminPass = null;
			if (params.containsKey("adminPass")) {
				adminPass = params.getProperty("adminPass");
			} else {
				log.error("adminPass not specified in configuration file. This parameter must be set to continue.");
				throw new RemoteException("adminPass not specified in configuration file. This parameter must be set to continue.");
			}
			// If connecting throws, the field is already set; the catch in findOMRPrincipals
			// disposes and clears it.
			jomaMdFact = new MdFactoryImpl(false);
			jomaMdFact.getConnection().makeOMRConnection(omrHost, omrPort, adminUser, adminPass);
			repositoryId = jomaMdFact.getOMIUtil().getFoundationReposID();
		}
	}

	private List<Principal> findOMRUsers(String simpleFilter) {
		return findOMRPrincipals(simpleFilter, "Person");
	}

	private List<Principal> findOMRGroups(String simpleFilter) {
		return findOMRPrincipals(simpleFilter, "IdentityGroup");
	}

	private List<Principal> findOMRPrincipals(String simpleFilter, String principalType) {
		return findOMRPrincipals(simpleFilter, principalType, true);
	}

	/**
	 * Returns null both when nothing matches and when the search fails twice.
	 */
	private List<Principal> findOMRPrincipals(String simpleFilter, String principalType, boolean retry) {

		try {
			// Both checks sit inside the try, so their failures are handled like a failed search.
			checkInitialized();
			checkOMRInitialized();

			// build OMA search template
			String nameSelect;
			// A null filter selects every object of the given type.
			if (simpleFilter == null) {
				nameSelect = "<XMLSelect search=\"*\"/>";
			} else {
				String nameLiteral = toSearchLiteral(simpleFilter);
				// A value holding both quote kinds cannot be quoted, so the search reports no
				// match.
				if (nameLiteral == null) {
					return null;
				}
				nameSelect = "<XMLSelect search=\"*[@Name=" + nameLiteral + "]\"/>";
			}
			int flags = 384;

			// execute OMA search
			List<FastMetadata> fastObjects = jomaMdFact.getOMIUtil().getFastMetadataObjects(principalType, repositoryId, nameSelect, flags);
			if ((fastObjects != null) && (fastObjects.size() > 0)) {
				List<Principal> principals = new ArrayList<Principal>(fastObjects.size());
				for (FastMetadata object : fastObjects) {
					// Names come back in the metadata server's own form, not encoded.
					principals.add(new PrincipalImpl(object.getAttribute("Name")));
				}
				return principals;
			}
		} catch (Exception e) {
			// Dispose errors are ignored; clearing the field makes checkOMRInitialized reconnect.
			if (jomaMdFact != null) {
				try {
					jomaMdFact.dispose();
				} catch (Exception e1) {
					// no-op
				}
				jomaMdFact = null;
			}
			log.error("Exception while checking for OMR principals", e);
			// The recursive call passes false, so there are at most two attempts.
			if (retry) {
				return findOMRPrincipals(simpleFilter, principalType, false);
			}
		}
		return null;
	}

	/**
	 * Builds an XML-escaped quoted literal for the XMLSelect attribute. It uses single quotes
	 * unless the value holds an apostrophe, in which case it uses &quot;. For example O'Neil
	 * becomes &quot;O&apos;Neil&quot;.
	 */
	private static String toSearchLiteral(String value) {
		boolean hasApos = value.indexOf('\'') >= 0;
		if (hasApos && value.indexOf('"') >= 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// For example, Smith & Co has no apostrophe, so it becomes 'Smith &amp; Co' with single
		// quotes.
		String delimiter = hasApos ? "&quot;" : "'";
		sb.append(delimiter);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		sb.append(delimiter);
		return sb.toString();
	}

	/**
	 * Example: a check at 5000 ms stores 5000 and returns false; one at 5600 returns true and
	 * stores 5600; one at 6500 is 900 ms later and also returns true, so checks closer than a
	 * second apart keep the name cached.
	 */
	private boolean isCached(String name) {
		boolean ret = false;
		// to prevent making multiple calls to the OMR for the same user
		// we keep track of the previous call times for a given user and
		// if less than 1 sec has elapsed, we exclude.
		Long time = principalsCache.get(name);
		long current = System.currentTimeMillis();
		if (time != null) {
			if ((current - time.longValue()) < 1000) {
				ret = true;
			}
		}
		// put back into cache
		principalsCache.put(name, new Long(current));
		return ret;
	}

	/**
	 * Users are checked first, so a name that is both a user and a group yields USER; null also
	 * covers lookup failures.
	 */
	private PrincipalType existsInOMR(String name) {
		// lookup failures result in null, so the principal is
		// simply assumed not to exist
		List<Principal> users = findOMRUsers(SpecialNameChars.decode(name));
		if ((users != null) && (users.size() > 0)) {
			return PrincipalType.USER;
		} else {
			List<Principal> groups = findOMRGroups(SpecialNameChars.decode(name));
			if ((groups != null) && (groups.size() > 0)) {
				return PrincipalType.GROUP;
			} else {
				return null;
			}
		}
	}

	/**
	 * The filter goes to the metadata server as given, without decoding; an unknown searchType
	 * gives an empty iterator.
	 */
	public PrincipalIterator findPrincipals(String simpleFilter, int searchType) {
		// filter on group or users or both?
		PrincipalIterator ret = null;
		switch (searchType) {
		case PrincipalManager.SEARCH_TYPE_NOT_GROUP:
			ret = new OMRPrincipalIterator(findOMRUsers(simpleFilter));
			break;
		case PrincipalManager.SEARCH_TYPE_GROUP:
			ret = new OMRPrincipalIterator(findOMRGroups(simpleFilter));
			break;
		case PrincipalManager.SEARCH_TYPE_ALL:
			// Users come before groups, and a failed half is skipped rather than failing the whole
			// search.
			List<Principal> principals = new ArrayList<Principal>();
			List<Principal> users = findOMRUsers(simpleFilter);
			if (users != null) {
				principals.addAll(users);
			}
			List<Principal> groups = findOMRGroups(simpleFilter);
			if (groups != null) {
				principals.addAll(groups);
			}
			ret = new OMRPrincipalIterator(principals);
			break;
		default:
			ret = new OMRPrincipalIterator(Collections.<Principal>emptyList());
			break;
		}
		return ret;
	}

	@Override
	public synchronized void close() {
		super.close();
		defaultPrincipalNames.clear();
		defaultPrincipalNames = null;
		principalsCache.clear();
		principalsCache = null;
		if (jomaMdFact != null) {
			try {
				jomaMdFact.dispose();
			} catch (RemoteException e) {
				// no-op
			}
		}
		jomaMdFact = null;
	}

	/**
	 * pos is -1 for a null or empty list, otherwise the index of the next element.
	 */
	private class OMRPrincipalIterator implements PrincipalIterator {

		private List<Principal> principals;
		private int pos = -1;

		public OMRPrincipalIterator(List<Principal> principals) {
			this.principals = principals;
			// if principals are found, move cursor to first element
			if ((this.principals != null) && (this.principals.size() > 0)) {
				pos = 0;
			}
		}

		/**
		 * Returns -1 for a null or empty list.
		 */
		public long getPosition() {
			return pos;
		}

		public long getSize() {
			return (principals == null) ? 0 : principals.size();
		}

		/**
		 * Advances the cursor by count elements.
		 */
		public void skip(long count) {
			// count is cast to int before being added to the cursor.
			pos += (int) count;
			return;
		}

		@Override
		public boolean hasNext() {
			// The pos test comes first, so a null list is never touched.
			return ((pos > -1) && (pos < principals.size()));
		}

		@Override
		public Object next() {
			// next and nextPrincipal share one cursor, each advancing it by one.
			return principals.get(pos++);
		}

		@Override
		public void remove() {
			// Removes the element at the cursor, which is the one the next call would return.
			principals.remove(pos);
		}

		@Override
		public Principal nextPrincipal() {
			return principals.get(pos++);
		}
	}
}
