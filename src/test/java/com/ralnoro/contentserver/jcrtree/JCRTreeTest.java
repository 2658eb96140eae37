/*
 * Drives the JCRTree Swing frame as a user would and checks the effect on a JCR repository and on
 * the tree model. click presses a menu item on the event thread and returns a latch. While that
 * action waits on a modal dialog, the test thread finds the dialog by title with dialog, fills it
 * in through edt, and presses its buttons with press. It then waits for the action to return with
 * finish. The large test opens the shipped repository.xml on a PostgreSQL database, logs in, and
 * goes through add, cancel, modify, contents, lock, versioning, clone, search and delete, checking
 * both the repository and JCRTreeNode fields. The second test checks the property panel's update
 * maps with no repository open.
 */
package com.ralnoro.contentserver.jcrtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.contentserver.core.PostgresRepository;
import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.contentserver.core.jndi.SASRegistryHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the JCRTree frame's menus on a real repository. The frame needs a display (.ci/run gives
 * it one under Xvfb); without one the tests are skipped.
 */
public class JCRTreeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Test
    public void browsesAndEditsTheRepositoryFromTheMenus() throws Exception {
        // the shipped repository.xml, on a PostgreSQL database of its own
        PostgresRepository db = new PostgresRepository();
        System.setProperty("scs.clusterId", "jcrtree");
        File home = folder.newFolder("repo");
        File config = new File(home, "repository.xml");
        // The configuration is the repository.xml resource next to TenantRepositoryImpl, copied
        // into the temporary home so the repository keeps its files there.
        InputStream in = TenantRepositoryImpl.class.getResourceAsStream("repository.xml");
        Files.copy(in, config.toPath());
        in.close();
        // user.home points at the temporary folder only while the frame is being built and is put
        // back right after, so the frame's construction sees that folder as the home directory.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        final JCRTree frame = new JCRTree("");
        System.setProperty("user.home", userHome);
        Hashtable<String, String> env = new Hashtable<String, String>();
        // This context uses Jackrabbit's dummy JNDI provider, and in it the test looks up "repo"
        // after the frame opens the repository and unregisters it at the end.
        env.put(Context.URL_PKG_PREFIXES, "org.apache.jackrabbit.core.jndi.provider:javax.naming.spi");
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory");
        env.put(Context.PROVIDER_URL, "localhost");
        InitialContext ctx = new InitialContext(env);
        try {
            // The first JTree in the content pane is the repository tree, and the status label is
            // the component in the SOUTH slot of the BorderLayout.
            JTree tree = find(frame.getContentPane(), JTree.class).get(0);
            JLabel status = (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);

            // a wrong password is refused with the repository's message
            open(frame, config, "sasadm", "wrong");
            // After a refused login the tree model still has no root.
            assertNull(tree.getModel().getRoot());
            // The lookup works after the failed login, so the repository is registered before the
            // password is checked; a direct login with the same wrong password must fail with the
            // exact message the frame put in the status label.
            Repository repository = (Repository) ctx.lookup("repo");
            try {
                repository.login(new SimpleCredentials("sasadm", "wrong".toCharArray()));
                fail();
            } catch (LoginException e) {
                assertEquals(e.getMessage(), status.getText());
            }

            open(frame, config, "sasadm", "Admin123");
            JCRTreeNode root = (JCRTreeNode) tree.getModel().getRoot();
            assertEquals("/", root.fullName);
            // jcr:system under the root shows that the root's children were loaded after login.
            assertNotNull(child(root, "jcr:system"));

            // add /docs with two properties
            select(tree, root);
            // Add first shows a Confirmation dialog, answered YES, and then an AddDlg with an
            // empty title; the click's action stays blocked until that dialog closes.
            CountDownLatch done = click(frame.miAdd);
            find(dialog("Confirmation"), JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION);
            final JCRTree.AddDlg add = (JCRTree.AddDlg) dialog("");
            // Two presses of New property give rows 0 and 1, which are then named and filled;
            // doing all of this inside one edt call keeps every Swing change on the event thread.
            edt(new Runnable() {
                public void run() {
                    add.name.setText("docs");
                    press(add, "New property");
                    press(add, "New property");
                    add.pPanel.labels.get(0).setText("jcr:title");
                    add.pPanel.textfields.get(0).setText("Reports");
                    add.pPanel.labels.get(1).setText("jcr:data");
                    add.pPanel.textfields.get(1).setText("hello");
                    press(add, "OK");
                }
            });
            // Waits for the Add action to return before reading the tree, which must now hold a
            // docs child.
            finish(done);
            JCRTreeNode docs = child(root, "docs");
            assertNotNull(docs);

            // Cancel in the add dialog adds nothing
            select(tree, root);
            done = click(frame.miAdd);
            find(dialog("Confirmation"), JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION);
            final JCRTree.AddDlg cancelled = (JCRTree.AddDlg) dialog("");
            edt(new Runnable() {
                public void run() {
                    cancelled.name.setText("drafts");
                    press(cancelled, "Cancel");
                }
            });
            finish(done);
            // A new session shows that nothing named /drafts was saved after Cancel.
            assertFalse(repository.login(new SimpleCredentials("sasadm", "Admin123".toCharArray())).nodeExists("/drafts"));

            // details and XML of the selected node
            select(tree, docs);
            // Selecting docs loads its properties into DAVprops and shows the node as XML in
            // system-view form, with its name as the sv:name attribute.
            assertEquals("Reports", docs.DAVprops.get("jcr:title"));
            JTextArea xml = find(frame.getContentPane(), JTextArea.class).get(0);
            assertTrue(xml.getText(), xml.getText().contains("sv:name=\"docs\""));

            // modify: an empty value deletes, a row without a name is ignored, a mixin is added
            done = click(frame.miModify);
            find(dialog("Confirmation"), JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION);
            final JCRTree.ModDlg mod = (JCRTree.ModDlg) dialog("");
            edt(new Runnable() {
                public void run() {
                    // Only the jcr:title row is emptied, which the modify dialog treats as a
                    // request to delete that property.
                    for (int i = 0; i < mod.pPanel.labels.size(); i++)
                        if (mod.pPanel.labels.get(i).getText().equals("jcr:title"))
                            mod.pPanel.textfields.get(i).setText("");
                    // Two rows are added but only the last gets a name, so the unnamed row must be
                    // ignored; the mixin names are separated by a semicolon.
                    press(mod, "New property");
                    press(mod, "New property");
                    int last = mod.pPanel.labels.size() - 1;
                    mod.pPanel.labels.get(last).setText("jcr:mixinTypes");
                    mod.pPanel.textfields.get(last).setText("mix:versionable;mix:lockable");
                    press(mod, "OK");
                }
            });
            finish(done);
            Session session = repository.login(new SimpleCredentials("sasadm", "Admin123".toCharArray()));
            Node saved = session.getNode("/docs");
            // The title is gone from the repository, the versionable mixin is applied, and the
            // tree node's DAVprops no longer holds jcr:title either.
            assertFalse(saved.hasProperty("jcr:title"));
            assertTrue(saved.isNodeType("mix:versionable"));
            assertFalse(docs.DAVprops.containsKey("jcr:title"));

            // contents
            done = click(frame.miContents);
            // The contents dialog is titled with the node path and shows jcr:data as hex, where
            // the five bytes of "hello" must appear.
            final JDialog hex = dialog("/docs");
            assertTrue(find(hex, JTextArea.class).get(0).getText().contains("68 65 6C 6C 6F"));
            edt(new Runnable() {
                public void run() {
                    // Disposing the dialog ends the modal wait, so the Contents action can return.
                    hex.dispose();
                }
            });
            finish(done);

            // lock and unlock
            finish(click(frame.miLock));
            assertTrue(docs.JCRNode.isLocked());
            finish(click(frame.miUnlock));
            assertFalse(docs.JCRNode.isLocked());

            // check in, check out, version history
            finish(click(frame.miCheckin));
            assertFalse(docs.JCRNode.isCheckedOut());
            finish(click(frame.miCheckout));
            assertTrue(docs.JCRNode.isCheckedOut());
            // After one check-in the history holds the root version and that version, so the list
            // has two entries.
            done = click(frame.miVHReport);
            JCRTree.VHDlg versions = (JCRTree.VHDlg) dialog("Version History");
            assertEquals(2, versions.versionList.size());
            // Pressing OK closes the version history dialog; the latch then opens when the action
            // returns.
            edt(pressing(versions, "OK"));
            finish(done);

            // clone to /docs2
            done = click(frame.miClone);
            // Clone asks for the target path in an Input dialog; setting the input value and then
            // the OK value closes the dialog with that path.
            JOptionPane input = find(dialog("Input"), JOptionPane.class).get(0);
            input.setInputValue("/docs2");
            input.setValue(JOptionPane.OK_OPTION);
            finish(done);
            session.refresh(false);
            // The copy at /docs2 keeps jcr:data from /docs, read through the test's own session
            // after a refresh that drops its pending changes.
            assertEquals("hello", session.getNode("/docs2").getProperty("jcr:data").getString());
            JCRTreeNode docs2 = child(root, "docs2");
            assertNotNull(docs2);

            // search
            done = click(frame.miSearch);
            input = find(dialog("Input"), JOptionPane.class).get(0);
            // A JCR-SQL2 query on the node name; the result dialog is titled with the query text
            // and lists each path on its own line.
            String query = "SELECT * FROM [nt:unstructured] AS n WHERE NAME(n) = 'docs2'";
            input.setInputValue(query);
            input.setValue(JOptionPane.OK_OPTION);
            JDialog found = dialog(query);
            assertEquals("/docs2\n", find(found, JTextArea.class).get(0).getText());
            find(found, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
            finish(done);

            // delete /docs2
            select(tree, child(root, "docs2"));
            done = click(frame.miDelete);
            JOptionPane confirm = find(dialog("Confirmation"), JOptionPane.class).get(0);
            // The first option of the delete confirmation is the one that goes ahead with the
            // delete.
            confirm.setValue(confirm.getOptions()[0]);
            finish(done);
            session.refresh(false);
            assertFalse(session.nodeExists("/docs2"));
            // The delete removes the node both from the repository and from the tree model.
            assertNull(child(root, "docs2"));
            session.logout();
        } finally {
            // The frame is disposed first, then the repository is unregistered, and the database
            // is dropped in an inner finally so it is dropped even if unregistering throws.
            frame.dispose();
            try {
                SASRegistryHelper.unregisterRepository(ctx, "repo");
            } finally {
                db.dropDatabase();
            }
        }
    }

    @Test
    public void modifyDialogIgnoresRowsWithoutNameAndDeletesEmptyValues() throws Exception {
        // The frame is built without opening a repository, because PropertyPanel is an inner class
        // and needs an enclosing JCRTree instance.
        final JCRTree frame = new JCRTree("");
        try {
            Map<String, String> props = new HashMap<String, String>();
            props.put("jcr:title", "Reports");
            props.put("jcr:description", "old");
            props.put("jcr:language", "en");
            JCRTree.PropertyPanel panel = frame.new PropertyPanel(props);
            for (int i = 0; i < panel.labels.size(); i++) {
                String name = panel.labels.get(i).getText();
                if (name.equals("jcr:description"))
                    panel.textfields.get(i).setText("new");
                else if (name.equals("jcr:title"))
                    panel.textfields.get(i).setText("");
            }
            // Three new rows: one with no name and no value, one with no name and a value, and one
            // that is fully named; only the named row may count.
            panel.addProperty("", "", true);
            panel.addProperty("", "ignored", true);
            panel.addProperty("jcr:mimeType", "text/plain", true);

            // Expected sets: jcr:description, which changed, and jcr:mimeType, which is new;
            // jcr:language is unchanged and so is absent. jcr:title, emptied, is the only delete.
            Map<String, String> set = new HashMap<String, String>();
            set.put("jcr:description", "new");
            set.put("jcr:mimeType", "text/plain");
            assertEquals(set, panel.getSetUpdates());
            assertEquals(Collections.singletonList("jcr:title"), new ArrayList<String>(panel.getDelUpdates()));
        } finally {
            frame.dispose();
        }
    }

    /**
     * Opens a repository through the frame: click Open, wait for the "Open repository" dialog,
     * choose the config path in hCombo, press OK, then fill in and confirm the login dialog.
     */
    private static void open(JCRTree frame, File config, final String user, final String password) throws Exception {
        CountDownLatch done = click(frame.miOpen);
        // Waiting for the dialog first makes sure it is showing before hCombo is changed.
        dialog("Open repository");
        frame.hCombo.setSelectedItem(config.getPath());
        edt(pressing(dialog("Open repository"), "OK"));
        final JDialog credentials = dialog("Log on to the repository");
        edt(new Runnable() {
            public void run() {
                find(credentials, JTextField.class).get(0).setText(user);
                find(credentials, JPasswordField.class).get(0).setText(password);
                press(credentials, "OK");
            }
        });
        finish(done);
    }

    /**
     * Scans the node's current tree children by resName and returns null when no child has that
     * name.
     */
    private static JCRTreeNode child(JCRTreeNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (((JCRTreeNode) parent.getChildAt(i)).resName.equals(name))
                return (JCRTreeNode) parent.getChildAt(i);
        return null;
    }

    private static void select(final JTree tree, final JCRTreeNode node) throws Exception {
        edt(new Runnable() {
            public void run() {
                tree.setSelectionPath(new TreePath(node.getPath()));
            }
        });
    }

    /** Clicks a menu item on the event thread; the latch opens when its action has returned. */
    private static CountDownLatch click(final AbstractButton item) {
        // invokeLater, not invokeAndWait, because the clicked action blocks on a modal dialog and
        // the test thread has to keep running to answer it; countDown sits in a finally so the
        // latch opens even if the action throws.
        final CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    item.doClick(0);
                } finally {
                    done.countDown();
                }
            }
        });
        return done;
    }

    private static void finish(CountDownLatch done) throws InterruptedException {
        // Waits up to 120 seconds and fails with the given message if the action has not returned
        // by then.
        assertTrue("the action did not return", done.await(120, TimeUnit.SECONDS));
    }

    /**
     * Polls every 100 ms up to 1200 times, about 120 seconds, and returns the first showing
     * JDialog whose title matches exactly.
     */
    private static JDialog dialog(String title) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Wraps press in a Runnable so it can be handed to edt and run on the event thread.
     */
    private static Runnable pressing(final Container c, final String text) {
        return new Runnable() {
            public void run() {
                press(c, text);
            }
        };
    }

    private static void press(Container c, String text) {
        // Clicks the first button whose text matches exactly, in the depth-first order of find;
        // doClick(0) presses it with no delay.
        for (JButton b : find(c, JButton.class))
            if (text.equals(b.getText())) {
                b.doClick(0);
                return;
            }
        throw new AssertionError("no button " + text);
    }

    private static void edt(Runnable r) throws Exception {
        // Blocks the test thread until the runnable has finished on the event thread; an exception
        // thrown inside it comes back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Searches depth-first and includes the starting component itself, so the results come in tree
     * order and get(0) is the first match.
     */
    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                found.addAll(find(child, type));
        return found;
    }
}
