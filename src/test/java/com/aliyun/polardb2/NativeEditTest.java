/*
 * Sets os.name and the native library path so EDIT takes its native-library route, then checks
 * that the editor's change reaches both the buffer listing and the query result.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EDIT on HP-UX runs the editor through the PolarPlus native library. */
class NativeEditTest {
    @TempDir
    Path home;

    @Test
    void editRunsTheEditorThroughTheLibrary() throws Exception {
        // sed rewrites 11 to 33 in the buffer file; "." ends buffer entry without running it, and
        // "/" runs the edited buffer.
        String out = Program.run(null, Map.of("EDITOR", "sed -i s/11/33/"),
                List.of("-Dos.name=HP-UX", "-Djava.library.path=" + Path.of("target").toAbsolutePath(), "-Duser.home=" + home),
                "select 11 as n\n.\nedit\n/\n", Program.LOGIN).out();
        assertTrue(out.contains("  1* select 33 as n\n"), out);
        assertTrue(out.contains("\n          N\n-----------\n         33\n"), out);
    }
}
