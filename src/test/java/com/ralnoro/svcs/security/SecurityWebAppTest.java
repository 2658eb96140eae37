/*
 * Exercises the logon and security endpoints of one web application server over HTTP; all tests
 * share the server. The server starts on a port chosen beforehand, so the CAS server URL set as a
 * system property points back at the same server. Tests see audits by subscribing a handler to the
 * root context's audit channel while their requests run, and they unsubscribe in finally so
 * handlers never pile up across tests. request returns a 200 body or else the status code as text,
 * so each assertion compares a single string.
 */
package com.ralnoro.svcs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Region;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.security.authentication.logon.LogoffOnTimeoutInterceptor;
import com.ralnoro.webapp.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;

/** The logon and security services on the running web application. */
public class SecurityWebAppTest {
	private static WebAppServer app;

	@BeforeClass
	public static void start() throws Exception {
		// ClearPass validates its tickets with the application's own CAS stand-in
		int port = WebAppServer.freePort();
		System.setProperty("security.cas.serverUrlPrefix", "http://127.0.0.1:" + port + "/cas");
		app = WebAppServer.start(port);
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		System.clearProperty("security.cas.serverUrlPrefix");
	}

	@Test
	public void timeoutShowsEncodedParametersOrLogsOff() throws Exception {
		// The query mixes a plus-encoded space, an encoded ampersand, a UTF-8 encoded é and a
		// repeated parameter. The page must show each one encoded as sent, and only the first
		// value of multi.
		String page = request("GET", "/v1/timeout?name=a+b&amp=x%26y&e=%C3%A9&multi=1&multi=2", null, null);
		assertTrue(page, page.contains("Your session has timed out."));
		// Everything after params= is the echoed query. Wrapping it and each pair in & stops one
		// pair from matching inside another and leaves their order free.
		String params = page.substring(page.indexOf("params=") + 7).trim();
		for (String pair : new String[] { "name=a+b", "amp=x%26y", "e=%C3%A9", "multi=1" }) {
			assertTrue(params, ("&" + params + "&").contains("&" + pair + "&"));
		}
		assertFalse(params, params.contains("multi=2"));
		// With no parameters the page ends right after params=.
		assertEquals("Your session has timed out.\nparams=", request("GET", "/v1/timeout", null, null).trim());

		// The interceptor is a bean of the dispatcher servlet's context, not the root one. The
		// flag is reset in finally because the server is shared with the other tests.
		LogoffOnTimeoutInterceptor setting = app.servletContext("dispatcher").getBean(LogoffOnTimeoutInterceptor.class);
		setting.setLogoffOnTimeout(true);
		try {
			assertEquals("You are logged off.\ntimedOut=true", request("GET", "/v1/timeout?name=x", null, null).trim());
		} finally {
			setting.setLogoffOnTimeout(false);
		}
	}

	@Test
	public void clearPassGivesTheCredentialsOfTheSignIn() throws Exception {
		final List<Audit> audits = new ArrayList<Audit>();
		MessageHandler handler = (Message<?> message) -> audits.add((Audit) message.getPayload());
		SubscribableChannel auditChannel = app.rootContext().getBean("auditChannel", SubscribableChannel.class);
		auditChannel.subscribe(handler);
		// The service URL is encoded because it is itself a query parameter of the login URL.
		String service = "/cas/login?service=" + URLEncoder.encode(app.url("/v1/clearPass"), "UTF-8");
		try {
			HttpURLConnection signIn = (HttpURLConnection) new URL(app.url(service + "&username=sasdemo&password=Demo123")).openConnection();
			// Redirects aren't followed, so the Location header can be read; it carries the
			// service path with the issued ticket.
			signIn.setInstanceFollowRedirects(false);
			String ticketPath = new URL(signIn.getHeaderField("Location")).getFile();
			assertEquals("userName=sasdemo\ncredentials=Demo123", request("GET", ticketPath, null, null).trim());
			// A ticket validates once: the second request with the same ticket gets 403.
			assertEquals("403", request("GET", ticketPath, null, null));
			// A wrong password gives 401 and adds the failed LOGIN audit checked below.
			assertEquals("401", request("GET", service + "&username=sasdemo&password=wrong", null, null));
		} finally {
			auditChannel.unsubscribe(handler);
		}
		// This runs after unsubscribing, so it adds no audit; the two audits expected are the
		// successful and the failed sign-in.
		assertEquals("description=No authentication information provided.", request("GET", "/v1/clearPass", null, null).trim());
		assertEquals(2, audits.size());
		assertEquals("LOGIN", audits.get(0).getActionType());
		assertEquals("sasdemo", audits.get(0).getUserId());
		assertTrue(audits.get(0).isActionSucceeded());
		// The successful sign-in's session id is a ticket-granting ticket id.
		assertTrue(audits.get(0).getSessionId(), audits.get(0).getSessionId().startsWith("TGT-"));
		assertEquals("127.0.0.1", audits.get(0).getAuditEntries().get(0).getValue());
		assertEquals("LOGIN", audits.get(1).getActionType());
		assertEquals("sasdemo", audits.get(1).getUserId());
		assertFalse(audits.get(1).isActionSucceeded());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void gssTokenFromTheCachedDelegatedCredential() throws Exception {
		// The Negotiate token is just the Base64 of a principal. The answer decodes to that
		// principal followed by an HTTP service principal for the host.
		String negotiate = "Negotiate " + Base64.getEncoder().encodeToString("sasdemo@EXAMPLE.COM".getBytes(StandardCharsets.UTF_8));
		String token = request("POST", "/v1/gss", "username=sasdemo", negotiate);
		assertEquals("sasdemo@EXAMPLE.COM HTTP/127.0.0.1", new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));

		// Signing in caches a callback URL per user in the cache region. The URL points at this
		// server's port and the gss endpoint with the user name.
		Region<String, URL> callbacks = app.rootContext().getBean("gemfireRegion", Region.class);
		assertTrue(callbacks.get("sasdemo").toString(), callbacks.get("sasdemo").toString()
				.endsWith(":" + new URL(app.url("/")).getPort() + "/v1/gss/?username=sasdemo"));

		// the callback, without sign-in, finds the cached credential; a user without one gets 400
		assertEquals(token, request("POST", "/v1/gss", "username=sasdemo", null));
		assertEquals("400", request("POST", "/v1/gss", "username=nobody", null));
	}

	@Test
	public void auditTransformerTurnsCasAuditRecordsIntoAudits() throws Exception {
		final List<Audit> audits = new ArrayList<Audit>();
		MessageHandler handler = (Message<?> message) -> audits.add((Audit) message.getPayload());
		SubscribableChannel auditChannel = app.rootContext().getBean("auditChannel", SubscribableChannel.class);
		MessageChannel casAudit = app.rootContext().getBean("casAuditChannel", MessageChannel.class);
		auditChannel.subscribe(handler);
		try {
			// The three records use three principal formats, one with a prefix before the $$#$$
			// separator, and all resolve to the same user id. Only the first carries a session
			// header, which becomes the audit's session id.
			casAudit.send(MessageBuilder.withPayload(casRecord("[username: DefaultAuth$$#$$sasdemo]", "TICKET_GRANTING_TICKET_CREATED"))
					.setHeader("SAS_SESSION_IDENTIFIER", "session-1").build());
			casAudit.send(MessageBuilder.withPayload(casRecord("[username: sasdemo]", "AUTHENTICATION_FAILED")).build());
			casAudit.send(MessageBuilder.withPayload(casRecord("audit:sasdemo", "TICKET_GRANTING_TICKET_DESTROYED")).build());
		} finally {
			auditChannel.unsubscribe(handler);
		}
		// TICKET_GRANTING_TICKET_CREATED becomes a successful LOGIN, AUTHENTICATION_FAILED becomes
		// a failed LOGIN with no session id, and TICKET_GRANTING_TICKET_DESTROYED becomes LOGOUT.
		assertEquals(3, audits.size());
		Audit login = audits.get(0);
		assertEquals("sasdemo", login.getUserId());
		assertEquals("LOGIN", login.getActionType());
		assertTrue(login.isActionSucceeded());
		assertEquals("session-1", login.getSessionId());
		// The record's time of 1000000 ms becomes the audit timestamp unchanged.
		assertEquals(1000000L, login.getTimestamp().getTime());
		assertEquals("client_ip_address", login.getAuditEntries().get(0).getName());
		assertEquals("10.0.0.1", login.getAuditEntries().get(0).getValue());
		assertEquals("server_ip_address", login.getAuditEntries().get(1).getName());
		assertEquals("127.0.0.1", login.getAuditEntries().get(1).getValue());

		assertEquals("sasdemo", audits.get(1).getUserId());
		assertEquals("LOGIN", audits.get(1).getActionType());
		assertFalse(audits.get(1).isActionSucceeded());
		assertEquals(null, audits.get(1).getSessionId());
		assertEquals("sasdemo", audits.get(2).getUserId());
		assertEquals("LOGOUT", audits.get(2).getActionType());
		assertTrue(audits.get(2).isActionSucceeded());
	}

	/**
	 * Builds a map shaped like a flattened CAS audit record, with the time under a dotted key. Its
	 * client and server addresses become the audit's first two entries.
	 */
	private static Map<String, Object> casRecord(String principal, String action) {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("principal", principal);
		record.put("whenActionWasPerformed.time", 1000000L);
		record.put("actionPerformed", action);
		record.put("clientIpAddress", "10.0.0.1");
		record.put("serverIpAddress", "127.0.0.1");
		return record;
	}

	/** The body of a 200 answer, else the status code. */
	private static String request(String method, String path, String form, String authorization) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(app.url(path)).openConnection();
		connection.setRequestMethod(method);
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any non-200 answer returns early, so its body is never read; getResponseCode also sends
		// the request along with any form written above.
		if (connection.getResponseCode() != 200) {
			return String.valueOf(connection.getResponseCode());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			// Copies until read returns -1 at end of stream; with a 4096-byte buffer a blocking
			// read returns no 0 before then.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}
