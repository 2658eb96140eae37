/*
 * Checks that two cluster nodes on one PostgreSQL database pass changes to each other while
 * keeping tenants apart. node1 and node2 start from separate home folders against the same
 * PostgresRepository. A tenant 7 session on node1 writes /doc, and textOn reads the value on node2
 * through a new tenant 7 session. The finally stops node2 first and then node1, before @After
 * drops the database.
 */
package com.ralnoro.contentserver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoro.contentserver.security.SASCredentials;

import javax.jcr.Repository;
import javax.jcr.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TenantJournalTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PostgresRepository db;

    @Before
    public void createDatabase() throws Exception {
        db = new PostgresRepository();
    }

    @After
    public void dropDatabase() throws Exception {
        db.dropDatabase();
    }

    private static Session login(Repository repository, int tenant) throws Exception {
        return repository.login(new SASCredentials(tenant, "sasadm", "Admin123".toCharArray()), null);
    }

    /**
     * Opens a new session for every read and logs it out in the finally, so each poll reads
     * through a fresh session and none is left open.
     */
    private static String textOn(Repository repository, int tenant) throws Exception {
        Session session = login(repository, tenant);
        try {
            return session.getNode("/doc").getProperty("text").getString();
        } finally {
            session.logout();
        }
    }

    @Test
    public void clusterNodesSeeEachOthersChangesPerTenant() throws Exception {
        Repository first = db.start(folder.newFolder("first"), "node1");
        Repository second = db.start(folder.newFolder("second"), "node2");
        try {
            Session writer = login(first, 7);
            writer.getRootNode().addNode("doc", "nt:unstructured").setProperty("text", "v1");
            writer.save();
            // The first write is checked on node2 right away, with no wait.
            assertEquals("v1", textOn(second, 7));

            writer = login(first, 7);
            writer.getNode("/doc").setProperty("text", "v2");
            writer.save();
            String seen = null;
            // The update may reach node2 only after a delay, so the loop polls up to 50 times at
            // 200 ms (about 10 seconds) and stops once "v2" is seen; the assert fails if it never
            // arrives.
            for (int i = 0; i < 50 && !"v2".equals(seen); i++) {
                Thread.sleep(200);
                seen = textOn(second, 7);
            }
            assertEquals("v2", seen);
            // Tenant 8 on node2 does not see tenant 7's /doc, although both nodes share the data.
            assertFalse(login(second, 8).nodeExists("/doc"));
        } finally {
            db.stop("node2");
            db.stop("node1");
        }
    }
}
