/*
 * SSL tests build their key material in a fresh folder with openssl and keytool. They hand the
 * program the store passwords through PGSSLKEYPASS and PGSSLCERTPASS and the file names on the
 * login string. They then check from the server's own view that the session is encrypted. The
 * .pgpass tests write that file under a temporary user.home and give a login with no password, so
 * any password must come from the file.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSL logins with a client key store, and passwords from .pgpass. */
class LoginTest {
    @TempDir
    Path dir;

    /**
     * Reads all of the merged output so the tool cannot stall on a full pipe, then fails the test
     * unless it exits with 0.
     */
    private void exec(String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), String.join(" ", command));
    }

    private Program.Result sslLogin(String keyPassword) throws Exception {
        // Each call makes a new self-signed client certificate valid for one day, then packs it
        // into a PKCS#12 file locked with keypass.
        exec("openssl", "req", "-new", "-x509", "-days", "1", "-nodes", "-subj", "/CN=polarplus",
                "-keyout", "client.key", "-out", "client.crt");
        exec("openssl", "pkcs12", "-export", "-in", "client.crt", "-inkey", "client.key", "-passout", "pass:keypass",
                "-out", "client.p12");
        exec(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importcert", "-noprompt",
                "-alias", "server", "-file", "/tmp/polardb-stand-in/server.crt", "-keystore", "trust.jks", "-storepass", "certpass");
        // The query reads pg_stat_ssl for the session's own backend, and application_name proves
        // that the ApplicationName parameter reached the server.
        return Program.run(dir.toFile(), Map.of("PGSSLKEYPASS", keyPassword, "PGSSLCERTPASS", "certpass"), List.of(),
                "select ssl, current_setting('application_name') as app from pg_stat_ssl where pid = pg_backend_pid();\n",
                Program.LOGIN + "?ssl=true&sslcert=trust.jks&sslkey=client.p12&ApplicationName=pp");
    }

    @Test
    void sslLoginIsEncrypted() throws Exception {
        Program.Result r = sslLogin("keypass");
        assertTrue(r.out().startsWith("Connected to"), r.out());
        assertTrue(r.out().contains("\nSSL APP\n") && r.out().contains("\ntrue pp\n"), r.out());
    }

    @Test
    void wrongKeyStorePasswordIsRefused() throws Exception {
        Program.Result r = sslLogin("wrong");
        assertTrue(r.out().contains("PolarSSLSocketFactory could not be instantiated"), r.out());
        assertFalse(r.out().contains("Connected to"), r.out());
        // A refused login ends the program with 255.
        assertEquals(255, r.exitCode());
    }

    private Program.Result pgpassLogin(String permissions) throws Exception {
        Path pgpass = dir.resolve(".pgpass");
        // The first line names another host, so it must not match; the second matches localhost on
        // any port for this user and database.
        Files.writeString(pgpass, "otherhost:55444:*:postgres:nope\nlocalhost:*:postgres:postgres:polardb\n");
        Files.setPosixFilePermissions(pgpass, PosixFilePermissions.fromString(permissions));
        return Program.run(null, Map.of(), List.of("-Duser.home=" + dir), "show user\n", "postgres@localhost:55444");
    }

    @Test
    void pgpassGivesThePassword() throws Exception {
        Program.Result r = pgpassLogin("rw-------");
        assertTrue(r.out().contains("USER is \"postgres\""), r.out());
        assertFalse(r.out().contains("Password:"), r.out());
    }

    @Test
    void pgpassOpenToOthersIsIgnored() throws Exception {
        // Read bits for group and others make the program skip the file and prompt, and with no
        // input left it never connects.
        Program.Result r = pgpassLogin("rw-r--r--");
        assertTrue(r.out().startsWith("Password:"), r.out());
        assertFalse(r.out().contains("Connected to"), r.out());
    }
}
