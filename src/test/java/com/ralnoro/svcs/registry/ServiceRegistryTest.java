/*
 * Tests the registration and lookup services and the JDBC DAO of the service registry. They share
 * one RegistryContext whose metadata store is empty, so only rows the tests register are visible.
 * Each test starts from an empty service table and ends with a cleared security context, so rows
 * and login state never carry over. Registration needs an authenticated caller, so tests call
 * login first. The service helper builds their records, each at version 9.4.1 with the same two
 * dependents and one property.
 */
package com.ralnoro.svcs.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceFilterInterface;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceParameters.VersionPrecision;
import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.svcs.registry.dao.RegistryDAOInterface;

/**
 * The service registry through its Spring context on PostgreSQL.
 */
public class ServiceRegistryTest {

	private static final String APP = "Comments 9.4";
	private static final String JAVA_IFACE = "com.ralnoro.svcs.comments.client.CommentServiceInterface";
	private static final String SOAP_IFACE = "com.ralnoro.svcs.comments.client.CommentSoapInterface";

	private static RegistryContext registry;

	@BeforeClass
	public static void start() throws Exception {
		registry = new RegistryContext("registry-metadata-empty.xml");
	}

	@AfterClass
	public static void stop() {
		registry.close();
	}

	@Before
	public void empty() {
		// Empties the service table before each test so counts such as getAllServices().size()
		// start from zero.
		registry.jdbc().update("delete from SAS_SERVICE");
	}

	@After
	public void logout() {
		// Removes the authentication set by login or by an anonymous token so it can't leak into
		// the next test on the same thread.
		SecurityContextHolder.clearContext();
	}

	private static void login() {
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken("sasadm", "secret", AuthorityUtils.createAuthorityList("ROLE_USER")));
	}

	private static RegisteredService service(String name, String iface, ServiceType type, boolean secured, String... keywords) {
		// The URL is built with the default HTTP port and the type's path segment. The lookup
		// below expects the stored Java URL without the port and with the remote segment.
		RegisteredService rs = new RegisteredService(name, "http://127.0.0.1:80/SASComments/" + type.toPath() + "/" + name,
				iface, type, secured, false, 9, 4, 1, null);
		for (String keyword : keywords) {
			rs.addKeyword(keyword);
		}
		rs.addDependent("AttachmentService");
		rs.addDependent("EventService");
		rs.addProperty("ObjectType", "7");
		return rs;
	}

	@Test
	public void registerLookUpAndUnregister() {
		ServiceRegistrationInterface registration = registry.get(ServiceRegistrationInterface.class);
		ServiceRegistryInterface lookup = registry.get(ServiceRegistryInterface.class);
		SoapRegistryInterface soap = registry.get(SoapRegistryInterface.class);
		login();
		registration.register(service("CommentService", JAVA_IFACE, ServiceType.JAVA, false, "comments", "content"), APP);
		// The same name is registered twice, under different types, interfaces and application
		// names, so name and interface lookups must tell the two records apart.
		registration.register(service("CommentService", SOAP_IFACE, ServiceType.SOAP, true, "comments"), APP + " SOAP");

		// With both records present, a lookup by name returns the Java one.
		RegisteredService java = lookup.getService("CommentService");
		assertEquals(JAVA_IFACE, java.getServiceInterface());
		assertEquals("http://127.0.0.1/SASComments/remote/CommentService", java.getUrl());
		assertEquals(Arrays.asList("AttachmentService", "EventService"), java.getDependencies());
		assertEquals(Arrays.asList("comments", "content"), java.getKeywords());
		assertEquals(SOAP_IFACE, lookup.getServiceByInterface(SOAP_IFACE).getServiceInterface());
		// getServices returns a map keyed by interface name: only the Java record has the keyword
		// content, while both have comments.
		assertEquals(Collections.singleton(JAVA_IFACE), lookup.getServices("content").keySet());
		assertEquals(2, lookup.getServices("comments").size());
		assertEquals(2, lookup.getAllServices().size());
		assertEquals(Collections.singleton(SOAP_IFACE), soap.getSoapServices().keySet());
		assertEquals(SOAP_IFACE, soap.getSoapService("CommentService").getServiceInterface());

		ServiceParameters exact = new ServiceParameters("CommentService", ServiceType.JAVA);
		exact.setMajorVersion(9);
		exact.setMinorVersion(4);
		exact.setMicroVersion(1);
		// EXACT 9.4.1 matches and 9.4.0 doesn't; AT_LEAST 9.4.0 matches because 9.4.1 is at least
		// that; minor 5 then asks for 9.5.0, above 9.4.1.
		assertNotNull(lookup.getService(exact));
		exact.setMicroVersion(0);
		assertNull(lookup.getService(exact));
		exact.setVersionPrecision(VersionPrecision.AT_LEAST);
		assertNotNull(lookup.getService(exact));
		exact.setMinorVersion(5);
		assertNull(lookup.getService(exact));

		// A filter that returns true removes the service, so filtering out the SOAP-enabled
		// records leaves only the Java interface.
		ServiceFilterInterface noSoap = new ServiceFilterInterface() {
			public boolean isFiltered(RegisteredService service) {
				return service.isSoapEnabled();
			}
		};
		assertEquals(Collections.singleton(JAVA_IFACE), lookup.getServices(Collections.singletonList(noSoap)).keySet());

		// The id is kept to check afterwards that unregistering also deleted the service's keyword
		// rows.
		String id = java.getId();
		// A freshly built record with no id and no keywords is enough to remove the stored Java
		// service.
		registration.unregister(service("CommentService", JAVA_IFACE, ServiceType.JAVA, false), APP);
		assertNull(lookup.getServiceByInterface(JAVA_IFACE));
		assertEquals(0, registry.jdbc().queryForObject("select count(*) from SAS_SERVICE_KEYWORD where SERVICE_ID = ?",
				Integer.class, Long.parseLong(id)).intValue());
		assertEquals(1, lookup.getAllServices().size());
	}

	@Test
	public void refusesAnonymousRegistrationAndAnswersUnknownLookups() {
		ServiceRegistrationInterface registration = registry.get(ServiceRegistrationInterface.class);
		ServiceRegistryInterface lookup = registry.get(ServiceRegistryInterface.class);
		RegisteredService intruder = service("Intruder", "x.Intruder", ServiceType.JAVA, false);
		intruder.setApplicationName(APP);
		try {
			// With no authentication at all, AuthenticationCredentialsNotFoundException is thrown.
			// With an anonymous token, AccessDeniedException is thrown, for both register
			// overloads.
			registration.register(intruder);
			fail("registered without authentication");
		} catch (AuthenticationCredentialsNotFoundException expected) {
		}
		SecurityContextHolder.getContext().setAuthentication(
				new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
		try {
			registration.register(intruder);
			fail("registered as anonymous");
		} catch (AccessDeniedException expected) {
		}
		try {
			registration.register(intruder, APP);
			fail("registered as anonymous with an application name");
		} catch (AccessDeniedException expected) {
		}
		// Lookups of unknown names, interfaces or keywords give null or an empty map rather than
		// an exception.
		assertNull(lookup.getService("Intruder"));
		assertNull(lookup.getServiceByInterface("x.Unknown"));
		assertTrue(lookup.getServices("no-such-keyword").isEmpty());

		login();
		registration.register(service("SecretService", "x.Secret", ServiceType.JAVA, true), APP);
		// Unregistering a service that was never registered throws IllegalArgumentException
		// instead of doing nothing.
		try {
			registration.unregister(service("NoSuchService", "x.None", ServiceType.JAVA, false), APP);
			fail("unregistered an unknown service");
		} catch (IllegalArgumentException expected) {
		}
		SecurityContextHolder.getContext().setAuthentication(
				new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
		// For an anonymous caller, secured services are left out of the full listing, and a direct
		// lookup of one is refused.
		Map<String, RegisteredService> visible = lookup.getAllServices();
		assertTrue(!visible.containsKey("x.Secret"));
		try {
			lookup.getServiceByInterface("x.Secret");
			fail("secured service given to an anonymous caller");
		} catch (AccessDeniedException expected) {
		}
	}

	@Test
	public void jdbcQueryRules() {
		// The DAO bean is used directly, and it registers here without any login.
		RegistryDAOInterface dao = registry.context.getBean("jdbc", RegistryDAOInterface.class);
		RegisteredService a = service("A", "x.A", ServiceType.JAVA, false, "red", "green");
		a.setApplicationName(APP);
		a.setMinorVersion(3);
		dao.register(a);
		RegisteredService b = service("B", "x.B", ServiceType.REST, false, "blue");
		b.setApplicationName(APP);
		dao.register(b);
		assertEquals(2, dao.getAll().size());

		// no criteria: every service; criteria are joined with "and"
		assertEquals("A", dao.getService(new ServiceParameters()).getName());
		assertNull(dao.getService(new ServiceParameters("A", ServiceType.REST)));
		ServiceParameters byIfaceAndName = new ServiceParameters("x.B");
		byIfaceAndName.setName("B");
		assertEquals("B", dao.getService(byIfaceAndName).getName());

		// any one keyword matches
		ServiceParameters keywords = new ServiceParameters();
		keywords.setKeywords(Arrays.asList("blue", "yellow"));
		assertEquals("B", dao.getService(keywords).getName());
		keywords.setKeywords(Arrays.asList("yellow"));
		assertNull(dao.getService(keywords));

		// versions compare packed as 100*major+10*minor+micro: A is 9.3.1 (931), B 9.4.1 (941)
		ServiceParameters version = new ServiceParameters();
		version.setMajorVersion(9);
		version.setMinorVersion(3);
		// With minor 3 alone, A's 9.3.1 isn't found; once micro 1 is set, the EXACT query matches
		// A. AT_LEAST 9.4.0 packs to 940, which A (931) is below and B (941) meets.
		assertNull(dao.getService(version));
		version.setMicroVersion(1);
		assertEquals("A", dao.getService(version).getName());
		version.setMinorVersion(4);
		version.setMicroVersion(0);
		version.setVersionPrecision(VersionPrecision.AT_LEAST);
		assertEquals("B", dao.getService(version).getName());

		// registering again by name and application updates the row and its keywords
		a.setId(null);
		a.getKeywords().clear();
		a.addKeyword("black");
		dao.register(a);
		assertEquals(2, dao.getAll().size());
		assertEquals(Arrays.asList("black"), dao.getServices("black").get(0).getKeywords());
		assertTrue(dao.getServices("red").isEmpty());
	}
}
