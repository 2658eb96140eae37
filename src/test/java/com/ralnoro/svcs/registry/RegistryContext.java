package com.ralnoro.svcs.registry;

import java.util.UUID;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The registry's Spring context on a PostgreSQL database of its own, dropped on close.
 */
public class RegistryContext {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	public final String database = "registry_test_" + UUID.randomUUID().toString().replace("-", "");
	public final ClassPathXmlApplicationContext context;

	public RegistryContext(String... extraConfig) {
		admin().execute("create database " + database);
		System.setProperty("registry.jdbc.url", SERVER + database + "?stringtype=unspecified");
		String[] config = new String[extraConfig.length + 1];
		config[0] = "classpath:com/ralnoro/svcs/registry/registry-context.xml";
		System.arraycopy(extraConfig, 0, config, 1, extraConfig.length);
		context = new ClassPathXmlApplicationContext(config);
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
		admin().execute("drop database if exists " + database);
	}

	private static JdbcTemplate admin() {
		return new JdbcTemplate(new DriverManagerDataSource(SERVER + "postgres", "postgres", ""));
	}
}
