/*
 * Declares what the client needs from a database: connecting with the parsed login parts, running
 * SQL through one shared statement, reporting results, warnings and notifications, describing
 * objects, transaction control, cancelling and closing. DbType names the types a handler can be
 * made for.
 */
package com.aliyun.polardb2.db;

import com.aliyun.polardb2.Settings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database operations that POLAR*Plus runs through a handler of one database type.
 */
public interface IDBHandler {

    enum DbType { PolarDB }

    Connection createConnection(String host, String port, String dbName, String userName,
                                String password, String urlOptions) throws ClassNotFoundException, SQLException;

    Connection getConnection();

    Statement createStatement() throws SQLException;

    Statement getStatement();

    String getProductName();

    String getProductVersion();

    String getSupportedVersion();

    String getDefaultDBPort();

    String getDefaultDBName();

    void setConnAutoCommit(boolean autoCommit) throws SQLException;

    /**
     * Both execute overloads take the statement's tokens as well as its text; this one also takes
     * an isCodeBlock flag.
     */
    void execute(String[] sqlTokens, boolean isCodeBlock, String sql) throws SQLException;

    void execute(String[] sqlTokens, String sql) throws SQLException;

    boolean isSelect(String[] sqlTokens);

    void handleCommandComplete(String[] sqlTokens, Settings s) throws SQLException;

    void printWarnings(Settings s) throws SQLException;

    void printNotifications(Settings s) throws SQLException;

    void describeObject(String arg, Settings s);

    void commit(Settings s) throws SQLException;

    void rollback(Settings s) throws SQLException;

    /**
     * Unlike commit and rollback, the silent variants take no settings and declare no
     * SQLException.
     */
    void silentCommit();

    void silentRollback();

    void implicitRollback();

    void closeConnection() throws SQLException;

    void cancelStatement() throws SQLException;

    boolean isStandardConformingStrings() throws SQLException;

    /**
     * Only builds the statement text; changeUserPassword in DBHandler is what runs it.
     */
    String getAlterUserSQL(String userName, String password);

    void changeUserPassword(Settings s, String userName, String password) throws SQLException;

    String getServerVarSQL(String varName);
}
