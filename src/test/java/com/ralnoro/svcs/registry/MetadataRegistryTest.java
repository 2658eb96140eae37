/*
 * Tests the registry DAO that reads the metadata store, and the job that copies its services into
 * the JDBC-backed registry. All tests share one RegistryContext, started once with a data file
 * describing three services. The class setup waits for the scheduled synchronisation to fill the
 * JDBC registry before any test runs. Tests take the "metadata" and "jdbc" DAO beans from that
 * context. One test swaps the store's data file, and it must restore the file so the shared state
 * holds for the others.
 */
package com.ralnoro.svcs.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.Service;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceParameters.VersionPrecision;
import com.ralnoro.svcs.registry.client.ServiceType;
import com.ralnoro.svcs.registry.dao.RegistryDAOInterface;
import com.ralnoro.svcs.registry.impl.ServiceRegistrySync;

/**
 * The metadata registry and its synchronisation into the JDBC registry, through the registry's
 * Spring context, on the metadata store of registry-metadata.xml.
 */
public class MetadataRegistryTest {

	/**
	 * Shared by every test of the class; created in start and closed in stop.
	 */
	private static RegistryContext registry;

	@BeforeClass
	public static void start() throws Exception {
		registry = new RegistryContext("registry-metadata.xml");
		// the scheduled sync starts with the context: let it copy the three services first
		for (int i = 0; i < 100 && dao("jdbc").getAll().size() < 3; i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() {
		registry.close();
	}

	private static RegistryDAOInterface dao(String name) {
		return registry.context.getBean(name, RegistryDAOInterface.class);
	}

	/**
	 * With duplicate names the last service in the list wins, so a size check on the returned map
	 * also checks that the names are distinct.
	 */
	private static Map<String, RegisteredService> byName(List<RegisteredService> services) {
		Map<String, RegisteredService> map = new HashMap<String, RegisteredService>();
		for (RegisteredService service : services) {
			map.put(service.getName(), service);
		}
		return map;
	}

	@Test
	public void listsTheServicesOfTheMetadataStore() throws Exception {
		RegistryDAOInterface metadata = dao("metadata");
		Map<String, RegisteredService> all = byName(metadata.getAll());
		assertEquals(3, all.size());

		RegisteredService java = all.get("CommentService");
		assertEquals(ServiceType.JAVA, java.getServiceType());
		assertEquals("http://127.0.0.1:8080/SASComments/remote/CommentService", java.getUrl());
		assertEquals("Comments 9.4", java.getApplicationName());
		assertFalse(java.isSecured());
		// Comparing the three numbers as one list covers major, minor and micro in a single
		// assertion: 9.4.0 here.
		assertEquals(Arrays.asList(9, 4, 0), Arrays.asList(java.getMajorVersion(), java.getMinorVersion(), java.getMicroVersion()));
		assertEquals(Arrays.asList("comments", "content"), java.getKeywords());
		assertEquals(Arrays.asList("A0000001.TR000001/Tree"), java.getDependencies());

		RegisteredService rest = all.get("CommentService REST");
		assertEquals("http://127.0.0.1:8080/SASComments/rest/content/{object-type-id}/{object-id}/comments", rest.getUrl());
		assertTrue(rest.isSecured());
		assertEquals("50", rest.getProperty("PageSize"));

		RegisteredService soap = all.get("ServiceRegistry");
		assertEquals(ServiceType.SOAP, soap.getServiceType());
		assertEquals("http://127.0.0.1:8080/SASWS/services/ServiceRegistry", soap.getUrl());
		// getSoapServices must return just the registry service, the one SOAP entry of the three.
		assertEquals(Arrays.asList(soap), metadata.getSoapServices());
		// Two of the three services carry the keyword comments: the Java and the REST comment
		// service.
		assertEquals(2, metadata.getServices("comments").size());

		// reload() reads the store again: here the sample data file of the metadata stand-in
		RegistryContext.loadMetadata("/com/ralnoro/metadata/remote/metadata.xml");
		try {
			metadata.reload();
			assertEquals(byName(metadata.getAll()).keySet(),
					new java.util.HashSet<String>(Arrays.asList("ServiceRegistry", "ServiceRegistry REST")));
		} finally {
			RegistryContext.loadMetadata("registry-metadata.xml");
			metadata.reload();
		}
		assertEquals(3, metadata.getAll().size());
	}

	@Test
	public void lookupRules() {
		RegistryDAOInterface metadata = dao("metadata");
		ServiceParameters rest = new ServiceParameters("CommentService REST", ServiceType.REST);
		assertEquals("CommentService REST", metadata.getService(rest).getName());
		// The same name with a different service type gives null, so the type is part of the
		// match.
		assertNull(metadata.getService(new ServiceParameters("CommentService REST", ServiceType.JAVA)));
		// Parameters built from an interface name alone find the service through its interface.
		assertEquals("CommentService", metadata.getService(
				new ServiceParameters("com.ralnoro.svcs.comments.client.CommentServiceInterface")).getName());

		// EXACT: major must match, minor and micro only when asked (REST is 9.4.1)
		rest.setMajorVersion(9);
		assertEquals("CommentService REST", metadata.getService(rest).getName());
		rest.setMinorVersion(4);
		rest.setMicroVersion(0);
		// EXACT with 9.4.0 against the stored 9.4.1 fails on micro.
		assertNull(metadata.getService(rest));
		// AT_LEAST: compares major, then minor, then micro
		rest.setVersionPrecision(VersionPrecision.AT_LEAST);
		assertEquals("CommentService REST", metadata.getService(rest).getName());
		rest.setMajorVersion(8);
		rest.setMinorVersion(9);
		rest.setMicroVersion(9);
		// 8.9.9 is still accepted because major 8 < 9 decides before minor and micro are looked
		// at.
		assertEquals("CommentService REST", metadata.getService(rest).getName());
		rest.setMajorVersion(9);
		rest.setMinorVersion(5);
		rest.setMicroVersion(0);
		// 9.5.0 asks for more than 9.4.1, since minor 5 > 4, so nothing matches.
		assertNull(metadata.getService(rest));

		// keywords: one shared keyword is enough
		ServiceParameters keywords = new ServiceParameters("CommentService", ServiceType.JAVA);
		keywords.setKeywords(Arrays.asList("none", "content"));
		assertEquals("CommentService", metadata.getService(keywords).getName());
		keywords.setKeywords(Arrays.asList("none"));
		assertNull(metadata.getService(keywords));
	}

	@Test
	public void synchronizesIntoTheJdbcRegistryOnce() throws Exception {
		RegistryDAOInterface jdbc = dao("jdbc");
		// the scheduled run that starts with the context has copied them
		assertEquals(3, jdbc.getAll().size());
		// The copy runs twice more, directly and as a JMX operation. The counts below check that
		// repeated runs update rows rather than add them: three services in the DAO and three rows
		// in the service table.
		registry.get(ServiceRegistrySync.class).synchronize();
		// again as a JMX operation
		ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(
				"com.ralnoro.svcs.registry.impl:name=serviceRegistrySync,type=ServiceRegistrySync"), "synchronize", null, null);

		Map<String, RegisteredService> copied = byName(jdbc.getAll());
		assertEquals(3, copied.size());
		assertEquals(3, registry.jdbc().queryForObject("select count(*) from SAS_SERVICE", Integer.class).intValue());
		RegisteredService rest = copied.get("CommentService REST");
		assertEquals("http://127.0.0.1:8080/SASComments/rest/content/{object-type-id}/{object-id}/comments", rest.getUrl());
		assertEquals("Comments 9.4", rest.getApplicationName());
		assertEquals(Arrays.asList("comments"), rest.getKeywords());
		assertEquals(ServiceType.SOAP, copied.get("ServiceRegistry").getServiceType());

		// Synchronisation also fills the configuration service with one component per service. The
		// component's parent is the application name and its settings carry the service's
		// properties, e.g. PageSize 50.
		ConfigurationServiceInterface config = registry.get(ConfigurationServiceInterface.class);
		List<Service> components = config.getServices("CommentService REST");
		assertEquals(1, components.size());
		assertEquals("Comments 9.4", components.get(0).getParent());
		assertEquals("50", components.get(0).getSettings().getProperty("PageSize"));
		assertEquals(1, config.getServices("ServiceRegistry").size());
	}
}
