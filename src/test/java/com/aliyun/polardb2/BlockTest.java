/*
 * Runs PL code through the client and checks the printed output: anonymous blocks and code objects
 * ended by a slash, EXEC calls, errors that do not stop the script, and what SET SERVEROUTPUT
 * shows. Each test builds its input as one string of lines, then matches substrings or a regex in
 * the returned text, passing the whole output as the failure message.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** PL blocks ended by "/", EXECUTE, SERVEROUTPUT and wrapped bodies. */
class BlockTest {

    @Test
    void anonymousBlockRuns() throws Exception {
        // The first block inserts 41 + 1 = 42 and the second adds 1, so the select must print 43.
        String out = Program.sql("drop table if exists bl_t;\ncreate table bl_t(a int);\n"
                + "declare\n  n int := 41;\nbegin\n  insert into bl_t values (n + 1);\nend;\n/\n"
                + "begin\n  update bl_t set a = a + 1;\nend;\n/\nselect a from bl_t;\n");
        assertTrue(out.contains("\n          A\n-----------\n         43\n"), out);
    }

    @Test
    void codeObjectsAreCreated() throws Exception {
        // bl_p(bl_f(3)) inserts 3 * 2 = 6, the before-insert trigger adds 100 to make 106, and the
        // rule turns the delete into nothing, so the final select still prints 106.
        String out = Program.sql("drop table if exists bl_trg;\ncreate table bl_trg(a int);\n"
                + "create or replace function bl_f(a int) returns int as $$\nbegin\n  return a * 2;\nend;\n$$ language plpgsql;\n/\n"
                + "create or replace procedure bl_p(a int) as $$\nbegin\n  insert into bl_trg values (a);\nend;\n$$ language plpgsql;\n/\n"
                + "create or replace function bl_tf() returns trigger as $$\nbegin\n  new.a := new.a + 100;\n  return new;\nend;\n$$ language plpgsql;\n/\n"
                + "create trigger bl_tr before insert on bl_trg for each row execute function bl_tf();\n/\n"
                + "drop type if exists bl_ty;\ncreate type bl_ty as (a int);\n/\n"
                + "create or replace rule bl_r as on delete to bl_trg do instead nothing;\n/\n"
                + "exec call bl_p(bl_f(3));\ndelete from bl_trg;\nselect a from bl_trg;\n");
        assertTrue(out.contains("\nFunction created.\n"), out);
        assertTrue(out.contains("\nProcedure created.\n"), out);
        assertTrue(out.contains("\nTrigger created.\n"), out);
        assertTrue(out.contains("\nType created.\n") && out.contains("\nRule created.\n"), out);
        assertTrue(out.contains("\n        106\n"), out);
    }

    @Test
    void failingExecutePrintsTheServerError() throws Exception {
        String out = Program.sql("prompt first\nexec perform bl_nosuch(1);\nselect 'goes on' as g;\n");
        assertTrue(out.contains("ERROR near line 2:\nfunction bl_nosuch(integer) does not exist"), out);
        assertTrue(out.contains("goes on"), out);
    }

    @Test
    void serverOutputShowsNoticesAndNotifications() throws Exception {
        String block = "begin\n  raise notice 'note %', 7;\nend;\n/\nlisten bl_ch;\nnotify bl_ch;\ncommit;\n";
        // The same block, LISTEN and NOTIFY run twice; only with SERVEROUTPUT on may the notice
        // text and the notification line appear.
        String out = Program.sql("set serveroutput on\n" + block);
        assertTrue(out.contains("note 7"), out);
        assertTrue(out.matches("(?s).*Asynchronous notification \"bl_ch\" received from server process with PID \\d+\\..*"), out);
        out = Program.sql("set serveroutput off\n" + block);
        assertFalse(out.contains("note 7"), out);
        assertFalse(out.contains("Asynchronous notification"), out);
    }

    @Test
    void wrappedBodyIsSentAsRead() throws Exception {
        String out = Program.sql("prompt wrapped\n$__EDBwrapped__$\nAbC123+/=\nxyz\n$__EDBwrapped__$\n"
                + "select 'after' as w;\n");
        assertTrue(out.contains("ERROR near line 2:\nsyntax error"), out);
        assertTrue(out.contains("\nafter\n"), out);
    }
}
