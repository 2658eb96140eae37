package com.ralnoro.svcs.authentication.cas;

import com.ralnoro.metadata.remote.MdRepository;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the CAS server (a sign-in service) on 127.0.0.1: /cas/login?service=..&username=..&password=..
 * checks the user against the metadata stand-in and redirects to the service with a new service ticket;
 * /cas/serviceValidate and /cas/proxyValidate answer the CAS 2.0 validation call: a ticket this server issued
 * is valid once, any other is refused. Start: java ... CasServer [port] (default 8443, plain HTTP).
 */
public class CasServer {
	private final Map<String, String> tickets = new HashMap<String, String>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new CasServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
	}

	/** Starts on the port (0: a free one); the URL prefix of the CAS server is http://127.0.0.1:port/cas. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cas/login", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = params(exchange);
				String user = params.get("username");
				if (user == null || MdRepository.getInstance().authenticate(user, params.get("password")) == null) {
					send(exchange, 401, "Invalid credentials");
					return;
				}
				String ticket = "ST-" + UUID.randomUUID();
				synchronized (tickets) {
					tickets.put(ticket, user);
				}
				String service = params.get("service");
				exchange.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
				send(exchange, 302, "");
			}
		});
		HttpHandler validate = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String user;
				synchronized (tickets) {
					user = tickets.remove(params(exchange).get("ticket"));
				}
				send(exchange, 200, "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>" + (user != null
						? "<cas:authenticationSuccess><cas:user>" + user + "</cas:user></cas:authenticationSuccess>"
						: "<cas:authenticationFailure code='INVALID_TICKET'>Ticket not recognized</cas:authenticationFailure>")
						+ "</cas:serviceResponse>");
			}
		};
		server.createContext("/cas/serviceValidate", validate);
		server.createContext("/cas/proxyValidate", validate);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> params(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
