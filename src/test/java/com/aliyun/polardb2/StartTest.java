/*
 * Starts the program with a login, a start script and arguments, and checks that the script runs
 * first and standard input runs after it. It also covers logins that fail, starting with no login,
 * and silent mode. Each test works in its own temporary folder, which also serves as the working
 * directory or user.home.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    /**
     * The script covers spool, show, define with substitution, show all and the script arguments
     * &1 and &2.
     */
    @Test
    void loginRunsScriptThenStandardInput() throws Exception {
        Path spool = dir.resolve("out.lst");
        Path script = dir.resolve("start.sql");
        Files.writeString(script, String.join("\n",
                "drop table if exists start_t;",
                "create table start_t(id int, name varchar(10));",
                "insert into start_t values (1, 'one');",
                "insert into start_t values (22, 'two');",
                "set linesize 40",
                "spool " + spool,
                "select * from start_t order by id;",
                "spool off",
                "show linesize",
                "define x = 22",
                "select name from start_t where id = &x;",
                "drop table start_t;",
                "show all",
                "prompt a1=[&1] a2=[&2]", ""));
        // a script whose first line can't be read ends there, and standard input goes on
        Files.createSymbolicLink(dir.resolve("unreadable.sql"), Path.of("/proc/self/mem"));
        // "two words" is one argument and becomes &2 whole; user.home points at the temp folder,
        // so the history-file check below looks in the right place.
        Program.Result r = Program.run(dir.toFile(), Map.of(), List.of("-Duser.home=" + dir), "@unreadable\nprompt from stdin\nexit\n",
                Program.LOGIN, "@" + script, "one", "two words");
        assertTrue(r.out().startsWith("Connected to PostgreSQL"), r.out());
        assertTrue(r.out().contains("\n         ID NAME\n----------- ----------\n          1 one\n         22 two\n"), r.out());
        assertTrue(r.out().contains("linesize 40"), r.out());
        assertTrue(r.out().contains("new 1: select name from start_t where id = 22\n\nNAME\n----------\ntwo\n"), r.out());
        assertTrue(r.out().contains("sqlterminator   \";\""), r.out());
        // Order shows the script finished, the unreadable script failed, and standard input then
        // carried on.
        assertTrue(r.out().contains("a1=[one] a2=[two words]\nInput/output error\nfrom stdin\nDisconnected from"), r.out());
        assertFalse(Files.exists(dir.resolve(".polarplus.history")));
        assertTrue(Files.readString(spool).contains("         22 two"));
        assertEquals(0, r.exitCode());
    }

    @Test
    void wrongPasswordIsRefusedThreeTimes() throws Exception {
        // The login string's password fails; the program asks for User: and reads two more tries
        // from input, and the third failure ends it with 255.
        Program.Result r = Program.run("postgres/bad\npostgres/worse\n", "postgres/nope@localhost:55444/postgres");
        assertTrue(r.out().contains("password authentication failed for user \"postgres\""), r.out());
        assertTrue(r.out().contains("\n    User:\n"), r.out());
        assertTrue(r.out().contains("ERROR: Unable to connect to PolarDB after 3 attempts."), r.out());
        assertEquals(255, r.exitCode());
    }

    @Test
    void nologThenConnect() throws Exception {
        // Before connect, the select only prints Not connected.
        String out = Program.run("select 1;\nconnect " + Program.LOGIN + "\nselect 7 as seven;\n", "/NOLOG").out();
        assertTrue(out.startsWith("Not connected\nConnected to PostgreSQL"), out);
        assertTrue(out.contains("SEVEN\n-----------\n          7"), out);
    }

    @Test
    void silentLoginRunsLoginSqlOfTheWorkingFolder() throws Exception {
        Files.writeString(dir.resolve("login.sql"), "set feedback off\nprompt login.sql ran\n");
        // -s drops the banner, and login.sql from the working folder runs before input, so
        // feedback already shows OFF.
        String out = Program.run(dir.toFile(), Map.of(), List.of(), "show feedback\n", "-s", Program.LOGIN).out();
        assertFalse(out.contains("Connected to"), out);
        assertTrue(out.startsWith("login.sql ran\nfeedback        OFF\n"), out);
    }
}
