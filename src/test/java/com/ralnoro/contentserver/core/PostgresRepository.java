/*
 * Gives a test its own Postgres databases and repository instances, wired together through system
 * properties and JNDI. The constructor saves the listed properties, creates a uniquely named
 * database and registers it as the data source. secondDataSource adds a second database, start
 * binds a repository for each cluster id and stop unbinds it. dropDatabase must be called last,
 * because it drops both databases and puts back or clears every saved property.
 */
package com.ralnoro.contentserver.core;

import com.ralnoro.contentserver.core.jndi.SASRegistryHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import javax.jcr.Repository;
import javax.naming.InitialContext;

/**
 * The shipped repository.xml started through JNDI as the content server starts it, on a database
 * of its own (dropped by {@link #dropDatabase()}).
 */
public class PostgresRepository {
    /**
     * Every system property this class or its callers set; dropDatabase restores exactly these, so
     * any new property set here must be added to the list.
     */
    private static final String[] PROPERTIES = {"java.naming.factory.initial", "java.naming.factory.url.pkgs",
        "java.naming.provider.url", "scs.jndi.jndiName", "scs.jndi.jdbcUrl", "scs.jndi.driver", "scs.jndi.user",
        "scs.jndi.pwd", "scs.clusterId", "scs.admin.user", "scs.admin.pwd", "scs.jndi.jndiName2", "scs.jndi.jdbcUrl2",
        "scs.jndi.driver2", "scs.jndi.user2", "scs.jndi.pwd2"};

    private final Properties saved = new Properties();
    /**
     * A random 12-hex-digit suffix keeps separate or leftover runs on different databases of the
     * same server.
     */
    final String database = "cs_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String database2 = database + "_2";

    public PostgresRepository() throws Exception {
        for (String name : PROPERTIES) {
            if (System.getProperty(name) != null) {
                saved.setProperty(name, System.getProperty(name));
            }
        }
        // The database exists before its properties are set and registerJNDIDataSources runs, so
        // the data source points at a real database.
        exec("create database " + database);
        System.setProperty("scs.jndi.jndiName", "sas/jdbc/" + database);
        System.setProperty("scs.jndi.jdbcUrl", "jdbc:postgresql://127.0.0.1:5432/" + database);
        System.setProperty("scs.jndi.driver", "org.postgresql.Driver");
        System.setProperty("scs.jndi.user", "postgres");
        System.setProperty("scs.jndi.pwd", "");
        System.setProperty("scs.admin.user", "sasadm");
        System.setProperty("scs.admin.pwd", "Admin123");
        SASRegistryHelper.registerJNDIDataSources();
    }

    /**
     * Creates a second database and binds it as the second data source (scs.jndi.jndiName2).
     */
    public String secondDataSource() throws Exception {
        exec("create database " + database2);
        System.setProperty("scs.jndi.jndiName2", "sas/jdbc/" + database2);
        System.setProperty("scs.jndi.jdbcUrl2", "jdbc:postgresql://127.0.0.1:5432/" + database2);
        System.setProperty("scs.jndi.driver2", "org.postgresql.Driver");
        System.setProperty("scs.jndi.user2", "postgres");
        System.setProperty("scs.jndi.pwd2", "");
        SASRegistryHelper.registerJNDIDataSources();
        return "sas/jdbc/" + database2;
    }

    /**
     * Starts (binds) a repository instance on the given home folder.
     */
    public Repository start(File home, String clusterId) throws Exception {
        System.setProperty("scs.clusterId", clusterId);
        File config = new File(home, "repository.xml");
        if (!config.exists()) {
            home.mkdirs();
            // A home without repository.xml gets the copy shipped beside TenantRepositoryImpl; an
            // existing file, such as the test's copied one, is kept.
            InputStream in = TenantRepositoryImpl.class.getResourceAsStream("repository.xml");
            Files.copy(in, config.toPath());
            in.close();
        }
        InitialContext ctx = new InitialContext();
        // Binds under repo/<clusterId>, so each cluster id gives its own instance, and stop must
        // be given the same id.
        SASRegistryHelper.registerRepository(ctx, "repo/" + clusterId, config.getPath(), home.getPath(), true);
        return (Repository) ctx.lookup("repo/" + clusterId);
    }

    public void stop(String clusterId) throws Exception {
        SASRegistryHelper.unregisterRepository(new InitialContext(), "repo/" + clusterId);
    }

    public void dropDatabase() throws Exception {
        // WITH (FORCE) ends open sessions, so the drop succeeds even if a repository was not
        // stopped; IF EXISTS covers a second database that was never created.
        exec("drop database if exists " + database + " with (force)");
        exec("drop database if exists " + database2 + " with (force)");
        for (String name : PROPERTIES) {
            if (saved.getProperty(name) != null) {
                System.setProperty(name, saved.getProperty(name));
            } else {
                System.clearProperty(name);
            }
        }
    }

    private static void exec(String sql) throws Exception {
        // Connects to the postgres database, not a test one, because a database can't be dropped
        // while connected to it.
        Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
        try {
            Statement stmt = con.createStatement();
            stmt.execute(sql);
            stmt.close();
        } finally {
            con.close();
        }
    }
}
