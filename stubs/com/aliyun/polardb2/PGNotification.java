// Stand-in for the PolarDB JDBC driver's notification type: a notification received through
// LISTEN/NOTIFY, as PGConnection.getNotifications hands it on from org.postgresql.
package com.aliyun.polardb2;

public interface PGNotification {
    String getName();

    int getPID();
}
