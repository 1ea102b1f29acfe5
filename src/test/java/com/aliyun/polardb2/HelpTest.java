/*
 * Starts the program without a login and asks for HELP topics, which it reads from the folder
 * named by the environment. Program.run removes any inherited POLARPLUS_HELP before adding its own
 * map, so the second test always runs with the variable unset.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** HELP from the topic files in the folder POLARPLUS_HELP names. */
class HelpTest {

    @Test
    void helpTopicsAndIndex() throws Exception {
        // The help folder is resolved against the test's working directory and passed as an
        // absolute path.
        String out = Program.run(null, Map.of("POLARPLUS_HELP", Path.of("help").toAbsolutePath().toString()), List.of(),
                "help\nhelp set\nhelp index\nhelp nosuch\n", "/NOLOG").out();
        assertTrue(out.startsWith("HELP\n----\n\nType HELP INDEX or '? INDEX' for a complete list of topics.\n\nHELP | ? [topic]\n"), out);
        assertTrue(out.contains("\nSET\n---\n\nSets a system variable for the session.\n\nSET variable value\n"), out);
        assertTrue(out.contains("\nINDEX\n-----\n"), out);
        // The index lays names out in columns 15 characters wide: ACCEPT plus nine blanks.
        assertTrue(out.contains("\nACCEPT         APPEND         CHANGE         CLEAR\nCOLUMN"), out);
        assertTrue(out.contains("\nSPOOL          START          UNDEFINE       WHENEVER\n"), out);
        assertTrue(out.endsWith("ERROR: No HELP matching this topic was found.\n"), out);
    }

    @Test
    void helpWithoutItsFolder() throws Exception {
        String out = Program.run("help set\n", "/NOLOG").out();
        assertTrue(out.contains("ERROR: Environment variable POLARPLUS_HELP is not defined."), out);
    }
}
