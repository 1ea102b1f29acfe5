/*
 * Runs POLAR*Plus as a separate process through Program, feeds a script to its standard input and
 * checks the printed text. The tests cover ACCEPT and & or && substitution, the PASSWORD prompts,
 * PAUSE and paged output, HOST, EDIT and CLEAR SCREEN. Program strips blanks at line ends, so the
 * expected strings contain none.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The prompting commands, HOST and EDIT, driven through standard input. */
class InteractiveTest {
    /**
     * Passed as user.home in hostEditAndClearScreen, so the test can read the buffer file that
     * EDIT writes.
     */
    @TempDir
    Path home;

    @Test
    void acceptAndPromptedVariables() throws Exception {
        // The line "world" answers the prompt for &&w, and the later &w reuses that value, so the
        // prompt must appear only once.
        String out = Program.sql("accept v\nhello\nselect '&v' as v, '&&w' as w;\nworld\nselect '&w' as w2;\n");
        assertTrue(out.contains("Enter value for w:\nold 1: select '&v' as v, '&&w' as w\nnew 1: select 'hello' as v, 'world' as w\n"), out);
        assertTrue(out.contains("new 1: select 'world' as w2\n"), out);
        assertTrue(out.indexOf("Enter value for w") == out.lastIndexOf("Enter value for w"), out);
    }

    @Test
    void passwordIsAskedTwiceAndWorksAtOnce() throws Exception {
        // The role is created fresh so that the first PASSWORD, given mismatched new1 and new2,
        // fails and the second succeeds; psql and CONNECT then log in with new1.
        Program.execute("DROP ROLE IF EXISTS in_pw; CREATE ROLE in_pw LOGIN PASSWORD 'old'");
        // From a pipe, jline redraws a masked line's (null) prompt from a thread of its own: "\rnull\rnull" once
        // blanks are left out at line ends, which can also take the blank behind "New password:".
        String out = Program.sql("password in_pw\nnew1\nnew2\npassword in_pw\nnew1\nnew1\n"
                + "host PGPASSWORD=new1 psql -w -h localhost -p 55444 -U in_pw -d postgres -Atc \"select 'second login'\"\n"
                + "connect in_pw/new1@localhost:55444/postgres\nshow user\n")
                .replace("\rnull\rnull", "").replace("password:New", "password: New");
        assertTrue(out.contains("Changing password for in_pw\n      New password: New password again:"), out);
        assertTrue(out.contains("ERROR: New passwords do not match.\nPassword has not been changed.\n"), out);
        assertTrue(out.contains("Password successfully changed.\nsecond login\n"), out);
        assertTrue(out.contains("USER is \"in_pw\""), out);
    }

    @Test
    void pauseWaitsForEnter() throws Exception {
        String out = Program.sql("pause Press Enter\n\nprompt after pause\n");
        assertTrue(out.contains("Press Enter\nafter pause\n"), out);
        // With PAGESIZE 4, each page shows the heading and one row after its prompt, so every row
        // waits for one of the empty input lines.
        out = Program.sql("set pause on\nset pagesize 4\nselect generate_series(1, 3) as n;\n\n\n\n\nprompt done\n");
        assertTrue(out.contains("Hit ENTER to continue...\n\n          N\n-----------\n          1\n"
                + "Hit ENTER to continue...\n\n          N\n-----------\n          2\n"), out);
        assertTrue(out.contains("\ndone\n"), out);
    }

    @Test
    void hostEditAndClearScreen() throws Exception {
        // EDITOR is a sed command that turns 11 into 22 in the buffer; "." ends the buffer without
        // running it, and "/" then runs the edited text.
        String out = Program.run(null, Map.of("EDITOR", "sed -i s/11/22/", "TERM", "dumb"), List.of("-Duser.home=" + home),
                "host echo from-host\nselect 11 as n\n.\nedit\n/\nclear screen\nprompt end\n", Program.LOGIN).out();
        assertTrue(out.contains("from-host\n"), out);
        assertTrue(out.contains("  1* select 22 as n\n"), out);
        assertTrue(out.contains("\n         22\n"), out);
        assertTrue(Files.readString(home.resolve(".polardb/polarplus/afiedt.buf")).startsWith("select 22 as n"));
        assertTrue(out.contains("\nend\n"), out);
    }
}
