/*
 * Checks that a JCR repository backed by a PostgreSQL database keeps each tenant's content
 * separate. Each test starts a cluster node with db.start and opens sessions through login, where
 * only the tenant number in the SASCredentials changes. It then stops the node with db.stop before
 * dropDatabase in @After removes the database. The first test also restarts the node on the same
 * home folder to show that each tenant's writes and removals persist. The second test shows that
 * version histories and locks on the same path are counted per tenant.
 */
package com.ralnoro.contentserver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.contentserver.security.SASCredentials;

import java.io.File;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TenantDataTest {

    /**
     * Gives each test a new directory to use as the repository home; the rule deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new PostgresRepository is built before each test and its database is dropped after it, so
     * no stored content passes from one test to the next.
     */
    private PostgresRepository db;

    @Before
    public void createDatabase() throws Exception {
        db = new PostgresRepository();
    }

    @After
    public void dropDatabase() throws Exception {
        db.dropDatabase();
    }

    /**
     * Every login uses the same user and password, so the tenant number alone decides whose tree
     * the session reads and writes.
     */
    private static Session login(Repository repository, int tenant) throws Exception {
        return repository.login(new SASCredentials(tenant, "sasadm", "Admin123".toCharArray()), null);
    }

    /**
     * Counts nodes anywhere in the workspace whose title equals the text, with an XPath query that
     * puts the text between single quotes; callers pass only texts without quotes.
     */
    private static long count(Session session, String title) throws Exception {
        return session.getWorkspace().getQueryManager()
            .createQuery("//*[@title = '" + title + "']", "xpath").execute().getNodes().getSize();
    }

    @Test
    public void tenantsKeepTheirNodesApartAndAfterARestart() throws Exception {
        File home = folder.newFolder("repo");
        Repository repository = db.start(home, "node1");

        Session one = login(repository, 1);
        // Tenant 1 creates /reports as nt:davcollection, and tenant 2 later creates the same path
        // as nt:unstructured; this works only because the two tenants' trees are apart.
        Node doc = one.getRootNode().addNode("reports", "nt:davcollection");
        doc.setProperty("title", "Tenant one");
        one.save();

        Session two = login(repository, 2);
        assertFalse(two.nodeExists("/reports"));
        two.getRootNode().addNode("reports", "nt:unstructured").setProperty("title", "Tenant two");
        two.save();
        // The second save on tenant 2's node is what the test reads back after the restart,
        // through the changed title.
        two.getNode("/reports").setProperty("title", "Tenant two, changed");
        two.save();

        // each tenant searches its own index (a session works for the tenant its login set)
        assertEquals(0, count(two, "Tenant one"));
        // A fresh login for tenant 1 after tenant 2's writes shows that tenant 1's node and search
        // index were left untouched.
        one = login(repository, 1);
        assertEquals("Tenant one", one.getNode("/reports").getProperty("title").getString());
        assertEquals(1, count(one, "Tenant one"));
        one.getNode("/reports").remove();
        one.save();
        assertFalse(one.nodeExists("/reports"));
        // Stopping node1 and starting it again on the same home folder makes the reads that follow
        // show only what was stored.
        db.stop("node1");

        repository = db.start(home, "node1");
        two = login(repository, 2);
        assertEquals("Tenant two, changed", two.getNode("/reports").getProperty("title").getString());
        one = login(repository, 1);
        // Tenant 1's removal of /reports before the stop is kept as well.
        assertFalse(one.nodeExists("/reports"));
        db.stop("node1");
    }

    @Test
    public void versionsAndLocksArePerTenant() throws Exception {
        Repository repository = db.start(folder.newFolder("repo"), "node1");
        // The finally stops node1 even when an assertion fails, which happens before @After drops
        // the database.
        try {
            Session one = login(repository, 1);
            Node doc = one.getRootNode().addNode("contract", "nt:unstructured");
            doc.addMixin("mix:versionable");
            doc.addMixin("mix:lockable");
            doc.setProperty("text", "first");
            one.save();
            VersionManager versions = one.getWorkspace().getVersionManager();
            // Check-in, checkout, change and a second check-in create versions 1.0 and 1.1 on top
            // of the root version, which gives tenant 1 three history entries.
            versions.checkin("/contract");
            versions.checkout("/contract");
            doc.setProperty("text", "second");
            one.save();
            versions.checkin("/contract");
            // The lock is open-scoped and not deep, and it has the largest timeout; tenant 2 must
            // still see its own /contract as unlocked.
            one.getWorkspace().getLockManager().lock("/contract", false, false, Long.MAX_VALUE, "one");

            Session two = login(repository, 2);
            Node other = two.getRootNode().addNode("contract", "nt:unstructured");
            other.addMixin("mix:versionable");
            other.addMixin("mix:lockable");
            two.save();
            assertFalse(two.getWorkspace().getLockManager().isLocked("/contract"));
            VersionManager otherVersions = two.getWorkspace().getVersionManager();
            otherVersions.checkin("/contract");
            // the root version and one checked-in version
            assertEquals(2, otherVersions.getVersionHistory("/contract").getAllVersions().getSize());

            one = login(repository, 1);
            assertTrue(one.getWorkspace().getLockManager().isLocked("/contract"));
            VersionHistory history = one.getWorkspace().getVersionManager().getVersionHistory("/contract");
            // The three entries are the root version and tenant 1's two check-ins; tenant 2's
            // single check-in at the same path is not among them.
            assertEquals(3, history.getAllVersions().getSize());
            // Version 1.0 is the first check-in, so its frozen node keeps "first" even though the
            // live node now holds "second".
            assertEquals("first", history.getVersion("1.0").getFrozenNode().getProperty("text").getString());
        } finally {
            db.stop("node1");
        }
    }
}
