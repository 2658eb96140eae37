/*
 * Keeps the operation history and the stored configuration as JavaBeans XML files under the
 * application home. Each change reads the whole file, alters the objects in memory and writes the
 * whole file back, and the synchronized methods hold this object's lock across that read and
 * write. Every read passes the file through checkContent before XMLDecoder builds objects from it.
 * The configuration file holds the configuration and then the schedule lines, and each setter
 * keeps the one it leaves unchanged.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.RecoveryDetails;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * The history (BackupHistory.xml) and the stored configuration (BackupConfiguration.xml) in the
 * application home; the session manager exchanges both files with the backup server's drop zone.
 * Both are JavaBeans XML: the history is the list of operations in the order they started, the
 * configuration file holds the configuration and the schedules.
 */
@Repository("XMLOperationDAO")
public class XMLOperationDAOImpl implements XMLOperationDAO {

	private static final String HISTORY_FILE = "BackupHistory.xml";
	private static final String CONFIG_FILE = "BackupConfiguration.xml";
	private static final String CLIENT_PACKAGE = "com.ralnoro.svcs.backup.client.";
	/**
	 * Together with the lists below, these are the only tag names, attribute names, method values
	 * and extra classes that checkContent lets through.
	 */
	private static final List<String> ELEMENTS = Arrays.asList("java", "object", "void", "array", "class", "null",
			"string", "char", "byte", "short", "int", "long", "float", "double", "boolean");
	private static final List<String> ATTRIBUTES = Arrays.asList("version", "class", "method", "property", "field",
			"index", "id", "idref", "length");
	private static final List<String> METHODS = Arrays.asList("add", "put", "set", "valueOf");
	private static final List<String> CLASSES = Arrays.asList("java.beans.XMLDecoder", "java.lang.Enum",
			"java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.util.ArrayList",
			"java.util.HashMap", "java.util.Date");

	@Autowired
	@Qualifier("DeploymentBackupConfiguration")
	private DeploymentBackupConfiguration configuration;

	/** Adds the operation, or replaces the entry of the same kind and name. */
	public synchronized void addOperationToHistory(OperationDetails details) throws BackupServiceException {
		// The history is read afresh on each call, so the update works on the file's current
		// content.
		List<OperationDetails> history = getHistory();
		for (int i = 0; i < history.size(); i++) {
			OperationDetails entry = history.get(i);
			// Class and name must both match, so a backup and a recovery with one name are
			// separate entries and a null-named entry is never replaced; a replacement keeps the
			// old position.
			if (entry.getClass() == details.getClass() && entry.getName() != null && entry.getName().equals(details.getName())) {
				history.set(i, details);
				write(HISTORY_FILE, history);
				return;
			}
		}
		history.add(details);
		write(HISTORY_FILE, history);
	}

	@SuppressWarnings("unchecked")
	public synchronized List<OperationDetails> getHistory() throws BackupServiceException {
		List<Object> content = read(HISTORY_FILE);
		// The file's one object is the list; an empty or absent file gives a new empty list, not
		// null.
		return content.isEmpty() ? new ArrayList<OperationDetails>() : (List<OperationDetails>) content.get(0);
	}

	public BackupDetails getMostRecentBackup() throws BackupServiceException {
		return (BackupDetails) getMostRecent(BackupDetails.class);
	}

	public RecoveryDetails getMostRecentRecovery() throws BackupServiceException {
		return (RecoveryDetails) getMostRecent(RecoveryDetails.class);
	}

	public synchronized BackupConfiguration getConfig() throws BackupServiceException {
		List<Object> content = read(CONFIG_FILE);
		return content.isEmpty() ? null : (BackupConfiguration) content.get(0);
	}

	public synchronized void setConfig(BackupConfiguration config) throws BackupServiceException {
		List<Object> content = read(CONFIG_FILE);
		// Keeps the stored schedules, the second object, or writes an empty list when there are
		// none.
		write(CONFIG_FILE, config, content.size() > 1 ? content.get(1) : new ArrayList<String>());
	}

	public BackupDetails getBackupByName(String backupName) throws BackupServiceException {
		return (BackupDetails) getByName(BackupDetails.class, backupName);
	}

	public RecoveryDetails getRecoveryByName(String recoveryName) throws BackupServiceException {
		return (RecoveryDetails) getByName(RecoveryDetails.class, recoveryName);
	}

	/**
	 * The operation whose name (identifier "Name") or slug (any other identifier) is objectName;
	 * sourceId "backup..." or "recover..." / "restore..." narrows it to backups or recoveries.
	 */
	public OperationDetails getDetails(String objectName, String sourceId, String identifier) throws BackupServiceException {
		String type = sourceId == null ? "" : sourceId.toLowerCase();
		for (OperationDetails entry : getHistory()) {
			// Identifier is compared ignoring case; any other value, null included, selects the
			// slug.
			String key = "Name".equalsIgnoreCase(identifier) ? entry.getName() : entry.getSlug();
			// A null sourceId becomes empty and narrows nothing; "Restore_1" lowers to "restore_1"
			// and keeps only RecoveryDetails entries.
			boolean typeMatches = type.startsWith("backup") ? entry instanceof BackupDetails
					: (type.startsWith("recover") || type.startsWith("restore")) ? entry instanceof RecoveryDetails : true;
			// The first match in history order wins; a null objectName matches nothing.
			if (typeMatches && objectName != null && objectName.equals(key)) {
				return entry;
			}
		}
		return null;
	}

	/** The schedules are kept beside the configuration as "DAY HH:MM" lines. */
	public synchronized void setSchedule(List<BackupSchedule> scheduledBackups) throws BackupServiceException {
		List<String> schedules = new ArrayList<String>();
		for (BackupSchedule schedule : scheduledBackups) {
			// Hour 7 and minute 5 give "07:05", after the day and a space.
			schedules.add(schedule.getDayOfweek() + " " + String.format("%02d:%02d", schedule.getHour(), schedule.getMinute()));
		}
		List<Object> content = read(CONFIG_FILE);
		// Keeps the stored configuration as the first object; with no file yet, null is written
		// there.
		write(CONFIG_FILE, content.isEmpty() ? null : content.get(0), schedules);
	}

	/** Operations left INPROGRESS by a stopped service are marked FAIL. */
	public synchronized void clearInprogressNodes() throws BackupServiceException {
		List<OperationDetails> history = getHistory();
		for (OperationDetails entry : history) {
			if (entry.getStatus() == OperationDetails.OperationStatus.INPROGRESS) {
				entry.setStatus(OperationDetails.OperationStatus.FAIL);
			}
		}
		write(HISTORY_FILE, history);
	}

	private OperationDetails getMostRecent(Class<? extends OperationDetails> kind) throws BackupServiceException {
		OperationDetails mostRecent = null;
		for (OperationDetails entry : getHistory()) {
			// Using "not before" lets an equal start time win, so of two entries started at the
			// same moment the later one in the list is returned.
			if (kind.isInstance(entry) && (mostRecent == null || !entry.getStartTime().before(mostRecent.getStartTime()))) {
				mostRecent = entry;
			}
		}
		return mostRecent;
	}

	private OperationDetails getByName(Class<? extends OperationDetails> kind, String name) throws BackupServiceException {
		for (OperationDetails entry : getHistory()) {
			if (kind.isInstance(entry) && name != null && name.equals(entry.getName())) {
				return entry;
			}
		}
		return null;
	}

	private List<Object> read(String fileName) throws BackupServiceException {
		List<Object> content = new ArrayList<Object>();
		File file = new File(configuration.getAppHomePath(), fileName);
		// File.length is 0 for a missing file too, so a missing file and an empty one both read as
		// no content.
		if (file.length() == 0) {
			return content;
		}
		try {
			// A failed check throws IOException, which ends as BackupServiceException before any
			// object is decoded.
			checkContent(file);
			XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null,
					getClass().getClassLoader());
			try {
				// readObject throws ArrayIndexOutOfBoundsException once no objects are left, which
				// ends the loop; objects keep their written order.
				while (true) {
					content.add(decoder.readObject());
				}
			} catch (ArrayIndexOutOfBoundsException end) {
				// no more objects
			} finally {
				decoder.close();
			}
		} catch (IOException e) {
			throw new BackupServiceException(e);
		}
		return content;
	}

	private void checkContent(File file) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature, a DOCTYPE declaration makes the parse fail, and the failure is
			// reported as IOException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = factory.newDocumentBuilder().parse(file).getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				NamedNodeMap attributes = element.getAttributes();
				// An element passes only if its tag is listed, a class element's trimmed text and
				// any class attribute name an allowed class, any method attribute is listed, and
				// no property attribute is "class".
				boolean allowed = ELEMENTS.contains(element.getTagName())
						&& (!"class".equals(element.getTagName()) || isAllowedClass(element.getTextContent().trim()))
						&& (!element.hasAttribute("class") || isAllowedClass(element.getAttribute("class")))
						&& (!element.hasAttribute("method") || METHODS.contains(element.getAttribute("method")))
						&& !"class".equals(element.getAttribute("property"));
				// Every attribute name must be listed as well; the loop stops at the first that is
				// not.
				for (int j = 0; allowed && j < attributes.getLength(); j++) {
					allowed = ATTRIBUTES.contains(attributes.item(j).getNodeName());
				}
				if (!allowed) {
					throw new IOException("Unexpected content in " + file.getName());
				}
			}
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	private static boolean isAllowedClass(String name) {
		// Passes a name that starts with the client package prefix or equals one of CLASSES.
		return name.startsWith(CLIENT_PACKAGE) || CLASSES.contains(name);
	}

	private void write(String fileName, Object... objects) throws BackupServiceException {
		File file = new File(configuration.getAppHomePath(), fileName);
		try {
			// Opening the stream truncates the file, so the given objects replace all it held;
			// they are written in argument order, which is the order read returns them in.
			XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				for (Object object : objects) {
					encoder.writeObject(object);
				}
			} finally {
				encoder.close();
			}
		} catch (IOException e) {
			throw new BackupServiceException(e);
		}
	}
}
