/*
 * Tests JCRCopyRepository.main end to end. It fills a repository on a fresh Postgres database,
 * copies it to a second database with the tool, starts the copy and checks the content. Each test
 * gets its own databases from PostgresRepository, whose dropDatabase also restores the system
 * properties the test changes.
 */
package com.ralnoro.contentserver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoro.contentserver.security.SASCredentials;

import java.io.File;
import java.nio.file.Files;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.version.VersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCRCopyRepositoryTest {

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

    /**
     * Logs in with the admin name and password that PostgresRepository sets, passing the tenant
     * number in the credentials.
     */
    private static Session login(Repository repository, int tenant) throws Exception {
        return repository.login(new SASCredentials(tenant, "sasadm", "Admin123".toCharArray()), null);
    }

    @Test
    public void copiesEveryTenantWithItsVersionsIntoAnotherDatabase() throws Exception {
        File source = folder.newFolder("source");
        Repository repository = db.start(source, "node1");
        for (int tenant = 1; tenant <= 2; tenant++) {
            Session session = login(repository, tenant);
            Node doc = session.getRootNode().addNode("doc", "nt:unstructured");
            doc.addMixin("mix:versionable");
            doc.setProperty("owner", "tenant " + tenant);
            session.save();
            // Checking in after the save adds a version to the root version, so the copy must show
            // a history of exactly two.
            session.getWorkspace().getVersionManager().checkin("/doc");
        }
        db.stop("node1");

        File target = folder.newFolder("target");
        // The copy's home needs the same configuration as the source before the tool runs.
        Files.copy(new File(source, "repository.xml").toPath(), new File(target, "repository.xml").toPath());
        String copy = db.secondDataSource();
        JCRCopyRepository.main(new String[] {source.getPath(), target.getPath()});

        // Pointing the main data source name at the second database makes the restarted repository
        // read the copy.
        System.setProperty("scs.jndi.jndiName", copy);
        repository = db.start(target, "node2");
        try {
            for (int tenant = 1; tenant <= 2; tenant++) {
                Session session = login(repository, tenant);
                assertEquals("tenant " + tenant, session.getNode("/doc").getProperty("owner").getString());
                VersionManager versions = session.getWorkspace().getVersionManager();
                assertEquals(2, versions.getVersionHistory("/doc").getAllVersions().getSize());
                // The query shows that the copy's search finds the node as well as direct lookup.
                assertEquals(1, session.getWorkspace().getQueryManager()
                    .createQuery("//element(doc, nt:unstructured)", "xpath").execute().getNodes().getSize());
            }
            // Tenant 3 was never written to, so its workspace must not contain /doc.
            assertFalse(login(repository, 3).nodeExists("/doc"));
        } finally {
            db.stop("node2");
        }
    }
}
