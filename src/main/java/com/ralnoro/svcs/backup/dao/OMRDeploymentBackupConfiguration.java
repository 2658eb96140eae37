/*
 * Reads and writes backup settings kept as properties of a backup software component in the
 * metadata repository, and finds the deployment's tiers from its levdirroot software components.
 * Every repository search goes through getServer, which takes the current user's server from the
 * session factory and caches it in the static authServer. getConfigurationProperties loads the
 * whole property map, and updateConfigurationProperties writes one key back and commits it, so
 * each typed getter and setter is a round trip to the repository. Schedules, custom directories
 * and e-mail lists are packed into single string values. The tier methods read each host's
 * configuration properties file through BackupServerHelperDAO.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.LoginInterface;
import com.ralnoro.services.information.metadata.OMRProperty;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Repository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Spring registers this repository bean under the name DeploymentBackupConfiguration rather than
 * under a name derived from the class.
 */
@Repository("DeploymentBackupConfiguration")
public class OMRDeploymentBackupConfiguration implements
		DeploymentBackupConfiguration {

	@Autowired
	ApplicationContext applicationContext;

	/**
	 * Source of the calling user's session; getServer asks it for the server on every call instead
	 * of keeping a per-instance copy.
	 */
	@Autowired
	private FoundationServicesUserSessionFactory userSessionFactory;

	/**
	 * Gives access to the deployment's hosts: the tier methods use getFile to get a host's
	 * configuration properties file as a local File, which they then test with exists() and read.
	 */
	@Autowired
	private BackupServerHelperDAO backupServer;

	private static final String BACKSLASHSTYLE_PATTERN = "^([^\\\\]+)\\\\(.*)$";

	/**
	 * Matches an at-sign login: group 2 is the text after the last @ and may contain no @, and
	 * group 1 is everything before it, so a@b@dom gives user a@b and domain dom. getUserAndDomain
	 * tries this only when the backslash form fails.
	 */
	private static final String ATSIGNSTYLE_PATTERN = "^(.*)@([^@]+)$";

	private static final Logger logger = Logger.getLogger(OMRDeploymentBackupConfiguration.class);
			

	// Software Component Specific constants
	public static final String SOFTWARE_COMPONENT = "SoftwareComponent";
	/**
	 * Metadata type names passed to Filter.setType: getLoginObject searches Login objects and
	 * getServerComponents searches ServerComponent objects.
	 */
	public static final String LOGIN = "Login";
	public static final String SERVER_COMPONENT = "ServerComponent";

	/**
	 * Attribute compared in the search filters built by getSoftwareComponents and
	 * getServerComponents; levdirroot and svrbakupevm are the values this class searches for.
	 */
	public static final String CLASSIDENTIFIER = "ClassIdentifier";

	/**
	 * Attribute compared with the login name in the filter built by getLoginObject.
	 */
	public static final String NAME = "Name";
	
	public static final String SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER = "SASInfrastructureData";

	/**
	 * Template argument given to getMetadataAllDepths when getSoftwareComponent loads the full
	 * backup component that getPropertySet then reads.
	 */
	public static final String templateSoftwareComponent = "<Templates><SoftwareComponent><Notes/></SoftwareComponent></Templates>";

	// Backup User Account authentication information.
	final public static String BACKUP_AUTH = "SASDeploymentBackupAuth";
	final public static String BACKUP_USER = "SASDeploymentBackupUser";

	// Level Dir Roots Spefic constants
	public static final String LEVDIRROOT_CLASSIDENTIFIER = "levdirroot";
	/**
	 * Public property of each levdirroot component that names the tier's host. Together with
	 * config.lev.dir it forms the pair a BackupSourceNode is built from, and the tier methods
	 * throw if either is empty.
	 */
	public static final String LEVDIRROOT_OS_HOST = "os.localhost.fqdn.host.name";
	/**
	 * Public property holding the tier's configuration directory, the second half of the node's
	 * identity.
	 */
	public static final String LEVDIRROOT_CONFIG_LEV_DIR = "config.lev.dir";
	/**
	 * Public property holding the path, on the tier's host, of the machine configuration
	 * properties file. The tier methods pass host and path to backupServer.getFile and load the
	 * result with Properties.load.
	 */
	public static final String LEVDIRROOT_CONFIG_PROP_FILE = "config.properties.file";
	/**
	 * Public property copied unchanged into the node's app data folder by getSourceNodes;
	 * reloadSourceNodes does not read it.
	 */
	public static final String LEVDIRROOT_LEV_APP_DATA = "config.lev.appdata.dir";

	// Level Dir Configuration Properties Specific constant keys
	public static final String CONFIGPROP_SAS_HOME_DIR = "sas.home.dir";
	/**
	 * Keys read from the host's machine configuration file by getSourceNodes and copied onto the
	 * node.
	 */
	public static final String CONFIGPROP_SAS_ROOT_DIR = "sasinstall.install.dir";
	public static final String CONFIGPROP_OS_MACHINE_TYPE = "os.localhost.machine.type";
	/**
	 * Key in the machine configuration file whose value is searched for METADATASRV; a node whose
	 * value contains that text is marked as a metadata tier.
	 */
	public static final String CONFIGPROP_PLAN_MACHINE_CONFIG_LIST = "plan.machine.config.list";
	/**
	 * Looked for as a plain substring with String.contains, so it also matches inside a longer
	 * token of the plan list.
	 */
	public static final String CONFIGPROP_METADATA_SERVER_12_BYTE = "METADATASRV";
	public static final String CONFIGPROP_PLATFORMTYPES_INSTALL_DIR = "platfmltypes.install.dir";
	public static final String CONFIGPROP_LEV_UTILITIES_DIR = "config.lev.utilities.dir";
	/**
	 * Joined to cfgwizard.install.dir with a slash to form the cfgwizard utilities directory.
	 * String concatenation turns an absent key into the text null inside that path.
	 */
	public static final String CONFIGPROP_CONFIG_UTILITIES_DIR_NAME = "config.utilities.dir.name";
	public static final String CONFIGPROP_CFGWIZARD_INSTALL_DIR = "cfgwizard.install.dir";

	// Backup Software Component Specific constants
	// Backup Software Component Identifier
	public static final String BACKUP_COMPONENT_CLASSIDENTIFIER = "svrbakupevm";
	// Backup Workspace Directory Name
	public static final String BACKUP_COMPONENT_WORKSPACE_DIR = "svrbakupevm.backup.workspace.legal.dir.name";
	// Backup Vault Directory Name
	public static final String BACKUP_COMPONENT_VALUT_DIR_NAME = "svrbakupevm.backup.vault.legal.dir.name";
	// Backup Log Directory Name
	public static final String BACKUP_COMPONENT_LOG_DIR_NAME = "svrbakupevm.backup.log.legal.dir.name";
	// Backup Result Name
	public static final String BACKUP_COMPONENT_RESULT_DIR_NAME = "svrbakupevm.backup.results.legal.dir.name";
	// Backup Retention Period (Days)
	public static final String BACKUP_COMPONENT_RETENTION_PERIOD = "svrbakupevm.retention.period.days";
	// Run Scheduled Backups Allows
	public static final String BACKUP_COMPONENT_RUN_SCHEDULED_BACKUPS = "svrbakupevm.scheduledbackups.isallow";
	// Backup Shared Vault Location
	public static final String BACKUP_COMPONENT_SHARED_VAULT_LOCATION = "svrbakupevm.shared.vault.dir";
	// Configured Hosts List
	public static final String BACKUP_COMPOENT_CONFIGURED_HOSTS = "svrbakupevm.configured.hosts";
	// Schedules List
	public static final String BACKUP_COMPONENT_SCHEDULES = "svrbakupevm.schedule.val";
	// Custom Directories List
	public static final String BACKUP_COMPONENT_CUSTOMDIRS = "svrbakupevm.customdirs.val";
	// App Home
	public static final String BACKUP_COMPONENT_APP_HOME = "svrbakupevm.app.home";
	// Backup Component Software Component's PropertySet
	public static final String BACKUP_COMPONENT_PROPERTYSET = "Application Configuration";
	// Backup Component (Admin) User Email Address
	public static final String BACKUP_COMPONENT_ADMIN_USER_EMAIL = "svrbakupevm.admin.email.to.address";
	// Schdule Lock
	public static final String BACKUP_SCHEDULE_LOCK = "Schdule LOCK";

	/**
	 * Static, so it is shared by every instance and thread. getServer overwrites it on each call,
	 * so it holds the server from whichever user's call ran last, and it stays null until the
	 * first getServer call.
	 */
	public static ServerInterface authServer = null;

	/**
	 * Returns the cached server without consulting the session; callers get null if no getServer
	 * call has happened yet.
	 */
	public static ServerInterface getAuthServer() {
		return authServer;
	}

	/**
	 * Every repository search and login lookup in this class starts here, so each one fetches the
	 * current user's server anew. Remote and service failures are logged by their cause and
	 * replaced by a BackupServiceException that carries no cause.
	 */
	public ServerInterface getServer() throws BackupServiceException {
		// Obtain the OMI server.
		ServerInterface server = null;
		try {
			// Obtain the auth server of the currently executing user.
			server = userSessionFactory.getLocalSession().getUserContext()
					.getAuthServer();
		} catch (RemoteException e) {
			logger.error(e.getCause());
			throw new BackupServiceException();
		} catch (ServiceException e) {
			logger.error(e.getCause());
			throw new BackupServiceException();
		}
		// Cached only after a successful lookup, so a failed call leaves the previous value in
		// place.
		authServer = server;
		return server;
	}

	/**
	 * Reads the stored schedule value, turns its &lt;, &quot; and &gt; entities back into markup
	 * and parses it. It then writes the document out with a default Transformer and parses that
	 * text a second time before reading events. The first Schedule element must exist. Its
	 * attributes Weekday1 to Weekday7 are matched to DayOfWeek values in declaration order.
	 */
	public List<BackupSchedule> getSchedules() throws BackupServiceException {
		try {
			String xmlString = getBackupSchedules();
			xmlString = replaceSpCharsWithEscChars(xmlString, false);
			// Unescape the XML from backend and parse it to get schedules
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// With DOCTYPE declarations disallowed, a stored value that contains one fails to
			// parse and surfaces as a BackupServiceException wrapping the SAXException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder
					.parse(new InputSource(new StringReader(xmlString)));

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			String serializedXml = result.getWriter().toString();

			// Events are read from this second parse of the serialized text, not from the first
			// document.
			Document doc = builder.parse(new InputSource(new StringReader(
					serializedXml)));
			NodeList sheduleNodes = doc.getElementsByTagName("Schedule");
			Element scheduleElement = (Element) sheduleNodes.item(0);
			// Starts at 1 because setSchedules names the attributes from the enum ordinal plus
			// one, so the nth DayOfWeek value reads attribute Weekday n.
			int weekday = 1;
			List<BackupSchedule> schedulesList = new ArrayList<BackupSchedule>();
			for (BackupSchedule.DayOfWeek dayOfWeek : BackupSchedule.DayOfWeek.values()) {
				String attr = scheduleElement.getAttribute("Weekday"
						+ Integer.toString(weekday));
				// An empty attribute, which setSchedules writes for days with no events, yields no
				// entries for that day.
				if (attr.length() > 0) {
					for (String eventString : attr.split(";")) {
						BackupSchedule event = new BackupSchedule();
						event.setDayOfWeek(dayOfWeek);
						// Each ;-separated entry is HHMM: characters 0 to 1 give the hour and 2 to
						// 3 the minute, so 0905;2230 becomes 9:05 and 22:30. An entry shorter than
						// four characters or holding non-digits throws
						// StringIndexOutOfBoundsException or NumberFormatException, which reaches
						// the caller unwrapped.
						event.setHour(Integer
								.parseInt(eventString.substring(0, 2)));
						event.setMinute(Integer.parseInt(eventString.substring(
								2, 4)));
						schedulesList.add(event);
					}
				}
				++weekday;
			}
			return schedulesList;
		} catch (IOException e) {
			throw new BackupServiceException(e);
		} catch (SAXException e) {
			throw new BackupServiceException(e);
		} catch (TransformerException e) {
			throw new BackupServiceException(e);
		} catch (ParserConfigurationException e) {
			throw new BackupServiceException(e);
		}
	}

	/**
	 * Add only the newly added directories to already existing ones, rather 
	 * than overwriting it.
	 */
	public boolean addCustomDirs(Map<String, List<String>> customDirsWithHostNames) throws BackupServiceException {

		// Get the currently registered direcories.
		Map<String, List<String>> regdCustomDirsWithHostNames = getCustomDirs();
		//merge the already registered directories and the newly added directories.
		regdCustomDirsWithHostNames = mergeCustomDirsMap(regdCustomDirsWithHostNames, customDirsWithHostNames);
		String originalListCustomDirs = getConfigurationProperties().get(BACKUP_COMPONENT_CUSTOMDIRS);
		// An empty starting string makes updateCustomDirs rebuild the whole property from the
		// merged map. The stored value is therefore replaced by the union of old and new entries
		// rather than appended to.
		return updateCustomDirs(new String(), regdCustomDirsWithHostNames);
	}

	/**
	 * Merges the already registered directories and the newly added directories.
	 * 
	 * @param regdCustomDirsWithHostNames
	 * @param customDirsWithHostNames
	 * @return
	 */
	private Map<String, List<String>> mergeCustomDirsMap(Map<String, List<String>> regdCustomDirsWithHostNames,
			Map<String, List<String>> customDirsWithHostNames) {
		// Starts from a copy of the registered map. For each new host it appends that host's
		// directories to every registered host that isHostsEqual matches, or adds the host with
		// its own list when none matches. For example registered {h1:[/a]} and new {h1:[/a,/b],
		// h2:[/c]} give {h1:[/a,/b], h2:[/c]}. A matched host keeps its registered spelling as the
		// key.
		Set<String> newHosts = customDirsWithHostNames.keySet();
		// The copy is shallow: its lists are the registered map's own lists, so the appends below
		// also change them.
		Map<String, List<String>> mergeCustomDirsMap = new HashMap<String, List<String>>(regdCustomDirsWithHostNames);
		for (String newHost : newHosts) {
			/* Traverse through Already registered Hosts. */
			Set<String> regdHosts = regdCustomDirsWithHostNames.keySet();
			List<String> newDirs = customDirsWithHostNames.get(newHost);
			boolean ifAlredyRegdandUpdated = false;
			for (String regdHost : regdHosts) {
				List<String> regdDirs = regdCustomDirsWithHostNames.get(regdHost);
				mergeCustomDirsMap.put(regdHost, regdDirs);
				if (BackupServiceUtils.isHostsEqual(newHost, regdHost)) {
					for (String newDir : newDirs) {
						// Adding newly added backup directories to
						// the already registered Backup Directories
						if (!regdDirs.contains(newDir)) {
							// The contains check runs against the list as it grows, so a directory
							// listed twice in the new list is added only once.
							regdDirs.add(newDir);
						}
					}
					mergeCustomDirsMap.put(regdHost, regdDirs);
					ifAlredyRegdandUpdated = true;
				}
			}
			// Reached only when no registered host matched. The caller's list object is stored as
			// is, so any repeats inside it are kept.
			if (!ifAlredyRegdandUpdated) {
				mergeCustomDirsMap.put(newHost, newDirs);
			}
		}
		return mergeCustomDirsMap;
	}

	/**
	 * Deletes all the registered directories and sets the received list of
	 * directories. Use with caution, as the already registered directories
	 * maybe cleared when using this method
	 */
	public boolean setCustomDirs(Map<String, List<String>> customDirsWithHostNames) throws BackupServiceException {
		// Starting from an empty string, updateCustomDirs serializes only the given map, so hosts
		// missing from it lose their stored directories.
		String originalListCustomDirs = new String();
		return updateCustomDirs(originalListCustomDirs, customDirsWithHostNames);
	}

	/**
	 * Updates the Configuration Property in the backend with the received map
	 * of Backup Directoeis and the host they belong.
	 * 
	 * @param customDirsWithHostNames
	 * @return
	 * @throws BackupServiceException
	 */
	private boolean updateCustomDirs(String originalListCustomDirs, Map<String, List<String>> customDirsWithHostNames)
			throws BackupServiceException {
		// Appends one host#dir1,,dir2; entry per host to originalListCustomDirs and stores the
		// whole string under the custom directories key. For example {h1:[/a,/b], h2:[/c]}
		// appended to an empty string gives h1#/a,,/b;h2#/c;, with hosts in the map's iteration
		// order, which a HashMap does not fix. A host with an empty list adds nothing and so is
		// dropped from the stored value.
		Set<String> hostNames = customDirsWithHostNames.keySet();
		for (String hostName : hostNames) {
			List<String> dirs = customDirsWithHostNames.get(hostName);
			boolean directoryAdded = false;
			for (int i = 0; i < dirs.size(); i++) {
				String dir = dirs.get(i);
				// A null start is treated as empty, but only once a host has at least one
				// directory.
				if (originalListCustomDirs == null) {
					originalListCustomDirs = "";
				}
				// The first directory gets the host prefix. Later ones get the ,, separator unless
				// the text so far ends in #, which happens when the previous directory was empty:
				// directories "" and /b give h1#/b.
				if (i == 0) {
					originalListCustomDirs += hostName + "#";
				} else if (originalListCustomDirs.charAt(originalListCustomDirs.length() - 1) != '#') {
					originalListCustomDirs += ",,";
				}
				originalListCustomDirs += dir;
				directoryAdded = true;
			}
			if (directoryAdded) {
				// The ; terminator follows a host only if it wrote a directory. This matches the
				// split on ; in getCustomDirs, which drops the trailing empty piece.
				originalListCustomDirs += ";";
			}
		}
		// The result is that of updateConfigurationProperties, which is true whenever the
		// component update completes, even if the property did not exist.
		return updateConfigurationProperties(BACKUP_COMPONENT_CUSTOMDIRS, originalListCustomDirs);
	}

	private boolean isAlreadyRegistered(String originalListCustomDirs,
			String host, String dir) {
		String[] registeredDirs = originalListCustomDirs.split(";");
		for (String regDir : registeredDirs) {
			String[] hostAndDirs = regDir.split("#");
			if (hostAndDirs != null && hostAndDirs.length == 2) {
				String[] dirs = hostAndDirs[1].split(",,");
				for (String directory : dirs) {
					if (BackupServiceUtils.isHostsEqual(hostAndDirs[0], host)
							&& directory.equals(dir)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A null or empty location is ignored without error and the stored value stays. Otherwise the
	 * update's boolean result is discarded.
	 */
	@Override
	public void setSharedVaultLocation(String sharedVaultLocation)
			throws BackupServiceException {
		if (sharedVaultLocation!= null && !sharedVaultLocation.equals(""))
			updateConfigurationProperties(BACKUP_COMPONENT_SHARED_VAULT_LOCATION,
				sharedVaultLocation);
	}

	/**
	 * Stored as TRUE or FALSE; isScheduledBackupsAllowed reads it back by its first letter.
	 */
	@Override
	public void setScheduledBackupsAllowed(boolean scheduledBackupAllowed)
			throws BackupServiceException {
		updateConfigurationProperties(BACKUP_COMPONENT_RUN_SCHEDULED_BACKUPS, String
				.valueOf(scheduledBackupAllowed).toUpperCase());
	}

	/**
	 * Stored as a decimal string with no range check, so 0 or a negative number is written as
	 * given; getRetentionPeriod parses it back.
	 */
	@Override
	public void setRetentionPeriod(int daysToretainBackup)
			throws BackupServiceException {
		updateConfigurationProperties(BACKUP_COMPONENT_RETENTION_PERIOD, Integer
				.toString(daysToretainBackup));
	}

	/**
	 * Packs the events into one Schedule element with attributes Weekday1 to Weekday7, each a
	 * ;-joined list of zero-padded HHMM times in list order, then escapes and stores it. For
	 * example events at ordinal 0 for 9:05 and 22:30 give Weekday1="0905;2230", with the other six
	 * attributes empty. A null list stores a schedule with all seven days empty.
	 */
	public void setSchedules(List<BackupSchedule> schedules)
			throws BackupServiceException {
		// Indexed by DayOfWeek ordinal, so the enum may have at most seven values.
		String[] schedule = new String[7];// weekdays
		String scheduleString = "<Schedule Event=\"Backup\"";
		if (schedules != null) {
			for (BackupSchedule event : schedules) {
				int day = event.getDayOfweek().ordinal();
				StringBuffer value = new StringBuffer();
				// A further event on the same day is appended after a ; separator.
				if (schedule[day] != null) {
					value.append(schedule[day]);
					value.append(";");
				}
				// Values below 10 get a leading zero so each time is four characters, the width
				// getSchedules slices by; an hour or minute of 100 or more would widen it.
				if (event.getHour() < 10) {
					value.append("0");
				}
				value.append(Integer.toString(event.getHour()));
				if (event.getMinute() < 10) {
					value.append("0");
				}
				value.append(Integer.toString(event.getMinute()));
				schedule[day] = value.toString();
			}
		}

		// All seven attributes are always written, empty when a day has no events, so getSchedules
		// finds every WeekdayN attribute present.
		for (int day = 0; day < 7; day++) {
			scheduleString += " Weekday" + Integer.toString(day + 1);
			if (schedule[day] != null) {
				scheduleString += "=\"" + schedule[day] + "\"";
			} else {
				scheduleString += "=\"\"";
			}
		}
		scheduleString += "/>";
		// Stored in entity form; getSchedules reverses this before parsing.
		scheduleString = replaceSpCharsWithEscChars(scheduleString, true);
		updateConfigurationProperties(BACKUP_COMPONENT_SCHEDULES, scheduleString);
	}

	/**
	 * Maps only <, " and > to &lt;, &quot; and &gt; or back; & and ' are left alone in both
	 * directions. The patterns contain no regex metacharacters, so replaceAll acts as a literal
	 * replace here.
	 */
	private String replaceSpCharsWithEscChars(String scheduleString,
			boolean xmlToescaped) {
		String temp = scheduleString;
		if (xmlToescaped) {
			temp = temp.replaceAll("<", "&lt;");
			temp = temp.replaceAll("\"", "&quot;");
			temp = temp.replaceAll(">", "&gt;");
		} else {
			temp = temp.replaceAll("&lt;", "<");
			temp = temp.replaceAll("&quot;", "\"");
			temp = temp.replaceAll("&gt;", ">");
		}
		return temp;
	}

	// Get Software Components

	/**************************************************************************
	 * Retrieves all of the software components from the repository that match
	 * the specified ClassIdentifier.
	 * 
	 * <p>
	 * This method may return zero to many software component instances.
	 * </p>
	 * 
	 * @param classIdentifier
	 *            The ClassIdentifier to search for
	 * @return A list of SoftwareComponentInterface instances.
	 * @throws BackupServiceException
	 **************************************************************************/
	@Override
	public List getSoftwareComponents(String classIdentifier)
			throws BackupServiceException {

		List softwareComponents = null;

		// Set Open Meta Repository (OMR) flags optimization.
		final int searchFlags = 0x4881;

		// Get Software Components using search with a filter.
		try {
			// Build a simple OMI filter for ClassIdentifier.

			FilterInterface filter = new Filter();
			// Builds one ClassIdentifier comparison wrapped in an outer filter component and
			// searches SoftwareComponent objects with it; the comparison, aggregation and flag
			// codes are passed through as given. The search goes through getServer, so it also
			// refreshes the static authServer. Service and remote failures are wrapped with their
			// cause.
			FilterComponent fc = new FilterComponent();
			fc.setAggregation(1);
			fc.addComponent(new FilterComponent(CLASSIDENTIFIER,
					0, classIdentifier));
			filter.setType(SOFTWARE_COMPONENT);
			filter.setOMRFlags(searchFlags);
			filter.setFilterComponent(fc);

			// Search for the SoftwareComponent using the filter.
			softwareComponents = getServer().search(filter);
		} catch (ServiceException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}

		return softwareComponents;
	}

	/**
	 * Same filter as getSoftwareComponents but over ServerComponent objects, and each failure's
	 * cause is logged before it is wrapped.
	 */
	public List getServerComponents(String classIdentifier) throws BackupServiceException {

		List serverComponents = null;

		// Set Open Meta Repository (OMR) flags optimization.
		final int searchFlags = 0x4881;
		// Get Server Components using search with a filter.
		try {
			FilterInterface filter = new Filter();
			FilterComponent fc = new FilterComponent();
			fc.setAggregation(1);
			fc.addComponent(new FilterComponent(CLASSIDENTIFIER,
					0, classIdentifier));
			filter.setType(SERVER_COMPONENT);
			filter.setOMRFlags(searchFlags);
			filter.setFilterComponent(fc);

			// Search for the ServerComponent using the filter.
			serverComponents = getServer().search(filter);
		} catch (ServiceException e) {
			logger.error(e.getCause());
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			logger.error(e.getCause());
			throw new BackupServiceException(e);
		}

		return serverComponents;
	}

	/**
	 * Loads the full repository object behind a smart object. The entity must be a CMetadata,
	 * whose own object store's factory runs getMetadataAllDepths with the component template and
	 * flags 0x4809. The result must be a SoftwareComponent or a ClassCastException follows.
	 * getPropertySet reads property sets from the returned object.
	 */
	public SoftwareComponent getSoftwareComponent(
			SoftwareComponentInterface smartObject) throws BackupServiceException {
		int searchFlags = 0x4809;
		SoftwareComponent jomaObject = null;
		try {
			CMetadata metadataObject = (CMetadata) smartObject
					.getRepositoryEntity();
			MdFactory objectFactory = metadataObject.getObjectStore()
					.getFactory();
			jomaObject = (SoftwareComponent) objectFactory.getOMIUtil().getMetadataAllDepths(
					metadataObject, new ArrayList(), null, templateSoftwareComponent, searchFlags);
		} catch (MdException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		return jomaObject;
	}

	/**
	 * Returns null for a null name without touching the repository. Otherwise it fills separate
	 * public and private property maps and matches keys case-insensitively, so a public key wins
	 * over a private key of the same name. Among keys differing only in case, the one taken
	 * depends on HashMap iteration order.
	 */
	public String getSoftwareComponentProperty(
			SoftwareComponentInterface smartObject, String propertyName) throws BackupServiceException {
		String propertyValue = null;

		if (propertyName != null) {
			try {
				Map<String, String> publicProperties = new HashMap<String, String>();
				Map<String, String> privateProperties = new HashMap<String, String>();
				ConfigurablePropertiesUtil.getObjectProperties(
						(SoftwareComponent) smartObject.getRepositoryEntity(),
						publicProperties, privateProperties);
				for (String key : publicProperties.keySet()) {
					if (propertyName.equalsIgnoreCase(key)) {
						propertyValue = publicProperties.get(key);
						break;
					}
				}
				// If no luck in public properties, search private Properties
				if (propertyValue == null) {
					for (String key : privateProperties.keySet()) {
						if (propertyName.equalsIgnoreCase(key)) {
							propertyValue = privateProperties.get(key);
							break;
						}
					}
				}
			} catch (MdException e) {
				throw new BackupServiceException(e);
			} catch (RemoteException e) {
				throw new BackupServiceException(e);
			}
		}
		return propertyValue;
	}

	/**
	 * Reloads SAS tier information from metadata into the given
	 * {@link BackupSourceNode} instances. For each tier in metadata that
	 * matches a node in <code>sourceNodes</code>, loads the configuration
	 * properties into that node and marks the metadata server tier.
	 * <p/>
	 * Reads the following information from metadata-
	 * <ul>
	 * <li>Configuration Properties</li>
	 * <li>SAS Tier(s)</li>
	 * <li>Metadata Server Tier</li>
	 * </ul>
	 * 
	 * @param sourceNodes
	 * @throws BackupServiceException
	 */
	@Override
	public void reloadSourceNodes(List<BackupSourceNode> sourceNodes) throws BackupServiceException {
		// Read levdirroot for each tiers
		logger.debug("Reloading source tier information from metadata...");
		// Refreshes nodes the caller already holds instead of building new ones. Each levdirroot
		// component becomes a host and config directory pair, which is compared with every given
		// node by equals. A matching node gets its configuration file loaded into its existing
		// Properties, its cfgwizard utilities directory reset, and its metadata tier and primary
		// flags set. Nodes that match no component are left untouched.
		FileInputStream fis = null;
		try {
			logger.debug("Searching for 'levdirroot' software component(s)...");
			List lstLevDirRoot = getSoftwareComponents(LEVDIRROOT_CLASSIDENTIFIER);
			if (lstLevDirRoot != null) {

				// Only the first matching node, in search order, whose plan list names the
				// metadata server becomes primary; flags already set on other nodes are not
				// cleared.
				boolean isPrimaryNodealredySet = false;
				for (int i = 0; i < lstLevDirRoot.size(); i++) {
					SoftwareComponentInterface levrootInstance = (SoftwareComponentInterface) lstLevDirRoot
							.get(i);
					Map<String, String> publicProperties = new HashMap<String, String>();
					Map<String, String> privateProperties = new HashMap<String, String>();
					ConfigurablePropertiesUtil.getObjectProperties(
							(SoftwareComponent) levrootInstance
									.getRepositoryEntity(), publicProperties,
							privateProperties);

					String hostName = publicProperties
							.get(LEVDIRROOT_OS_HOST);
					String configDir = publicProperties
							.get(LEVDIRROOT_CONFIG_LEV_DIR);
					// A component without host or configuration directory aborts the whole reload;
					// the exception is caught below and wrapped once more.
					if (BackupServiceUtils.isEmpty(hostName)
							|| BackupServiceUtils.isEmpty(configDir)) {
						throw new BackupServiceException(
								"Either host or configuration directory information is not found in levdirroot metadata.");
					}
					// Create an instance of SourceNode using
					// host and configuration directory.
					BackupSourceNode lSourceNode = new BackupSourceNode(
							hostName, configDir);
					// Check if this instance exists in
					// old list.
					for (BackupSourceNode sourceNode : sourceNodes) {
						sourceNode.getHostName();
						if (lSourceNode.equals(sourceNode)) {
							// Probe the machine configuration file for more
							// info.
							String configPropertiePath = publicProperties
									.get(LEVDIRROOT_CONFIG_PROP_FILE);
							if (configPropertiePath != null) {
								// Loads into the node's own Properties, so keys from the file
								// overwrite earlier values and keys missing from the file keep
								// theirs; the node must already have a Properties object.
								Properties configProperties = sourceNode.getProperties();
								File file = backupServer.getFile(hostName,
										configPropertiePath);
								// A missing file is skipped silently here, whereas getSourceNodes
								// throws for it.
								if (file.exists()) {
									fis = new FileInputStream(file);
									configProperties.load(fis);
									sourceNode.setCfgwizardUtilitiesDir(configProperties
											.getProperty(CONFIGPROP_CFGWIZARD_INSTALL_DIR)
											+ "/"
											+ configProperties
													.getProperty(CONFIGPROP_CONFIG_UTILITIES_DIR_NAME));
									if (configProperties
											.getProperty(CONFIGPROP_PLAN_MACHINE_CONFIG_LIST) != null) {
										if (configProperties
												.getProperty(
														CONFIGPROP_PLAN_MACHINE_CONFIG_LIST)
												.contains(
														CONFIGPROP_METADATA_SERVER_12_BYTE)) {
											sourceNode
													.setMetadataTier(true);
											if (!isPrimaryNodealredySet) {
												isPrimaryNodealredySet = true;
												sourceNode
														.setIsPrimary(true);
											}
										}
									}
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including the BackupServiceException thrown above, is logged by cause
			// and wrapped in a new BackupServiceException.
			logger.error(e.getCause());
			throw new BackupServiceException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Loads SAS tier information from metadata into {@link BackupSourceNode}
	 * model. Retrieves configuration properties, all available tier nodes and
	 * marks metadata server tier.
	 * <p/>
	 * Reads the following information from metadata-
	 * <ul>
	 * <li>Configuration Properties</li>
	 * <li>SAS Tier(s)</li>
	 * <li>Metadata Server Tier</li>
	 * </ul>
	 * 
	 * @return the tier nodes found in metadata
	 * @throws BackupServiceException
	 */
	@Override
	public List<BackupSourceNode> getSourceNodes() throws BackupServiceException {
		// Builds one node per levdirroot component in search order, with nicknames tier1, tier2
		// and so on. Host and config directory come from the component and the rest from the
		// host's configuration file. Returns null when the search yields null, and an empty list
		// when it finds no components.
		List<BackupSourceNode> sourceNodes = null;
		logger.debug("Retrieving host information from metadata...");
		FileInputStream fis = null;
		try {
			logger.debug("Searching for 'levdirroot' software component(s)...");
			List lstLevDirRoot = getSoftwareComponents(LEVDIRROOT_CLASSIDENTIFIER);
			if (lstLevDirRoot != null) {
				sourceNodes = new ArrayList<BackupSourceNode>();
				boolean isPrimaryNodealredySet = false;
				int i = 0;
				while (i < lstLevDirRoot.size()) {
					String hostName = null;
					SoftwareComponentInterface levrootInstance = (SoftwareComponentInterface) lstLevDirRoot
							.get(i);
					// The pre-increment both names the tier from 1 and advances the loop index, so
					// the first component becomes tier1.
					String tierNickName = "tier" + ++i;
					Map<String, String> publicProperties = new HashMap<String, String>();
					Map<String, String> privateProperties = new HashMap<String, String>();
					logger.debug("Fetching properties for :"
							+ levrootInstance.getName());
					ConfigurablePropertiesUtil.getObjectProperties(
							(SoftwareComponent) levrootInstance
									.getRepositoryEntity(), publicProperties,
							privateProperties);

					hostName = publicProperties.get(LEVDIRROOT_OS_HOST);
					String configDir = publicProperties
							.get(LEVDIRROOT_CONFIG_LEV_DIR);

					// Either value missing ends the whole call with an exception, and no partial
					// list is returned.
					if (BackupServiceUtils.isEmpty(hostName)
							|| BackupServiceUtils.isEmpty(configDir)) {
						throw new BackupServiceException(
								"Either host or configuration directory information is not found in levdirroot metadata.");
					}

					BackupSourceNode sourceNode = new BackupSourceNode(
							hostName, configDir);
					sourceNode.setNickName(tierNickName);
					sourceNodes.add(sourceNode);

					// Property keys are matched case-insensitively here, unlike the exact get
					// calls used for host and config directory.
					for (Map.Entry<String, String> entry : publicProperties
							.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						// Probe the machine configuration file for more info
						if (LEVDIRROOT_CONFIG_PROP_FILE
								.equalsIgnoreCase(key)) {

							// A fresh Properties per node. It is kept on the node, so
							// reloadSourceNodes can later load into the same object.
							Properties configProperties = new Properties();
							File file = backupServer.getFile(hostName, value);
							if (file.exists()) {
								fis = new FileInputStream(file);
								configProperties.load(fis);
								sourceNode
										.setSasHome(configProperties
												.getProperty(CONFIGPROP_SAS_HOME_DIR));
								sourceNode
										.setSasRoot(configProperties
												.getProperty(CONFIGPROP_SAS_ROOT_DIR));
								sourceNode
										.setOsType(configProperties
												.getProperty(CONFIGPROP_OS_MACHINE_TYPE));
								sourceNode
										.setLevUtilitiesDir(configProperties
												.getProperty(CONFIGPROP_LEV_UTILITIES_DIR));
								sourceNode
										.setCfgwizardUtilitiesDir(configProperties
												.getProperty(CONFIGPROP_CFGWIZARD_INSTALL_DIR)
												+ "/"
												+ configProperties
														.getProperty(CONFIGPROP_CONFIG_UTILITIES_DIR_NAME));
								sourceNode
										.setPlatformTypesInstallDir(configProperties
												.getProperty(CONFIGPROP_PLATFORMTYPES_INSTALL_DIR));
								sourceNode.setProperties(configProperties);

								// The first node in search order whose plan list contains
								// METADATASRV becomes primary; later metadata tiers are marked but
								// are not primary. For example plan lists A, then A METADATASRV,
								// then METADATASRV make tier2 primary and mark both tier2 and
								// tier3 as metadata tiers.
								if (configProperties
										.getProperty(CONFIGPROP_PLAN_MACHINE_CONFIG_LIST) != null) {
									if (configProperties
											.getProperty(
													CONFIGPROP_PLAN_MACHINE_CONFIG_LIST)
											.contains(
													CONFIGPROP_METADATA_SERVER_12_BYTE)) {
										sourceNode.setMetadataTier(true);
										if (!isPrimaryNodealredySet) {
											isPrimaryNodealredySet = true;
											sourceNode.setIsPrimary(true);
										}
									}
								}
							} else {
								// Unlike reloadSourceNodes, a configuration file that does not
								// exist fails the whole call, and the message names the host.
								throw new BackupServiceException(
										"Failed to load configuration properties for host "
												+ sourceNode.getHostName());
							}
						}
						if (LEVDIRROOT_LEV_APP_DATA.equalsIgnoreCase(key)) {
							sourceNode.setAppDataFolder(value);
						}
					}
				}
			}
		} catch (Exception e) {
			// Wraps every failure, the BackupServiceExceptions above included, in a new
			// BackupServiceException.
			throw new BackupServiceException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return sourceNodes;
	}

	/**
	 * Each getter below reads the full property set from the repository again; an unset key yields
	 * null.
	 */
	@Override
	public String getSharedVaultLocation() throws BackupServiceException {
		return getConfigurationProperties().get(
				BACKUP_COMPONENT_SHARED_VAULT_LOCATION);
	}

	@Override
	public String getBackupSchedules() throws BackupServiceException {
		return getConfigurationProperties().get(
				BACKUP_COMPONENT_SCHEDULES);
	}

	/**
	 * Parses the host#dir,,dir; format written by updateCustomDirs into a map; an absent or empty
	 * value gives an empty map. For example h1#/a,,/b;h2#/c; gives {h1:[/a,/b], h2:[/c]}, and the
	 * trailing ; adds no entry because split drops trailing empty pieces. Host names are trimmed
	 * and repeated host entries merge into one list; directories stay untrimmed and duplicates are
	 * kept. Every ;-separated piece must have text after a #.
	 */
	@Override
	public Map<String, List<String>> getCustomDirs() throws BackupServiceException {
		String customDirs = getConfigurationProperties().get(
				BACKUP_COMPONENT_CUSTOMDIRS);
		Map<String, List<String>> customDirsMap = new HashMap<String, List<String>>();
		if (customDirs != null && !customDirs.equals("")) {

			String[] hostSpeicificCustomDirs = customDirs.split(";");
			for (String hostSpcfcDirs : hostSpeicificCustomDirs) {
				String[] hostNameAndDirs = hostSpcfcDirs.split("#");
				String hostName = hostNameAndDirs[0].trim();
				List<String> dirsList = customDirsMap.get(hostName);
				if (dirsList == null) {
					dirsList = new ArrayList<String>();
				}
				String[] dirsArray = hostNameAndDirs[1].split(",,");
				for (String dirName : dirsArray) {
					dirsList.add(dirName);
				}
				customDirsMap.put(hostName, dirsList);
			}
		}
		return customDirsMap;
	}

	/**
	 * The configured hosts value is a comma-separated list. Each entry is parsed by
	 * BackupSourceNode's single-string constructor and compared with the given node by equals. An
	 * absent or empty value means not configured.
	 */
	@Override
	public boolean isBackupServerAlreadyConfigured(
			BackupSourceNode sourceNode) throws BackupServiceException {
		String lstConfiguredHosts = getConfigurationProperties()
				.get(BACKUP_COMPOENT_CONFIGURED_HOSTS);
		if (lstConfiguredHosts == null || lstConfiguredHosts.length() == 0) {
			return false;
		} else {
			String[] lstOfConfiguredHosts = lstConfiguredHosts.split(",");
			if (!BackupServiceUtils.isEmpty(lstOfConfiguredHosts)) {
				for (String configuredHostNConfigDir : lstOfConfiguredHosts) {
					BackupSourceNode lSourceNode = new BackupSourceNode(
							configuredHostNConfigDir);
					if (sourceNode.equals(lSourceNode)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An absent or non-numeric value makes Integer.parseInt throw NumberFormatException, which
	 * reaches the caller unwrapped.
	 */
	@Override
	public int getRetentionPeriod() throws BackupServiceException {
		String retentionPeriod = getConfigurationProperties().get(
				BACKUP_COMPONENT_RETENTION_PERIOD);
		logger.debug("Retention period is: " + retentionPeriod);
		return Integer.parseInt(retentionPeriod);
	}

	/**
	 * Defaults to true when the value is absent or empty. Otherwise only a value starting with t
	 * or T counts, so TRUE or true give true and yes gives false.
	 */
	@Override
	public boolean isScheduledBackupsAllowed() throws BackupServiceException {
		String scheduledBackups = getConfigurationProperties().get(
				BACKUP_COMPONENT_RUN_SCHEDULED_BACKUPS);
		boolean result = true;
		if (!BackupServiceUtils.isEmpty(scheduledBackups)) {
			result = scheduledBackups.startsWith("t")
					|| scheduledBackups.startsWith("T");
		}
		return result;
	}

	@Override
	public String getBackupWorkspaceDirName() throws BackupServiceException {
		return getConfigurationProperties().get(
				BACKUP_COMPONENT_WORKSPACE_DIR);
	}

	/**
	 * Returns a fixed folder under java.io.tmpdir, the same path for every call and every
	 * instance. mkdir creates only the last level, so java.io.tmpdir itself must already exist.
	 */
	@Override
	public String getAppHomePath() throws BackupServiceException {
		String appHomePath = null;

		String baseTempPath = System.getProperty("java.io.tmpdir");
		File tempDir = new File(baseTempPath + File.separator
				+ "SASDeploymentBackup_APPHOME");
		appHomePath = tempDir.getAbsolutePath();
		// If it doesn't exist, attempt to create it
		if (!tempDir.exists()) {
			if (!tempDir.mkdir()) {
				throw new BackupServiceException(
						"Can't create application home at " + appHomePath);
			} else {
				// Only the owner may write to the folder; the return values of these calls are
				// ignored.
				tempDir.setExecutable(true, true);
				tempDir.setReadable(true, true);
				tempDir.setWritable(true, true);
			}
		} else {
			// A folder of that name made by another user is not used.
			boolean ownFolder;
			try {
				// The folder's owner is compared with the principal looked up from the user.name
				// system property; a failed lookup or owner read becomes a BackupServiceException.
				ownFolder = Files.getOwner(tempDir.toPath()).equals(tempDir.toPath().getFileSystem()
						.getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name")));
			} catch (IOException e) {
				throw new BackupServiceException(e);
			}
			if (!ownFolder) {
				throw new BackupServiceException("Application home " + appHomePath + " belongs to another user");
			}
		}
		logger.debug("App Home: " + appHomePath);
		return appHomePath;
	}

	private boolean isMidTierClustered() throws BackupServiceException {
		boolean isClustered = Boolean.valueOf(System
				.getProperty("com.ralnoro.server.isclustered"));
		logger.debug("Is Midtier Clustered " + isClustered);
		return isClustered;
	}

	private BackupSourceNode getCurrentTier() throws BackupServiceException {
		logger.debug("Fetching current tier information");
		BackupSourceNode sourceNode = null;

		try {
			InetAddress localhost = InetAddress.getLocalHost();
			List<BackupSourceNode> sourceNodes = getSourceNodes();
			for (BackupSourceNode candidateNode : sourceNodes) {
				String hostName = candidateNode.getHostName();

				if (BackupServiceUtils.isHostsEqual(localhost.getHostName(),
						hostName)) {
					logger
							.debug("Found host match. Now checking for tier equality.");
					if (!isTierCheckRequired()) {
						sourceNode = candidateNode;
						return sourceNode;
					}

					String path = new File(".").getCanonicalPath();
					logger.debug("current path:" + path);
					String configDirPath = candidateNode.getConfigDirPath();
					Date currentDate = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");
					String sessionId = formatter.format(currentDate);
					boolean isoncurrenttier = backupServer.isOnCurrentTier(
							candidateNode, path, configDirPath, sessionId);
					if (isoncurrenttier) {
						// This is the current tier
						sourceNode = candidateNode;
						logger.debug("Current Tier Node: " + candidateNode);
						return sourceNode;
					}
				}
			}
		} catch (UnknownHostException e) {
			throw new BackupServiceException(e);
		} catch (IOException e) {
			throw new BackupServiceException(e);
		}
		return sourceNode;
	}

	/**
	 * Maps each set property of the backup component's named property set to its default value; if
	 * two properties share a name, the later one in the list wins. A missing component or missing
	 * property sets fail inside getPropertySet.
	 */
	@Override
	public Map<String, String> getConfigurationProperties()
			throws BackupServiceException {
		PropertySet propertySet = getPropertySet();
		AssociationList props;
		Map<String, String> backupComponentProperties = new HashMap<String, String>();
		try {
			props = propertySet.getSetProperties(true);
			if (props.size() > 0) {
				for (int i = 0; i < props.size(); i++) {
					Property property = (Property) props.get(i);
					backupComponentProperties.put(property.getName(), property
							.getDefaultValue());
				}
			}

		} catch (MdException e) {
			logger.error("NOTFOUND: Backup Component's configuration properties");
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		return backupComponentProperties;
	}

	/**
	 * Takes the first component the svrbakupevm search returns, loads it in full through
	 * getSoftwareComponent and returns its property set named Application Configuration. Throws
	 * when there is no component or it has no property sets. Returns null when sets exist but none
	 * has that name.
	 */
	private PropertySet getPropertySet() throws BackupServiceException {
		PropertySetInterface propertySetInterface = null;
		PropertySet propertySet = null;
		List softwareComponents = getSoftwareComponents(BACKUP_COMPONENT_CLASSIDENTIFIER);
		SoftwareComponentInterface backupComponent = null;
		if (softwareComponents.size() > 0) {
			backupComponent = (SoftwareComponentInterface) softwareComponents
					.get(0);
		}
		if (backupComponent == null) {
			throw new BackupServiceException(
					"NOTFOUND: Backup Component not found");
		}
		SoftwareComponent jomaObj = getSoftwareComponent(backupComponent);
		AssociationList props;
		try {
			props = jomaObj.getPropertySets(true);
			if (props == null || props.size() == 0) {
				throw new BackupServiceException(
						"NOTFOUND: Backup Component's configuration properties");
			} else {
				for (int i = 0; i < props.size(); i++) {
					if (BACKUP_COMPONENT_PROPERTYSET.equals(((PropertySet) props
							.get(i)).getName())) {
						propertySet = (PropertySet) props.get(i);
						break;
					}
				}
			}
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		} catch (MdException e) {
			throw new BackupServiceException(e);
		}
		return propertySet;
	}

	/**
	 * Writes through the first property set of the first backup component, chosen by position
	 * rather than by name as getPropertySet does. Every property whose name equals key exactly
	 * gets the value, and then the component is updated. The method returns true whenever update
	 * completes, even if no property matched, so an unknown key changes nothing and still reports
	 * success.
	 */
	@Override
	public boolean updateConfigurationProperties(String key, String value)
			throws BackupServiceException {
		List softwareComponents = getSoftwareComponents(BACKUP_COMPONENT_CLASSIDENTIFIER);
		List propertySets = null;
		SoftwareComponentInterface backupComponent = null;
		if (softwareComponents.size() > 0) {
			backupComponent = (SoftwareComponentInterface) softwareComponents
					.get(0);
		}
		if (backupComponent == null) {
			throw new BackupServiceException(
					"NOTFOUND: Backup Component not found");
		}
		PropertySetInterface propertySetInterface;
		List props;
		try {
			propertySets = backupComponent.getPropertySets();
			if (propertySets == null || propertySets.size() == 0) {
				throw new BackupServiceException(
						"NOTFOUND: Backup Component's configuration properties");
			} else {
				propertySetInterface = (PropertySetInterface) propertySets
						.get(0);
				props = propertySetInterface.getSetProperties();
				if (props.size() > 0) {
					for (int i = 0; i < props.size(); i++) {
						PropertyInterface property = (PropertyInterface) props
								.get(i);
						if (key != null && key.equals(property.getName())) {
							property.setValue(value);
						}
					}
				}
				backupComponent.update();
				return true;
			}
		} catch (ServiceException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
	}

	/**
	 * Appends a new property to the first property set and commits it, with no check for an
	 * existing property of the same name. With duplicates, getConfigurationProperties keeps
	 * whichever comes later in the list.
	 */
	@Override
	public boolean addConfigurationProperties(String key, String value)
			throws BackupServiceException {
		List softwareComponents = getSoftwareComponents(BACKUP_COMPONENT_CLASSIDENTIFIER);
		List propertySets = null;
		SoftwareComponentInterface backupComponent = null;
		if (softwareComponents.size() > 0) {
			backupComponent = (SoftwareComponentInterface) softwareComponents
					.get(0);
		}
		if (backupComponent == null) {
			throw new BackupServiceException(
					"NOTFOUND: Backup Component not found");
		}

		try {
			propertySets = backupComponent.getPropertySets();
			if (propertySets == null || propertySets.size() == 0) {
				throw new BackupServiceException(
						"NOTFOUND: Backup Component's configuration properties");
			} else {
				PropertySetInterface pset = (PropertySetInterface) propertySets
						.get(0);
				PropertyInterface prop = new OMRProperty();
				prop.setName(key);
				prop.setValue(value);
				pset.addSetProperty(prop);
				backupComponent.update();
				return true;
			}
		} catch (ServiceException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}

	}

	/**
	 * This method reads Login Information for Backup Auth Domain.
	 * 
	 * @return Map<String, String>
	 * @throws BackupServiceException
	 */
	@Override
	public Map<String, String> getBackupUserLoginInfo()
			throws BackupServiceException {
		return getLoginInfo(BACKUP_AUTH);
	}

	/**
	 * This method reads Login Information for the specified Auth Domain.
	 * 
	 * @param authDomain
	 * @return Map<String, String>
	 * @throws BackupServiceException
	 */
	public Map<String, String> getLoginInfo(String authDomain)
			throws BackupServiceException {
		// Get user Id of the Backup Auth domain
		List<UserIdentityInterface> loginAuthDoamin;
		// Stays empty, rather than null, when the domain name is empty or no authentication domain
		// object is found, and is returned as is in those cases.
		Map<String, String> loginInfo = new HashMap<String, String>();
		if (BackupServiceUtils.isEmpty(authDomain)) {
			logger.warn("Invalid domain name.");
			return loginInfo;
		}
		AuthenticationDomain authDomainObj = getAuthDomainObject(BACKUP_AUTH);

		if (BackupServiceUtils.isEmpty(authDomainObj)) {
			logger.info("NOTFOUND: SASDeploymentBackupAuth domain information from metadata.");
			return loginInfo;
		}

		MetadataServerInterface metadataServer = (MetadataServerInterface) getServer();
		try {
			loginAuthDoamin = metadataServer.getLoginsForAuthDomain(authDomain);

			// Only the domain's first login is used. Its principal is split by getUserAndDomain
			// and returned under loginUsername and loginDomain, with the credential under
			// loginPassword. If that login or its principal is empty, the map stays empty.
			if (loginAuthDoamin.size() > 0) {
				UserIdentityInterface uid = loginAuthDoamin.get(0);
				if (!BackupServiceUtils.isEmpty(uid)
						&& !BackupServiceUtils.isEmpty(uid.getPrincipal())) {
					String userName = uid.getPrincipal().toString();
					Map<String, String> userdetail = getUserAndDomain(userName);
					String password = uid.getCredential().toString();
					loginInfo.put("loginUsername",
							userdetail
									.get("loginUsername"));
					loginInfo.put("loginPassword",
							password);
					loginInfo.put("loginDomain",
							userdetail
									.get("loginDomain"));
					// Only the full user name is logged, not the password.
					logger.debug("user name: " + userName);
				}
			}

		} catch (ServiceException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		return loginInfo;
	}

	/**
	 * @param userid
	 * @return Map<String, String>
	 */
	private Map<String, String> getUserAndDomain(String userid) {
		Map<String, String> userDetails = new HashMap<String, String>();
		// A null id is rejected with an unchecked IllegalStateException rather than a
		// BackupServiceException.
		if (userid == null) {
			throw new IllegalStateException("Invalid user");
		}

		String userName = null;
		String domain = "";
		Pattern domainStyle1 = Pattern.compile(BACKSLASHSTYLE_PATTERN);
		Pattern domainStyle2 = Pattern.compile(ATSIGNSTYLE_PATTERN);

		Matcher matcher1 = domainStyle1.matcher(userid);
		Matcher matcher2 = domainStyle2.matcher(userid);
		if (matcher1.matches()) {
			domain = matcher1.group(1);
			userName = matcher1.group(2);
		} else if (matcher2.matches()) {
			domain = matcher2.group(2);
			userName = matcher2.group(1);
		} else {
			userName = userid;
			domain = "";
		}

		userDetails.put("loginUsername", userName);
		userDetails.put("loginDomain", domain);
		return userDetails;

	}

	/**
	 * This method is to get Login metadata information using the login name.
	 * 
	 * @param loginName
	 * @return LoginInterface
	 * @throws BackupServiceException
	 */
	public LoginInterface getLoginObject(String loginName)
			throws BackupServiceException {

		// Searches Login objects by exact Name through the current server and returns the first
		// hit, or null when the result is empty.
		LoginInterface login = null;
		List logins = null;
		// Set Open Meta Repository (OMR) flags optimization.
		final int searchFlags = 0x4881;

		// Get Logins using search with a filter.
		try {
			// Build a simple OMI filter for Name.
			FilterInterface filter = new Filter();
			FilterComponent fc = new FilterComponent();
			fc.setAggregation(1);
			fc.addComponent(new FilterComponent(NAME, 0,
					loginName));
			filter.setType(LOGIN);
			filter.setOMRFlags(searchFlags);
			filter.setFilterComponent(fc);

			// Search for the Login using the filter.
			logins = getServer().search(filter);
			if (!BackupServiceUtils.isEmpty(logins)) {
				login = (LoginInterface) logins.get(0);
			}
		} catch (ServiceException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		return login;
	}

	/**
	 * This method is to get AuthenticationDomain metadata information using
	 * domain name.
	 * 
	 * @param domainName
	 * @throws BackupServiceException
	 * @return AuthenticationDomain
	 */
	public AuthenticationDomain getAuthDomainObject(String domainName)
			throws BackupServiceException {
		// Queries the foundation repository for AuthenticationDomain objects, using the XMLSelect
		// option to select by name. The query runs through a new object store that is disposed
		// afterwards. Returns the first hit or null.
		AuthenticationDomain domain = null;
		List authDomains = null;
		// Set Open Meta Repository (OMR) flags optimization.
		final int searchFlags = 0x4881;
		String options = "<XMLSelect search=\"@Name='SASDeploymentBackupAuth'\"/>";
		try {
			MdFactory mdFact = ((OMIServer) getServer()).getMdFactory();
			MdObjectStore store = mdFact.createObjectStore();

			authDomains = mdFact.getOMIUtil().getMetadataObjectsSubset(store,
					mdFact.getOMIUtil().getFoundationReposID(),
					"AuthenticationDomain", searchFlags, options);
			if (!BackupServiceUtils.isEmpty(authDomains)) {
				domain = (AuthenticationDomain) authDomains.get(0);
			}
			store.dispose();
		} catch (MdException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		if (BackupServiceUtils.isEmpty(domain)) {
			logger.debug("Authentication domain not found: " + domain);
		}
		return domain;
	}

	/**
	 * This method is used to check if Backup Auth Domain user is enabled.
	 * 
	 * @return Boolean
	 * @throws BackupServiceException
	 */
	@Override
	public boolean isBackupUserEnabled() throws BackupServiceException {
		// True only when the domain exists, has at least one login, and that first login has a
		// non-empty principal string. A missing domain returns false without fetching logins.
		boolean isBackupUserPresent = false;
		// Get user Id of the Backup Auth domain
		AuthenticationDomain authDomain = getAuthDomainObject(BACKUP_AUTH);

		try {
			if (!BackupServiceUtils.isEmpty(authDomain)) {

				MetadataServerInterface metadataServer = (MetadataServerInterface) getServer();

				List<UserIdentityInterface> loginAuthDoamin = metadataServer
						.getLoginsForAuthDomain(BACKUP_AUTH);
				if (!BackupServiceUtils.isEmpty(loginAuthDoamin)) {

					UserIdentityInterface uid = loginAuthDoamin.get(0);
					if (!BackupServiceUtils.isEmpty(uid)
							&& !BackupServiceUtils.isEmpty(uid.getPrincipal())) {
						String userName = uid.getPrincipal()
								.toString();
						if (!BackupServiceUtils.isEmpty(userName)) {
							isBackupUserPresent = true;
							logger.debug("user name: " + userName);
						}
					}
				}
			}
			if (!isBackupUserPresent)
				logger.debug("Backup User is not enabled");
		} catch (ServiceException e) {
			throw new BackupServiceException(e);
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		}
		return isBackupUserPresent;

	}

	/**
	 * Check, if the two or more tiers in the deployment of whether they are on
	 * same machines.
	 * 
	 * @return
	 * @throws BackupServiceException
	 */
	@Override
	public boolean isTierCheckRequired() throws BackupServiceException {
		// Zero or one levdirroot component returns false. With several, it returns true at the
		// first host already seen, and false when all hosts differ. For example hosts a, b, a
		// return true at the third component.
		boolean result = false;
		try {
			List lstLevDirRoot = getSoftwareComponents(LEVDIRROOT_CLASSIDENTIFIER);
			if (!BackupServiceUtils.isEmpty(lstLevDirRoot)
					&& lstLevDirRoot.size() == 1) {
				logger.debug("This is single tier setup.");
				return false;
			} else if (!BackupServiceUtils.isEmpty(lstLevDirRoot)
					&& lstLevDirRoot.size() > 1) {
				Set<String> hostNames = new HashSet<String>();
				// Hosts seen so far, compared with BackupServiceUtils.isHostsEqual.
				List<String> lstHosts = new ArrayList<String>();

				for (int i = 0; i < lstLevDirRoot.size(); i++) {
					SoftwareComponentInterface levrootInstance = (SoftwareComponentInterface) lstLevDirRoot
							.get(i);
					Map<String, String> publicProperties = new HashMap<String, String>();
					Map<String, String> privateProperties = new HashMap<String, String>();
					ConfigurablePropertiesUtil.getObjectProperties(
							(SoftwareComponent) levrootInstance
									.getRepositoryEntity(), publicProperties,
							privateProperties);

					String hostName = publicProperties
							.get(LEVDIRROOT_OS_HOST);

					// A repeat is found either by exact match in the set or by
					// BackupServiceUtils.isHostsEqual against the list, so hosts that isHostsEqual
					// treats as equal also count as repeats.
					if (hostNames.contains(hostName)
							|| isHostFound(lstHosts, hostName)) {
						logger
								.debug("More than one tiers are present on the host machine: "
										+ hostName);
						return true;
					} else {
						hostNames.add(hostName);
						lstHosts.add(hostName);
					}
				}
				logger
						.debug("Each tier in the deployment is on distinct host machine.");
			}
		} catch (BackupServiceException e) {
			// The method's own exceptions pass through unchanged; anything else is wrapped.
			throw e;
		} catch (Exception e) {
			throw new BackupServiceException(e);
		}
		return result;
	}

	/**
	 * Checks if the host name (in String) is present in the String list.
	 * 
	 * @param lstHosts
	 * @param hostName
	 * @return
	 */
	private boolean isHostFound(List<String> lstHosts, String hostName) {
		// Linear scan with isHostsEqual; a null list gives false.
		boolean hostFound = false;
		if (lstHosts != null) {
			Iterator<String> iterHost = lstHosts.iterator();
			while (iterHost.hasNext()) {
				String dbHost = iterHost.next().toString();
				if (BackupServiceUtils.isHostsEqual(dbHost, hostName)) {
					logger.debug("Host found: " + hostName);
					return true;
				}
			}
		}
		return hostFound;
	}

	@Override
	public List<String> getHostsInDeployment() throws BackupServiceException {
		// Collects each levdirroot component's host into a HashSet, so equal strings collapse and
		// the returned order is not fixed. Fails if any component lacks a host or configuration
		// directory.
		Set<String> hosts = null;
		logger.debug("Retrieving host information from metadata...");
		FileInputStream fis = null;
		try {
			logger.debug("Searching for 'levdirroot' software component(s)...");
			List lstLevDirRoot = getSoftwareComponents(LEVDIRROOT_CLASSIDENTIFIER);
			if (lstLevDirRoot != null) {
				hosts = new HashSet<String>();
				boolean isPrimaryNodealredySet = false;
				int i = 0;
				while (i < lstLevDirRoot.size()) {
					String hostName = null;
					SoftwareComponentInterface levrootInstance = (SoftwareComponentInterface) lstLevDirRoot
							.get(i);
					String tierNickName = "tier" + ++i;
					Map<String, String> publicProperties = new HashMap<String, String>();
					Map<String, String> privateProperties = new HashMap<String, String>();
					logger.debug("Fetching properties for :"
							+ levrootInstance.getName());
					ConfigurablePropertiesUtil.getObjectProperties(
							(SoftwareComponent) levrootInstance
									.getRepositoryEntity(), publicProperties,
							privateProperties);
					hostName = publicProperties.get(LEVDIRROOT_OS_HOST);
					String configDir = publicProperties
							.get(LEVDIRROOT_CONFIG_LEV_DIR);
					if (BackupServiceUtils.isEmpty(hostName)
							|| BackupServiceUtils.isEmpty(configDir)) {
						throw new BackupServiceException(
								"Either host or configuration directory information is not found in levdirroot metadata.");
					}
					hosts.add(hostName);
				}
			}
		} catch (BackupServiceException e) {
			throw e;
		} catch (RemoteException e) {
			throw new BackupServiceException(e);
		} catch (MdException e) {
			throw new BackupServiceException(e);
		}
		return new ArrayList<String>(hosts);
	}

	@Override
	public String[] getEmailToList() throws BackupServiceException {
		// Splits the stored comma-separated value. An empty value gives null rather than an empty
		// array, which isNotificationsEnabled relies on. Entries are not trimmed.
		String userEmails = getConfigurationProperties().get(
				BACKUP_COMPONENT_ADMIN_USER_EMAIL);
		String[] userEmailId = null;
		if (!userEmails.isEmpty()) {
			userEmailId = userEmails.split("\\,");
		}
		return userEmailId;
	}

	@Override
	public void setEmailToList(String[] emailToList)
			throws BackupServiceException {
		// Joins the addresses with commas in array order, so a@x and b@y become a@x,b@y. An empty
		// array stores an empty value, which getEmailToList reads back as null.
		StringBuilder builder = new StringBuilder();
		String seperator = "";
		for (String email : emailToList) {
			if (email != null)
				builder.append(seperator);

			seperator = ",";
			builder.append(email);
		}

		String emailList = builder.toString();
		if (emailList != null) {
			updateConfigurationProperties(BACKUP_COMPONENT_ADMIN_USER_EMAIL,
					emailList);
		} else {
			logger.error("Receiver email address is invalid");
		}

	}

	/**
	 * True when getEmailToList returns an array, that is, when the stored address list is
	 * non-empty.
	 */
	public boolean isNotificationsEnabled() throws BackupServiceException {
		boolean result = false;
		String[] emailToList = getEmailToList();
		if (emailToList != null) {
			result = true;
		}
		return result;
	}

}
