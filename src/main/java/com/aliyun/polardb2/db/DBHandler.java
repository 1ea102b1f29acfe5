/*
 * Holds the connection, the shared statement and the DML counter for every database handler, and
 * implements the IDBHandler operations that need no type-specific SQL. commit and rollback reset
 * the counter. closeConnection clears both the connection and the statement, so the methods that
 * use them need a new connection before they run again. changeUserPassword gets its SQL from the
 * subclass's getAlterUserSQL.
 */
package com.aliyun.polardb2.db;

import com.aliyun.polardb2.Settings;
import com.aliyun.polardb2.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The connection, the statement that runs the user's SQL, and what every handler does the same way.
 */
public abstract class DBHandler implements IDBHandler {
    protected Connection conn = null;
    protected Statement commonStmt = null;
    protected String productName = "";
    protected String dbVersion = "";
    /** DML statements run since the last commit, for SET AUTOCOMMIT n. */
    protected int stmtDmlCounter = 0;

    @Override
    public Connection getConnection() {
        return conn;
    }

    @Override
    public Statement getStatement() {
        return commonStmt;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getProductVersion() {
        return dbVersion;
    }

    @Override
    public void setConnAutoCommit(boolean autoCommit) throws SQLException {
        // SET AUTOCOMMIT may come before any connection; connectDB sets it again then.
        if (conn != null) {
            conn.setAutoCommit(autoCommit);
        }
    }

    @Override
    public void commit(Settings s) throws SQLException {
        conn.commit();
        // Zeroed so the count of uncommitted DML starts over after each commit.
        stmtDmlCounter = 0;
    }

    @Override
    public void rollback(Settings s) throws SQLException {
        conn.rollback();
        stmtDmlCounter = 0;
    }

    @Override
    public void closeConnection() throws SQLException {
        // The finally drops both references even when close throws, so the handler reads as
        // disconnected either way.
        try {
            conn.close();
        } finally {
            conn = null;
            commonStmt = null;
        }
    }

    @Override
    public void cancelStatement() throws SQLException {
        commonStmt.cancel();
    }

    @Override
    public void printWarnings(Settings s) throws SQLException {
        // Walks the warning chain in order, then clears it so the next call does not print the
        // same warnings again.
        for (SQLWarning w = commonStmt.getWarnings(); w != null; w = w.getNextWarning()) {
            Util.println(w.getMessage(), s);
        }
        commonStmt.clearWarnings();
    }

    @Override
    public void changeUserPassword(Settings s, String userName, String password) throws SQLException {
        commonStmt.execute(getAlterUserSQL(userName, password));
        // In manual-commit mode the ALTER would stay inside the open transaction, so it is
        // committed here; with autocommit it is already done.
        if (!conn.getAutoCommit()) {
            commit(s);
        }
    }
}
