/*
 * Checks SqlMapCommentDAO without a database. It subclasses the DAO to fix the vendor and gives it
 * a SqlSessionTemplate whose selectList records each statement name and parameter map and returns
 * an empty list. The first test reads which mapped statement each vendor gets and how the search
 * term is wrapped; the second counts the batches findMulti sends for long id lists. Both tests
 * read the recorded lists, which are instance fields and start empty in each test instance JUnit
 * creates.
 */
package com.ralnoro.svcs.comments;

import static org.junit.Assert.assertEquals;

import com.ralnoro.svcs.comments.dao.SqlMapCommentDAO;
import com.ralnoro.svcs.data.vendor.DatabaseVendor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The rules of the comment DAO that the PostgreSQL run does not show: the statement variant each
 * database vendor gets, and the split of long id lists into queries of at most 1000 ids.
 */
public class SqlMapCommentDAOTest {
    private final List<String> statements = new ArrayList<String>();
    private final List<Map<?, ?>> parameters = new ArrayList<Map<?, ?>>();

    private SqlMapCommentDAO dao(final DatabaseVendor vendor) {
        // Overridden so the vendor comes from the test case rather than from any connection.
        SqlMapCommentDAO dao = new SqlMapCommentDAO() {
            @Override
            public DatabaseVendor getDatabaseVendor() {
                return vendor;
            }
        };
        // The data source has no URL; only selectList is overridden, so every call these tests
        // check must go through it.
        dao.setSqlSessionTemplate(new SqlSessionTemplate(new DefaultSqlSessionFactory(new Configuration(
                new Environment("test", new JdbcTransactionFactory(), new DriverManagerDataSource())))) {
            @Override
            public <E> List<E> selectList(String statement, Object parameter) {
                statements.add(statement);
                parameters.add((Map<?, ?>) parameter);
                return new ArrayList<E>();
            }
        });
        return dao;
    }

    @Test
    public void textSearchStatementPerVendor() {
        // Each row holds a vendor, the suffix added to the three statement names and the expected
        // search value; DB2 alone upper-cases the term, so Abc becomes %ABC%, and two vendors get
        // no suffix.
        Object[][] cases = {
            { DatabaseVendor.POSTGRES, "TableServer", "%Abc%" },
            { DatabaseVendor.SAS, "TableServer", "%Abc%" },
            { DatabaseVendor.MYSQL, "", "%Abc%" },
            { DatabaseVendor.HSQLDB, "", "%Abc%" },
            { DatabaseVendor.ORACLE, "Oracle", "%Abc%" },
            { DatabaseVendor.DB2, "DB2", "%ABC%" },
        };
        for (Object[] c : cases) {
            // Cleared for each case because the assertions read from index 0.
            statements.clear();
            parameters.clear();
            SqlMapCommentDAO dao = dao((DatabaseVendor) c[0]);
            dao.findWithSubject(1, "o", "Abc");
            dao.findWithText(1, "o", "Abc");
            dao.findWithSubjectOrText(1, "o", "Abc");
            assertEquals("Comments.findWithSubject" + c[1], statements.get(0));
            assertEquals("Comments.findWithText" + c[1], statements.get(1));
            assertEquals("Comments.findWithSubjectOrText" + c[1], statements.get(2));
            // Only the first call's map is checked: the term is wrapped in % on both sides for a
            // substring match.
            assertEquals(c[2], parameters.get(0).get("search"));
        }
        statements.clear();
        // An empty search term sends no statement at all.
        dao(DatabaseVendor.POSTGRES).findWithSubject(1, "o", "");
        assertEquals(0, statements.size());
    }

    @Test
    public void findMultiQueriesAtMostThousandIds() {
        SqlMapCommentDAO dao = dao(DatabaseVendor.POSTGRES);
        // 2500 ids are sent as batches of 1000, 1000 and 500; the second batch starts at id1000,
        // so the ids keep their order across batches.
        dao.findMulti(1, ids(2500));
        assertEquals(3, statements.size());
        assertEquals(1000, ((List<?>) parameters.get(0).get("list")).size());
        assertEquals("id1000", ((List<?>) parameters.get(1).get("list")).get(0));
        assertEquals(500, ((List<?>) parameters.get(2).get("list")).size());

        statements.clear();
        parameters.clear();
        // Exactly 1000 ids still make one query, so the limit includes 1000.
        dao.findMulti(1, ids(1000));
        assertEquals(1, statements.size());
        assertEquals(1000, ((List<?>) parameters.get(0).get("list")).size());
    }

    private static List<String> ids(int n) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            ids.add("id" + i);
        }
        return ids;
    }
}
