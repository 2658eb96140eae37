package com.ralnoro.contentserver.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.authentication.cas.CasServer;
import com.ralnoro.webapp.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.rmi.repository.URLRemoteRepository;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The content server's jobs on the running web application. */
public class ContentServerWebAppTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static CasServer cas;
	private static WebAppServer app;

	@BeforeClass
	public static void start() throws Exception {
		File home = folder.newFolder("scs");
		InputStream in = ContentServerWebAppTest.class.getResourceAsStream("/com/ralnoro/contentserver/core/local-repository.xml");
		Files.copy(in, new File(home, "repository.xml").toPath());
		in.close();
		System.setProperty("scs.repository.config", new File(home, "repository.xml").getPath());
		System.setProperty("scs.repository.home", home.getPath());
		System.setProperty("scs.admin.user", "admin");
		System.setProperty("scs.admin.pwd", "admin");
		cas = new CasServer();
		System.setProperty("scs.cas.serverUrlPrefix", "http://127.0.0.1:" + cas.start(0) + "/cas");
		app = WebAppServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		cas.stop();
		for (String name : new String[] { "scs.repository.config", "scs.repository.home", "scs.admin.user", "scs.admin.pwd",
				"scs.cas.serverUrlPrefix" }) {
			System.clearProperty(name);
		}
	}

	@Test
	public void casTicketPassesOnceOtherTicketsAreRefused() throws Exception {
		String page = app.url("/SASContentServer/dircontents.htm?path=/");
		HttpURLConnection login = (HttpURLConnection) new URL(System.getProperty("scs.cas.serverUrlPrefix") + "/login?service="
				+ URLEncoder.encode(page, "UTF-8") + "&username=sasdemo&password=Demo123").openConnection();
		login.setInstanceFollowRedirects(false);
		assertEquals(302, login.getResponseCode());
		String withTicket = login.getHeaderField("Location");
		assertTrue(withTicket, withTicket.startsWith(page + "&ticket=ST-"));

		assertEquals(200, status("GET", withTicket, null, null));
		assertEquals(403, status("GET", withTicket, null, null));
		assertEquals(403, status("GET", page + "&ticket=ST-madeup", null, null));
	}

	@Test
	public void remoteClientOpensTheRepositoryOverHttp() throws Exception {
		Repository remote = new URLRemoteRepository(app.url("/SASContentServer/rmi"));
		Session session = remote.login(new SimpleCredentials("admin", "admin".toCharArray()));
		try {
			session.getRootNode().addNode("remote").setProperty("title", "over RMI");
			session.save();
			assertEquals("over RMI", session.getNode("/remote").getProperty("title").getString());
			session.getNode("/remote").remove();
			session.save();
		} finally {
			session.logout();
		}
		try {
			remote.login(new SimpleCredentials("admin", "wrong".toCharArray()));
			fail("a wrong password logs in");
		} catch (LoginException expected) {
		}
	}

	private static String request(String method, String path, String form, String user) throws Exception {
		HttpURLConnection con = open(method, app.url(path), form, user);
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		assertEquals(out.toString("UTF-8"), 200, con.getResponseCode());
		return out.toString("UTF-8");
	}

	private static int status(String method, String url, String form, String user) throws Exception {
		return open(method, url, form, user).getResponseCode();
	}

	private static HttpURLConnection open(String method, String url, String form, String user) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		if (user != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		}
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		return con;
	}
}
