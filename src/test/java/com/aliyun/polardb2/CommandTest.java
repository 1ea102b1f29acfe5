/*
 * Drives the client's own commands through whole scripts and checks the printed output and any
 * files written. Most tests use Program.sql; inDir runs in a fresh temporary directory, so files
 * made by SAVE, SPOOL and SET SUFFIX land there and can be read back. The assertions match long
 * runs of exact output, so they fix both each message and the order in which commands print them.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's own commands: the SQL buffer, files, substitution variables, SET and SHOW, CONNECT. */
class CommandTest {
    @TempDir
    Path dir;

    /**
     * Runs input with the standard login in dir, passing an empty map and an empty list as the
     * other arguments, and returns only the printed text.
     */
    private String inDir(String input) throws Exception {
        return Program.run(dir.toFile(), Map.of(), List.of(), input, Program.LOGIN).out();
    }

    @Test
    void sqlBufferEditing() throws Exception {
        String out = Program.sql("select 1 as a,\n2 as b\nfrom dual\n.\nlist\n1\nlist 1 2\nappend  x\nchange /b x/b/\n3\n"
                + "c/dual/pg_class\ndel\ninput limit 1\nlist\ndel 3\ninput\nfrom pg_class\nwhere false\n.\nlist\nrun\n/\nc/false/$1\\1/\nclear buffer\n");
        assertTrue(out.contains("\n  1  select 1 as a,\n  2  2 as b\n  3* from dual\n  1* select 1 as a,\n"
                + "  1  select 1 as a,\n  2* 2 as b\n  2* 2 as b\n  3* from dual\n  3* from pg_class\n"), out);
        assertTrue(out.contains("\n  1  select 1 as a,\n  2  2 as b\n  3* limit 1\n"), out);
        assertTrue(out.contains("\n  1  select 1 as a,\n  2  2 as b\n  3  from pg_class\n  4* where false\n"), out);
        assertEquals(2, out.split("no rows selected", -1).length - 1, out);
        assertTrue(out.contains("\n  4* where $1\\1\n"), out);
        assertTrue(out.endsWith("buffer cleared\nDisconnected from PostgreSQL Database.\n"), out);
    }

    @Test
    void emptyBufferErrors() throws Exception {
        // On an empty buffer each command prints its own error, in input order, and nothing is
        // run.
        String out = Program.sql("list\ndel\nchange /a/b/\nappend\nsave x\n/\n");
        assertTrue(out.contains("ERROR: SQL Buffer is blank.\nERROR: DELETE lines must not be blank.\n"
                + "ERROR: CHANGE must not be blank.\nERROR: APPEND must not be blank.\nERROR: Nothing to save.\n"
                + "ERROR: No SQL statements to execute.\n"), out);
    }

    @Test
    void saveGetAndStart() throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/main.sql"), "prompt main &1 &2\n@@g &2\n");
        Files.writeString(dir.resolve("sub/g.sql"), "prompt g got &1\n");
        // The second SAVE s1 is refused, REP replaces and APP appends, so the file holds both
        // statements, each followed by "/". START passes a and b as &1 and &2. @@g finds g.sql
        // next to main.sql, giving "g got b", while @sub/g c gives "g got c". SET SUFFIX .txt
        // makes SAVE s2 write s2.txt.
        String out = inDir("select 5 as five\n.\nsave s1\nsave s1\nsave s1 rep\nselect 6 as six\n.\nsave s1 app\n"
                + "get s1 LIST\nget s1 NOL\n/\nstart sub/main a b\n@sub/g c\nset suffix .txt\nsave s2\n");
        assertTrue(out.contains("File \"s1.sql\" written.\nERROR: File \"s1.sql\" already exists.\nFile \"s1.sql\" written.\n"
                + "File \"s1.sql\" written.\n  1  select 5 as five\n  2* select 6 as six\n"), out);
        assertEquals("select 5 as five\n/\nselect 6 as six\n/\n", Files.readString(dir.resolve("s1.sql")));
        assertFalse(out.contains("Invalid GET"), out);
        assertTrue(out.contains("main a b\ng got b\ng got c\nFile \"s2.txt\" written.\n"), out);
    }

    @Test
    void spoolCopiesWhatIsPrinted() throws Exception {
        // SPOOL out writes out.lst, holding only what is printed between it and SPOOL OFF; the
        // second SPOOL OFF reports that spooling is already off.
        String out = inDir("spool out\nselect 42 as answer;\nprompt spooled\nspool off\nprompt not spooled\nspool off\n");
        assertTrue(out.contains("SPOOLING is already OFF."), out);
        String spooled = Files.readString(dir.resolve("out.lst"));
        assertTrue(spooled.contains("    ANSWER\n-----------\n         42") && spooled.contains("spooled\n"), spooled);
        assertFalse(spooled.contains("not spooled"), spooled);
    }

    @Test
    void substitutionVariables() throws Exception {
        // With VERIFY on, the select prints its old and new lines; after UNDEFINE, DEFINE x
        // reports the variable undefined. SET DEFINE OFF leaves &y as literal text, and SET DEFINE
        // # makes #y substitute 5.
        String out = Program.sql("define\ndefine x = \"two words\"\ndefine y = 5\ndefine\ndefine x\n"
                + "select '&x' as x where &y = 5;\nundefine x\ndefine x\nset verify off\nselect &y as y;\nset define off\n"
                + "select '&y' as lit;\nset define #\nselect #y as hash;\n");
        assertTrue(out.contains("No user substitution variables are defined.\n\nDEFINE X = \"two words\"\nDEFINE Y = \"5\"\n"
                + "DEFINE X = \"two words\"\n\nold 1: select '&x' as x where &y = 5\nnew 1: select 'two words' as x where 5 = 5\n"), out);
        assertTrue(out.contains("ERROR: DEFINE variable \"x\" is undefined.\n\n          Y\n-----------\n          5\n"), out);
        assertTrue(out.contains("\n&y\n"), out);
        assertTrue(out.contains("\n       HASH\n-----------\n          5\n"), out);
    }

    @Test
    void setAndShowEverySetting() throws Exception {
        // The bad values are refused with errors before the valid SETs run. SET SPACE 2 comes
        // after SET COLSEP, and SHOW ALL prints colsep as two spaces, so SPACE replaces the
        // separator. "imm" is accepted and shown as IMMEDIATE.
        String out = Program.sql("set linesize 0\nset linesize abc\nset bogus on\nshow bogus\nshow parameters work_mem\n"
                + "set autocommit imm\nset colsep ' | '\nset define ^\nset echo off\nset feedback 3\nset flush off\n"
                + "set heading off\nset headsep !\nset linesize 100\nset newpage 0\nset null ~\nset pagesize 20\nset pause on\n"
                + "set serveroutput on\nset sqlcase lower\nset sqlprompt PP>\nset sqlterminator !\nset suffix .q\nset termout on\n"
                + "set timing on\nset trimspool on\nset verify off\nset space 2\nshow all\nshow space\n");
        assertTrue(out.contains("autocommit      IMMEDIATE\ncolsep          \"  \"\ndefine          \"^\"\necho            OFF\n"
                + "FEEDBACK ON for 3 row(s).\nflush           OFF\nheading         OFF\nheadsep         \"!\"\nlinesize        100\n"
                + "newpage         0\nnull            \"~\"\npagesize        20\nPAUSE is ON and set to \"Hit ENTER to continue...\".\n"
                + "serveroutput    ON\nspool           OFF\nsqlcase         LOWER\nsqlprompt       \"PP>\"\nsqlterminator   \"!\"\n"
                + "suffix          \".q\"\ntermout         ON\ntiming          ON\ntrimspool       ON\nverify          OFF\n"
                + "USER is         \"postgres\"\n"), out);
        assertTrue(out.contains("space 2\n"), out);
        assertTrue(out.contains("\nwork_mem                                4096\n"), out);
        assertTrue(out.contains("ERROR: LINESIZE must be between 1 and 32767.\nERROR: LINESIZE must be an integer.\n"
                + "ERROR: SET command is invalid.\nERROR: Unknown SHOW option \"bogus\"\n"), out);
    }

    @Test
    void connectDisconnectPromptRemark() throws Exception {
        // Program.execute creates a login role with a known password before the script connects as
        // it.
        Program.execute("DROP ROLE IF EXISTS cm_user; CREATE ROLE cm_user LOGIN PASSWORD 'pw'");
        // After DISCONNECT, the select prints "Not connected" and SHOW USER prints a single space.
        String out = Program.sql("show user\nconnect cm_user/pw\nshow user\nshow host\nshow port\nshow database\nshow version\n"
                + "remark nothing\nprompt  hello there\ndisconnect\nselect 1;\nshow user\n");
        assertTrue(out.contains("USER is \"postgres\"\nDisconnected from PostgreSQL Database.\nConnected to PostgreSQL"), out);
        assertTrue(out.contains("AS cm_user\n\nUSER is \"cm_user\"\nHOST is \"localhost\"\nPORT is \"55444\"\n"
                + "DATABASE is \"postgres\"\nVERSION is \"15"), out);
        assertTrue(out.contains("\nhello there\nDisconnected from PostgreSQL Database.\nNot connected\nUSER is \" \"\n"), out);
    }

    @Test
    void indentedCommandsAndQuotesInRemarks() throws Exception {
        // Client commands may be indented. The apostrophe in a REM line and the -- inside a quoted
        // string must not be read as a quote or a comment, and EXIT 5 must become the exit code.
        Program.Result r = Program.run("  prompt indented text\n  column a format a3\nselect 'xy' as a;\nrem don't\n"
                + "select '--x' as q;\n  exit 5\n", Program.LOGIN);
        assertTrue(r.out().contains("\nindented text\n\nA\n---\nxy\n"), r.out());
        assertTrue(r.out().contains("\n--x\n"), r.out());
        assertEquals(5, r.exitCode(), r.out());
    }
}
