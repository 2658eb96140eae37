/*
 * Each test starts a fresh PostgresRepository as node "node1" in its own temporary folder, then
 * stops it and drops its database. The tests log users in with SASCredentials, which carry a
 * tenant number, or with plain SimpleCredentials. They check refused passwords, the ACLs the
 * tenant starts with, SASDAV privileges and the entry setter of SASDefaultAccessManager, a retry
 * after users failed to load, and the users and principals found. Each test uses its own tenant
 * number from the constants below.
 */
package com.ralnoro.contentserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.contentserver.core.PostgresRepository;

import javax.jcr.AccessDeniedException;
import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TenantSecurityTest {
    // The ACL provider and the user manager set each tenant up once a process (static state), so
    // each test uses a tenant of its own.
    private static final int TENANT = 41;
    private static final int OTHER_TENANT = 42;
    private static final int THIRD_TENANT = 43;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new instance per test; stop uses it to drop that test's database.
     */
    private PostgresRepository db;
    private Repository repository;

    @Before
    public void start() throws Exception {
        db = new PostgresRepository();
        repository = db.start(folder.newFolder("repo"), "node1");
    }

    @After
    public void stop() throws Exception {
        // The database is dropped even when stopping the node throws.
        try {
            db.stop("node1");
        } finally {
            db.dropDatabase();
        }
    }

    @Test
    public void metadataUsersLogInAndTheInstalledAclsAreEnforced() throws Exception {
        try {
            // The first login of the tenant fails on the password alone and must not let the admin
            // login below go wrong.
            repository.login(new SASCredentials(TENANT, "sasdemo", "wrong".toCharArray()), null);
            fail("a wrong password must be refused");
        } catch (LoginException expected) {
        }

        Session admin = repository.login(new SASCredentials(TENANT, "sasadm", "Admin123".toCharArray()), null);
        admin.getRootNode().addNode("shared", "nt:unstructured");
        admin.save();

        // No tenant is given here, yet sasdemo logs in and sees the root.
        Session user = repository.login(new SimpleCredentials("sasdemo", "Demo123".toCharArray()));
        assertEquals("sasdemo", user.getUserID());
        assertTrue(user.nodeExists("/"));
        try {
            user.getRootNode().addNode("mine", "nt:unstructured");
            user.save();
            fail("sasdemo has no write permission on the root");
        } catch (AccessDeniedException expected) {
        }
        // the root's read entry is not inherited
        assertFalse(user.nodeExists("/shared"));

        // the tenant's SASDAV privileges (aggregates of JCR privileges) granted on the folder
        AccessControlManager acMgr = admin.getAccessControlManager();
        // The folder's existing list, or a new one when it has none; the entry is added to it
        // below.
        JackrabbitAccessControlList acl = AccessControlUtils.getAccessControlList(admin, "/shared");
        acl.addEntry(((JackrabbitSession) admin).getPrincipalManager().getPrincipal("sasdemo"), new Privilege[] {
            acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}read"),
            acMgr.privilegeFromName("{http://ralnoro.com/XmlNamespaces/DAV}write")}, true);
        acMgr.setPolicy("/shared", acl);
        admin.save();

        // refresh(false) drops the session's own pending changes and lets it see the ACL the admin
        // saved.
        user.refresh(false);
        user.getNode("/shared").addNode("mine", "nt:unstructured");
        user.save();
        try {
            // Adding under /shared worked, so the removal is refused by the privileges alone.
            user.getNode("/shared/mine").remove();
            user.save();
            fail("SASDAV:write does not include removing");
        } catch (AccessDeniedException expected) {
        }

        // an entry set again with write turned off takes write away, also where delete on a child
        // gave the user an entry on the folder first
        SASDefaultAccessManager sasAcMgr = (SASDefaultAccessManager) acMgr;
        Node docs = admin.getRootNode().addNode("docs", "nt:unstructured");
        Node child = docs.addNode("x", "nt:unstructured");
        admin.save();
        // As this test uses the eight flags: index 1 turns write on, since adding /docs/a passes,
        // and off, since adding b fails. Index 2, set here on the child, lets the user remove
        // /docs/x at the end.
        sasAcMgr.setAccessControlEntry(child, "sasdemo", new Boolean[] {true, false, true, false, false, false, false, false}, false);
        admin.save();
        sasAcMgr.setAccessControlEntry(docs, "sasdemo", new Boolean[] {true, true, false, false, false, false, false, false}, false);
        admin.save();
        user.refresh(false);
        user.getNode("/docs").addNode("a", "nt:unstructured");
        user.save();
        sasAcMgr.setAccessControlEntry(docs, "sasdemo", new Boolean[] {true, false, false, false, false, false, false, false}, false);
        admin.save();
        user.refresh(false);
        try {
            user.getNode("/docs").addNode("b", "nt:unstructured");
            user.save();
            fail("write was turned off");
        } catch (AccessDeniedException expected) {
        }
        // The failed save left node b pending in the session. Without this refresh the next save
        // would try to store it again and fail.
        user.refresh(false);
        user.getNode("/docs/x").remove();
        user.save();
        user.logout();
    }

    @Test
    public void aTenantWhoseUsersFailedToLoadLoadsThemAtItsNextLogin() throws Exception {
        String password = System.getProperty("scs.admin.pwd");
        // The property is changed so the loading of the tenant's users fails. The finally block
        // puts the old value back before the second login.
        System.setProperty("scs.admin.pwd", "wrong");
        try {
            repository.login(new SASCredentials(THIRD_TENANT, "sasadm", "Admin123".toCharArray()), null);
            fail("the metadata server refused to hand out the users");
        } catch (RepositoryException expected) {
        } finally {
            System.setProperty("scs.admin.pwd", password);
        }
        // The second login succeeds, so the failed load was not kept as finished for THIRD_TENANT.
        repository.login(new SASCredentials(THIRD_TENANT, "sasadm", "Admin123".toCharArray()), null).logout();
    }

    @Test
    public void usersAndGroupsOfTheMetadataStoreAreFoundAndSynchronised() throws Exception {
        // Logging in as the admin starts the tenant's security, which the lookups below depend on.
        JackrabbitSession admin = (JackrabbitSession) repository.login(
            new SASCredentials(OTHER_TENANT, "sasadm", "Admin123".toCharArray()), null);
        // loaded by OMRUserManager when the tenant's security manager starts
        UserManager users = admin.getUserManager();
        assertNotNull(users.getAuthorizable("sasdemo"));
        assertNotNull(users.getAuthorizable("SASAdministrators"));
        assertNotNull(users.getAuthorizable("Metadata Server: Unrestricted"));
        // looked up through OMRPrincipalProvider
        PrincipalManager principals = admin.getPrincipalManager();
        assertTrue(principals.hasPrincipal("PortalUsers"));
        assertTrue(principals.hasPrincipal("sasdemo"));
        // An unknown name is reported as missing rather than throwing.
        assertFalse(principals.hasPrincipal("nobody"));
    }
}
