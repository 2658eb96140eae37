/*
 * Builds the notification services' Spring context for tests on a newly created PostgreSQL
 * database and a temporary mail folder, and removes both again in close. The constructor creates
 * the database and runs the DDL on it. While the context starts, it passes the database URL and
 * the folder path as system properties, then clears them in a finally block. The context is either
 * its own XML context or the web application's root context. takeMails reads and deletes the files
 * the mail code writes into the folder, and close stops whichever context was started before it
 * drops the database.
 */
package com.ralnoro.svcs.notifications;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import com.ralnoro.webapp.WebAppServer;

/**
 * The notification services' real context (alone, or as part of the web application's root
 * context) on an own PostgreSQL database (dropped on close) and an own mail folder.
 */
public class NotificationsContext implements AutoCloseable {
	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	public final ApplicationContext context;
	private ClassPathXmlApplicationContext own;
	private WebAppServer webapp;
	public final File mailFolder;
	private final String database;

	public NotificationsContext() throws Exception {
		this(false);
	}

	public NotificationsContext(boolean inWebApp) throws Exception {
		// UUID dashes are removed so the name stays a plain unquoted SQL identifier; the random
		// suffix keeps each run's database apart from any other.
		database = "notifications_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		execute("create database " + database);
		Connection c = DriverManager.getConnection(SERVER + database, "postgres", "");
		try {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("com/ralnoro/svcs/notifications/ddl/notifications-postgresql.sql"));
		} finally {
			c.close();
		}
		mailFolder = Files.createTempDirectory("notifications-mail").toFile();
		System.setProperty("notifications.jdbc.url", SERVER + database);
		System.setProperty("ralnoro.mail.folder", mailFolder.getPath());
		try {
			if (inWebApp) {
				webapp = WebAppServer.start();
				context = webapp.rootContext();
			} else {
				own = new ClassPathXmlApplicationContext("com/ralnoro/svcs/notifications/notifications-context.xml");
				context = own;
			}
		} finally {
			System.clearProperty("notifications.jdbc.url");
			System.clearProperty("ralnoro.mail.folder");
		}
	}

	public <T> T bean(String name, Class<T> type) {
		return context.getBean(name, type);
	}

	/** The mails written so far, oldest first; the folder is emptied. */
	public List<String> takeMails() throws Exception {
		File[] files = mailFolder.listFiles();
		// listFiles gives no defined order, so the files are sorted by path name before they are
		// read.
		Arrays.sort(files);
		List<String> mails = new ArrayList<String>();
		for (File f : files) {
			mails.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			f.delete();
		}
		return mails;
	}

	@Override
	public void close() throws Exception {
		// The constructor sets exactly one of webapp and own, so a null webapp means the own
		// context is the one to close.
		if (null != webapp) {
			webapp.stop();
		} else {
			own.close();
		}
		for (File f : mailFolder.listFiles()) {
			f.delete();
		}
		mailFolder.delete();
		// The database is dropped last, after the context has closed its connections, because
		// PostgreSQL refuses to drop a database that still has sessions.
		execute("drop database if exists " + database);
	}

	private static void execute(String sql) throws Exception {
		// Connects to the postgres maintenance database, since the test database doesn't exist yet
		// on create and can't be dropped over a connection to itself.
		Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
		try {
			Statement s = c.createStatement();
			s.execute(sql);
			s.close();
		} finally {
			c.close();
		}
	}
}
