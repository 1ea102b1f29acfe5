/*
 * Each test runs a script in the program and then counts, over a connection of its own, the rows
 * that were actually committed. This checks both the messages the program prints and the
 * transaction outcome they claim. Because the program is a separate process, uncommitted rows are
 * never seen by rows. table recreates its table before each test, so counts start from zero.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Feedback after SQL, the commits it implies, WHENEVER SQLERROR and EXIT. */
class FeedbackTest {

    /**
     * The count runs on a new connection of the test's own, so it sees only what the program has
     * committed. The table name goes into the query as given.
     */
    private static int rows(String table) throws Exception {
        try (Connection c = Program.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Drops and recreates a one-column table; the test's connection commits each statement, so the
     * program later starts from an empty table.
     */
    private static void table(String name) throws Exception {
        Program.execute("DROP TABLE IF EXISTS " + name + "; CREATE TABLE " + name + "(a int)");
    }

    @Test
    void selectFeedbackFollowsItsThreshold() throws Exception {
        // At feedback 1 a two-row result prints its count, while at feedback 3 two rows are under
        // the threshold and print nothing.
        String out = Program.sql("set feedback 1\nselect 1 union all select 2;\nset feedback 3\n"
                + "select 1 union all select 2;\nselect 1 where false;\n");
        assertTrue(out.contains("2 rows retrieved."), out);
        // First and last positions match only if the phrase appears exactly once, so the second
        // query must stay silent.
        assertEquals(out.indexOf("rows retrieved"), out.lastIndexOf("rows retrieved"), out);
        // An empty result reports no rows selected even with the threshold at 3.
        assertTrue(out.contains("\nno rows selected\n"), out);
    }

    @Test
    void dmlFeedbackCountsRows() throws Exception {
        table("fb_dml");
        // Counts traced: one row inserted, then two from the union; the update matches a > 1,
        // which is 2 and 3, so two rows; the delete removes all three.
        String out = Program.sql("insert into fb_dml values (1);\ninsert into fb_dml select 2 union all select 3;\n"
                + "update fb_dml set a = a where a > 1;\ndelete from fb_dml;\n");
        assertTrue(out.contains("\n1 row INSERTED.\n\n\n2 rows INSERTED.\n\n\n2 rows UPDATED.\n\n\n3 rows DELETED.\n"), out);
    }

    @Test
    void ddlIsReportedAndCommittedAtOnce() throws Exception {
        // Each rollback comes right after DDL, which is committed at once, so neither rollback
        // undoes the create or the alter.
        String out = Program.sql("drop table if exists fb_ddl;\ncreate table fb_ddl(a int);\nrollback;\n"
                + "alter table fb_ddl add b int;\nrollback;\ncreate table fb_ddl2 as select * from fb_ddl;\n"
                + "drop table fb_ddl2;\n");
        assertTrue(out.contains("\nTable created.\n\n\nROLLBACK completed.\n\n\nTable altered.\n"), out);
        assertTrue(out.contains("\nROLLBACK completed.\n\n\nTable Fb_ddl2 created.\n\n\nTable dropped.\n"), out);
        // Throws if column b was rolled back, failing the test.
        Program.execute("SELECT b FROM fb_ddl");
    }

    @Test
    void autocommitEverySecondDml() throws Exception {
        table("fb_ac");
        // With autocommit every 2, the second insert commits rows 1 and 2; the third is still open
        // when exit rollback discards it.
        String out = Program.sql("set autocommit 2\nshow autocommit\ninsert into fb_ac values (1);\n"
                + "insert into fb_ac values (2);\ninsert into fb_ac values (3);\nexit rollback\n");
        assertTrue(out.contains("AUTOCOMMIT ON for every 2 DML statement(s)."), out);
        // Splitting with limit -1 keeps empty trailing pieces, so pieces minus one counts the
        // occurrences: exactly one commit.
        assertEquals(1, out.split("COMMIT completed.", -1).length - 1, out);
        assertEquals(2, rows("fb_ac"));
    }

    @Test
    void autocommitOnCommitsEachDmlAndCommitRollbackReport() throws Exception {
        table("fb_on");
        // Row 1 is committed at once; after autocommit is off, row 2 is undone by the rollback and
        // row 3 is kept by the commit, giving 2 rows.
        String out = Program.sql("set autocommit on\ninsert into fb_on values (1);\nset autocommit off\n"
                + "insert into fb_on values (2);\nrollback;\ninsert into fb_on values (3);\ncommit;\n");
        assertTrue(out.contains("1 row INSERTED.\n\n\nCOMMIT completed.\n"), out);
        assertTrue(out.contains("ROLLBACK completed."), out);
        assertEquals(2, rows("fb_on"));
    }

    @Test
    void wheneverSqlErrorContinueCommitsOrRollsBack() throws Exception {
        table("fb_wh");
        // The first error commits row 1, so the rollback that follows finds nothing to undo; the
        // second error rolls back row 2 before the commit runs. The script goes on after both
        // errors.
        String out = Program.sql("whenever sqlerror continue commit\ninsert into fb_wh values (1);\nselect * from nosuch;\n"
                + "rollback;\nwhenever sqlerror continue rollback\ninsert into fb_wh values (2);\nselect * from nosuch;\n"
                + "commit;\nselect 'still here' as s;\n");
        assertTrue(out.contains("ERROR near line 3:\nrelation \"nosuch\" does not exist"), out);
        assertTrue(out.contains("Commit complete.") && out.contains("Rollback complete."), out);
        assertTrue(out.contains("still here"), out);
        assertEquals(1, rows("fb_wh"));
    }

    @Test
    void wheneverSqlErrorExitEndsTheScriptWithItsCode() throws Exception {
        table("fb_ex");
        // The error on the third line ends the script with code 3 and rolls back the insert, so
        // the prompt never prints.
        Program.Result r = Program.run("whenever sqlerror exit 3 rollback\ninsert into fb_ex values (1);\n"
                + "select * from nosuch;\nprompt not reached\n", Program.LOGIN);
        assertEquals(3, r.exitCode(), r.out());
        assertFalse(r.out().contains("not reached"), r.out());
        assertEquals(0, rows("fb_ex"));
        // exit failure gives code 1, and commit keeps the inserted row.
        r = Program.run("whenever sqlerror exit failure commit\ninsert into fb_ex values (1);\nselect * from nosuch;\n", Program.LOGIN);
        assertEquals(1, r.exitCode(), r.out());
        assertEquals(1, rows("fb_ex"));
    }

    @Test
    void exitSetsTheCodeAndEndsTheWork() throws Exception {
        table("fb_exit");
        // exit 5 rollback: code 5 and the insert is discarded, so the table stays empty.
        Program.Result r = Program.run("insert into fb_exit values (1);\nexit 5 rollback\n", Program.LOGIN);
        assertEquals(5, r.exitCode(), r.out());
        assertEquals(0, rows("fb_exit"));
        // exit with only commit gives code 0, and the row is kept.
        r = Program.run("insert into fb_exit values (1);\nexit commit\n", Program.LOGIN);
        assertEquals(0, r.exitCode(), r.out());
        assertFalse(r.out().contains("Invalid EXIT"), r.out());
        assertEquals(1, rows("fb_exit"));
        // quit warning gives code 2, and the row it does not roll back brings the count to 2.
        r = Program.run("insert into fb_exit values (1);\nquit warning\n", Program.LOGIN);
        assertEquals(2, r.exitCode(), r.out());
        assertEquals(2, rows("fb_exit"));
    }
}
