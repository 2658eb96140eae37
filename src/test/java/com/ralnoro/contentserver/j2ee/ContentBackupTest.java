package com.ralnoro.contentserver.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.backup.server.BackupServerRun;
import com.ralnoro.webapp.WebAppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The backup server's content jobs against the running web application: backup -source content (the copy
 * endpoint), recover -source content (JCRCopyRepository.sh through the platform stand-ins), postrecover.
 */
public class ContentBackupTest extends BackupServerRun {
	private static final String[] PROPERTIES = { "scs.repository.home", "scs.repository.jndiName", "scs.jndi.jndiName",
			"scs.jndi.jdbcUrl", "scs.jndi.driver", "scs.jndi.user", "scs.jndi.pwd", "scs.clusterId", "scs.admin.user",
			"scs.admin.pwd", "scs.backup.vault" };
	private final String database = "scs_bk_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	private final String url = "jdbc:postgresql://127.0.0.1:5432/" + database;
	private File sashome;
	private File scsroot;
	private WebAppServer app;
	private String body;

	@Before
	public void configure() throws Exception {
		sql("create database " + database);
		dir = Files.createTempDirectory("scsbackup").toFile().getCanonicalFile();
		configDir = new File(dir, "config");
		configDir.mkdirs();
		workspace = new File(configDir, "Backup");
		sashome = new File(dir, "sashome");
		scsroot = new File(dir, "scsroot");
		int rc = run(new File("005_backup/SASDeploymentBackup/BackupServer").getAbsolutePath(), "configure",
				"-sessionid", "c1", "-configdir", configDir.getPath(), "-backupWorkspace", "Backup", "-vault", "Vault",
				"-result", "Results", "-log", "Logs", "-sashome", sashome.getPath(), "-platformtypeinstalldir",
				new File("005_backup").getAbsolutePath(), "-scsjndiname", "sas/jdbc/" + database, "-scsjdbcurl", url,
				"-scsjdbcdriver", "org.postgresql.Driver");
		assertEquals(output, 0, rc);
		// the platform around the backup server: level environment, Java launcher, configuration wizard, SQL scripts
		FileUtils.copyFile(new File("stubs/launcher/level_env.sh"), new File(configDir, "level_env.sh"));
		File launcher = new File(sashome, "SASVersionedJarRepository/eclipse/plugins/sas.launcher.jar");
		launcher.getParentFile().mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(launcher));
		jar.putNextEntry(new JarEntry("com/ralnoro/app/AppClassLoader.class"));
		jar.write(FileUtils.readFileToByteArray(new File("target/classes/com/ralnoro/app/AppClassLoader.class")));
		jar.close();
		FileUtils.writeStringToFile(new File(sashome, "SASPlatformObjectFramework/9.4/picklists/sas.svcs.admin.backup.batch.picklist"),
				new File("target/classes").getAbsolutePath() + "\n"
						+ read(new File("target/classpath.txt")).trim().replace(File.pathSeparator, "\n"), "UTF-8");
		FileUtils.copyFile(new File("stubs/cfgwizard/cmu_import_config.xml"),
				new File(sashome, "SASDeploymentManager/9.4/products/cfgwizard/Utilities/cmu_import_config.xml"));
		File data = new File(sashome, "SASWebInfrastructurePlatform/9.4/Config/Deployment/Data/postgresql");
		FileUtils.copyDirectory(new File("stubs/webinfpltfm"), data);

		System.setProperty("scs.repository.home", new File(scsroot, "Repository").getPath());
		System.setProperty("scs.repository.jndiName", "repo/" + database);
		System.setProperty("scs.jndi.jndiName", "sas/jdbc/" + database);
		System.setProperty("scs.jndi.jdbcUrl", url);
		System.setProperty("scs.jndi.driver", "org.postgresql.Driver");
		System.setProperty("scs.jndi.user", "postgres");
		System.setProperty("scs.jndi.pwd", "");
		System.setProperty("scs.clusterId", "web");
		System.setProperty("scs.admin.user", "sasadm");
		System.setProperty("scs.admin.pwd", "Admin123");
		System.setProperty("scs.backup.vault", new File(workspace, "Vault").getPath());
	}

	@After
	public void stop() throws Exception {
		try {
			if (app != null) {
				app.stop();
			}
		} finally {
			for (String name : PROPERTIES) {
				System.clearProperty(name);
			}
			sql("drop database if exists " + database + " with (force)");
		}
	}

	@Test
	public void contentIsBackedUpDeletedRecoveredAndReadableAgain() throws Exception {
		app = WebAppServer.start();
		// the WebDAV users' folder, made through the pages as an administrator makes it
		assertEquals(200, post("/SASContentServer/dircontents.htm", "path=/&newfolder=sasdav"));
		assertEquals(200, post("/SASContentServer/dircontents.htm", "path=/sasdav&newfolder=Users"));
		String file = "/SASContentServer/repository/default/sasdav/Users/sasdemo/report.txt";
		assertEquals(201, dav("PUT", file, "kept over the recovery"));

		String port = app.url("").replaceAll(".*:", "");
		// a wrong password: the content server refuses the copy
		int rc = command("backup", "b0", "-source", "content", "-host", "127.0.0.1", "-port", port, "-user", "sasadm",
				"-pw", "wrong", "-httpprotocol", "http");
		assertTrue(output, rc != 0);
		assertTrue(!new File(workspace, "Vault/b0/content/repository.xml").exists());

		rc = command("backup", "b1", "-source", "content", "-host", "127.0.0.1", "-port", port, "-user", "sasadm",
				"-pw", "Admin123", "-httpprotocol", "http");
		Properties result = result("b1", "backup", "content");
		assertResult(0, rc, result);
		File copy = new File(workspace, "Vault/b1/content");
		assertEquals(copy.getPath(), result.getProperty("scs.Backup.Path"));
		assertTrue(new File(copy, "Backup_RepositoryXML/repository.xml").isFile());

		assertEquals(204, dav("DELETE", file, null, "sasadm:Admin123"));
		assertEquals(404, dav("GET", file, null));
		app.stop();
		app = null;

		rc = command("recover", "r1", "-source", "content", "-backupid", "b1", "-sashome", sashome.getPath(),
				"-scsroot", scsroot.getPath(), "-defaultrepos", "Repository", "-pguser", "postgres", "-pgpw", "unused",
				"-pghost", "127.0.0.1", "-pgport", "5432", "-dbname", database, "-dbtype", "postgresql", "-jdbcurl", url,
				"-webappuserid", "postgres");
		assertResult(0, rc, result("r1", "recover", "content"));
		rc = command("postrecover", "p1", "-backupid", "b1", "-scsroot", scsroot.getPath(), "-defaultrepos",
				"Repository", "-pguser", "postgres", "-pgpw", "unused", "-scspresent", "true", "-recoverysuccessful", "true");
		assertResult(0, rc, result("p1", "postrecover"));
		assertTrue(new File(scsroot, "Old_Repository").isDirectory());

		app = WebAppServer.start();
		assertEquals(200, dav("GET", file, null));
		assertEquals("kept over the recovery", body);
	}

	private int post(String path, String form) throws Exception {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = client.execute(RequestBuilder.post(app.url(path))
					.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED)).build());
			response.close();
			return response.getStatusLine().getStatusCode();
		} finally {
			client.close();
		}
	}

	private int dav(String method, String path, String content) throws Exception {
		return dav(method, path, content, "sasdemo:Demo123");
	}

	private int dav(String method, String path, String content, String user) throws Exception {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			RequestBuilder builder = RequestBuilder.create(method).setUri(app.url(path)).addHeader("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
			if (content != null) {
				builder.setEntity(new StringEntity(content, "UTF-8"));
			}
			CloseableHttpResponse response = client.execute(builder.build());
			int status = response.getStatusLine().getStatusCode();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			response.close();
			return status;
		} finally {
			client.close();
		}
	}

	private static void sql(String statement) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
		try {
			con.createStatement().execute(statement);
		} finally {
			con.close();
		}
	}
}
