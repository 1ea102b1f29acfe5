// Stand-in for the PolarDB JDBC driver's connection extension, implemented by the connections
// that the stand-in Driver returns.
package com.aliyun.polardb2;

import java.sql.SQLException;
import java.util.function.Consumer;

public interface PGConnection {
    /** The notifications received since the last call, or null when there are none. */
    PGNotification[] getNotifications() throws SQLException;

    /** Hands each command tag the server sends on this connection ("INSERT 0 1", "COMMIT") to listener. */
    void addStatusListener(Consumer<String> listener);
}
