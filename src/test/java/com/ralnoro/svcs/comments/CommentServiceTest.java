/*
 * Runs the comment service against a freshly created PostgreSQL database and a started web
 * application. The tests cover creation, replies, attachments, searches, summaries, updates,
 * retiring, text removal and deletion. setUp creates a uniquely named database, loads the schema
 * script, names that database in a system property and only then starts the server; tearDown stops
 * the server before dropping the database. The four tests share the static service handles and the
 * deleted list, which a listener on CommentDeletedEvent fills. Each test works on its own object
 * ids, so its counts are not disturbed by rows the other tests leave behind.
 */
package com.ralnoro.svcs.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentAdminServiceInterface;
import com.ralnoro.svcs.comments.client.CommentDeletedEvent;
import com.ralnoro.svcs.comments.client.CommentDoesNotExistException;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;
import com.ralnoro.svcs.comments.client.ObjectCommentData;
import com.ralnoro.svcs.comments.client.ParentNotFoundException;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.webapp.WebAppServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The comment service's operations through the web application's root context (the real web application
 * started in Jetty), on a PostgreSQL database of its own.
 */
public class CommentServiceTest {
    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Eight characters of a random UUID give each run a database name of its own, created in setUp
     * and dropped in tearDown.
     */
    private static final String DB = "comments_test_" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * REPORT and FOLDER are two distinct object type values; findAndSummarize relies on their
     * differing, since a FOLDER comment must not show up in REPORT queries.
     */
    private static final long REPORT = 11;
    private static final long FOLDER = 12;

    private static WebAppServer server;
    private static CommentServiceInterface comments;
    private static CommentAdminServiceInterface admin;
    /**
     * Synchronized so the listener's adds and the tests' clears and reads do not interfere; every
     * test that checks events clears it just before the deletion it watches.
     */
    private static final List<Comment> deleted = Collections.synchronizedList(new ArrayList<Comment>());

    @BeforeClass
    public static void setUp() throws Exception {
        // CREATE DATABASE is sent through the existing postgres database, because a connection
        // must name a database that already exists.
        execute(SERVER + "postgres", "CREATE DATABASE " + DB);
        Connection c = DriverManager.getConnection(SERVER + DB, "postgres", "");
        try {
            // The schema is loaded before the server starts, so the service finds its tables on
            // first use.
            ScriptUtils.executeSqlScript(c, new ClassPathResource("com/ralnoro/svcs/comments/dao/comments-postgresql.sql"));
        } finally {
            c.close();
        }
        // Set before WebAppServer.start, and cleared again in tearDown, so the property names this
        // run's database while the server is up.
        System.setProperty("comments.jdbc.url", SERVER + DB);
        server = WebAppServer.start();
        ((ConfigurableApplicationContext) server.rootContext()).addApplicationListener(new ApplicationListener<CommentDeletedEvent>() {
            public void onApplicationEvent(CommentDeletedEvent event) {
                deleted.add(event.getComment());
            }
        });
        // One commentService bean is cast to two interfaces, so comments and admin act on the same
        // service.
        comments = (CommentServiceInterface) server.rootContext().getBean("commentService");
        admin = (CommentAdminServiceInterface) server.rootContext().getBean("commentService");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // server stays null if setUp failed before or during start, so the stop is skipped but the
        // database is still dropped.
        if (null != server) {
            server.stop();
        }
        System.clearProperty("comments.jdbc.url");
        // IF EXISTS keeps teardown from throwing when creation never happened, and WITH (FORCE)
        // drops the database even while connections to it are still open.
        execute(SERVER + "postgres", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
    }

    /**
     * Opens a one-off connection as postgres, runs one statement and closes the connection even
     * when the statement throws.
     */
    private static void execute(String url, String sql) throws Exception {
        Connection c = DriverManager.getConnection(url, "postgres", "");
        try {
            c.createStatement().execute(sql);
        } finally {
            c.close();
        }
    }

    /**
     * Builds an unsaved comment with only the fields the tests set; id, uuid, dates and priority
     * are left for the service to fill.
     */
    private static Comment comment(long type, String objectId, String subject, String text, String author) {
        Comment c = new Comment();
        c.setObjectType(type);
        c.setObjectId(objectId);
        c.setSubject(subject);
        c.setText(text);
        c.setAuthor(author);
        return c;
    }

    private static Attachment attachment(String name) {
        Attachment a = new Attachment();
        a.setName(name);
        return a;
    }

    /**
     * Keeps list order, so assertEquals on the result checks ordering as well as membership; any
     * element that is not a Comment throws ClassCastException.
     */
    private static List<Long> ids(List<?> list) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : list) {
            ids.add(((Comment) o).getId());
        }
        return ids;
    }

    @Test
    public void createReplyAndAttach() {
        // create returns a numeric id and createComment a uuid string; addReply is overloaded on
        // the parent key's type and returns the reply's key of that same kind.
        long a = comments.create(comment(REPORT, "report-1", "First", "on the report", "alice"));
        String b = comments.createComment(comment(FOLDER, "folder-1", "Second", "on the folder", "bob"));
        long replyA = comments.addReply(a, comment(REPORT, "report-1", "Re: First", "agreed", "bob"));
        String replyB = comments.addReply(b, comment(FOLDER, "folder-1", "Re: Second", "thanks", "alice"));
        comments.addAttachment(a, attachment("figures.csv"));

        Comment first = comments.getById(a);
        assertEquals("First", first.getSubject());
        // A top-level comment is expected to come back with a single space as its parent uuid, and
        // with priority 2 though none was set.
        assertEquals(" ", first.getParentUuid());
        assertEquals((short) 2, first.getPriority());
        assertEquals("figures.csv", first.getAttachments().get(0).getName());

        Comment reply = comments.getById(replyA);
        assertEquals(a, reply.getParentId());
        assertEquals(first.getUuid(), reply.getParentUuid());

        Comment second = comments.getById(b);
        assertEquals(FOLDER, second.getObjectType());
        Comment replyToSecond = comments.getById(replyB);
        assertEquals(second.getId(), replyToSecond.getParentId());
        // For a parent created through its uuid, the reply carries that same uuid as its parent
        // uuid and the parent's numeric id as its parent id.
        assertEquals(b, replyToSecond.getParentUuid());
        assertTrue(comments.hasChildren(a));
        assertTrue(comments.hasChildren(b));
        assertFalse(comments.hasChildren(replyA));
    }

    @Test
    public void findAndSummarize() throws Exception {
        // start is one second early and end one second late, so the comments created in between
        // fall inside [start, end]; before is a minute ahead of start, so [before, start] holds
        // none of them.
        Date start = new Date(System.currentTimeMillis() - 1000);
        Comment c1 = comment(REPORT, "report-2", "Budget plan", "numbers inside", "bob");
        c1.setElementId("section-1");
        long id1 = comments.create(c1);
        long id2 = comments.create(comment(REPORT, "report-2", "Holiday", "the budget is fine", "ann"));
        long id3 = comments.create(comment(FOLDER, "folder-2", "Elsewhere", "other text", "ann"));
        Date end = new Date(System.currentTimeMillis() + 1000);
        Date before = new Date(start.getTime() - 60000);

        // find is expected to return id1 then id2, while findByAuthor below expects id2 before
        // id1.
        assertEquals(Arrays.asList(id1, id2), ids(comments.find(REPORT, "report-2")));
        assertEquals(Arrays.asList(id1), ids(comments.find(REPORT, "report-2", "section-1")));
        List<String> objectIds = new ArrayList<String>();
        // Builds 1500 object ids with the only real one at index 1200, past the first 1000, so the
        // lookup must reach ids beyond a first batch of 1000.
        for (int i = 0; i < 1500; i++) {
            objectIds.add(i == 1200 ? "report-2" : "none-" + i);
        }
        assertEquals(Arrays.asList(id1, id2), ids(comments.find(REPORT, objectIds)));

        assertEquals(Arrays.asList(id2, id1), ids(comments.findByAuthor(REPORT, "report-2")));
        assertEquals(Arrays.asList(id1), ids(comments.findByAuthor(REPORT, "report-2", "section-1")));
        assertEquals(Arrays.asList(id1), ids(comments.findWithAuthor(REPORT, "report-2", "bob")));
        assertEquals(0, comments.findWithAuthor(REPORT, "report-2", "section-1", "ann").size());
        assertEquals(Arrays.asList(id1, id2), ids(comments.findWithDates(REPORT, "report-2", start, end)));
        assertEquals(0, comments.findWithDates(REPORT, "report-2", "section-1", before, start).size());
        // containsAll rather than equality, because findAllSince also sees comments the other
        // tests create in the shared database.
        assertTrue(ids(admin.findAllSince(start)).containsAll(Arrays.asList(id1, id2, id3)));

        // Retiring keeps the comment readable; findRetiredSince lists id3 but not id1, which was
        // never retired.
        comments.retire(id3);
        List<Long> retired = ids(admin.findRetiredSince(start));
        assertTrue(retired.contains(id3));
        assertFalse(retired.contains(id1));

        // Each search looks only at its own field: Budget is in id1's subject and budget only in
        // id2's text, while udget matches both through subject or text.
        assertEquals(Arrays.asList(id1), ids(comments.findWithSubject(REPORT, "report-2", "Budget")));
        assertEquals(Arrays.asList(id1), ids(comments.findWithSubject(REPORT, "report-2", "section-1", "plan")));
        assertEquals(Arrays.asList(id2), ids(comments.findWithText(REPORT, "report-2", "budget")));
        assertEquals(Arrays.asList(id1), ids(comments.findWithText(REPORT, "report-2", "section-1", "numbers")));
        assertEquals(Arrays.asList(id1, id2), ids(comments.findWithSubjectOrText(REPORT, "report-2", "udget")));
        assertEquals(Arrays.asList(id1), ids(comments.findWithSubjectOrText(REPORT, "report-2", "section-1", "udget")));

        String uuid2 = comments.getById(id2).getUuid();
        assertEquals(id2, comments.getById(uuid2).getId());
        assertTrue(comments.exists(id1));
        assertTrue(comments.exists(uuid2));
        // An unknown id or uuid gives false, not an exception.
        assertFalse(comments.exists(-1L));
        assertFalse(comments.exists("no-such-uuid"));

        ObjectCommentData data = comments.getObjectCommentData(REPORT, "report-2");
        assertEquals(2, data.getTotalComments());
        assertEquals("report-2", data.getObjectId());
        assertEquals(REPORT, data.getObjectType());
        // Earliest and last dates are the creation times of the first and second comments, id1 and
        // id2.
        assertEquals(comments.getById(id1).getCreatedOn(), data.getEarliestCreatedDate());
        assertEquals(comments.getById(id2).getCreatedOn(), data.getLastCreatedDate());
        assertEquals(1, comments.getObjectCommentData(REPORT, "report-2", "section-1").getTotalComments());
        // The summaries are expected in the order of the given identities: the report's first with
        // 2, the folder's second with 1.
        List<ObjectCommentData> list = comments.getObjectCommentData(Arrays.asList(
                new ObjectIdentity(REPORT, "report-2"), new ObjectIdentity(FOLDER, "folder-2")));
        assertEquals(2, list.get(0).getTotalComments());
        assertEquals(1, list.get(1).getTotalComments());
        assertEquals(2, comments.getObjectCommentDataWithDates(REPORT, "report-2", start, end).getTotalComments());
        assertEquals(0, comments.getObjectCommentDataWithDates(REPORT, "report-2", "section-1", before, start).getTotalComments());
    }

    @Test
    public void updateRetireRemoveTextAndDelete() {
        Comment c = comment(REPORT, "report-3", "Draft", "first words", "carol");
        c.setAttachments(new ArrayList<Attachment>(Arrays.asList(attachment("draft.doc"))));
        long id = comments.create(c);
        assertEquals("draft.doc", comments.getById(id).getAttachments().get(0).getName());

        // c is the object that was passed to create, so update works only because create stored
        // the new id in it.
        c.setSubject("Final");
        c.setAttachments(new ArrayList<Attachment>(Arrays.asList(attachment("final.doc"))));
        // A plain update replaces the attachment list, leaving only final.doc.
        comments.update(c);
        Comment updated = comments.getById(id);
        assertEquals("Final", updated.getSubject());
        assertEquals(1, updated.getAttachments().size());
        assertEquals("final.doc", updated.getAttachments().get(0).getName());

        c.setSubject("");
        c.setAttachments(new ArrayList<Attachment>(Arrays.asList(attachment("ignored.doc"))));
        // With true the fields change but the attachments stay: ignored.doc is not stored, and the
        // empty subject comes back as a single space.
        comments.update(c, true);
        updated = comments.getById(id);
        assertEquals(" ", updated.getSubject());
        assertEquals("final.doc", updated.getAttachments().get(0).getName());

        comments.retire(id);
        assertNotNull(comments.getById(id).getRetiredOn());
        String uuid = updated.getUuid();
        // Retiring an already retired comment again, this time through its uuid, does not throw.
        comments.retire(uuid);
        assertNotNull(comments.getById(uuid).getRetiredOn());

        // removeText blanks the replies to the comment and drops the comment's own attachments
        long reply = comments.addReply(id, comment(REPORT, "report-3", "Re", "reply words", "dave"));
        comments.removeText(id);
        assertNull(comments.getById(reply).getText());
        assertEquals("first words", comments.getById(id).getText());
        assertTrue(comments.getById(id).getAttachments().isEmpty());
        // addReply with a uuid parent returns the reply's uuid, which getById turns into the
        // numeric id.
        long reply2 = comments.getById(comments.addReply(uuid, comment(REPORT, "report-3", "Re 2", "more words", "dave"))).getId();
        // The uuid form with false also blanks the text of the comment's replies.
        comments.removeText(uuid, false);
        assertNull(comments.getById(reply2).getText());

        // deleting a single comment sends the event
        deleted.clear();
        // reply2 has no replies, so exactly one event is expected, and it carries reply2.
        comments.delete(reply2, false);
        assertFalse(comments.exists(reply2));
        assertEquals(1, deleted.size());
        assertEquals(reply2, deleted.get(0).getId());

        // deleting with replies removes the whole reply tree and nothing else, with an event for each
        long grandchild = comments.addReply(reply, comment(REPORT, "report-3", "Re Re", "deep", "erin"));
        // Gives the deepest reply an attachment, so the check below shows deletion removes
        // attachments of replies too.
        comments.addAttachment(grandchild, attachment("deep.png"));
        long other = comments.create(comment(REPORT, "report-3", "Other", "stays", "erin"));
        deleted.clear();
        // Deleting by uuid takes id's whole subtree: id, reply and grandchild. other is another
        // top-level comment on the same object and stays.
        comments.delete(uuid);
        // Compared as sets, since the test fixes no order for the events.
        assertEquals(new HashSet<Long>(Arrays.asList(id, reply, grandchild)), new HashSet<Long>(ids(deleted)));
        assertFalse(comments.exists(id));
        assertFalse(comments.exists(reply));
        assertFalse(comments.exists(grandchild));
        assertTrue(comments.getAttachmentsForComment(grandchild).isEmpty());
        assertTrue(comments.exists(other));

        // deleting the comments of an object sends an event for each
        deleted.clear();
        // By now the only comment left on report-3 is other, so exactly one event is expected.
        admin.delete(new ObjectIdentity(REPORT, "report-3"));
        assertFalse(comments.exists(other));
        assertEquals(Arrays.asList(other), ids(deleted));
    }

    @Test
    public void mistakes() {
        try {
            comments.addReply(-5L, comment(REPORT, "report-4", "Re", "nothing", "x"));
            fail("reply to a missing parent id");
        } catch (ParentNotFoundException expected) {
        }
        try {
            comments.addReply("no-such-uuid", comment(REPORT, "report-4", "Re", "nothing", "x"));
            fail("reply to a missing parent uuid");
        } catch (ParentNotFoundException expected) {
        }
        Comment missing = comment(REPORT, "report-4", "Gone", "nothing", "x");
        missing.setId(-7L);
        try {
            comments.update(missing);
            fail("update of a missing comment");
        } catch (CommentDoesNotExistException expected) {
        }
        // The failed calls created nothing for report-4.
        assertEquals(0, comments.find(REPORT, "report-4").size());
    }
}
