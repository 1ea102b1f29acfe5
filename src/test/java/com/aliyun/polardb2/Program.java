package com.aliyun.polardb2;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs POLAR*Plus as its users do, as a process, against the stand-in server. */
final class Program {
    static final String LOGIN = "postgres/polardb@localhost:55444/postgres";

    /** What a run printed, standard error included and blanks at line ends left out, and its exit code. */
    record Result(int exitCode, String out) {
    }

    private Program() {
    }

    /** Runs the program in dir with env added and the JVM options jvm, feeding it input. */
    static Result run(File dir, Map<String, String> env, List<String> jvm, String input, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvm);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "com.aliyun.polardb2.PolarPlus"));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) {
            pb.directory(dir);
        }
        pb.environment().remove("POLARPLUS_HELP");
        pb.environment().putAll(env);
        Process p = pb.start();
        try (OutputStream stdin = p.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)[ \t]+$", "");
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Result(p.exitValue(), out);
    }

    static Result run(String input, String... args) throws Exception {
        return run(null, Map.of(), List.of(), input, args);
    }

    /** The output of input run in a session logged in as the stand-in's superuser. */
    static String sql(String input) throws Exception {
        return run(input, LOGIN).out();
    }

    /** Runs setup SQL on a connection of the test's own. */
    static void execute(String sql) throws SQLException {
        try (Connection c = connect()) {
            c.createStatement().execute(sql);
        }
    }

    /** A connection of the test's own, beside the program's. */
    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:55444/postgres", "postgres", "polardb");
    }
}
