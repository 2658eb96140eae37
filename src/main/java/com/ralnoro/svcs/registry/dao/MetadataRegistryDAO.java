/*
 * Keeps an in-memory registry of services defined as deployed components under a named tree in a
 * metadata repository, and writes registrations and removals back to that repository. init (also
 * run by reload) clears every lookup map, reads the tree's members, turns each into a
 * RegisteredService through getServiceData and convertToService, and files it both by service type
 * and by interface class. The getters read only those maps, so results reflect the last load plus
 * any later register or unregister calls. register creates the repository objects and then updates
 * the maps directly; unregister deletes them and removes the map entries.
 */
package com.ralnoro.svcs.registry.dao;

import com.ralnoro.framework.annotation.ReadOperation;
import com.ralnoro.framework.annotation.WriteOperation;
import com.ralnoro.framework.annotation.services.PostConstruct;
import com.ralnoro.framework.services.metadata.BaseAssociationFilter;
import com.ralnoro.framework.services.metadata.BrowseMetadataUtil;
import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.ServerInterface;
import com.ralnoro.services.information.metadata.TCPIPConnectionInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceType;
import com.ralnoro.util.SimpleTemplate;
import com.ralnoro.util.UsageVersion;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; all service lookups are served from six maps that init fills and
 * register and unregister change.
 */
@Repository("metadata")
public class MetadataRegistryDAO implements RegistryDAOInterface {

	private final static Logger logger = Logger.getLogger(MetadataRegistryDAO.class);
	
	/**
	 * Every component that register creates is stamped with this public type and usage version,
	 * whatever the service's own type is.
	 */
	private static final String GENERATED_SOAP_SERVICE_PUBLICTYPE = "Service.SoapGenerated";
	private static final String GENERATED_SOAP_SERVICE_USAGEVERSION = "1000000";

	/**
	 * register places each new component in this folder under this root folder, creating the
	 * subfolder when it is absent.
	 */
	private static final String PUBLIC_FOLDER_SYSTEM = "System";
	private static final String PUBLIC_FOLDER_SERVICES = "Services";

	/**
	 * Name of the tree whose members are the registered services; used both in the load search and
	 * to find the tree that register adds to.
	 */
	private static final String TREE_NAME = "Registered SAS Services";
	// Translation maps from service name to service data. i.e.
	// RegisteredService
	private Map<String, RegisteredService> javaServices = new HashMap<String, RegisteredService>();
	private Map<String, RegisteredService> soapServices = new HashMap<String, RegisteredService>();
	private Map<String, RegisteredService> restServices = new HashMap<String, RegisteredService>();
	private Map<String, RegisteredService> xmlServices = new HashMap<String, RegisteredService>();
	private Map<String, RegisteredService> jsonServices = new HashMap<String, RegisteredService>();
	/**
	 * Keyed by interface class name rather than service name, and holds every loaded service of
	 * any type; getAll and getServices read from here, so two services sharing one interface class
	 * appear only once, as the last one stored.
	 */
	private Map<String, RegisteredService> byInterface = new HashMap<String, RegisteredService>();

	/**
	 * Injected by Spring; all repository reads, searches and new metadata objects go through it.
	 */
	private InformationServiceInterface infoService;
	/**
	 * Identity used for the load search and for persistProperty; register and unregister instead
	 * use the local user from userSessionFactory.
	 */
	private UserContextInterface user;
	private UserSessionFactory userSessionFactory;

	/**
	 * Property keys read from repository objects; IsSoap is read from the owning software
	 * component, the others from the deployed component.
	 */
	private static final String IS_SOAP = "IsSoap";
	private static final String IS_SECURED = "IsSecured";
	private static final String IS_GENERATED = "IsGenerated";
	private static final String SERVICE_TYPE = "ServiceType";
	private static final String PATH = "Path";
	private static final String OBJECT_TYPE = "ObjectType";
	private static final String APP_CONFIG_SET_NAME = "Application Configuration";
	/**
	 * Selects the tree by its exact name; readServicesMetadata uses only the first result.
	 */
	private static final String SERVICE_REGISTRY_SEARCH = "<XMLSelect search=\"Tree[@Name='" + TREE_NAME + "']\" />";

	/**
	 * Default Path values for known REST services, applied only when a service has no Path
	 * property of its own.
	 */
	private static final Map<String, String> REST_PATHS;
	/**
	 * Default ObjectType property values for two REST services, added by addObjectTypes when the
	 * property is missing.
	 */
	private static final Map<String, Integer> OBJECT_TYPES ;
	/**
	 * Boolean.getBoolean is true only when this JVM system property is set to "true" (any case);
	 * when false, persistProperty does nothing and the defaults from the two maps above stay in
	 * memory only.
	 */
	private static final boolean PERSIST_REST_FIXES = Boolean.getBoolean("sas.svcs.registry.properties.persist");
	
	static {
		Map<String, String> pathMap = new HashMap<String, String>(15);
		pathMap.put("AuthenticationService REST", "/sessions");
		pathMap.put("ServiceRegistry REST", "/services");
		pathMap.put("CommentService REST", "/content/{object-type-id}/{object-id}/comments");
		pathMap.put("AttachmentService REST", "/content/{object-type-id}/{object-id}/attachments");
		pathMap.put("NotificationService REST", "/users/{user-id}/notifications");
		pathMap.put("ObjectTypeIdentifierService REST", "/types/objects");
		pathMap.put("NotificationTypeService REST", "/types/notifications");
		pathMap.put("ConfigurationService REST", "/applications");
		pathMap.put("AlertRegistrationService REST", "/users/{user-id}/alerts");
		pathMap.put("ContentAlertRegistrationService REST", "/content/{object-type-id}/{object-id}/alerts");
		pathMap.put("CommentSummaryService REST", "/content/comments");
		pathMap.put("ContentCommentSummaryService REST", "/content/{object-type-id}/comments");
		pathMap.put("NavigationService REST", "/navigation/{object-type-id}/{object-id}");
		pathMap.put("TableService REST", "/content/32/{object-id}");
		pathMap.put("LibraryService REST", "/content/31/{object-id}");
		pathMap.put("RelationshipContentService REST", "/relsvc");
		// Both tables are wrapped as unmodifiable so the shared static defaults cannot change
		// after class loading.
		REST_PATHS = Collections.unmodifiableMap(pathMap);

		Map<String, Integer> typeMap = new HashMap<String, Integer>(2);
		typeMap.put("TableService REST", 32);
		typeMap.put("LibraryService REST", 31);
		OBJECT_TYPES = Collections.unmodifiableMap(typeMap);
	}

	/**
	 * Response template for the load search: it limits which attributes and associations are
	 * returned, e.g. only source connections named "Connection URI" or "External URI" and only the
	 * "Application Configuration" property set, which getServiceData and addServiceProperties then
	 * read.
	 */
	private static final String SERVICE_REGISTRY_TEMPLATE = "<Templates>"
			+ "<Tree Id=\"\" Name=\"\"><Members/></Tree>"
			+ "<DeployedComponent Id=\"\" Name=\"\" ClassIdentifier=\"\" SoftwareVersion=\"\"><DescriptiveComponent/><SourceConnections search=\"@Name='Connection URI' or @Name='External URI'\"/><Properties /><PropertySets search=\"@Name='Application Configuration'\"/><Keywords/><ImplementedObjects/></DeployedComponent>"
			+ "<SoftwareComponent Name=\"\"><DeployedComponents search=\"@Name='Registered SAS Solution' or @Name='Registered SAS Application'\"/><Properties/></SoftwareComponent>"
			+ "<TCPIPConnection Name=\"\" CommunicationProtocol=\"\" HostName=\"\" Port=\"\" Service=\"\"/>"
			+ "<Property Name=\"\" PropertyName=\"\" DefaultValue=\"\"/>"
			+ "<PropertySet><SetProperties/></PropertySet>"
			+ "<ClassifierMap Name=\"\"/>"
			+ "</Templates>";

	@Autowired
	public void setInformationService(InformationServiceInterface informationService) {
		this.infoService = informationService;
	}

	@Autowired
	public void setUser(@Qualifier("metadataUser") UserContextInterface metadataUser) {
		this.user = metadataUser;
	}

	@Autowired
	public void setUserSessionFactory(UserSessionFactory userSessionFactory) {
		this.userSessionFactory = userSessionFactory;
	}

	/**
	 * Empties all six maps, so a load replaces the registry instead of merging into it.
	 */
	private void clearMaps() {
		javaServices.clear();
		soapServices.clear();
		restServices.clear();
		xmlServices.clear();
		jsonServices.clear();
		byInterface.clear();
	}

	/**
	 * Re-read the service definitions from the metadata server.
	 * 
	 * @see com.ralnoro.svcs.registry.dao.RegistryDAOInterface#reload()
	 */
	@Override
	@WriteOperation
	public void reload() {
		if (logger.isDebugEnabled()) {
			logger.debug("Reloading service registry services");
		}
		// Delegates to init, so a reload also clears the maps before reading.
		init();
	}

	/**
	 * Convert the data for a registered service from metadata into a
	 * RegisteredService.
	 * 
	 * @param data
	 *            The service data loaded from metadata.
	 * @return A {@link RegisteredService} object.
	 * @throws RemoteException
	 * @throws ServiceException
	 */
	private RegisteredService convertToService(ServiceData data) throws RemoteException, ServiceException {
		RegisteredService rs;

		// Runs before the path defaults to the name below, since addRestPaths fills the path only
		// while it is still null; reversing the order would lose the table defaults.
		if (ServiceType.REST.equals(data.type)) {
			addRestPaths(data);
		}
		
		if (null == data.path) {
			data.path = data.name;
		}
		final String url;
		// A connection inherited from the application points at the application, so the type path
		// and the service path are appended; a service's own connection is taken as the full
		// address.
		if (data.inheritedConnection) {
			url = buildUrl(data.connection, data.path, data.type);
		} else {
			url = buildUrl(data.connection);
		}
		// Keywords, properties and dependents are not set here; init adds them from the same
		// metadata object afterwards.
		rs = new RegisteredService(data.name, url, data.serviceInterface, data.type, data.secured, data.generated,
				data.majorVersion, data.minorVersion, data.microVersion, data.applicationName);
		rs.setId(data.id);

		return rs;
	}
	
	/**
	 * Reads one deployed component into a ServiceData, with defaults for each missing property;
	 * throws IllegalStateException when the owning component is absent, which init logs before
	 * moving on to the next member.
	 */
	private ServiceData getServiceData(BrowseMetadataInterface bmi) {
		ServiceData data = new ServiceData();
		data.id = bmi.getReposId();
		data.name = bmi.getName();
		data.serviceInterface = getString(bmi, "ClassIdentifier");

		// Head up to the software component to find the application name and the registered application.
		List<BrowseMetadataInterface> descriptiveComponents = (List<BrowseMetadataInterface>) bmi.get("DescriptiveComponent");
		if (null == descriptiveComponents || descriptiveComponents.isEmpty()) {
			String msg = "Unable to determine the DescriptiveComponent for the DeployedComponent '" + bmi.getName() + "("
					+ bmi.getReposId() + ")'. Please correct the metadata registration.";
			logger.error(msg);
			throw new IllegalStateException(msg);
		}

		// The first DescriptiveComponent is taken as the owning software component; its name
		// becomes the service's application name.
		final BrowseMetadataInterface softwareComponent = descriptiveComponents.get(0);
		data.applicationName = softwareComponent.getName();
		final BrowseMetadataInterface application = BrowseMetadataUtil.getBrowseMetadataObjectByName(softwareComponent, "DeployedComponents",
				"Registered SAS Application");
		// Connection lookup order: the service's own "Connection URI", then the application's
		// "External URI", then the application's "Connection URI"; both fallbacks mark the
		// connection as inherited.
		BrowseMetadataInterface connection = BrowseMetadataUtil.getBrowseMetadataObjectByName(bmi, "SourceConnections", "Connection URI");
		data.inheritedConnection = false;
		if (null == connection) {
			connection = BrowseMetadataUtil.getBrowseMetadataObjectByName(application, "SourceConnections", "External URI");
			if (null == connection) {
				connection = BrowseMetadataUtil.getBrowseMetadataObjectByName(application, "SourceConnections", "Connection URI");
			}
			data.inheritedConnection = true;
		}

		// The IsSoap property is kept on the SoftwareComponent, look for it there.
		Boolean soap = BrowseMetadataUtil.getBooleanProperty(softwareComponent, IS_SOAP);
		if (null == soap) {
			soap = false;
		}
		data.path = BrowseMetadataUtil.getStringProperty(bmi, PATH);
		String type = BrowseMetadataUtil.getStringProperty(bmi, SERVICE_TYPE);
		ServiceType serviceType = ServiceType.JAVA;
		// The ServiceType property is compared case-insensitively with each enum constant's text,
		// and IsSoap true forces SOAP whatever that text is. Example: ServiceType "rest" with no
		// IsSoap gives REST; ServiceType "REST" with IsSoap true gives SOAP; a missing or unknown
		// value gives JAVA.
		if (ServiceType.SOAP.toString().equalsIgnoreCase(type) || soap) {
			serviceType = ServiceType.SOAP;
			soap = true;
		} else if (ServiceType.REST.toString().equalsIgnoreCase(type)) {
			serviceType = ServiceType.REST;
		} else if (ServiceType.XML.toString().equalsIgnoreCase(type)) {
			serviceType = ServiceType.XML;
		} else if (ServiceType.JSON.toString().equalsIgnoreCase(type)) {
			serviceType = ServiceType.JSON;
		}
		data.type = serviceType;

		// Services are secured unless IsSecured is explicitly present and false.
		Boolean secured = BrowseMetadataUtil.getBooleanProperty(bmi, IS_SECURED);
		if (null == secured) {
			secured = true;
		}
		data.secured = secured;

		Boolean generated = BrowseMetadataUtil.getBooleanProperty(bmi, IS_GENERATED);
		if (null == generated) {
			generated = false;
		}
		data.generated = generated;

		data.connection = connection;

		// Version numbers come from the SoftwareVersion attribute; on a parse failure they stay at
		// ServiceData's 0.0.0.
		final String softwareVersion = BrowseMetadataUtil.getAttribute(bmi, "SoftwareVersion");
		try {
			UsageVersion usageVersion = UsageVersion.parseVersion(softwareVersion);
			data.majorVersion = usageVersion.getMajorVersion();
			data.minorVersion = usageVersion.getMinorVersion();
			data.microVersion = usageVersion.getMicroVersion();
		} catch (ParseException e) {
			// An unparsable version leaves the default version numbers.
		}
		return data;
	}

	/**
	 * Copies the name of each associated keyword object onto the service; a missing association
	 * adds none.
	 */
	private void addServiceKeywords(BrowseMetadataInterface bmi, RegisteredService rs) {
		// Add keywords
		List<BrowseMetadataInterface> keywords = (List<BrowseMetadataInterface>) bmi.get("Keywords");
		if (null != keywords) {
			for (BrowseMetadataInterface keyword : keywords) {
				rs.addKeyword(keyword.getName());
			}
		}
	}
	
	/**
	 * Adds the component's own properties first, then those of its "Application Configuration"
	 * set, so a key present in both receives both addProperty calls, with the set's value last. A
	 * property's key is its PropertyName, or its Name when PropertyName is null.
	 */
	private void addServiceProperties(BrowseMetadataInterface bmi, RegisteredService rs) {
		// Add properties.
		List<BrowseMetadataInterface> properties = BrowseMetadataUtil.getAssociation(bmi, "Properties");
		if (null != properties) {
			for (BrowseMetadataInterface property : properties) {
				String name = BrowseMetadataUtil.getAttribute(property, "PropertyName");
				if (null == name) {
					name = property.getName();
				}
				String value = BrowseMetadataUtil.getAttribute(property, "DefaultValue");
				rs.addProperty(name, value);
			}
		}
		// Add application configuration properties.
		final BrowseMetadataInterface appConfigSet = BrowseMetadataUtil.getBrowseMetadataObjectByName(bmi, "PropertySets",
				APP_CONFIG_SET_NAME);
		if (null != appConfigSet) {
			properties = BrowseMetadataUtil.getAssociation(appConfigSet, "SetProperties");
			if (null != properties) {
				for (BrowseMetadataInterface property : properties) {
					String name = BrowseMetadataUtil.getAttribute(property, "PropertyName");
					if (null == name) {
						name = property.getName();
					}
					String value = BrowseMetadataUtil.getAttribute(property, "DefaultValue");
					rs.addProperty(name, value);
				}
			}
		}
	}

	/**
	 * Adds the service dependency information.
	 * 
	 * @param bmi
	 * @param rs
	 */
	private void addServiceDependencies(BrowseMetadataInterface bmi, RegisteredService rs) {
		// Records the entity key of each implemented object as a dependent of the service.
		List<BrowseMetadataInterface> dependents = (List<BrowseMetadataInterface>) bmi.get("ImplementedObjects");
		if (null != dependents) {
			for (BrowseMetadataInterface dependent : dependents) {
				rs.addDependent(dependent.getISEntityKey());
			}
		}
	}
	
	/**
	 * Writes a property back onto the stored deployed component, only when the persist flag is on.
	 * The object is fetched by the id plus "/DeployedComponent", e.g. id "X" becomes
	 * "X/DeployedComponent"; the update call saves the new property. A fetched object that is not
	 * a ServerInterface is only logged.
	 */
	private void persistProperty(String id, String propertyName, String value) throws ServiceException, RemoteException {
		if (!PERSIST_REST_FIXES) {
			return;
		}
		String objectId = id + "/" + "DeployedComponent";
		final MetadataInterface mi = user.getAuthServer().fetch(objectId, true);
		final PropertyInterface property;
		if (mi instanceof ServerInterface) {
			final ServerInterface omrService = (ServerInterface)mi;
			property = (PropertyInterface) infoService.newMetadata(null, propertyName, omrService.getRepository(), "Property");
			property.setValue(value);
			property.setKey(propertyName);
			omrService.addProperty(property);
			omrService.update();
		} else {
			logger.error("Tried to fetch service with id '" + id + "' but it was not a ServerInterface");
		}
	}
	
	/**
	 * Example: "ServiceRegistry REST" with no Path property gets "/services", which
	 * persistProperty may also store; a service with its own Path, or a name missing from the
	 * table, is left unchanged.
	 */
	private void addRestPaths(ServiceData service) throws RemoteException, ServiceException {
		final String path = REST_PATHS.get(service.name);
		if (null == service.path && null != path) {
			service.path = path;
			persistProperty(service.id, PATH, path);
		}
	}
	
	/**
	 * Adds ObjectType only when the service has none, e.g. "TableService REST" gets "32";
	 * persistProperty may then store it.
	 */
	private void addObjectTypes(RegisteredService service, String id) throws RemoteException, ServiceException {
		final Integer objectType = OBJECT_TYPES.get(service.getName());
		if (null == service.getProperty(OBJECT_TYPE) && null != objectType) {
			String value = Integer.toString(objectType);
			service.addProperty(OBJECT_TYPE, value);
			persistProperty(id, OBJECT_TYPE, value);
		}
	}
	
	@WriteOperation
	@PostConstruct
	public synchronized void init() {
		clearMaps();

		try {
			final List<BrowseMetadataInterface> members = readServicesMetadata();

			for (BrowseMetadataInterface deployedComp : members) {
				try {
				final ServiceData serviceMetadata = getServiceData(deployedComp);
				RegisteredService rs = convertToService(serviceMetadata);
				addServiceKeywords(deployedComp, rs);
				addServiceProperties(deployedComp, rs);
				addServiceDependencies(deployedComp, rs);
				if (null != rs) {
					if (rs.getServiceType() == ServiceType.SOAP) {
						soapServices.put(rs.getName(), rs);
					} else if (rs.getServiceType() == ServiceType.REST) {
						// ObjectType defaults are added only for REST services and before the
						// service is stored.
						addObjectTypes(rs, serviceMetadata.id);
						restServices.put(rs.getName(), rs);
					} else if (rs.getServiceType() == ServiceType.XML) {
						xmlServices.put(rs.getName(), rs);
					} else if (rs.getServiceType() == ServiceType.JSON) {
						jsonServices.put(rs.getName(), rs);
					} else {
						javaServices.put(rs.getName(), rs);
					}
					// Every service is also indexed by interface class, whatever its type, so
					// getServiceByInterface finds SOAP, REST and other services alike.
					byInterface.put(rs.getServiceInterface(), rs);
				}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Read the Services MDR Tree which holds all of the service definitions.
	 * 
	 * @return A list of deployed components representing the services, or
	 *         <code>null</code> if the tree was not found.
	 */
	private List<BrowseMetadataInterface> readServicesMetadata() {
		// Runs the tree search as the injected metadata user with the response template; errors
		// are logged and null is returned.
		List<BrowseMetadataInterface> members = null;
		BaseAssociationFilter filter = new BaseAssociationFilter();
		filter.setXMLSelect(SERVICE_REGISTRY_SEARCH);
		filter.setOMRTemplate(SERVICE_REGISTRY_TEMPLATE);
		filter.setOMRFlags(512);
		try {
			List<BrowseMetadataInterface> results = infoService.browseSearchProtocols(user, protocols, filter);
			if (results.isEmpty()) {
				// No services tree: members stays null.
			} else {
				// Only the first matching tree is used; its members are the deployed components to
				// load.
				BrowseMetadataInterface tree = results.get(0);
				members = tree.getMembers();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return members;
	}

	@Override
	@ReadOperation
	public List<RegisteredService> getAll() {
		// Returns a new list, so callers may change it without touching the registry.
		List<RegisteredService> all = new ArrayList<RegisteredService>();
		all.addAll(byInterface.values());
		return all;
	}

	@Override
	@ReadOperation
	public List<RegisteredService> getSoapServices() {
		List<RegisteredService> results = new ArrayList<RegisteredService>();
		results.addAll(soapServices.values());
		return results;
	}

	@Override
	@ReadOperation
	public List<RegisteredService> getServices(String keyword) {
		// Matches on a single keyword through hasKeyword and walks the interface map, so each
		// interface class contributes at most one service.
		List<RegisteredService> results = new ArrayList<RegisteredService>();
		for (RegisteredService service : byInterface.values()) {
			if (service.hasKeyword(keyword)) {
				results.add(service);
			}
		}
		return results;
	}

	@Override
	@ReadOperation
	public RegisteredService getService(ServiceParameters sp) {
		// Chooses a service, then filters it by version and keywords; any filter that fails gives
		// null rather than trying another candidate.
		RegisteredService service = null;
		String name = sp.getName();
		// A null or empty name switches to lookup by interface class; with neither a name nor an
		// interface, the result is null.
		if (null == name || name.length() == 0) {
			String interfaceClassName = sp.getInterface();
			if (null != interfaceClassName) {
				service = byInterface.get(interfaceClassName);
			}
		} else {
			// The requested type selects the map; any other type, including null, falls through to
			// the Java map.
			if (sp.getServiceType() == ServiceType.SOAP) {
				service = soapServices.get(name);
			} else if (sp.getServiceType() == ServiceType.REST) {
				service = restServices.get(name);
			} else if (sp.getServiceType() == ServiceType.XML) {
				service = xmlServices.get(name);
			} else if (sp.getServiceType() == ServiceType.JSON) {
				service = jsonServices.get(name);
			} else {
				service = javaServices.get(name);
			}
		}
		// A version check runs only when a major version above zero is requested, and only for
		// EXACT or AT_LEAST precision; any other precision skips it.
		if (service != null && hasVersion(sp)) {
			ServiceParameters.VersionPrecision precision = sp.getVersionPrecision();
			if (precision == ServiceParameters.VersionPrecision.EXACT) {
				service = getExactServiceVersion(service, sp);
			} else if (precision == ServiceParameters.VersionPrecision.AT_LEAST) {
				service = getAtLeastServiceVersion(service, sp);
			}
		}
		if (service != null) {
			service = matchKeywords(service, sp);
		}

		return service;
	}

	@ReadOperation
	public RegisteredService getServiceByInterface(String name) {
		return byInterface.get(name);
	}

	/**
	 * Major version 0 or below means no version was requested.
	 */
	private boolean hasVersion(ServiceParameters sp) {
		if (sp.getMajorVersion() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Major must be equal; a negative minor or micro in the request matches any value. Example:
	 * request 2.-1.-1 matches 2.0.5 and 2.7.1 but not 3.0.0; request 2.1.0 needs exactly 2.1.0.
	 */
	private RegisteredService getExactServiceVersion(RegisteredService service, ServiceParameters sp) {
		if (service.getMajorVersion() != sp.getMajorVersion()) {
			return null;
		}
		if (sp.getMinorVersion() >= 0 && service.getMinorVersion() != sp.getMinorVersion()) {
			return null;
		}
		if (sp.getMicroVersion() >= 0 && service.getMicroVersion() != sp.getMicroVersion()) {
			return null;
		}
		return service;
	}

	/**
	 * Compares major, then minor, then micro, deciding at the first difference. Example: request
	 * 2.1.0 accepts 2.3.0 (minor higher) and 3.0.0, but rejects 2.0.9 and 1.9.9.
	 */
	private RegisteredService getAtLeastServiceVersion(RegisteredService service, ServiceParameters sp) {
		if (service.getMajorVersion() < sp.getMajorVersion()) {
			return null;
		}
		if (service.getMajorVersion() > sp.getMajorVersion()) {
			return service;
		}
		if (service.getMinorVersion() < sp.getMinorVersion()) {
			return null;
		}
		if (service.getMinorVersion() > sp.getMinorVersion()) {
			return service;
		}
		if (service.getMicroVersion() < sp.getMicroVersion()) {
			return null;
		}
		return service;
	}

	/**
	 * Any one requested keyword is enough; a null or empty keyword list accepts the service.
	 */
	private RegisteredService matchKeywords(RegisteredService service, ServiceParameters sp) {
		final List<String> keywords = sp.getKeywords();
		if (null != keywords && !keywords.isEmpty()) {
			for (String keyword : keywords) {
				if (service.getKeywords().contains(keyword)) {
					return service;
				}
			}
			return null;
		}

		return service;
	}

	/**
	 * Casts the raw value, so the attribute must hold a String or a ClassCastException follows.
	 */
	private String getString(BrowseMetadataInterface bmi, String name) {
		return (String) bmi.get(name);
	}

	private String buildUrl(BrowseMetadataInterface connection, String name, ServiceType type) {
		StringBuffer url = new StringBuffer(buildUrl(connection));
		if(url.lastIndexOf("/") <(url.length()-1)) {
			url.append("/");
		}
		String path = type.toPath();
		url.append(path);
		if(!path.endsWith("/")&&!name.startsWith("/")) {
			url.append("/");
		}
		url.append(name);
		return url.toString();
	}

	private String buildUrl(BrowseMetadataInterface connection) {
		StringBuffer url = new StringBuffer();
		String protocol = getString(connection, "CommunicationProtocol");
		url.append(protocol).append("://");
		url.append(getHost(connection));

		String portStr = getPort(connection);
		int port;
		// An empty or missing port falls back to 443 for "https" and to 80 for any other protocol.
		if (null == portStr || "".equals(portStr)) {
			port = "https".equals(protocol) ? 443 : 80;
		} else {
			port = Integer.parseInt(portStr);
		}
		// Ports 80 and 443 are left out of the URL whatever the protocol, so "http" with port
		// "443" also has no port part.
		if (port != 80 && port != 443) {
			url.append(":").append(Integer.toString(port));
		}
		String context = getString(connection, "Service");
		// A leading slash is added when the context is empty or lacks one, so an empty context
		// gives a URL ending in "/".
		if (context.length() == 0 || context.charAt(0) != '/') {
			url.append("/");
		}
		url.append(context);
		return url.toString();
	}

	private String getPort(BrowseMetadataInterface connection) {
		// A JVM system property, when set, overrides the Port of every connection.
		String port = System.getProperty("sas.midtier.port");
		if (null == port) {
			port = getString(connection, "Port");
		}
		return port;
	}

	/**
	 * Likewise, a JVM system property, when set, overrides the HostName of every connection.
	 */
	private String getHost(BrowseMetadataInterface connection) {
		String host = System.getProperty("sas.midtier.host");
		if (null == host) {
			host = getString(connection, "HostName");
		}
		return host;
	}

	@Override
	@WriteOperation
	public void register(RegisteredService service) {
		String associatedComponentName = service.getApplicationName();

		try {
			final UserContextInterface curUser = userSessionFactory.getLocalUser();
			final List<MetadataInterface> components = infoService.searchProtocols(curUser, protocols, new Filter("Name",
					0, associatedComponentName));
			if (components.isEmpty()) {
				throw new IllegalStateException("Service registration requested for a non-existent application: "
						+ associatedComponentName);
			}

			final MetadataInterface component = components.get(0);

			// The application's IsSoap property forces the stored ServiceType property and the
			// in-memory type to SOAP.
			boolean componentIsSoap = false;
			final List<PropertyInterface> properties = component.getObjectProperties();
			for (PropertyInterface property : properties) {
				if (IS_SOAP.equals(property.getKey())) {
					componentIsSoap = Boolean.valueOf(property.getValue());
					break;
				}
			}

			// The first object named like the registry tree becomes the parent folder of the new
			// component.
			final List<FolderInterface> trees = infoService.searchProtocols(curUser, protocols, new Filter("Name",
					0, TREE_NAME));
			final FolderInterface tree = trees.get(0);

			// Build up the DeployedComponent

			final ServerInterface serviceComponent = (ServerInterface) infoService.newMetadataInFolder(tree,
					component.getRepository(), "DeployedComponent", service.getName());
			if (null != service.getUrl()) {
				TCPIPConnectionInterface tcpipConnection = (TCPIPConnectionInterface) infoService.newMetadata(null,
						"Connection URI", component.getRepository(), "TCPIPConnection");
				if (service.getUrl().length() > 0) {
					URL urlObj = new URL(service.getUrl());
					tcpipConnection.setHost(urlObj.getHost());
					// URL.getPort returns -1 when the URL has no explicit port, so the protocol's
					// default port is stored instead.
					tcpipConnection.setPort(urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort());
					tcpipConnection.setCommunicationProtocol(urlObj.getProtocol());
					tcpipConnection.setService(urlObj.getPath());
				} else {
					tcpipConnection.setHost("");
					tcpipConnection.setPort(0);
					tcpipConnection.setCommunicationProtocol("");
					tcpipConnection.setService("");
				}
				serviceComponent.addSourceConnection(tcpipConnection);
			}

			DeployedComponent deployedComponent = (DeployedComponent) serviceComponent.getRepositoryEntity();

			// Linking the application as descriptive component is what lets getServiceData find
			// the application name on the next load.
			deployedComponent.getDescriptiveComponents().add(component.getRepositoryEntity());
			deployedComponent.setClassIdentifier(service.getServiceInterface());
			deployedComponent.setPublicType(GENERATED_SOAP_SERVICE_PUBLICTYPE);
			deployedComponent.setUsageVersion(GENERATED_SOAP_SERVICE_USAGEVERSION);

			for (String keyword : service.getKeywords()) {
				serviceComponent.addKeyword(keyword);
			}
			for (final String key : service.getProperties().stringPropertyNames()) {
				String value = service.getProperties().getProperty(key);
				// Only the ServiceType key is rewritten, matched case-insensitively; all other
				// properties are stored as given.
				if (SERVICE_TYPE.equalsIgnoreCase(key) && componentIsSoap) {
					value = ServiceType.SOAP.toString();
				}

				final PropertyInterface property = (PropertyInterface) infoService.newMetadata(null, key,
						component.getRepository(), "Property");
				property.setKey(key);
				property.setValue(value);
				serviceComponent.addProperty(property);
			}
			// Add the Implemented Objects association.
			for (String entityKey : service.getDependencies()) {
				final MetadataInterface mi = infoService.fetchEntityByKey(curUser, entityKey);
				deployedComponent.getImplementedObjects().add(mi.getRepositoryEntity());
			}

			// Move the service into the System/Services folder.
			final RepositoryInterface repository = serviceComponent.getRepository();
			final FolderInterface systemFolder = repository.getRootFolder(PUBLIC_FOLDER_SYSTEM);
			if (null == systemFolder) {
				throw new IllegalStateException("Unable to obtain System root folder");
			}
			FolderInterface servicesFolder = systemFolder.getSubfolder(PUBLIC_FOLDER_SERVICES);
			if (null == servicesFolder) {
				// The System folder is updated before the subfolder is read again, so the new
				// Services folder can be looked up.
				systemFolder.makeSubfolder(PUBLIC_FOLDER_SERVICES);
				systemFolder.update();
				servicesFolder = systemFolder.getSubfolder(PUBLIC_FOLDER_SERVICES);
			}
			// The component is also linked to the Services folder.
			deployedComponent.getTrees().add(servicesFolder.getRepositoryEntity());

			// A single update saves the component together with its connection, properties and
			// associations.
			serviceComponent.update();

			// Now add the records to the local data structures.
			RegisteredService rs = new RegisteredService(service.getName(), service.getUrl(), service.getServiceInterface(),
					(componentIsSoap || service.isSoapEnabled()) ? ServiceType.SOAP : service.getServiceType(),
					service.isSecured(), service.isGenerated(), service.getMajorVersion(), service.getMinorVersion(),
					service.getMicroVersion(), associatedComponentName);
			rs.setApplicationName(associatedComponentName);
			for (String keyword : service.getKeywords()) {
				rs.addKeyword(keyword);
			}
			for (String name : service.getProperties().stringPropertyNames()) {
				rs.addProperty(name, service.getProperty(name));
			}
			for (String entityKey : service.getDependencies()) {
				rs.addDependent(entityKey);
			}
			// Map choice follows the same rules as init, but no REST path or ObjectType defaults
			// are applied here.
			if (rs.getServiceType() == ServiceType.SOAP) {
				soapServices.put(rs.getName(), rs);
			} else if (rs.getServiceType() == ServiceType.REST) {
				restServices.put(rs.getName(), rs);
			} else if (rs.getServiceType() == ServiceType.XML) {
				xmlServices.put(rs.getName(), rs);
			} else if (rs.getServiceType() == ServiceType.JSON) {
				jsonServices.put(rs.getName(), rs);
			} else {
				javaServices.put(rs.getName(), rs);
			}
			byInterface.put(rs.getServiceInterface(), rs);
		} catch (ServiceException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException("Unable to add service definition due to exception.", e);
		} catch (RemoteException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException("Unable to add service definition due to exception.", e);
		} catch (MdException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException("Unable to add service definition due to exception.", e);
		} catch (MalformedURLException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException("Unable to add service definition due to exception.", e);
		}

	}

	@Override
	@WriteOperation
	public void unregister(RegisteredService service) {
		String associatedComponentName = service.getApplicationName();
		Map<String, String> dictionary = new HashMap<String, String>();
		dictionary.put("RegisteredServiceName", service.getName());
		dictionary.put("AssociatedComponentName", associatedComponentName);
		// The dictionary supplies the two %-prefixed placeholders of the search, e.g. service
		// "Foo" of application "Bar" selects components named "Foo" whose descriptive software
		// component is named "Bar".
		SimpleTemplate template = new SimpleTemplate(REGISTERED_SERVICE_SEARCH, dictionary);

		String search = template.format();
		BaseAssociationFilter filter = new BaseAssociationFilter();
		filter.setXMLSelect(search);
		filter.setOMRFlags(512);
		try {
			UserContextInterface curUser = userSessionFactory.getLocalUser();
			List<?> results = infoService.searchProtocols(curUser, protocols, filter);
			if (results.isEmpty()) {
				throw new IllegalArgumentException("Unable to find matching service, " + service.getName()
						+ ", for component " + associatedComponentName);
			}
			if (results.size() > 1) {
				throw new IllegalArgumentException("Found more than one service for " + service.getName()
						+ " for component " + associatedComponentName + ".");
			}

			Object found = results.get(0);
			if (!(found instanceof ServerInterface)) {
				throw new IllegalArgumentException("Found unexpected object while searching for " + service.getName()
						+ " for component " + associatedComponentName + ".");
			}

			// Properties and source connections are deleted one by one before the component
			// itself.
			ServerInterface si = (ServerInterface) found;
			List<PropertyInterface> properties = si.getProperties();
			for (PropertyInterface property : properties) {
				property.delete();
			}
			List<MetadataInterface> sourceConnections = si.getSourceConnections();
			for (MetadataInterface sourceConnection : sourceConnections) {
				sourceConnection.delete();
			}
			si.delete();

			// The map is chosen from the type of the service passed in, so it must match the type
			// the service was stored under.
			if (service.getServiceType() == ServiceType.SOAP) {
				soapServices.remove(service.getName());
			} else if (service.getServiceType() == ServiceType.REST) {
				restServices.remove(service.getName());
			} else if (service.getServiceType() == ServiceType.XML) {
				xmlServices.remove(service.getName());
			} else if (service.getServiceType() == ServiceType.JSON) {
				jsonServices.remove(service.getName());
			} else {
				javaServices.remove(service.getName());
			}
			byInterface.remove(service.getServiceInterface());
		} catch (ServiceException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException("Unable to remove service definition due to exception.", e);
		} catch (RemoteException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException("Unable to remove service definition due to exception.", e);
		}

	}

	/**
	 * The only search protocol passed to every repository search here.
	 */
	private static List<String> protocols = Arrays.asList("omi");

	/**
	 * Search template for unregister; its placeholders are replaced before use.
	 */
	private static final String REGISTERED_SERVICE_SEARCH = "<XMLSelect search=\"DeployedComponent[@Name='%RegisteredServiceName'][DescriptiveComponent/SoftwareComponent[@Name='%AssociatedComponentName']]\" />";
	
	/**
	 * Values collected by getServiceData for convertToService; versions start at 0, and
	 * inheritedConnection marks a connection taken from the application.
	 */
	private static class ServiceData {
		private String id;
		private String name;
		private BrowseMetadataInterface connection;
		private String serviceInterface;
		private String path;
		private ServiceType type;
		private boolean secured;
		private boolean generated;
		private int majorVersion = 0;
		private int minorVersion = 0;
		private int microVersion = 0;
		private boolean inheritedConnection;
		private String applicationName;
	}
}
