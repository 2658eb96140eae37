/*
 * Runs the backup service end to end through its Spring XML context against a local PostgreSQL
 * server and a temporary directory tree, with later tests relying on state left by earlier ones.
 * Class setup creates a fresh database, writes the configuration and custom directories, places
 * the dump and restore tools, and writes a level properties file and a metadata document. It then
 * reloads the metadata repository from that document, and only after that opens the context. Tests
 * that alter the history go through addToHistory, which wraps each write in a session. Teardown
 * closes the context, drops the database, and restores the JVM properties and the default
 * metadata.
 */
package com.ralnoro.svcs.backup.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig.BackupSource;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceEntryDetails;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.OperationDetails.OperationStatus;
import com.ralnoro.svcs.backup.client.RecoveryDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.XMLOperationDAO;
import com.ralnoro.svcs.backup.server.BackupJournal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The backup web service through its Spring context, on a one-tier deployment of this machine (a
 * metadata data file written here): the backup server runs for real (SASDeploymentBackup/BackupServer,
 * through the deployment agent stand-in), on a PostgreSQL database of its own, a configuration
 * directory and a custom directory in a temporary folder. The tests run in name order: the
 * backup of t3 is the one recovered and purged later.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupServiceTest {

	/**
	 * Base URL for every connection opened by sql(); the database name is appended, so one server
	 * serves both the postgres maintenance database and the per-run test database.
	 */
	private static final String JDBC = "jdbc:postgresql://127.0.0.1:5432/";

	/**
	 * Canonical root of the temporary tree; everything the tests write lives under it, and
	 * teardown deletes it whole.
	 */
	private static File dir;
	private static File configDir;
	private static File customDir;
	private static File mailDir;
	/**
	 * Per-run database name, shared by setup, the tests that query it, and teardown's DROP.
	 */
	private static String database;
	/**
	 * The JVM's java.io.tmpdir before setup redirected it; teardown puts it back.
	 */
	private static String oldTmpDir;
	private static ClassPathXmlApplicationContext context;
	private static BackupServiceImpl service;
	/**
	 * Set by t3 and read by t5 and t8, so those tests only work after t3 has run in the same class
	 * run.
	 */
	private static BackupDetails backup;

	@BeforeClass
	public static void deploy() throws Exception {
		// Canonicalized so that paths built from it, such as customDir, compare equal to the
		// resolved paths the service reports back in t2.
		dir = Files.createTempDirectory("backupweb").toFile().getCanonicalFile();
		oldTmpDir = System.getProperty("java.io.tmpdir");
		File tmp = new File(dir, "tmp");
		tmp.mkdirs();
		// Redirects the JVM temp folder into dir so the service's working files land inside the
		// tree; t2 checks the permissions of a folder created there.
		System.setProperty("java.io.tmpdir", tmp.getPath());
		mailDir = new File(dir, "mail");
		// t6 reads the sent mails from this folder.
		System.setProperty("backup.mail.folder", mailDir.getPath());

		// A random 12-hex-digit suffix (the first 12 of the UUID's 32 digits, dashes removed)
		// keeps runs from colliding on one server.
		database = "backupweb_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		// CREATE DATABASE is issued through the postgres database because the new database does
		// not exist yet.
		sql("postgres", "CREATE DATABASE " + database);
		// Table t gets two rows, which t5 deletes and expects back as count "2" after recovery;
		// profile gives t3 a table whose name contains "of".
		sql(database, "CREATE TABLE t (v INT)", "INSERT INTO t VALUES (1), (2)", "CREATE TABLE profile (v INT)");

		// t3 expects app.cfg copied into the vault under levconfig, and t5 deletes it and expects
		// it restored.
		configDir = new File(dir, "config/Lev1");
		FileUtils.writeStringToFile(new File(configDir, "SASApp/app.cfg"), "app", "UTF-8");
		// data.txt is the custom-directory content that t5 deletes and expects restored.
		customDir = new File(dir, "custom");
		FileUtils.writeStringToFile(new File(customDir, "data.txt"), "custom", "UTF-8");
		File sasHome = new File(dir, "sashome");
		File bin = new File(sasHome, "SASWebInfrastructurePlatformDataServer/9.4/bin");
		bin.mkdirs();
		for (String tool : new String[] { "pg_dump", "pg_restore" }) {
			// the deployment's 9.4 tools: the stand-in that runs this machine's
			File file = new File(bin, tool);
			FileUtils.copyFile(new File("stubs/postgresql-9.4/pg94tool"), file);
			// The copied file is made executable so the backup can run it as the dump or restore
			// program.
			file.setExecutable(true);
		}
		// The metadata's configuration directory component points at this file; it puts the tool
		// directory above under the home directory and the platform install directory at the
		// process's working directory.
		File levelEnv = new File(configDir, "level_env.properties");
		FileUtils.writeStringToFile(levelEnv, "sas.home.dir=" + sasHome + "\nsasinstall.install.dir=" + sasHome
				+ "/SASFoundation/9.4\nos.localhost.machine.type=lax\nplatfmltypes.install.dir="
				+ new File("").getCanonicalPath() + "\nconfig.lev.utilities.dir=" + configDir
				+ "/Utilities\ncfgwizard.install.dir=" + sasHome + "/SASDeploymentManager/9.4\nconfig.utilities.dir.name=Utilities\n"
				+ "plan.machine.config.list=METADATASRV,WEBINFDSVR\n", "UTF-8");
		File data = new File(dir, "metadata.xml");
		// The repository is reloaded before the context is created, because t1 expects the saved
		// schedule from this metadata to be installed at startup.
		FileUtils.writeStringToFile(data, metadata(levelEnv), "UTF-8");
		MdRepository.reload(data);

		// a first start in this JVM (the flag is static)
		BackupSchedulingServiceImpl.setSchedulerRunning(false);
		// Creating the context starts the scheduler and installs the purge and the saved schedules
		// that t1 counts.
		context = new ClassPathXmlApplicationContext("com/ralnoro/svcs/backup/backup-test-context.xml");
		service = context.getBean("BackupService", BackupServiceImpl.class);
	}

	@AfterClass
	public static void undeploy() throws Exception {
		try {
			// The context is null when setup failed before creating it.
			if (context != null) {
				context.close();
			}
			// The context is closed first so nothing it runs still uses the database, since
			// PostgreSQL refuses to drop a database with active connections.
			sql("postgres", "DROP DATABASE IF EXISTS " + database);
		} finally {
			System.setProperty("java.io.tmpdir", oldTmpDir);
			System.clearProperty("backup.mail.folder");
			// Reloads the packaged default metadata so later test classes in the same JVM do not
			// see this deployment.
			MdRepository.reload(new File(MdRepository.class.getResource("/" + MdRepository.DEFAULT_RESOURCE).toURI()));
			FileUtils.deleteQuietly(dir);
		}
	}

	@Test
	public void t1_startUpInstallsSavedSchedules() throws Exception {
		assertTrue(BackupSchedulingServiceImpl.isSchedulerRunning());
		// the purge and the saved Wednesday 03:00 backup
		assertEquals(2, context.getBean(ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor().getQueue().size());
		// Weekday4="0300" in the metadata comes back as WEDNESDAY at hour 3, so the weekdays there
		// count from Sunday as 1.
		List<BackupSchedule> schedules = service.getBackupSchedule();
		assertEquals(1, schedules.size());
		assertEquals(BackupSchedule.DayOfWeek.WEDNESDAY, schedules.get(0).getDayOfweek());
		assertEquals(3, schedules.get(0).getHour());
	}

	@Test
	public void t2_configurationAndCustomDirs() throws Exception {
		BackupConfiguration config = service.getBackupConfiguration();
		// 30 comes from svrbakupevm.retention.period.days in the metadata; lowering it to 5 makes
		// t8's ten-day-old backup expire while t3's stays.
		assertEquals(30, config.getDaysToRetainBackups());
		config.setDaysToRetainBackups(5);
		// This recipient list is the To address that t6 checks in the sent mail.
		config.setEmailToList(new String[] { "admin@example.com" });
		config = service.setBackupConfiguration(config);
		assertEquals(5, config.getDaysToRetainBackups());
		assertEquals(Arrays.asList("admin@example.com"), Arrays.asList(config.getEmailToList()));
		// sourceTypes keeps the configuration's order, so the order of the sources is asserted
		// too.
		assertEquals(Arrays.asList(BackupSource.CONFIGDIR, BackupSource.CUSTOMDIR, BackupSource.DATABASE),
				sourceTypes(config));

		Map<String, List<String>> dirs = new HashMap<String, List<String>>();
		// addCustomDirs appends to the host's existing list, giving two entries; setCustomDirs
		// below replaces the list, leaving only customDir.
		dirs.put("127.0.0.1", Arrays.asList(new File(dir, "more").getPath()));
		assertTrue(service.addCustomDirs(dirs));
		assertEquals(Arrays.asList(customDir.getPath(), new File(dir, "more").getPath()), service.getCustomDirs().get("127.0.0.1"));
		dirs.put("127.0.0.1", Arrays.asList(customDir.getPath()));
		assertTrue(service.setCustomDirs(dirs));
		assertEquals(Arrays.asList(customDir.getPath()), service.getCustomDirs().get("127.0.0.1"));

		assertEquals(Collections.emptyList(), service.getUnreachableHosts());
		// the folder of the stored configuration is not open to other users
		assertFalse(Files.getPosixFilePermissions(new File(dir, "tmp/SASDeploymentBackup_APPHOME").toPath())
				.contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void t3_backupAndHistory() throws Exception {
		// startBackup returns only after the backup ends, so the status is final here.
		backup = service.startBackup(null, BackupOptions.getInstance("first"));
		assertEquals(OperationStatus.SUCCESS, backup.getStatus());
		// One result for each of the three sources listed in t2.
		assertEquals(3, backup.getSourceDetails().size());
		for (BackupSourceDetails source : backup.getSourceDetails()) {
			assertEquals(OperationStatus.SUCCESS, source.getStatus());
		}
		// The vault path follows the workspace name "Backup" and vault name "Vault" from the
		// metadata properties, with one folder per backup name.
		File vault = new File(configDir, "Backup/Vault/" + backup.getName());
		assertTrue(new File(vault, "levconfig/SASApp/app.cfg").exists());

		List<OperationDetails> history = service.getAllHistory();
		assertEquals(1, history.size());
		BackupDetails stored = (BackupDetails) history.get(0);
		assertEquals(backup.getName(), stored.getName());
		assertEquals("first", stored.getComment());
		assertEquals(OperationStatus.SUCCESS, stored.getStatus());
		BackupSourceDetails db = source(stored, BackupSource.DATABASE);
		assertTrue(db.getSize() > 0);
		// The database entry is the per-run database, which reaches the service through the data
		// server login in the metadata.
		assertEquals(database, db.getSourceInstances().values().iterator().next().getSourceEntries().get(0).getName());
		// a table whose name holds "of" is listed too
		String contents = String.valueOf(service.getContentDetails(backup.getName(), "backups", null, "DATABASE"));
		assertTrue(contents, contents.contains("public.profile") && contents.contains("public.t"));

		assertEquals(1, service.getRecentHistory(5).size());
		assertEquals(backup.getName(), service.getMostRecentBackup().getName());
		assertEquals(backup.getName(), service.getBackupByName(backup.getName()).getName());
		assertEquals(backup.getName(), service.getDetails(backup.getName(), "backups", "Name").getName());
		assertEquals(OperationStatus.SUCCESS, service.getStatus(backup.getName(), "backups", "Name"));
		assertEquals(1, service.getAvailableBackups(service.getBackupConfiguration()).size());
		// An unknown name yields null rather than an exception.
		assertNull(service.getBackupByName("2000-01-01T00_00_00"));
	}

	@Test
	public void t4_secondBackupWhileOneRunsIsRefusedUntilStartUpClearsIt() throws Exception {
		// A fake history entry left INPROGRESS makes the service believe a backup is still
		// running.
		BackupDetails running = new BackupDetails(service.getBackupConfiguration());
		running.setName("2001-01-01T00_00_00");
		running.setStatus(OperationStatus.INPROGRESS);
		addToHistory(running);
		try {
			service.startBackup(null, BackupOptions.getInstance("second"));
			fail("a backup was started while one runs");
		} catch (BackupServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("A backup is already running"));
		}
		// each call above and below ends its session: a session started in the same second would
		// get its id, which the backup server refuses once ended
		Thread.sleep(1000L);
		// Firing the refresh event by hand repeats the startup work, which marks the leftover
		// INPROGRESS entry as FAIL.
		context.getBean(BackupServiceContextListener.class).onApplicationEvent(new ContextRefreshedEvent(context));
		Thread.sleep(1000L);
		assertEquals(OperationStatus.FAIL, service.getBackupByName(running.getName()).getStatus());

		// without options the backup runs with the defaults
		assertEquals(OperationStatus.SUCCESS, service.startBackup(null, null).getStatus());
	}

	@Test
	public void t5_recover() throws Exception {
		// All three sources are damaged so that recovery has to restore each one.
		sql(database, "DELETE FROM t");
		FileUtils.forceDelete(new File(configDir, "SASApp/app.cfg"));
		FileUtils.forceDelete(new File(customDir, "data.txt"));

		// a database whose backup failed beside the one backed up is not recovered
		BackupDetails stored = service.getBackupByName(backup.getName());
		source(stored, BackupSource.DATABASE).getSourceInstances().values().iterator().next().getSourceEntries()
				.add(new BackupSourceEntryDetails(OperationStatus.FAIL, database + "_failed", 0));
		// Stores the altered record under the same name, so the recovery below reads the extra
		// failed entry.
		addToHistory(stored);

		// SUCCESS shows the failed entry was skipped rather than failing the recovery.
		RecoveryDetails recovery = service.recover(backup, new RecoveryOptions());
		assertEquals(OperationStatus.SUCCESS, recovery.getStatus());
		// sql returns the count as text.
		assertEquals("2", sql(database, "SELECT count(*) FROM t"));
		assertEquals("app", FileUtils.readFileToString(new File(configDir, "SASApp/app.cfg"), "UTF-8"));
		assertEquals("custom", FileUtils.readFileToString(new File(customDir, "data.txt"), "UTF-8"));

		assertEquals(recovery.getName(), service.getMostRecentRecovery().getName());
		assertEquals(backup.getName(), service.getRecoveryByName(recovery.getName()).getBackupName());
		assertTrue(service.isMostRecentRecovery(recovery));

		// a backup whose database part reached no server: the other sources are still recovered
		stored = service.getBackupByName(backup.getName());
		source(stored, BackupSource.DATABASE).setSourceInstances(null);
		addToHistory(stored);
		// This leaves t3's stored record without database instances, but t8 only checks its vault
		// and expiry.
		assertEquals(OperationStatus.WARN, service.recover(backup, new RecoveryOptions()).getStatus());
	}

	@Test
	public void t6_backupWithAFailedSourceSendsMail() throws Exception {
		Map<String, List<String>> dirs = new HashMap<String, List<String>>();
		dirs.put("127.0.0.1", Arrays.asList(new File(dir, "missing").getPath()));
		// A directory that does not exist makes the custom-directory source fail.
		service.setCustomDirs(dirs);
		BackupDetails failed;
		try {
			failed = service.startBackup(null, BackupOptions.getInstance("missing custom directory"));
		} finally {
			dirs.put("127.0.0.1", Arrays.asList(customDir.getPath()));
			service.setCustomDirs(dirs);
		}
		// One failed source out of three gives WARN overall, not FAIL.
		assertEquals(OperationStatus.WARN, failed.getStatus());
		assertEquals(OperationStatus.FAIL, source(failed, BackupSource.CUSTOMDIR).getStatus());
		String mail = null;
		// Earlier backups may have left mails too, so every file is scanned and the one naming
		// this backup is kept.
		for (File file : mailDir.listFiles()) {
			String text = FileUtils.readFileToString(file, "UTF-8");
			if (text.contains("Backup " + failed.getName() + " has finished.")) {
				mail = text;
			}
		}
		assertNotNull("no mail for " + failed.getName(), mail);
		// To comes from the list set in t2; From comes from the sender address in the metadata's
		// Global component.
		assertTrue(mail, mail.contains("To: admin@example.com") && mail.contains("From: sasadm@example.com"));
		assertTrue(mail, mail.contains("Status: WARN"));
	}

	@Test
	public void t7_scheduleStartsBackup() throws Exception {
		Calendar at = Calendar.getInstance();
		// Targets the next minute, or the one after when fewer than 15 seconds remain; for
		// example, at 10:20:50 the target is 10:22 and at 10:20:30 it is 10:21.
		at.add(Calendar.MINUTE, at.get(Calendar.SECOND) > 45 ? 2 : 1);
		BackupSchedule schedule = new BackupSchedule();
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes DayOfWeek.values()
		// starting at SUNDAY.
		schedule.setDayOfWeek(BackupSchedule.DayOfWeek.values()[at.get(Calendar.DAY_OF_WEEK) - 1]);
		schedule.setHour(at.get(Calendar.HOUR_OF_DAY));
		schedule.setMinute(at.get(Calendar.MINUTE));
		service.setBackupSchedule(Arrays.asList(schedule));
		assertEquals(at.get(Calendar.MINUTE), service.getBackupSchedule().get(0).getMinute());

		XMLOperationDAO history = context.getBean("XMLOperationDAO", XMLOperationDAO.class);
		// A single four-minute deadline bounds both waits below.
		long end = System.currentTimeMillis() + 240000L;
		BackupDetails scheduled = null;
		while (System.currentTimeMillis() < end) {
			BackupDetails latest = history.getMostRecentBackup();
			// The loop waits for a finished backup that the scheduler started, not one of the
			// earlier manual backups.
			if (latest != null && latest.isScheduled() && latest.getStatus() != OperationStatus.INPROGRESS) {
				scheduled = latest;
				break;
			}
			Thread.sleep(2000L);
		}
		// The schedule is cleared before the assertion, so a failed wait does not leave it
		// installed.
		service.setBackupSchedule(Collections.<BackupSchedule> emptyList());
		assertNotNull("no scheduled backup ran", scheduled);
		// the backup's session ends after its outcome is in the history
		File journal = new File(configDir, "Backup/" + BackupJournal.JOURNAL_FILE);
		while (System.currentTimeMillis() < end
				&& !FileUtils.readFileToString(journal, "UTF-8").contains(scheduled.getName() + "\tSESSION\tend")) {
			Thread.sleep(500L);
		}
		// The extra second keeps the next session from getting the same id, as in addToHistory.
		Thread.sleep(1000L);
		assertEquals("Scheduled backup", scheduled.getComment());
		assertEquals(OperationStatus.SUCCESS, scheduled.getStatus());
	}

	@Test
	public void t8_purgeRemovesBackupsPastRetention() throws Exception {
		// A fake successful backup started ten days ago, past the five-day retention set in t2.
		BackupDetails old = new BackupDetails(backup.getConfig());
		old.setName("2002-02-02T00_00_00");
		old.setStatus(OperationStatus.SUCCESS);
		Calendar tenDaysAgo = Calendar.getInstance();
		tenDaysAgo.add(Calendar.DATE, -10);
		old.setStartTime(tenDaysAgo.getTime());
		addToHistory(old);
		File oldVault = new File(configDir, "Backup/Vault/" + old.getName());
		// A file in its vault lets the test see the purge delete the folder.
		FileUtils.writeStringToFile(new File(oldVault, "db/x.backup"), "x", "UTF-8");

		// The purge is called directly instead of waiting for its scheduled run.
		context.getBean(PurgeProcessor.class).purge();
		Thread.sleep(1000L);

		assertFalse(oldVault.exists());
		assertTrue(new File(configDir, "Backup/Vault/" + backup.getName()).exists());
		// The purged backup stays in the history with an expired date, while t3's backup keeps
		// none.
		assertNotNull(service.getBackupByName(old.getName()).getExpiredDate());
		assertNull(service.getBackupByName(backup.getName()).getExpiredDate());
		for (BackupDetails available : service.getAvailableBackups(service.getBackupConfiguration())) {
			assertFalse(old.getName().equals(available.getName()));
		}
	}

	/** Records an operation in the history the way the service does: within a session. */
	private static void addToHistory(OperationDetails operation) throws Exception {
		SessionManager sessions = context.getBean(SessionManager.class);
		BackupConfiguration config = service.getBackupConfiguration();
		// The write below happens between the start and end of this session.
		String sessionId = sessions.startSession(config, "test");
		context.getBean("XMLOperationDAO", XMLOperationDAO.class).addOperationToHistory(operation);
		sessions.endSession(config, "test", sessionId);
		// session ids are the time to the second: the next session gets another
		Thread.sleep(1000L);
	}

	/**
	 * Returns the first source of the given type; an AssertionError fails the test when there is
	 * none.
	 */
	private static BackupSourceDetails source(OperationDetails operation, BackupSource type) {
		for (BackupSourceDetails source : operation.getSourceDetails()) {
			if (source.getSourceConfig().getSourceType() == type) {
				return source;
			}
		}
		throw new AssertionError("no source " + type);
	}

	private static List<BackupSource> sourceTypes(BackupConfiguration config) {
		BackupSource[] types = new BackupSource[config.getSources().size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = config.getSources().get(i).getSourceType();
		}
		return Arrays.asList(types);
	}

	/** Runs the statements on the database; the first column of the last query's first row. */
	private static String sql(String db, String... statements) throws Exception {
		// Each call opens its own connection and closes it in finally.
		Connection connection = DriverManager.getConnection(JDBC + db, "postgres", "");
		try {
			Statement statement = connection.createStatement();
			String result = null;
			for (String sql : statements) {
				// execute returns true only for statements with a result set, so DDL and DML leave
				// the result alone; for example, sql(db, "DELETE ...", "SELECT count(*) ...")
				// returns the count.
				if (statement.execute(sql)) {
					ResultSet rows = statement.getResultSet();
					// An empty result set gives null.
					result = rows.next() ? rows.getString(1) : null;
				}
			}
			return result;
		} finally {
			connection.close();
		}
	}

	/**
	 * The deployment: the backup component with its settings (saved schedule Wednesday 03:00, the
	 * custom directory), the tier of the configuration directory, its server context, the
	 * infrastructure data server (its login's password carries the database to back up) with the
	 * web application server, and the mail sender.
	 */
	private static String metadata(File levelEnv) {
		String host = "127.0.0.1";
		// The schedule value is escaped twice because the property value is itself an escaped XML
		// fragment; the custom directories are host#path entries, each ending in ";".
		return "<Metadata ReposId=\"A0000001\" Name=\"Foundation\">\n"
				+ "  <Person Id=\"A0000001.PE000001\" Name=\"sasadm\" Password=\"Admin123\"/>\n"
				+ "  <AuthenticationDomain Id=\"A0000001.AD000001\" Name=\"WebInfrastructureAuth\"/>\n"
				+ "  <Login Name=\"Data server login\" UserID=\"postgres\" Password=\"x?&amp;includes=Postgres@" + database + "\">\n"
				+ "    <Domain><AuthenticationDomain ObjectRef=\"A0000001.AD000001\"/></Domain>\n"
				+ "  </Login>\n"
				+ "  <SoftwareComponent Name=\"Deployment Backup and Recovery Tool\" ClassIdentifier=\"svrbakupevm\">\n"
				+ "    <PropertySets><PropertySet Name=\"Application Configuration\"><SetProperties>\n"
				+ prop("svrbakupevm.backup.workspace.legal.dir.name", "Backup")
				+ prop("svrbakupevm.backup.vault.legal.dir.name", "Vault")
				+ prop("svrbakupevm.backup.log.legal.dir.name", "Logs")
				+ prop("svrbakupevm.backup.results.legal.dir.name", "Results")
				+ prop("svrbakupevm.retention.period.days", "30")
				+ prop("svrbakupevm.scheduledbackups.isallow", "TRUE")
				+ prop("svrbakupevm.shared.vault.dir", "")
				+ prop("svrbakupevm.configured.hosts", "")
				+ prop("svrbakupevm.schedule.val", "&amp;lt;Schedule Event=&amp;quot;Backup&amp;quot; Weekday1=&amp;quot;&amp;quot;"
						+ " Weekday2=&amp;quot;&amp;quot; Weekday3=&amp;quot;&amp;quot; Weekday4=&amp;quot;0300&amp;quot;"
						+ " Weekday5=&amp;quot;&amp;quot; Weekday6=&amp;quot;&amp;quot; Weekday7=&amp;quot;&amp;quot;/&amp;gt;")
				+ prop("svrbakupevm.customdirs.val", host + "#" + customDir.getPath() + ";")
				+ prop("svrbakupevm.admin.email.to.address", "")
				+ "    </SetProperties></PropertySet></PropertySets>\n"
				+ "  </SoftwareComponent>\n"
				+ "  <SoftwareComponent Name=\"Configuration Directory\" ClassIdentifier=\"levdirroot\"><Properties>\n"
				+ prop("os.localhost.fqdn.host.name", host)
				+ prop("config.lev.dir", configDir.getPath())
				+ prop("config.properties.file", levelEnv.getPath())
				+ "  </Properties></SoftwareComponent>\n"
				+ "  <ServerContext Name=\"SASApp\"><Properties>\n"
				+ prop("config.lev.appservercontext.dir", new File(configDir, "SASApp").getPath())
				+ "  </Properties></ServerContext>\n"
				+ "  <ServerComponent Name=\"Postgres\" ClassIdentifier=\"SASInfrastructureData\">\n"
				+ "    <Properties>" + prop("webinfdsvrc.config.dir", configDir + "/WebInfrastructurePlatformDataServer") + "</Properties>\n"
				+ "    <SourceConnections><TCPIPConnection Name=\"Connection\" HostName=\"" + host + "\" Port=\"5432\">\n"
				+ "      <Domain><AuthenticationDomain ObjectRef=\"A0000001.AD000001\"/></Domain>\n"
				+ "    </TCPIPConnection></SourceConnections>\n"
				+ "    <DependentComponents><SoftwareComponent Name=\"Web Application Server\" ClassIdentifier=\"webappsrv\"/></DependentComponents>\n"
				+ "  </ServerComponent>\n"
				+ "  <SoftwareComponent Name=\"Global\" ClassIdentifier=\"globalroot\"><Properties>\n"
				+ prop("server.mailsrv.email.sender.address", "sasadm@example.com")
				+ "  </Properties></SoftwareComponent>\n"
				+ "</Metadata>\n";
	}

	/**
	 * The value goes into the attribute as given, so callers must escape XML themselves, as the
	 * schedule value does.
	 */
	private static String prop(String name, String value) {
		return "      <Property Name=\"" + name + "\" DefaultValue=\"" + value + "\"/>\n";
	}
}
