package com.ralnoro.svcs.authentication.cas;

import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Stands in for the CAS server (a sign-in service), served by the web application at /cas, as the platform's CAS
 * server shares its web application with ClearPass and the audit flow (beans credentialsCache and casAuditChannel):
 * /cas/login?service=..&username=..&password=.. checks the user against the metadata stand-in, starts a sign-in
 * (cookie CASTGC) that caches the user name and password under a new clearpass key, and redirects to the service with
 * a new service ticket; /cas/serviceValidate and /cas/proxyValidate answer the CAS 2.0 validation call: a ticket this
 * server issued is valid once, with the attribute clearpass.key, any other is refused; /cas/logout ends the sign-in of
 * the cookie and drops its cached credentials. A sign-in, a refused sign-in and the end of a sign-in send an audit
 * record to casAuditChannel.
 */
public class CasServer extends HttpServlet {
	private static final String SIGN_IN_COOKIE = "CASTGC";
	/** service tickets, and sign-ins by their ticket: { user, clearpass key } */
	private final Map<String, String[]> tickets = new HashMap<String, String[]>();
	private final Map<String, String[]> signIns = new HashMap<String, String[]>();
	private Map<String, String> credentialsCache;
	private MessageChannel auditChannel;

	@Override
	@SuppressWarnings("unchecked")
	public void init() {
		WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		credentialsCache = context.getBean("credentialsCache", Map.class);
		auditChannel = context.getBean("casAuditChannel", MessageChannel.class);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = String.valueOf(request.getPathInfo());
		if (path.equals("/login")) {
			login(request, response);
		} else if (path.equals("/logout")) {
			logout(request, response);
		} else if (path.equals("/serviceValidate") || path.equals("/proxyValidate")) {
			String[] signIn;
			synchronized (tickets) {
				// The ticket is removed on first use, as CAS does, but the service parameter is
				// never compared and the ticket never expires. A CAS server refuses a ticket
				// presented for another service or after its short lifetime.
				signIn = tickets.remove(request.getParameter("ticket"));
			}
			send(response, 200, "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>" + (signIn != null
					? "<cas:authenticationSuccess><cas:user>" + signIn[0] + "</cas:user><cas:attributes><cas:clearpass.key>"
						+ signIn[1] + "</cas:clearpass.key></cas:attributes></cas:authenticationSuccess>"
					: "<cas:authenticationFailure code='INVALID_TICKET'>Ticket not recognized</cas:authenticationFailure>")
					+ "</cas:serviceResponse>");
		} else {
			response.sendError(404);
		}
	}

	/**
	 * Credentials come here as GET parameters. A CAS server takes them only as a POST from its
	 * login form.
	 */
	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String user = request.getParameter("username");
		String password = request.getParameter("password");
		if (user == null || MdRepository.getInstance().authenticate(user, password) == null) {
			audit(request, "[username: " + user + "]", "AUTHENTICATION_FAILED", null);
			send(response, 401, "Invalid credentials");
			return;
		}
		String signInTicket = "TGT-" + UUID.randomUUID();
		String[] signIn = { user, UUID.randomUUID().toString() };
		String ticket = "ST-" + UUID.randomUUID();
		synchronized (credentialsCache) {
			credentialsCache.put(ClearPassHelper.createUserNameKey(signIn[1]), user);
			credentialsCache.put(ClearPassHelper.createPasswordKey(signIn[1]), password);
		}
		synchronized (tickets) {
			signIns.put(signInTicket, signIn);
			tickets.put(ticket, signIn);
		}
		audit(request, user, "TICKET_GRANTING_TICKET_CREATED", signInTicket);
		response.addCookie(new Cookie(SIGN_IN_COOKIE, signInTicket));
		String service = request.getParameter("service");
		response.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
	}

	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0]) {
			String[] signIn = null;
			synchronized (tickets) {
				if (cookie.getName().equals(SIGN_IN_COOKIE)) {
					signIn = signIns.remove(cookie.getValue());
				}
			}
			if (signIn != null) {
				synchronized (credentialsCache) {
					credentialsCache.remove(ClearPassHelper.createUserNameKey(signIn[1]));
					credentialsCache.remove(ClearPassHelper.createPasswordKey(signIn[1]));
				}
				audit(request, signIn[0], "TICKET_GRANTING_TICKET_DESTROYED", cookie.getValue());
			}
		}
		send(response, 200, "Logged out");
	}

	/** The CAS audit record that AuditTransformer reads, the sign-in ticket as session identifier. */
	private void audit(HttpServletRequest request, String principal, String action, String signInTicket) {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("principal", principal);
		record.put("whenActionWasPerformed.time", System.currentTimeMillis());
		record.put("actionPerformed", action);
		record.put("clientIpAddress", request.getRemoteAddr());
		record.put("serverIpAddress", request.getLocalAddr());
		auditChannel.send(MessageBuilder.withPayload(record).setHeader("SAS_SESSION_IDENTIFIER", signInTicket).build());
	}

	private static void send(HttpServletResponse response, int status, String body) throws IOException {
		response.setStatus(status);
		response.setContentType("text/xml; charset=UTF-8");
		response.getWriter().write(body);
	}
}
