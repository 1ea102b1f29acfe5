/*
 * Parses logins with the defaults localhost, 55444 and postgres and no settings object, then
 * compares all six parsed parts. Malformed logins must throw the shared invalid-login message.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** How a login is read: user[/password][@host[:port][/dbname][?url_options]]. */
class DBCredentialsTest {

    private static String[] parse(String login) throws Exception {
        // A null settings object is enough because every login that parses in these tests has a
        // password, so getPassword returns before .pgpass or the prompt.
        DBCredentials c = new DBCredentials("localhost", "55444", "postgres", null);
        c.processInput(login);
        return new String[]{c.getUser(), c.getPassword(0), c.getHost(), c.getPort(), c.getDb(), c.getUrlOptions()};
    }

    @Test
    void partsAndDefaults() throws Exception {
        assertArrayEquals(new String[]{"u", "p/w", "db1", "5444", "sales", "?ssl=true&sslkey=k.p12"},
                parse("u/p/w@db1:5444/sales?ssl=true&sslkey=k.p12"));
        assertArrayEquals(new String[]{"u", "pw", "localhost", "55444", "postgres", null}, parse("u/pw"));
        assertArrayEquals(new String[]{"u", "pw", "[::1]", "6000", "postgres", null}, parse("u/pw@[::1]:6000"));
        assertArrayEquals(new String[]{"u", "pw", "[::1]", "55444", "d", null}, parse("u/pw@[::1]/d"));
    }

    @Test
    void malformedLoginsAreRefused() {
        // Each login fails a different check: an empty user, an empty user before the slash, a
        // port that is not digits, an empty database after the slash, and a space in the user.
        for (String login : new String[]{"", "/pw@host", "u/pw@host:port", "u/pw@host/", "two words/pw"}) {
            Exception e = assertThrows(Exception.class, () -> parse(login), login);
            assertEquals("ERROR: Invalid login, try: user[/password][@host[:port][/dbname][?url_options]]", e.getMessage());
        }
    }
}
