/*
 * Starts the registry's Spring context for tests on a newly created PostgreSQL database, which the
 * shipped DDL fills with tables, after loading the metadata store from a classpath data file. The
 * JDBC URL reaches the context through a system property that stays set until close. close then
 * shuts the context, clears the property and drops the database. loadMetadata is static so tests
 * can swap the store's file while the context runs.
 */
package com.ralnoro.svcs.registry;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import com.ralnoro.metadata.remote.MdRepository;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The registry's Spring context on a PostgreSQL database of its own (tables from the shipped DDL),
 * dropped on close, and the metadata store loaded from a data file of the test resources.
 */
public class RegistryContext {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	public final String database = "registry_test_" + UUID.randomUUID().toString().replace("-", "");
	public final ClassPathXmlApplicationContext context;

	public RegistryContext(String metadataFile) throws Exception {
		loadMetadata(metadataFile);
		admin().execute("create database " + database);
		// stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so
		// the server casts them to each column's type.
		System.setProperty("registry.jdbc.url", SERVER + database + "?stringtype=unspecified");
		try (Connection connection = DriverManager.getConnection(System.getProperty("registry.jdbc.url"), "postgres", "")) {
			ScriptUtils.executeSqlScript(connection, new ClassPathResource("com/ralnoro/svcs/registry/registry-postgresql.sql"));
		}
		context = new ClassPathXmlApplicationContext("classpath:com/ralnoro/svcs/registry/registry-root.xml");
	}

	public static void loadMetadata(String file) throws Exception {
		// Without a leading slash the name resolves against this class's package. The resource has
		// to be a plain file, since it is converted to a File.
		MdRepository.reload(new File(RegistryContext.class.getResource(file).toURI()));
	}

	public <T> T get(Class<T> type) {
		return context.getBean(type);
	}

	public JdbcTemplate jdbc() {
		return new JdbcTemplate(context.getBean("registryDataSource", javax.sql.DataSource.class));
	}

	public void close() {
		context.close();
		System.clearProperty("registry.jdbc.url");
		// Runs after the context has closed so no pooled connection keeps the database in use.
		admin().execute("drop database if exists " + database);
	}

	private static JdbcTemplate admin() {
		return new JdbcTemplate(new DriverManagerDataSource(SERVER + "postgres", "postgres", ""));
	}
}
