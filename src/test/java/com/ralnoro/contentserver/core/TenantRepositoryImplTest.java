/*
 * Registers a repository in an in-memory JNDI context through SASRegistryHelper, looks it up by
 * name and checks that a node saved in one session can be read in the next. The configuration is
 * the classpath resource local-repository.xml, copied into a temporary home folder, and the login
 * must return an SASSessionImpl. unregisterRepository runs in the finally, so the registration is
 * removed even when an assertion fails.
 */
package com.ralnoro.contentserver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.contentserver.core.jndi.SASRegistryHelper;
import com.ralnoro.contentserver.core.jndi.provider.InMemoryContextFactory;
import com.ralnoro.contentserver.core.session.SASSessionImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TenantRepositoryImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesAndReadsBackANode() throws Exception {
        File home = folder.newFolder("repo");
        File config = new File(home, "repository.xml");
        InputStream in = getClass().getResourceAsStream("local-repository.xml");
        // Files.copy fails if the target already exists; the new temporary folder makes sure it
        // does not.
        Files.copy(in, config.toPath());
        in.close();

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, InMemoryContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, home.getPath());
        InitialContext ctx = new InitialContext(env);
        SASRegistryHelper.registerRepository(ctx, "repo", config.getPath(), home.getPath(), true);
        try {
            // The lookup name must match the name given to registerRepository just above.
            Repository repository = (Repository) ctx.lookup("repo");
            Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
            assertTrue(session instanceof SASSessionImpl);
            session.getRootNode().addNode("reports").setProperty("title", "Quarterly");
            session.save();
            session.logout();

            // A second login reads the value back, so the check covers the saved state and not
            // just the first session's own view.
            session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
            assertEquals("Quarterly", session.getNode("/reports").getProperty("title").getString());
            session.logout();
        } finally {
            SASRegistryHelper.unregisterRepository(ctx, "repo");
        }
    }
}
