/*
 * Starts one web application for the whole class against a PostgreSQL database created under a
 * random name, configured through system properties, and drives it over HTTP. The tests cover CAS
 * tickets, the admin pages, the RMI endpoint and WebDAV, and end with a backup and recovery of the
 * content through the backup server's commands. Methods run in name order, so the z-prefixed
 * backup test runs last: it stops the server, replaces the repository and starts a new server into
 * the shared static app. The request, status and open helpers send form posts through
 * HttpURLConnection. The dav helpers send Basic-authenticated requests through Apache HttpClient.
 */
package com.ralnoro.contentserver.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.contentserver.security.SASCredentials;
import com.ralnoro.framework.commons.holders.TenantHolder;
import com.ralnoro.svcs.backup.server.BackupServerRun;
import com.ralnoro.webapp.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.rmi.repository.URLRemoteRepository;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The content server's services on the running web application, on one repository (the metadata users are loaded into a
 * tenant's repository once a process); the backup server's content backup and recovery run last, as they stop and start it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentServerWebAppTest extends BackupServerRun {
	/**
	 * Shared by every test and deleted after the class. Its root holds the repository home, the
	 * backup vault and the backup server's configuration, so the paths built in start and in
	 * configureBackupServer must agree.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Replaced by the backup test, which sets it to null between stopping and restarting the
	 * server. That is why stop checks it for null.
	 */
	private static WebAppServer app;

	/**
	 * Every property set in start must be listed here, or stop leaves it set for later test
	 * classes in the same JVM.
	 */
	private static final String[] PROPERTIES = { "scs.repository.home", "scs.repository.jndiName", "scs.jndi.jndiName",
			"scs.jndi.jdbcUrl", "scs.jndi.driver", "scs.jndi.user", "scs.jndi.pwd", "scs.clusterId", "scs.admin.user",
			"scs.admin.pwd", "scs.cas.serverUrlPrefix", "scs.backup.vault" };
	/**
	 * The name is "scs_web_" plus the first 12 hex digits of a dash-free UUID, for example
	 * scs_web_3f2a9c0d1e4b. It holds only lowercase letters, digits and underscores, so it can go
	 * unquoted into create and drop, which PostgreSQL folds to lowercase anyway.
	 */
	private static final String DATABASE = "scs_web_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	/**
	 * Used by the web application and passed again to the backup server's configure and recover
	 * commands, so all of them reach the same database.
	 */
	private static final String JDBC_URL = "jdbc:postgresql://127.0.0.1:5432/" + DATABASE;

	@BeforeClass
	public static void start() throws Exception {
		// The database must exist before the server starts and connects to it.
		sql("create database " + DATABASE);
		// scsroot/Repository under the temporary root matches the -scsroot and -defaultrepos
		// arguments of the recover command. The vault below sits at config/Backup/Vault, which is
		// the workspace that configureBackupServer makes.
		System.setProperty("scs.repository.home", new File(folder.getRoot(), "scsroot/Repository").getPath());
		System.setProperty("scs.repository.jndiName", "repo/" + DATABASE);
		System.setProperty("scs.jndi.jndiName", "sas/jdbc/" + DATABASE);
		System.setProperty("scs.jndi.jdbcUrl", JDBC_URL);
		System.setProperty("scs.jndi.driver", "org.postgresql.Driver");
		System.setProperty("scs.jndi.user", "postgres");
		System.setProperty("scs.jndi.pwd", "");
		System.setProperty("scs.clusterId", "web");
		System.setProperty("scs.admin.user", "sasadm");
		System.setProperty("scs.admin.pwd", "Admin123");
		System.setProperty("scs.backup.vault", new File(folder.getRoot(), "config/Backup/Vault").getPath());
		int port = WebAppServer.freePort();
		System.setProperty("scs.cas.serverUrlPrefix", "http://127.0.0.1:" + port + "/cas");
		app = WebAppServer.start(port);
		// the WebDAV users' folder, made through the pages as an administrator makes it
		request("POST", "/SASContentServer/dircontents.htm", "path=/&newfolder=sasdav", null);
		// This request needs the folder from the previous one. request asserts a 200 status, so
		// start fails here if either folder can't be made.
		request("POST", "/SASContentServer/dircontents.htm", "path=/sasdav&newfolder=Users", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The finally block clears the properties and drops the database even when stopping the
		// server throws.
		try {
			if (app != null) {
				app.stop();
			}
		} finally {
			for (String name : PROPERTIES) {
				System.clearProperty(name);
			}
			// "with (force)" ends any connections still open to the database, which would
			// otherwise block the drop.
			sql("drop database if exists " + DATABASE + " with (force)");
		}
	}

	/** The backup server's workspace is made by the backup test. */
	@Before
	public void configure() {
	}

	/**
	 * Left empty, so no per-test cleanup runs. The class rule removes the temporary root once all
	 * tests are done.
	 */
	@After
	public void removeWorkspace() {
	}

	/**
	 * Connects to the postgres maintenance database, because PostgreSQL can't drop the database a
	 * session is connected to. The connection is opened per statement with the default autocommit,
	 * since create database can't run inside a transaction.
	 */
	private static void sql(String statement) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
		try {
			con.createStatement().execute(statement);
		} finally {
			con.close();
		}
	}

	@Test
	public void casTicketPassesOnceOtherTicketsAreRefused() throws Exception {
		String page = app.url("/SASContentServer/dircontents.htm?path=/");
		HttpURLConnection login = (HttpURLConnection) new URL(System.getProperty("scs.cas.serverUrlPrefix") + "/login?service="
				+ URLEncoder.encode(page, "UTF-8") + "&username=sasdemo&password=Demo123").openConnection();
		// Redirects must not be followed, or the Location header that carries the service ticket
		// would be lost.
		login.setInstanceFollowRedirects(false);
		assertEquals(302, login.getResponseCode());
		String withTicket = login.getHeaderField("Location");
		// The ticket is appended with "&" because the service URL already has the "?path=/" query.
		assertTrue(withTicket, withTicket.startsWith(page + "&ticket=ST-"));

		assertEquals(200, status("GET", withTicket, null, null));
		// A ticket counts only once: the same URL is refused on its second use, and so is a ticket
		// the CAS server never issued.
		assertEquals(403, status("GET", withTicket, null, null));
		assertEquals(403, status("GET", page + "&ticket=ST-madeup", null, null));
	}

	@Test
	public void pagesListChangeAndRefuseAMissingPath() throws Exception {
		// The POST answers with the root's listing, so the new folder shows without another
		// request.
		String body = request("POST", "/SASContentServer/dircontents.htm", "path=/&newfolder=Reports", null);
		assertTrue(body, body.contains("<td>Reports</td>"));
		assertTrue(request("GET", "/SASContentServer/dircontents.htm?path=/", null, null).contains("<td>/Reports</td>"));
		body = request("GET", "/SASContentServer/listusers.htm?path=/", null, null);
		assertTrue(body, body.contains("<td>sasdemo</td><td>user</td>"));
		body = request("GET", "/SASContentServer/dirperms.htm?path=/Reports", null, null);
		assertTrue(body, body.contains("type=nt:davcollection"));
		body = request("POST", "/SASContentServer/dirperms.htm",
				"path=/Reports&changeOwner=false&aceapply=DIRONLY&sasdemo_RF=YesChanged&sasdemo_WF=YesChanged", null);
		assertTrue(body, body.contains("<td>sasdemo</td>"));

		// status takes a full URL rather than a path, hence app.url. The path parameter is left
		// out here, and the server must answer with 400.
		assertEquals(400, status("GET", app.url("/SASContentServer/dirperms.htm"), null, null));
		assertEquals(400, status("POST", app.url("/SASContentServer/dircontents.htm"), "newfolder=x", null));
		// An empty newfolder together with deletes removes Reports, which leaves the root as the
		// other tests found it.
		body = request("POST", "/SASContentServer/dircontents.htm", "path=/&newfolder=&deletes=Reports", null);
		assertTrue(body, !body.contains("Reports"));
	}

	/**
	 * Runs the BackupServer configure command with the workspace config/Backup and the same JNDI
	 * name and JDBC URL as the web application. It then lays out the sashome tree that the backup
	 * and recover commands read. It sets the inherited dir, configDir and workspace fields that
	 * the command and result helpers use.
	 */
	private void configureBackupServer() throws Exception {
		dir = folder.getRoot().getCanonicalFile();
		configDir = new File(dir, "config");
		configDir.mkdirs();
		workspace = new File(configDir, "Backup");
		File sashome = new File(dir, "sashome");
		int rc = run(new File("SASDeploymentBackup/BackupServer").getAbsolutePath(), "configure",
				"-sessionid", "c1", "-configdir", configDir.getPath(), "-backupWorkspace", "Backup", "-vault", "Vault",
				"-result", "Results", "-log", "Logs", "-sashome", sashome.getPath(), "-platformtypeinstalldir",
				new File("").getAbsolutePath(), "-scsjndiname", "sas/jdbc/" + DATABASE, "-scsjdbcurl", JDBC_URL,
				"-scsjdbcdriver", "org.postgresql.Driver");
		// output holds the process's text, so a failed configure shows why.
		assertEquals(output, 0, rc);
		// the platform around the backup server: level environment, Java launcher, configuration wizard, SQL scripts
		FileUtils.copyFile(new File("stubs/launcher/level_env.sh"), new File(configDir, "level_env.sh"));
		// The jar holds only the AppClassLoader class file from target/classes, so the project
		// must be compiled before this test runs.
		File launcher = new File(sashome, "SASVersionedJarRepository/eclipse/plugins/sas.launcher.jar");
		launcher.getParentFile().mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(launcher));
		jar.putNextEntry(new JarEntry("com/ralnoro/app/AppClassLoader.class"));
		jar.write(FileUtils.readFileToByteArray(new File("target/classes/com/ralnoro/app/AppClassLoader.class")));
		jar.close();
		// The picklist is target/classes followed by each classpath.txt entry on its own line. For
		// example, "a.jar:b.jar" on a Unix system becomes "a.jar\nb.jar".
		FileUtils.writeStringToFile(new File(sashome, "SASPlatformObjectFramework/9.4/picklists/sas.svcs.admin.backup.batch.picklist"),
				new File("target/classes").getAbsolutePath() + "\n"
						+ read(new File("target/classpath.txt")).trim().replace(File.pathSeparator, "\n"), "UTF-8");
		FileUtils.copyFile(new File("stubs/cfgwizard/cmu_import_config.xml"),
				new File(sashome, "SASDeploymentManager/9.4/products/cfgwizard/Utilities/cmu_import_config.xml"));
		File data = new File(sashome, "SASWebInfrastructurePlatform/9.4/Config/Deployment/Data/postgresql");
		FileUtils.copyDirectory(new File("stubs/webinfpltfm"), data);

	}

	/**
	 * The flow is: store a file and a tenant-2 node, make a backup, delete the file, stop the
	 * server, recover and post-recover, restart, then read both back.
	 */
	@Test
	public void zBackupServerBacksUpDeletesRecoversTheContent() throws Exception {
		configureBackupServer();
		String file = "/SASContentServer/repository/default/sasdav/Users/sasdemo/report.txt";
		// 201 Created: the file didn't exist before, so reading it after the recovery shows the
		// backup kept it.
		assertEquals(201, dav("PUT", file, "sasdemo:Demo123", "kept over the recovery").status);
		// a second tenant's node, which the copy takes too
		Session tenant2 = tenant2();
		tenant2.getRootNode().addNode("tenant2doc").setProperty("title", "of tenant 2");
		tenant2.save();
		tenant2.logout();
		// Every tenant2() session in this test is followed by this call after its logout, here and
		// in the finally below.
		TenantHolder.clear();

		String port = app.url("").replaceAll(".*:", "");
		// a wrong password: the content server refuses the copy
		int rc = command("backup", "b0", "-source", "content", "-host", "127.0.0.1", "-port", port, "-user", "sasadm",
				"-pw", "wrong", "-httpprotocol", "http");
		assertTrue(output, rc != 0);
		// A refused backup must leave no copy of the repository in the vault.
		assertTrue(!new File(workspace, "Vault/b0/content/repository.xml").exists());

		rc = command("backup", "b1", "-source", "content", "-host", "127.0.0.1", "-port", port, "-user", "sasadm",
				"-pw", "Admin123", "-httpprotocol", "http");
		Properties result = result("b1", "backup", "content");
		assertResult(0, rc, result);
		File copy = new File(workspace, "Vault/b1/content");
		// The result reports where the copy landed: Vault/b1/content inside the workspace.
		assertEquals(copy.getPath(), result.getProperty("scs.Backup.Path"));
		assertTrue(new File(copy, "Backup_RepositoryXML/repository.xml").isFile());

		assertEquals(204, dav("DELETE", file, "sasadm:Admin123", null).status);
		// The 404 proves the file is gone before the recovery, so the later read can only succeed
		// through the restore.
		assertEquals(404, dav("GET", file, "sasdemo:Demo123", null).status);
		// Setting app to null keeps stop() from stopping the server again if the recovery fails
		// before the restart.
		app.stop();
		app = null;

		// The database name, JDBC URL, scsroot and default repository all match the values the
		// server was started with.
		rc = command("recover", "r1", "-source", "content", "-backupid", "b1", "-sashome", new File(dir, "sashome").getPath(),
				"-scsroot", new File(dir, "scsroot").getPath(), "-defaultrepos", "Repository", "-pguser", "postgres", "-pgpw", "unused",
				"-pghost", "127.0.0.1", "-pgport", "5432", "-dbname", DATABASE, "-dbtype", "postgresql", "-jdbcurl", JDBC_URL,
				"-webappuserid", "postgres");
		assertResult(0, rc, result("r1", "recover", "content"));
		rc = command("postrecover", "p1", "-backupid", "b1", "-scsroot", new File(dir, "scsroot").getPath(), "-defaultrepos",
				"Repository", "-pguser", "postgres", "-pgpw", "unused", "-scspresent", "true", "-recoverysuccessful", "true");
		assertResult(0, rc, result("p1", "postrecover"));
		// After post-recovery the repository it replaced stays beside it as Old_Repository.
		assertTrue(new File(dir, "scsroot/Old_Repository").isDirectory());

		// Started again on the system properties still set. Later requests go through app.url, so
		// they follow this server's address.
		app = WebAppServer.start();
		assertEquals("kept over the recovery", dav("GET", file, "sasdemo:Demo123", null).body);
		tenant2 = tenant2();
		try {
			assertEquals("of tenant 2", tenant2.getNode("/tenant2doc").getProperty("title").getString());
		} finally {
			tenant2.logout();
			TenantHolder.clear();
		}
	}

	/**
	 * Logs in through the running server's contentRepository bean rather than over HTTP, with
	 * tenant 2 in the credentials and a null workspace name.
	 */
	private static Session tenant2() throws Exception {
		return app.rootContext().getBean("contentRepository", Repository.class)
				.login(new SASCredentials(2, "sasadm", "Admin123".toCharArray()), null);
	}

	@Test
	public void remoteClientOpensTheRepositoryOverHttp() throws Exception {
		// The client reaches the repository through the /SASContentServer/rmi URL; the credentials
		// carry no tenant.
		Repository remote = new URLRemoteRepository(app.url("/SASContentServer/rmi"));
		Session session = remote.login(new SimpleCredentials("sasadm", "Admin123".toCharArray()));
		try {
			session.getRootNode().addNode("remote").setProperty("title", "over RMI");
			session.save();
			assertEquals("over RMI", session.getNode("/remote").getProperty("title").getString());
			// The node is removed again so the repository backed up in the last test holds no
			// trace of this one.
			session.getNode("/remote").remove();
			session.save();
		} finally {
			session.logout();
		}
		try {
			remote.login(new SimpleCredentials("sasadm", "wrong".toCharArray()));
			fail("a wrong password logs in");
		} catch (LoginException expected) {
		}
	}

	@Test
	public void webdavUserFolderFilesAndRights() throws Exception {
		// This local variable hides the static TemporaryFolder field for the rest of the method.
		String folder = "/SASContentServer/repository/default/sasdav/Users/sasdemo";
		// the first access makes the user's folder, owned by the user, with the user's entry in its ACL
		Response props = dav("PROPFIND", folder, "sasdemo:Demo123", null);
		assertEquals(207, props.status);
		assertTrue(props.body, props.body.contains("rep:users/s/sa/sasdemo</D:href></D:owner>")
				&& props.body.contains("<jcr:owner xmlns:jcr=\"http://www.jcp.org/jcr/1.0\">sasdemo</jcr:owner>"));
		assertEquals(201, dav("MKCOL", folder + "/docs", "sasdemo:Demo123", null).status);
		assertEquals(201, dav("PUT", folder + "/docs/a.txt", "sasdemo:Demo123", "first file").status);
		assertEquals(201, dav("PUT", folder + "/docs/b.txt", "sasdemo:Demo123", "second file").status);
		assertEquals("first file", dav("GET", folder + "/docs/a.txt", "sasdemo:Demo123", null).body);
		assertEquals("second file", dav("GET", folder + "/docs/b.txt", "sasdemo:Demo123", null).body);
		props = dav("PROPFIND", folder + "/docs/a.txt", "sasdemo:Demo123", null);
		assertEquals(207, props.status);
		// 10 is the length of "first file": five letters, a space and four letters.
		assertTrue(props.body, props.body.contains("<D:getcontentlength>10</D:getcontentlength>")
				&& props.body.contains("<D:getcontenttype>text/plain"));
		assertEquals(204, dav("DELETE", folder + "/docs/b.txt", "sasdemo:Demo123", null).status);
		// parallel writes of one client share its http session, and each is stored
		final CloseableHttpClient session = HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(20).build();
		assertEquals(207, dav(session, "PROPFIND", folder, "sasdemo:Demo123", null).status);
		ExecutorService pool = Executors.newFixedThreadPool(20);
		List<Future<Response>> puts = new ArrayList<Future<Response>>();
		for (int i = 0; i < 20; i++) {
			final String file = folder + "/docs/p" + i + ".txt";
			// Each task writes its own file, p0.txt to p19.txt, so every 201 stands for a separate
			// new resource.
			puts.add(pool.submit(() -> dav(session, "PUT", file, "sasdemo:Demo123", "parallel")));
		}
		for (Future<Response> put : puts) {
			// get() waits for each task. A task that threw fails the test with an
			// ExecutionException.
			assertEquals(201, put.get().status);
		}
		pool.shutdown();
		session.close();
		assertEquals(404, dav("GET", folder + "/docs/b.txt", "sasdemo:Demo123", null).status);

		// Sent as text/plain like every dav body, yet the .EXE name is refused with 415.
		assertEquals(415, dav("PUT", folder + "/docs/setup.EXE", "sasdemo:Demo123", "MZ").status);
		assertEquals(401, dav("PUT", folder + "/docs/c.txt", "sasdemo:wrong", "x").status);
		String other = "/SASContentServer/repository/default/sasdav/Users/sasadm";
		assertEquals(207, dav("PROPFIND", other, "sasadm:Admin123", null).status);
		// another user does not see the folder and can't write into it
		assertEquals(404, dav("PROPFIND", other, "sasdemo:Demo123", null).status);
		assertEquals(409, dav("PUT", other + "/c.txt", "sasdemo:Demo123", "x").status);
		// The owner's GET confirms the refused PUT stored nothing.
		assertEquals(404, dav("GET", other + "/c.txt", "sasadm:Admin123", null).status);
	}

	private static class Response {
		int status;
		String body;
	}

	/**
	 * A fresh client per call, so no cookie or session carries over between calls. It is closed
	 * even when the request throws.
	 */
	private static Response dav(String method, String path, String user, String content) throws Exception {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			return dav(client, method, path, user, content);
		} finally {
			client.close();
		}
	}

	private static Response dav(CloseableHttpClient client, String method, String path, String user, String content)
			throws Exception {
		RequestBuilder builder = RequestBuilder.create(method).setUri(app.url(path))
				.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		if (content != null) {
			builder.setEntity(new StringEntity(content, ContentType.TEXT_PLAIN));
		}
		if (method.equals("PROPFIND")) {
			builder.addHeader("Depth", "0");
		}
		// The body is read in full and the response closed before returning, so the connection
		// goes back to the shared client's pool; the 20 parallel PUTs depend on that.
		CloseableHttpResponse response = client.execute(builder.build());
		Response result = new Response();
		result.status = response.getStatusLine().getStatusCode();
		// Responses without a body, such as 204, give "" so callers can still test the body.
		result.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		response.close();
		return result;
	}

	private static String request(String method, String path, String form, String user) throws Exception {
		HttpURLConnection con = open(method, app.url(path), form, user);
		// Error statuses are read from the error stream, so the failing assert below shows the
		// server's page.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream. With a 4096-byte buffer it never returns 0, so
		// the loop stops only at the end.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		assertEquals(out.toString("UTF-8"), 200, con.getResponseCode());
		return out.toString("UTF-8");
	}

	private static int status(String method, String url, String form, String user) throws Exception {
		// Only the status is read; the body is left unread.
		return open(method, url, form, user).getResponseCode();
	}

	/**
	 * The form is written as given, so callers must pass it already URL-encoded. The request goes
	 * out when the caller first asks for the response code or a stream.
	 */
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
