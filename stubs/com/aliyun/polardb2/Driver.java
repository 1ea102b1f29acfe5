// Stand-in for the PolarDB JDBC driver. It accepts jdbc:polardb:// URLs and hands them on to
// org.postgresql's driver, which talks to the stand-in server (PostgreSQL). Its connections are
// PGConnection and its statements PgStatement: java.lang.reflect.Proxy objects over
// org.postgresql's own. What the stand-in server lacks is filled in on the way: a statement that
// starts with BEGIN or DECLARE (an anonymous block) is sent as DO, and pg_namespace.nsppkgns, the
// oid of the schema that owns a package's namespace, reads as the pkgnamespace of the
// pg_catalog.pg_pkg row named as the namespace, else 0. A failing statement rolls back alone
// (org.postgresql's autosave), as with PolarDB's statement-level rollback; the savepoints it sets
// report no tag.
package com.aliyun.polardb2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.aliyun.polardb2.jdbc.PgStatement;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:polardb:";
    private static final Pattern BLOCK = Pattern.compile("\\s*(begin|declare)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PACKAGE_NAMESPACE = Pattern.compile("\\b(\\w+\\.)?nsppkgns\\b", Pattern.CASE_INSENSITIVE);
    private static final java.sql.Driver target = new org.postgresql.Driver();
    /** The status listeners of the connection whose call runs on this thread. */
    private static final ThreadLocal<List<Consumer<String>>> listening = new ThreadLocal<>();
    /** org.postgresql logs every command tag it receives on this logger, at FINEST. */
    private static final Logger executorLog = Logger.getLogger("org.postgresql.core.v3.QueryExecutorImpl");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
        executorLog.setLevel(Level.FINEST);
        executorLog.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                List<Consumer<String>> listeners = listening.get();
                // SAVEPOINT is the tag of the savepoint that autosave sets before each statement
                if (listeners != null && " <=BE CommandStatus({0})".equals(record.getMessage())
                        && !"SAVEPOINT".equals(record.getParameters()[0])) {
                    for (Consumer<String> listener : listeners) {
                        listener.accept(String.valueOf(record.getParameters()[0]));
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        // A failing statement rolls back alone, as PolarDB's statement-level rollback does.
        Properties props = new Properties();
        props.putAll(info);
        props.setProperty("autosave", "always");
        Connection conn = target.connect("jdbc:postgresql:" + rest, props);
        List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[]{Connection.class, PGConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getNotifications":
                            return notifications(conn.unwrap(org.postgresql.PGConnection.class).getNotifications());
                        case "addStatusListener":
                            listeners.add((Consumer<String>) args[0]);
                            return null;
                        case "createStatement":
                            Statement stmt = (Statement) call(listeners, conn, method, args);
                            return statement(stmt, (Connection) proxy, listeners);
                        default:
                            return call(listeners, conn, method, args);
                    }
                });
    }

    private static Statement statement(Statement stmt, Connection conn, List<Consumer<String>> listeners) {
        return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[]{PgStatement.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConnection")) {
                        return conn;
                    }
                    if (method.getName().startsWith("execute") && args != null && args[0] instanceof String) {
                        args[0] = translate((String) args[0]);
                    }
                    return call(listeners, stmt, method, args);
                });
    }

    /** The SQL as the stand-in server takes it. */
    static String translate(String sql) {
        sql = PACKAGE_NAMESPACE.matcher(sql)
                .replaceAll("coalesce((select pkgnamespace from pg_catalog.pg_pkg where pkgname = $1nspname), 0)");
        if (BLOCK.matcher(sql).lookingAt()) {
            String tag = "$block$";
            for (int i = 1; sql.contains(tag); i++) {
                tag = "$block" + i + "$";
            }
            sql = "DO " + tag + sql + tag;
        }
        return sql;
    }

    private static Object call(List<Consumer<String>> listeners, Object target, Method method, Object[] args) throws Throwable {
        List<Consumer<String>> outer = listening.get();
        listening.set(listeners);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            listening.set(outer);
        }
    }

    private static PGNotification[] notifications(org.postgresql.PGNotification[] received) {
        if (received == null || received.length == 0) {
            return null;
        }
        PGNotification[] result = new PGNotification[received.length];
        for (int i = 0; i < received.length; i++) {
            org.postgresql.PGNotification n = received[i];
            result[i] = new PGNotification() {
                @Override
                public String getName() {
                    return n.getName();
                }

                @Override
                public int getPID() {
                    return n.getPID();
                }
            };
        }
        return result;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return target.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return target.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return target.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.aliyun.polardb2");
    }
}
