/*
 * Connects a command-line SQL client to PolarDB through the polardb2 JDBC driver, runs its
 * statements, turns the server's command-completion tags into feedback lines, and prints
 * Oracle-style descriptions of tables, views, procedures and functions. createConnection must run
 * first: it opens conn, registers a listener that appends every status tag to statusMessages, and
 * creates commonStmt and commonStmt2, which the other methods use. execute clears statusMessages
 * before running a statement, so isSelect and handleCommandComplete see only that statement's
 * tags, and silentCommit and silentRollback drop the newest tag. describeObject resolves a synonym
 * and the search path, then prints column listings through describeTablesAndViews and routine
 * signatures through describeProceduralLogic and showParameters, with Settings feedback switched
 * off while the catalog queries run.
 */
package com.aliyun.polardb2.db;

import com.aliyun.polardb2.Column;
import com.aliyun.polardb2.PGConnection;
import com.aliyun.polardb2.PGNotification;
import com.aliyun.polardb2.PrintUtils;
import com.aliyun.polardb2.Settings;
import com.aliyun.polardb2.Util;
import com.aliyun.polardb2.exception.InternalException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * This class is used to communicate with PolarDB and execute
 * SQL operations based on PolarDB.
 *
 */
public class PolarDBHandler extends DBHandler {

    /**
     * Used as productName until a connection is opened; createConnection then replaces it with the
     * name the driver reports.
     */
    public static final String DEFAULT_PRODUCT_NAME = "PolarDB";
    /**
     * Returned unchanged by getSupportedVersion.
     */
    public static final String MINIMUM_SUPPORTED_DB_VERSION = "2.0.14.1.0";
    /**
     * Returned by getDefaultDBPort and getDefaultDBName respectively.
     */
    public static final String DEFAULT_DB_PORT = "55444";
    public static final String DEFAULT_DB_NAME = "postgres";

    //Internal
    private ArrayList<String> statusMessages = new ArrayList<>();

    /**
     * Second statement on the same connection, used by createConnection for its session setting
     * and by the describe and search-path code for catalog queries. Running those queries here
     * leaves commonStmt's update count and result set untouched, and handleCommandComplete reads
     * that update count.
     */
    private Statement commonStmt2 = null;

    /**
     * Sets the product name before any connection exists, so it can be read before
     * createConnection.
     */
    public PolarDBHandler() {
        productName = DEFAULT_PRODUCT_NAME;
    }

    @Override
    public Connection createConnection(String host, String port,
                                       String dbName, String userName, String password, String urlOptions) throws ClassNotFoundException, SQLException {
        // Loading the driver class by name lets its static initialiser register it with
        // DriverManager before getConnection is called.
        Class.forName("com.aliyun.polardb2.Driver");
        Properties props = new Properties();
        props.setProperty("user", userName);
        props.setProperty("password", password);
        props.setProperty("allowEncodingChanges", "true");
        props.setProperty("allowDateStyleChanges", "true");
        // This is a plain substring test, so any option string containing "ssl=true" anywhere
        // turns on the TLS setup below.
        if (urlOptions != null && urlOptions.contains("ssl=true")) {
            // get truststore and keystore from url options.
            String[] urlOptionsArray = urlOptions.split("&");
            // Each "&"-separated option is checked for sslcert first and sslkey second. The
            // sslcert value becomes the trust store and the sslkey value becomes the key store. An
            // option whose "=" split does not give exactly two parts, such as a value that itself
            // contains "=", is ignored.
            for (String urlOption : urlOptionsArray) {
                if (urlOption.contains("sslcert")) {
                    String[] sslCertValue = urlOption.split("=");
                    if (sslCertValue.length == 2) {
                        System.setProperty("javax.net.ssl.trustStore", sslCertValue[1].trim());
                    }
                } else if (urlOption.contains("sslkey")) {
                    String[] sslKeyValue = urlOption.split("=");
                    if (sslKeyValue.length == 2) {
                        System.setProperty("javax.net.ssl.keyStore", sslKeyValue[1].trim());
                    }
                }
            }
            // These are read again after the URL options are applied, so the environment fallback
            // below fills only the locations the options left unset.
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            String keyStore = System.getProperty("javax.net.ssl.keyStore");

            // If the truststore/keystore locations are still unset,
            // take them from the PGSSLCERT/PGSSLKEY environment variables.
            if ((trustStore == null || trustStore.isEmpty()) && System.getenv("PGSSLCERT") != null) {
                System.setProperty("javax.net.ssl.trustStore", System.getenv("PGSSLCERT"));
            }
            if ((keyStore == null || keyStore.isEmpty()) && System.getenv("PGSSLKEY") != null) {
                System.setProperty("javax.net.ssl.keyStore", System.getenv("PGSSLKEY"));
            }

            // The socket factory is named only on the SSL path; without ssl=true the driver's
            // default factory is used.
            props.setProperty("sslfactory", "com.aliyun.polardb2.ssl.PolarSSLSocketFactory");

            //Fill in default store types, passwords and locations where not set

            String homeDirectory = System.getProperty("user.home");

            // Store types get defaults only when no type is already configured: pkcs12 for the key
            // store and jks for the trust store.
            String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType");
            if (keyStoreType == null || keyStoreType.isEmpty()) {
                System.setProperty("javax.net.ssl.keyStoreType", "pkcs12");
            }

            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
            if (trustStoreType == null || trustStoreType.isEmpty()) {
                System.setProperty("javax.net.ssl.trustStoreType", "jks");
            }

            // When the PGSSLKEYPASS and PGSSLCERTPASS variables are present they overwrite any
            // store passwords already in the System properties, unlike the locations and types,
            // which are filled only when empty.
            String sslKeyPass = System.getenv("PGSSLKEYPASS");
            if (sslKeyPass != null) {
                System.setProperty("javax.net.ssl.keyStorePassword", sslKeyPass);
            }

            String sslCertPass = System.getenv("PGSSLCERTPASS");
            if (sslCertPass != null) {
                System.setProperty("javax.net.ssl.trustStorePassword", sslCertPass);
            }

            // Last fallback for the trust store: the home directory's .postgresql/postgresql.jks,
            // or the same path ending in .keystore when the .jks file does not exist. For a home
            // of /home/u with no .jks file the result is /home/u/.postgresql/postgresql.keystore.
            // The .keystore file is not checked for existence.
            trustStore = System.getProperty("javax.net.ssl.trustStore");
            if (trustStore == null || trustStore.isEmpty()) {
                // javax.net.ssl.trustStore is empty so set it to default value
                String clientkeyStorePath = homeDirectory + "/.postgresql/postgresql.jks";

                //if file is not found, then fall back to the .keystore file
                File clientKeyStoreFile = new File(clientkeyStorePath);

                if (!clientKeyStoreFile.exists()) {
                    clientkeyStorePath = clientkeyStorePath.replace(".jks", ".keystore");

                }
                System.setProperty("javax.net.ssl.trustStore", clientkeyStorePath);
            }

            // Last fallback for the key store: .postgresql/postgresql.p12 under the home
            // directory, set without checking that the file exists.
            keyStore = System.getProperty("javax.net.ssl.keyStore");
            if (keyStore == null || keyStore.isEmpty())
                //javax.net.ssl.keyStore is empty so set it to default value
                System.setProperty("javax.net.ssl.keyStore", homeDirectory + "/.postgresql/postgresql.p12");
        }
        // preferQueryMode=simple is always appended, using "&" after caller options or "?" when
        // there are none. The status listener added next feeds every server status tag into
        // statusMessages, which isSelect, handleCommandComplete and the silent commit and rollback
        // methods read.
        conn = DriverManager.getConnection("jdbc:polardb://" + host + ":" + port + "/" + dbName + (urlOptions != null ? urlOptions + "&" : "?") + "preferQueryMode=simple", props);
        ((PGConnection) conn).addStatusListener(statusMessages::add);
        // The server's own product name and version overwrite the defaults once connected.
        productName = conn.getMetaData().getDatabaseProductName();
        dbVersion = conn.getMetaData().getDatabaseProductVersion();
        commonStmt2 = conn.createStatement();
        // set_config with is_local 'f' turns polar_enable_stmt_transaction_rollback on for the
        // whole session. Because the SELECT filters pg_settings by name, a server without that
        // setting returns no rows and nothing changes. getStmtLevelTX reads this setting later to
        // decide whether implicitRollback rolls back.
        commonStmt2.execute("SELECT pg_catalog.set_config(name, 'ON', 'f') FROM pg_catalog.pg_settings WHERE name = 'polar_enable_stmt_transaction_rollback';");
        // commonStmt must be created after conn is assigned, because createStatement reads conn.
        commonStmt = createStatement();
        return conn;
    }

    /**
     * Returns a new statement on each call; the caller is responsible for closing it.
     */
    @Override
    public Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    /**
     * Clears the status tags first, so the tags read after this call belong only to this
     * statement. Ordinary statements run directly on commonStmt. Statements whose first token is
     * "create" or "$__EDBwrapped__$", and code blocks, run through the driver statement class's
     * execute(String), looked up by reflection on commonStmt.
     */
    @Override
    public void execute(String[] sqlTokens, boolean isCodeBlock, String sql) throws SQLException {
        statusMessages.clear();
        // "create" is compared exactly after trimming, so an upper-case "CREATE" token takes the
        // direct path unless isCodeBlock is true, while the wrapped marker is compared ignoring
        // case.
        if (!sqlTokens[0].trim().equals("create") && !sqlTokens[0].trim().equalsIgnoreCase("$__EDBwrapped__$") && !isCodeBlock) {
            commonStmt.execute(sql);
        } else {
            //Creation statements and code blocks are run through the
            // driver's statement class execute method via reflection.
            try {
                Class klass = getStatementClass();
                Method m = commonStmt.getClass().asSubclass(klass).getMethod("execute", String.class);
                m.invoke(commonStmt, sql);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException ex) {
                throw new SQLException(ex.getMessage());
            } catch (InvocationTargetException ex) {
                if (ex.getCause() != null) {
                    if (ex.getCause() instanceof SQLException) {
                        throw (SQLException) ex.getCause();
                    }
                    throw new SQLException(ex.getCause());
                }
                throw new SQLException(ex);
            }

        }
    }

    /**
     * Two-argument form; the statement is never treated as a code block.
     */
    @Override
    public void execute(String[] sqlTokens, String sql) throws SQLException {
        execute(sqlTokens, false, sql);
    }

    /**
     * Decides from the newest status tag rather than from the SQL text. "SELECT 3" matches
     * "select\s+.*" and gives true, "INSERT 0 1" gives false, and an empty tag list gives false. A
     * create statement can report a SELECT tag, as handleCommandComplete also handles, so the
     * exact token "create" forces false.
     */
    @Override
    public boolean isSelect(String[] sqlTokens) {
        boolean isSelect = false;
        if (statusMessages.size() > 0) {
            isSelect = statusMessages.get(statusMessages.size() - 1).toLowerCase().matches("(select)|(select\\s+.*)");
        }
        if (sqlTokens[0].equals("create")) {
            isSelect = false;
        }
        return isSelect;
    }

    /**
     * Takes the pending asynchronous notifications from the driver and prints one line per
     * notification with its channel name and the sending process id. A null array prints nothing.
     */
    @Override
    public void printNotifications(Settings s) throws SQLException {
        PGNotification[] notifications = ((PGConnection) conn).getNotifications();
        if (notifications != null) {
            for (int i = 0; i < notifications.length; i++) {
                Util.println("Asynchronous notification \"" + notifications[i].getName() + "\" received from server process with PID " + notifications[i].getPID() + ".", s);
            }
        }
    }

    /**
     * Walks every status tag collected for the last statement, builds a feedback line for each,
     * and prints it when feedback is ON. It also counts DML tags for row-based autocommit and
     * commits after schema-changing tags. Every insert, update or delete tag in one pass reuses
     * the single update count read at the start.
     */
    @Override
    public void handleCommandComplete(String[] sqlTokens, Settings s) throws SQLException {
        int updateCount = commonStmt.getUpdateCount();
        // For the wrapped marker the update count is forced to -1, so any DML tag prints the
        // generic "completed" form instead of a row count.
        if (sqlTokens[0].trim().equalsIgnoreCase("$__EDBwrapped__$")) {
            updateCount = -1;
        }
        String currentMessage, msgDescription;
        for (int i = 0; i < statusMessages.size(); i++) {
            currentMessage = statusMessages.get(i);
            // BEGIN tags are skipped entirely and produce no output.
            if (currentMessage.equalsIgnoreCase("begin")) {
                continue;
            }
            // A SELECT tag produced by a create statement is replaced by the statement's own words
            // up to "as". For example, tokens create, table, t, as, select, 1 give "create table
            // t". Because of the index + 1 test, an "as" that is the final token is kept rather
            // than stopping the loop.
            if (currentMessage.toLowerCase().matches("(select)|(select\\s+.*)") && sqlTokens[0].equals("create")) {
                currentMessage = "";
                for (int index = 0; index < sqlTokens.length; index++) {
                    if (index + 1 < sqlTokens.length) {
                        if (sqlTokens[index].equals("as")) {
                            break;
                        }
                    }
                    currentMessage += sqlTokens[index] + " ";
                }
                currentMessage = currentMessage.trim();
            }
            // From here sqlTokens holds the words of the tag, not of the statement. Later tests in
            // this iteration, and the create test in later iterations, see these words.
            sqlTokens = currentMessage.trim().toLowerCase().split("\\s");
            msgDescription = "";
            // Tags starting with edb-spl are shown as they are, followed by a period.
            if (sqlTokens[0].equals("edb-spl")) {
                msgDescription = currentMessage + ".";
            } else {
                // A one-word tag such as "vacuum" gives "VACUUM completed.". Longer tags move the
                // verb to the end and give it a past tense: "create table" gives "Table created.",
                // "alter table" gives "Table altered.", and "drop table" gets an extra "p" to give
                // "Table dropped.". Each word after the verb is capitalised.
                msgDescription = "\n";
                if (sqlTokens.length == 1) {
                    msgDescription += sqlTokens[0].toUpperCase() + " completed.";
                } else {
                    for (int j = 1; j < sqlTokens.length; j++) {
                        if (j > 1) {
                            msgDescription += " ";
                        }
                        msgDescription +=
                                sqlTokens[j].substring(0, 1).toUpperCase() + sqlTokens[j].substring(1, sqlTokens[j].length());
                    }
                    msgDescription += " " + sqlTokens[0];
                    if (sqlTokens[0].equals("drop")) {
                        msgDescription += "p";
                    }
                    if (!(msgDescription.endsWith("e"))) {
                        msgDescription += "e";
                    }
                    msgDescription += "d.";
                }
            }
            msgDescription += "\n";
            // With feedback ON, begin and declare tags print nothing here. With feedback OFF, they
            // fall through to the last branch, which excludes them too.
            if ((sqlTokens[0].equals("begin") || sqlTokens[0].equals("declare")) && s.feedback.equals("ON")) {} else if (sqlTokens[0].equals("commit")) {
                // Commit and rollback tags reset the DML counter even when feedback is OFF; only
                // the message depends on feedback.
                stmtDmlCounter = 0;
                if (s.feedback.equals("ON")) {
                    Util.println("\nCOMMIT completed.\n", s);
                }
            } else if (sqlTokens[0].equals("rollback")) {
                stmtDmlCounter = 0;
                if (s.feedback.equals("ON")) {
                    Util.println("\nROLLBACK completed.\n", s);
                }
            } else if (sqlTokens[0].equals("insert") && s.feedback.equals("ON")) {
                // Update counts below zero print the generic form, one prints the singular, and
                // any other value, including 0, prints the plural, as in "0 rows INSERTED.". The
                // same rule is repeated for update and delete below.
                if (updateCount < 0) {
                    Util.println("\nINSERT completed.\n", s);
                } else if (updateCount == 1) {
                    Util.println("\n1 row INSERTED.\n", s);
                } else {
                    Util.println("\n" + updateCount + " rows INSERTED.\n", s);
                }
            } else if (sqlTokens[0].equals("update") && s.feedback.equals("ON")) {
                if (updateCount < 0) {
                    Util.println("\nUPDATE completed.\n", s);
                } else if (updateCount == 1) {
                    Util.println("\n1 row UPDATED.\n", s);
                } else {
                    Util.println("\n" + updateCount + " rows UPDATED.\n", s);
                }
            } else if (sqlTokens[0].equals("delete") && s.feedback.equals("ON")) {
                if (updateCount < 0) {
                    Util.println("\nDELETE completed.\n", s);
                } else if (updateCount == 1) {
                    Util.println("\n1 row DELETED.\n", s);
                } else {
                    Util.println("\n" + updateCount + " rows DELETED.\n", s);
                }
            } else if ((sqlTokens[0].equals("create") ||
                    sqlTokens[0].equals("drop") ||
                    sqlTokens[0].equals("truncate")) && s.feedback.equals("ON")) {
                Util.println(msgDescription, s);
            } else if (!(
                    sqlTokens[0].equals("select") ||
                            sqlTokens[0].equals("declare") ||
                            sqlTokens[0].equals("begin"))) {
                if (s.feedback.equals("ON")) {
                    Util.println(msgDescription, s);
                }
            }
            // The counter counts DML tags, not rows. With autocommitRows 3 and autocommit ON, the
            // third insert, update or delete tag triggers a commit and resets the counter. With
            // feedback ON the commit runs as a visible statement on commonStmt; with feedback OFF
            // it goes through silentCommit.
            if (sqlTokens[0].equals("insert") ||
                    sqlTokens[0].equals("update") ||
                    sqlTokens[0].equals("delete")) {

                stmtDmlCounter++;
                if (stmtDmlCounter >= s.autocommitRows && s.autocommit.equals("ON")) {
                    stmtDmlCounter = 0;
                    if (s.feedback.equals("ON")) {
                        commonStmt.execute("commit");
                    } else {
                        silentCommit();
                    }
                }
            }

            // Drop, create, truncate, alter, grant, comment and revoke tags are followed by a
            // silent commit whatever the autocommit setting. silentCommit also removes the last
            // entry of statusMessages.
            if (sqlTokens[0].equals("drop") ||
                    sqlTokens[0].equals("create") ||
                    sqlTokens[0].equals("truncate") ||
                    sqlTokens[0].equals("alter") ||
                    sqlTokens[0].equals("grant") ||
                    sqlTokens[0].equals("comment") ||
                    sqlTokens[0].equals("revoke")) {
                silentCommit();
            }
        }
    }

    /**
     * Reports the minimum supported server version held in the constant above.
     */
    @Override
    public String getSupportedVersion() {
        return MINIMUM_SUPPORTED_DB_VERSION;
    }


    /**
     * Parses "[schema.]object", applies synonym and quoting rules, then asks the table/view and
     * routine describers to print what they find. describeTablesAndViews returns -1 when no schema
     * matched, and the routine count is added to it. So "not found" appears only when no table
     * matched and no routine was found: -1 + 0 = -1, while -1 + 1 = 0 prints a blank line instead.
     */
    @Override
    public void describeObject(String arg, Settings s) {
        if (!s.isConnectedDB) {
            Util.println("Not connected", s);
            return;
        }
        String sDesc = arg;
        String mySchema = null;
        String myObject = null;

        String invalidDescribe =
                "ERROR: Describe string must be of the form:  [schema.]object \n" +
                        "   where object can be a table, view, package, procedure, or function.";
        // Trailing and surrounding whitespace is removed before splitting, so "hr.emp  " parses
        // like "hr.emp".
        sDesc = Util.rTrim(sDesc, s);
        sDesc = sDesc.trim();

        // Splits on dots and spaces with the double quote as the quote character. "hr.emp" gives
        // two tokens, and three parts such as "a.b.c" are rejected below.
        String tokens[] = DBUtils.split(sDesc, new char[]{'.', ' '}, '"', false);
        // Any token starting with a single quote is refused before any SQL is built.
        for (int i = 0; tokens != null && i < tokens.length; i++) {
            if (tokens[i].startsWith("'")) {
                Util.println("ERROR: Illegal Identifier.", s);
                return;
            }
        }
        if (tokens == null || tokens.length == 0 || tokens.length > 2) {
            Util.println(invalidDescribe, s);
            return;
        } else if (tokens.length == 1) {
            myObject = tokens[0];
        } else {
            mySchema = tokens[0];
            myObject = tokens[1];
        }
        boolean isObjectCaseSensitive = false;
        boolean isSchemaCaseSensitive = false;
        // tokens[0], with single quotes escaped and trailing blanks trimmed, is looked up as a
        // synonym. A match replaces both schema and object with the synonym's target as stored in
        // the catalog, and marks both as case-sensitive so they are compared exactly.
        String synObj[] = getSynonymObject(Util.rTrim(DBUtils.escapeSingleQuotes(tokens[0]), s));
        if (synObj != null && synObj.length == 2) {
            isObjectCaseSensitive = true;
            isSchemaCaseSensitive = true;
            mySchema = synObj[0];
            myObject = synObj[1];
        }
        arg = DBUtils.removeEscapeChar(arg, '"');
        if (mySchema != null) {
            // Single quotes are escaped here because the schema and object names are embedded in
            // SQL string literals by the describe queries.
            mySchema = DBUtils.escapeSingleQuotes(mySchema);
        }
        myObject = DBUtils.escapeSingleQuotes(myObject);
        // A leading double quote marks the name as case-sensitive and the quotes are removed.
        // Unquoted names are compared after upper-casing on both sides.
        if (myObject != null && myObject.startsWith("\"")) {
            isObjectCaseSensitive = true;
            myObject = DBUtils.removeEscapeChar(myObject, '"');
        }
        if (mySchema != null && mySchema.startsWith("\"")) {
            isSchemaCaseSensitive = true;
            mySchema = DBUtils.removeEscapeChar(mySchema, '"');
        }
        int returnKount;
        // Tables and views are described first, then routines with the same name; both may print
        // for one name.
        returnKount = describeTablesAndViews(mySchema, myObject, isSchemaCaseSensitive, isObjectCaseSensitive, s);
        returnKount += describeProceduralLogic(mySchema, myObject, isSchemaCaseSensitive, isObjectCaseSensitive, s);
        if (returnKount == -1) {
            Util.println("ERROR: Object " + Util.rTrim(sDesc.trim(), s) + " not found.\n", s);
        } else {
            Util.println(" ", s);
        }
    }


    /**
     * With no schema given, walks the search path schema by schema until pg_class has a table-like
     * relation with this name, then lists that relation's columns. With a schema given, only that
     * schema is tried, because found is set before the first query. The return inside finally ends
     * the method after the first schema that reaches the column listing, giving the number of
     * matching (schema, table) pairs. -1 is returned only when no schema matched.
     */
    private int describeTablesAndViews(String schema, String myObject, boolean isSchemaCaseSensitive, boolean isObjectCaseSensitive, Settings s) {
        boolean found = false;
        String mySchema = schema;
        String[] searchPath = getSearchPath(s);

        int index = 0;
        while (!found && index < searchPath.length) {
            if (schema == null) {
                mySchema = DBUtils.escapeSingleQuotes(searchPath[index]);
            } else {
                //A fully qualified object name has been specified, so search only that schema
                found = true;
            }
            index++;
            // Finds the distinct schema and table pairs that have columns with this name. Each
            // pair found is described separately in the loop below.
            String userObjectSQL =
                    "SELECT distinct \n" +
                            "       table_schema as schemaname, \n" +
                            "       table_name   as object_name, \n" +
                            "       is_updatable \n" +
                            "  FROM information_schema.columns \n";
            if (isObjectCaseSensitive) {
                userObjectSQL += " WHERE table_name = '" + myObject + "'";
            } else {
                userObjectSQL += " WHERE UPPER(table_name) = '" + myObject.toUpperCase() + "'";
            }
            // Confirms, from pg_class, that a relation of one of the listed relkind values exists
            // before any columns are listed.
            String relationSql =
                    "SELECT  relname FROM pg_class rel WHERE ((relkind = 'r') OR (relkind = 's') OR (relkind = 'v')) ";
            if (isObjectCaseSensitive) {
                relationSql += "AND relname='" + myObject + "' ";
            } else {
                relationSql += "AND UPPER(relname)='" + myObject.toUpperCase() + "' ";
            }

            // The schema filter accepts only namespaces whose nsppkgns is 0. An unquoted schema is
            // compared upper-cased, so "hr" also matches "HR".
            if (mySchema != null && mySchema.length() > 0) {
                if (isSchemaCaseSensitive) {
                    userObjectSQL += "\n   AND table_schema = '" + mySchema + "'";
                    relationSql += "\n AND relnamespace = (select oid from pg_namespace where nspname = '" + mySchema + "' and nsppkgns=0)";
                } else {
                    userObjectSQL += "\n   AND UPPER(table_schema) = '" + mySchema.toUpperCase() + "'";
                    relationSql += "\n AND relnamespace = (select oid from pg_namespace where UPPER(nspname) = '" + mySchema.toUpperCase() + "' and nsppkgns=0)";
                }
            }
            // No matching relation moves on to the next search-path schema. When the schema was
            // given, found is already true, so the loop ends and -1 is returned. An error in this
            // check is ignored and the column listing runs anyway.
            try {
                ResultSet rs = commonStmt2.executeQuery(relationSql);
                if (rs.next()) {
                    found = true;
                } else {
                    continue;
                }
            } catch (SQLException e) {
                //ignore
            }
            // Feedback is forced OFF while describing and restored in finally, whether the queries
            // succeed or fail.
            String currentFeedbackState = s.feedback;
            s.feedback = "OFF";
            int kounter = 0;
            Statement stmt3 = null;
            ResultSet rs3 = null;
            ResultSet rs2 = null;
            try {
                stmt3 = conn.createStatement();
                commonStmt2.execute(userObjectSQL);
                rs2 = commonStmt2.getResultSet();
                while (rs2.next()) {
                    kounter++;
                    String schemaName = rs2.getString(1);
                    String objectName = rs2.getString(2);
                    Util.println(" ", s);
                    // Names taken from the catalog are passed as case-sensitive, so the column
                    // query matches them exactly.
                    StringBuffer sb = getDescribeSQL(DBUtils.escapeSingleQuotes(schemaName), DBUtils.escapeSingleQuotes(objectName), true, true);
                    stmt3.execute(sb.toString());
                    rs3 = stmt3.getResultSet();
                    String columnName, dataType, isNullable;
                    // The column widths default to 18 and 12. From a line size of 42 up, the type
                    // column takes 40% of (lineSize - 11) and the name column takes the rest. For
                    // lineSize 80 this gives type (69 * 40) / 100 = 27 and name 80 - 27 - 11 = 42.
                    int nameLength = 18;
                    int typeLength = 12;
                    if (s.lineSize >= 42) {
                        typeLength = (s.lineSize - 11) * 40 / 100;
                        nameLength = s.lineSize - typeLength - 11;
                    }
                    // The header and dashed rule are printed only when the object has at least one
                    // column row.
                    if (rs3.next()) {
                        PrintUtils.printRow(new Column[]{
                                new Column("Name", nameLength, ""),
                                new Column("Null?", 8, ""),
                                new Column("Data Type", typeLength, "")}, s, " ");
                        Util.println("", s);
                        PrintUtils.printRow(new Column[]{
                                new Column(Util.padRight("", '-', nameLength), nameLength, ""),
                                new Column(Util.padRight("", '-', 8), 8, ""),
                                new Column(Util.padRight("", '-', typeLength), typeLength, "")}, s, " ");
                        Util.println("", s);
                        do {
                            columnName = rs3.getString(1).toUpperCase();
                            isNullable = rs3.getString(2);
                            // is_nullable "NO" becomes "NOT NULL"; any other value prints blanks
                            // of the same width.
                            if (isNullable.equals("NO")) {
                                isNullable = "NOT NULL ";
                            } else {
                                isNullable = "         ";
                            }
                            dataType = rs3.getString(3);
                            // Server type names are rewritten to Oracle-style names by substring
                            // replacement, so order matters: "CHARACTER VARYING" must become
                            // VARCHAR2 before the bare "CHARACTER" rule, or it would read "CHAR
                            // VARYING". An array type such as "_INT4" becomes "_INTEGER" and then
                            // "INTEGER[]".
                            dataType = dataType.replaceAll("NUMERIC", "NUMBER");
                            dataType = dataType.replaceAll("CHARACTER VARYING", "VARCHAR2");
                            dataType = dataType.replaceAll("CHARACTER", "CHAR");
                            dataType = dataType.replaceAll("BYTEA", "BLOB");
                            dataType = dataType.replaceAll("TEXT", "CLOB");
                            dataType = dataType.replaceAll("BPCHAR", "CHAR(1)");
                            dataType = dataType.replaceAll("INT2", "SMALLINT");
                            dataType = dataType.replaceAll("INT8", "BIGINT");
                            dataType = dataType.replaceAll("INT4", "INTEGER");
                            if (dataType.startsWith("_")) {// If Datatype is array
                                dataType = dataType.substring(1) + "[]";
                            }
                            // A length is added only when the mapped type is exactly VARCHAR2 or
                            // CHAR, for example VARCHAR2 with length 20 gives "VARCHAR2(20)".
                            if (dataType.equals("VARCHAR2") || dataType.equals("CHAR")) {
                                String dataLength = rs3.getString(4);
                                if (dataLength != null) {
                                    dataType += "(" + dataLength + ")";
                                }
                            }
                            // A missing precision defaults to 38 and a missing scale to 0, and a
                            // zero scale is left out. numeric(10,2) shows as NUMBER(10,2), and
                            // unconstrained numeric shows as NUMBER(38).
                            if (dataType.equals("NUMBER")) {
                                String precision = rs3.getString(5);
                                if (precision == null) {
                                    precision = "38";
                                }
                                String scale = rs3.getString(6);
                                if (scale == null) {
                                    scale = "0";
                                }
                                dataType += "(" + precision;
                                if (scale.equals("0")) {
                                    dataType += ")";
                                } else {
                                    dataType += "," + scale + ")";
                                }
                            }
                            // A timestamp with no precision, or precision 0, is shown as DATE.
                            // Otherwise the precision is placed after TIMESTAMP, keeping WITH TIME
                            // ZONE: precision 6 with time zone gives "TIMESTAMP(6) WITH TIME
                            // ZONE".
                            if (dataType.startsWith("TIMESTAMP")) {
                                String precision = rs3.getString(7);
                                if (precision == null) {
                                    dataType = "DATE";
                                } else {
                                    if (precision.trim().equals("0")) {
                                        dataType = "DATE";
                                    } else {
                                        if (dataType.equals("TIMESTAMP WITH TIME ZONE")) {
                                            dataType = "TIMESTAMP(" + precision.trim() + ") WITH TIME ZONE";
                                        } else {
                                            dataType = "TIMESTAMP(" + precision.trim() + ")";
                                        }
                                    }
                                }
                            }
                            PrintUtils.printRow(new Column[]{
                                    new Column(columnName, nameLength, "WRAPPED"),
                                    new Column(isNullable, 8, ""),
                                    new Column(dataType, typeLength, "")}, s, " ");
                            Util.println("", s);
                        } while (rs3.next());
                    }
                    rs3.close();
                }
            } catch (SQLException se) {
                System.out.println(se.getMessage());
                System.out.println("ERROR: Unexpected SQL Error.");
                implicitRollback();
            } finally {
                // Restores the caller's feedback setting and reports an object with no columns.
                // The return here also ends the search-path loop.
                s.feedback = currentFeedbackState;
                if (kounter == 0) {
                    Util.println("\nNo column found in table or view \"" + myObject + "\"", s);
                }
                try {
                    if (rs3 != null) {
                        rs3.close();
                    }
                    if (stmt3 != null) {
                        stmt3.close();
                    }
                    if (rs2 != null) {
                        rs2.close();
                    }
                } catch (SQLException e) {
                }
                return kounter;
            }
        }
        // Reached only when no search-path schema held a matching relation.
        return -1;
    }

    /**
     * Reads SHOW search_path and splits it on commas outside single or double quotes, stripping
     * the quotes and replacing $user with the session user. pg_catalog, sys and dbo are then
     * appended so they are searched last. For example "$user", public gives [userDB, public,
     * pg_catalog, sys, dbo]. If the query fails, the result is just ["public"].
     */
    private String[] getSearchPath(Settings s) {
        String[] paths = null;
        ResultSet rs = null;
        try {
            rs = commonStmt2.executeQuery("show search_path");
            if (rs.next()) {
                String path = rs.getString(1);
                rs.close();
                boolean inSingleQuotes = false;
                boolean inDoubleQuotes = false;
                ArrayList ar = new ArrayList();
                String token = "";
                char[] cArray = path.toCharArray();
                for (int i = 0; i < cArray.length; i++) {
                    // A single quote toggles only outside double quotes and a double quote only
                    // outside single quotes, so a comma inside either kind of quote stays part of
                    // the name.
                    if (cArray[i] == '\'' && !inDoubleQuotes) {
                        inSingleQuotes = !inSingleQuotes;
                    } else {
                        if (cArray[i] == '"' && !inSingleQuotes) {
                            inDoubleQuotes = !inDoubleQuotes;
                        }
                    }
                    if (cArray[i] == ',' && !inSingleQuotes && !inDoubleQuotes) {
                        token = DBUtils.removeEscapeChar(token.trim(), '\'');
                        token = DBUtils.removeEscapeChar(token, '"');
                        if (token.equalsIgnoreCase("$user")) {
                            token = s.userDB;
                        }
                        ar.add(token);
                        token = "";
                    } else {
                        token += cArray[i];
                    }
                }
                // The text after the last comma is added only when it is not blank, so a trailing
                // comma adds no empty schema.
                if (token.trim().length() > 0) {
                    token = DBUtils.removeEscapeChar(token.trim(), '\'');
                    token = DBUtils.removeEscapeChar(token, '"');
                    if (token.equalsIgnoreCase("$user")) {
                        token = s.userDB;
                    }
                    ar.add(token);
                }
                ar.add("pg_catalog");
                ar.add("sys");
                ar.add("dbo");
                paths = (String[]) ar.toArray(new String[]{});
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
            paths = new String[]{"public"};
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    //ignore it
                }
            }
        }
        return paths;
    }

    /**
     * Returns the target namespace and object name of the first synonym with this name, or null. A
     * fully double-quoted name is matched exactly without its quotes; anything else is compared
     * upper-cased. Any failure gives null.
     */
    private String[] getSynonymObject(String synName) {
        String[] obj = null;
        Statement stm = null;
        ResultSet rs = null;
        boolean isCaseSensitive = false;
        if (synName.startsWith("\"") && synName.endsWith("\"")) {
            synName = DBUtils.removeEscapeChar(synName, '"');
            isCaseSensitive = true;
        }
        try {
            stm = conn.createStatement();
            String query = "SELECT objnamespace, objname FROM PG_CATALOG.PG_SYNONYM ";
            if (isCaseSensitive) {
                query += "WHERE SYNNAME='" + synName + "'";
            } else {
                query += "WHERE UPPER(SYNNAME)='" + synName.toUpperCase() + "'";
            }
            rs = stm.executeQuery(query);
            if (rs.next()) {
                obj = new String[]{rs.getString(1), rs.getString(2)};
            }
        } catch (Exception e) {
            //Ignore it
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
            }
        }
        return obj;
    }

    /**
     * Unlike the table describer, this does not stop at the first schema when no schema is given:
     * found is set only for a qualified name. Every search-path schema is therefore queried, and
     * all matches are printed and counted. A name can match a standalone routine, or a package
     * whose routines are then all listed.
     */
    private int describeProceduralLogic(String schemaName, String myObject, boolean isSchemaCaseSensitive, boolean isObjectCaseSensitive, Settings s) {
        ResultSet rs2 = null;
        boolean found = false;
        String mySchema = schemaName;
        String[] searchPath = getSearchPath(s);
        int index = 0;
        int kounter = 0;

        while (!found && index < searchPath.length) {
            if (schemaName == null) {
                mySchema = DBUtils.escapeSingleQuotes(searchPath[index]);
            } else {
                //A fully qualified object name has been specified, so search only that schema
                found = true;
            }
            index++;
            // First half of the UNION: standalone routines outside pg_catalog, information_schema,
            // sys and any package schema. ARRAY return types report their udt name, such as
            // "_INT4". Searching pg_catalog or sys from the search path therefore finds nothing in
            // this half.
            String userObjectSQL =
                    "SELECT routine_schema AS schema, ' ' AS pkg, routine_name, case WHEN UPPER(data_type)='ARRAY' then UPPER(TYPE_UDT_NAME) ELSE UPPER(data_type) END as data_type \n" +
                            "  FROM information_schema.routines \n" +
                            " WHERE routine_schema NOT IN ( 'pg_catalog', 'information_schema', 'sys') \n" +
                            "   AND ((data_type is null AND routine_type = 'PROCEDURE') OR data_type <> '\"trigger\"')  \n" +
                            "   AND routine_schema not in (select pkgname from pg_catalog.pg_pkg) \n";
            if (isObjectCaseSensitive) {
                userObjectSQL += "   AND routine_name = '" + myObject + "' \n";
            } else {
                userObjectSQL += "   AND UPPER(routine_name) = '" + myObject.toUpperCase() + "' \n";
            }
            if (mySchema != null && mySchema.length() > 0) {
                if (isSchemaCaseSensitive) {
                    userObjectSQL += "   AND routine_schema = '" + mySchema + "' \n";
                } else {
                    userObjectSQL += "   AND UPPER(routine_schema) = '" + mySchema.toUpperCase() + "' \n";
                }
            }
            // Second half: routines whose routine_schema is a package name. The name given is
            // matched against the package, and the schema filter applies to the namespace that
            // owns the package.
            userObjectSQL += "UNION \n" +
                    "SELECT n.nspname AS schema, routine_schema as pkg, routine_name, case WHEN UPPER(data_type)='ARRAY' then UPPER(TYPE_UDT_NAME) ELSE UPPER(data_type) END as data_type \n" +
                    "  FROM information_schema.routines r, pg_catalog.pg_pkg p,  \n" +
                    "       pg_catalog.pg_namespace n \n" +
                    " WHERE r.routine_schema = p.pkgname \n" +
                    "   AND p.pkgnamespace = n.oid \n" +
                    "   AND n.nsppkgns = 0 \n";
            if (isObjectCaseSensitive) {
                userObjectSQL += "   AND routine_schema = '" + myObject + "' \n";
            } else {
                userObjectSQL += "   AND UPPER(routine_schema) = '" + myObject.toUpperCase() + "' \n";
            }
            if (mySchema != null && mySchema.length() > 0) {
                if (isSchemaCaseSensitive) {
                    userObjectSQL += "   AND n.nspname = '" + mySchema + "' \n";
                } else {
                    userObjectSQL += "   AND UPPER(n.nspname) = '" + mySchema.toUpperCase() + "' \n";
                }
            }
            // Rows are ordered by schema, package, then routine name, so the routines of one
            // package print together.
            userObjectSQL += "ORDER BY 1, 2, 3";

            String currentFeedbackState = s.feedback;
            s.feedback = "OFF";
            try {
                commonStmt2.execute(userObjectSQL);
                rs2 = commonStmt2.getResultSet();
                while (rs2.next()) {
                    kounter++;
                    String schema = rs2.getString(1);
                    String pkg = rs2.getString(2);
                    String routine = rs2.getString(3);
                    String dataType = rs2.getString(4);
                    if (dataType != null) {
                        dataType = dataType.toUpperCase();
                    }
                    String qualifier = schema;
                    // Standalone rows carry ' ' as pkg, which trims to empty, so their qualifier
                    // is the schema. Package rows use the package name as the qualifier passed to
                    // showParameters.
                    if (pkg.trim().length() > 0) {
                        qualifier = pkg;
                    }
                    Util.println("", s);
                    // A null or VOID return type is printed as a PROCEDURE; anything else is
                    // printed as a FUNCTION with its mapped return type.
                    if (dataType == null || dataType.equals("VOID")) {
                        Util.println("PROCEDURE " + routine.toUpperCase(), s);
                    } else {
                        // Same type mapping as for columns, with TIMESTAMP WITHOUT TIME ZONE first
                        // shortened to TIMESTAMP.
                        dataType = dataType.replaceAll("TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP");
                        dataType = dataType.replaceAll("NUMERIC", "NUMBER");
                        dataType = dataType.replaceAll("CHARACTER VARYING", "VARCHAR2");
                        dataType = dataType.replaceAll("CHARACTER", "CHAR");
                        dataType = dataType.replaceAll("BYTEA", "BLOB");
                        dataType = dataType.replaceAll("TEXT", "CLOB");
                        dataType = dataType.replaceAll("BPCHAR", "CHAR(1)");
                        dataType = dataType.replaceAll("INT2", "SMALLINT");
                        dataType = dataType.replaceAll("INT8", "BIGINT");
                        dataType = dataType.replaceAll("INT4", "INTEGER");
                        if (dataType.startsWith("_")) {
                            dataType = dataType.substring(1) + "[]";
                        }
                        Util.println("FUNCTION " + routine.toUpperCase() + " RETURNS " + dataType, s);
                    }
                    // Package routines also pass the owning schema, which showParameters uses to
                    // find the package's namespace; standalone routines pass null.
                    if (pkg.trim().length() > 0) {
                        showParameters(DBUtils.escapeSingleQuotes(qualifier), DBUtils.escapeSingleQuotes(routine), schema, s);
                    } else {
                        showParameters(DBUtils.escapeSingleQuotes(qualifier), DBUtils.escapeSingleQuotes(routine), null, s);
                    }
                }
            } catch (SQLException se) {
                implicitRollback();
                System.out.println(se.getMessage());
                System.out.println("ERROR: Unexpected SQL Error.");
            } finally {
                s.feedback = currentFeedbackState;
                try {
                    if (rs2 != null) {
                        rs2.close();
                    }
                } catch (SQLException e) {
                }
            }
        }
        return kounter;
    }

    /**
     * Used for servers before 8.4. Turns one raw entry of proargdefvals into expression text with
     * pg_get_expr, measured against pg_proc's own oid. Null, "-" and {NONDEFVALNODE} mean no
     * default and give "" without a query. A query error goes to standard error and also gives "".
     */
    private String getDefaultValue(String defValExpr) {
        if (defValExpr == null || defValExpr.equals("-") || defValExpr.trim().equals("{NONDEFVALNODE}")) {
            return "";
        }
        String sql = "select pg_get_expr('" + defValExpr + "', (select oid from pg_class where relname='pg_proc'))";
        String defVal = "";
        Statement stm = null;
        ResultSet rs = null;
        try {
            stm = conn.createStatement();
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                defVal = rs.getString(1);
            }
        } catch (SQLException sqle) {
            System.err.println("Error: " + sqle.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
            }
        }
        return defVal;
    }

    /**
     * Prints one row per argument of the routine with its name, mapped type, mode and whether it
     * has a default. specificSchema is the qualifier chosen by the caller: the schema for
     * standalone routines, or the package name. Parameters are joined to pg_proc through
     * specific_name, which is the routine name followed by "_" and the function's oid.
     */
    private void showParameters(String specificSchema, String specificName, String packageSchema, Settings s) {
        boolean is84 = false;
        try {
            // If the version check throws, is84 stays false and the older proargdefvals column is
            // used.
            is84 = DBUtils.isPolarDB84OrGreater(conn);
        } catch (Exception e) {
        }
        String colName = "proargdefvals";
        // On 8.4 or later the defaults column is selected as NULL, and defaults are read per row
        // through getDefaultValuesFor84 with the row's pro_oid.
        if (is84) {
            colName = "NULL";
        }
        String sqlParms =
                "SELECT DISTINCT parameter_name, \n" +
                        "       case WHEN UPPER(data_type)='ARRAY' then UPPER(UDT_NAME) ELSE UPPER(data_type) END as data_type, parameter_mode, "
                        + colName + ", proc.oid as pro_oid, ordinal_position \n" +
                        "  FROM information_schema.parameters, pg_proc proc \n" +
                        " WHERE specific_schema = '" + specificSchema + "' \n" +
                        "   AND specific_name = '" + specificName + "_'||proc.oid \n" +
                        "   AND proc.proname='" + specificName + "'  \n" +
                        "   AND proc.pronamespace=" +
                        "       (select oid from pg_namespace where nspname='" + specificSchema + "'" +
                        "       AND nsppkgns=" + (packageSchema == null ? "0" : "(select oid from pg_namespace where nspname='" + packageSchema + "')") +
                        "       )  \n" +
                        "ORDER BY ordinal_position";

        // The widths default to 30 and 23. Above a line size of 71, the type column takes 43% of
        // (lineSize - 14) and the name column takes the rest. For lineSize 100 this gives type (86
        // * 43) / 100 = 36 and name 100 - 36 - 14 = 50.
        int nameLength = 30;
        int typeLength = 23;
        if (s.lineSize > 71) {
            typeLength = (s.lineSize - 14) * 43 / 100;
            nameLength = s.lineSize - typeLength - 14;
        }
        Statement stmt3 = null;
        ResultSet rs3 = null;
        try {
            stmt3 = conn.createStatement();
            stmt3.execute(sqlParms);
            rs3 = stmt3.getResultSet();
            // Starts at -1 and is increased before use, so the first row reads default slot 0.
            // Default slots are matched to rows by position, and rows are ordered by
            // ordinal_position.
            int colCount = -1;
            if (rs3.next()) {
                try {
                    PrintUtils.printRow(new Column[]{
                            new Column("Argument Name", nameLength, ""),
                            new Column("Type", typeLength, ""),
                            new Column("In/Out", 6, ""),
                            new Column("Default?", 8, "")}, s, " ");
                    Util.println("", s);
                    PrintUtils.printRow(new Column[]{
                            new Column(Util.padRight("", '-', nameLength), nameLength, ""),
                            new Column(Util.padRight("", '-', typeLength), typeLength, ""),
                            new Column(Util.padRight("", '-', 6), 6, ""),
                            new Column(Util.padRight("", '-', 8), 8, "")}, s, " ");
                    Util.println("", s);
                } catch (InternalException ex) {
                }
                do {
                    colCount++;
                    String[] defvals = null;
                    if (!is84) {
                        defvals = rs3.getArray(4) == null ? null : (String[]) rs3.getArray(4).getArray();
                    } else {
                        defvals = getDefaultValuesFor84(rs3.getString("pro_oid"));
                    }
                    String isDefault = "";
                    if (defvals != null && defvals.length > colCount) {
                        if (is84) {
                            // On 8.4 or later, slots come right-aligned from
                            // getDefaultValuesFor84. A three-argument routine with one default
                            // gives ["", "", "10"], so only the third argument shows DEFAULT; an
                            // empty slot or "-" shows nothing.
                            isDefault = defvals[colCount].length() > 0 && !"-".equals(defvals[colCount]) ? "DEFAULT" : "";
                        } else {
                            // Before 8.4 each slot is rendered through getDefaultValue, and any
                            // non-empty expression text counts as a default.
                            isDefault = getDefaultValue(defvals[colCount]).length() > 0 ? "DEFAULT" : "";
                        }
                    }
                    String parameterName = rs3.getString(1).toUpperCase();
                    String dataType = rs3.getString(2).toUpperCase();
                    dataType = dataType.replaceAll("TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP");
                    dataType = dataType.replaceAll("NUMERIC", "NUMBER");
                    dataType = dataType.replaceAll("CHARACTER VARYING", "VARCHAR2");
                    dataType = dataType.replaceAll("CHARACTER", "CHAR");
                    dataType = dataType.replaceAll("BYTEA", "BLOB");
                    dataType = dataType.replaceAll("TEXT", "CLOB");
                    dataType = dataType.replaceAll("BPCHAR", "CHAR(1)");
                    dataType = dataType.replaceAll("INT2", "SMALLINT");
                    dataType = dataType.replaceAll("INT8", "BIGINT");
                    dataType = dataType.replaceAll("INT4", "INTEGER");
                    if (dataType.startsWith("_")) {
                        dataType = dataType.substring(1) + "[]";
                    }
                    String parameterMode = rs3.getString(3);
                    // A missing mode prints as NULL. INOUT is rewritten as "IN/OUT" to fit the
                    // six-character column.
                    if (parameterMode == null) {
                        parameterMode = "NULL";
                    }
                    parameterMode = parameterMode.toUpperCase().replaceAll("INOUT", "IN/OUT");
                    try {
                        PrintUtils.printRow(new Column[]{
                                new Column(parameterName, nameLength, "WRAPPED"),
                                new Column(dataType, typeLength, ""),
                                new Column(parameterMode, 6, ""),
                                new Column(isDefault, 8, "")}, s, " ");
                        Util.println("", s);
                    } catch (InternalException ex) {
                    }
                } while (rs3.next());
            }
        } catch (SQLException se) {
            implicitRollback();
            System.out.println(se.getMessage());
            System.out.println("ERROR: Unexpected SQL Error.");
        } finally {
            try {
                if (rs3 != null) {
                    rs3.close();
                }
                if (stmt3 != null) {
                    stmt3.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Splits a default-expression list on commas outside single quotes, so "'a,b', 5" gives two
     * items. Items that are just "-" become empty, which showParameters reads as no default.
     */
    private String[] createStringArray(String csvValues) {
        String[] defArray = DBUtils.split(csvValues, new char[]{','}, '\'', false);
        for (int i = 0; i < defArray.length; i++) {
            String item = defArray[i];
            if (item != null && item.trim().equals("-")) {
                defArray[i] = "";
            }
        }
        return defArray;
    }

    /**
     * Reads the rendered defaults text and the argument count for one function oid. Defaults
     * belong to the last arguments, so a shorter list is right-aligned and padded with empty slots
     * at the front: four arguments with defaults "1, 2" give ["", "", "1", "2"]. With no defaults
     * the result is null, and a list at least as long as the argument count is returned as split.
     */
    private String[] getDefaultValuesFor84(String oid) {
        String sql = "select pg_get_expr(proargdefaults, (select oid from pg_class where relname='pg_proc')), pronargs from pg_proc where oid=" + oid;
        Statement stmt = null;
        String[] strParams = null;
        try {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                String strDefExpr = rs.getString(1);
                if (strDefExpr != null && strDefExpr.trim().length() > 0) {
                    strParams = createStringArray(rs.getString(1));
                }
                int count = rs.getInt(2);
                // Defaults belong to the trailing arguments, so right-align them
                if (strParams != null && strParams.length < count) {
                    String[] newArray = new String[count];
                    Arrays.fill(newArray, "");
                    int offset = count - strParams.length;
                    for (int i = offset; i < count; i++) {
                        newArray[i] = strParams[i - offset];
                    }
                    strParams = newArray;
                }
            }
        } catch (SQLException exp) {
            System.err.println("WARNING: Internal error. " + exp.getMessage());
        } finally {
            try {
                // Closing the statement also closes its result set, as JDBC requires. If
                // createStatement failed, stmt is null, and the resulting NullPointerException is
                // caught by the Exception handler.
                stmt.close();
            } catch (Exception e) {
            }
        }
        return strParams;
    }

    /**
     * Builds the column-listing query for one table or view, ordered by column position. ARRAY and
     * USER-DEFINED columns report their upper-cased udt_name instead: an integer[] column gives
     * "_INT4", which the caller maps to "INTEGER[]". The flags choose between exact and
     * upper-cased comparison, in the same way as the other describe queries.
     */
    private StringBuffer getDescribeSQL(String schemaName, String objectName, boolean isSchemaCaseSensitive, boolean isObjectCaseSensitive) {
        StringBuffer sb = new StringBuffer(
                "SELECT column_name, is_nullable, case WHEN UPPER(data_type)='ARRAY' OR UPPER(data_type)='USER-DEFINED' then UPPER(UDT_NAME) ELSE UPPER(data_type) END as data_type, character_maximum_length, \n" +
                        "       numeric_precision, numeric_scale, datetime_precision \n" +
                        "  FROM information_schema.columns \n");
        if (isSchemaCaseSensitive) {
            sb.append(" WHERE table_schema = '" + schemaName + "' \n");
        } else {
            sb.append(" WHERE UPPER(table_schema) = '" + schemaName.toUpperCase() + "' \n");
        }
        if (isObjectCaseSensitive) {
            sb.append("   AND table_name   = '" + objectName + "'");
        } else {
            sb.append("   AND UPPER(table_name)   = '" + objectName.toUpperCase() + "'");
        }
        sb.append(" ORDER BY ORDINAL_POSITION");
        return sb;

    }

    /**
     * Only the password has its single quotes escaped for the string literal; the user name is
     * inserted as given.
     */
    @Override
    public String getAlterUserSQL(String userName, String password) {
        return "ALTER USER " + userName + " WITH PASSWORD '" + DBUtils.escapeSingleQuotes(password) + "'";
    }

    /**
     * Matches setting names by substring through LIKE, so "work" finds every setting whose name
     * contains it, sorted by name.
     */
    @Override
    public String getServerVarSQL(String varName) {
        return ("SELECT name, setting as value   FROM pg_settings  WHERE name like '%" + DBUtils.escapeSingleQuotes(varName) + "%'  ORDER BY 1 ");
    }

    /**
     * Commits on the connection, resets the DML counter and drops the newest status tag. Any
     * exception is swallowed, so a failed commit leaves the counter and the tags as they were.
     */
    @Override
    public void silentCommit() {
        try {
            conn.commit();
            stmtDmlCounter = 0;
            if (statusMessages.size() > 0) {
                statusMessages.remove(statusMessages.size() - 1);
            }
        } catch (SQLException e) {
        } catch (Exception ex) {
        }
    }

    /**
     * When the statement-level rollback setting reads on or true, nothing is rolled back. Any
     * other value, including the "off" that getStmtLevelTX returns when the query fails or the
     * setting is absent, triggers silentRollback.
     */
    @Override
    public void implicitRollback() {
        String stmtLevelTX = getStmtLevelTX();
        if (stmtLevelTX.equalsIgnoreCase("ON") || stmtLevelTX.equalsIgnoreCase("TRUE")) {

        } else {
            silentRollback();
        }
    }

    /**
     * Rolls back the connection, resets the DML counter and drops the newest status tag. Failures
     * are swallowed in the same way as in silentCommit.
     */
    @Override
    public void silentRollback() {
        try {
            conn.rollback();
            stmtDmlCounter = 0;
            if (statusMessages.size() > 0) {
                statusMessages.remove(statusMessages.size() - 1);
            }
        } catch (SQLException sqle) {
        } catch (Exception ex) {
        }
    }

    @Override
    public String getDefaultDBPort() {
        return DEFAULT_DB_PORT;
    }

    @Override
    public String getDefaultDBName() {
        return DEFAULT_DB_NAME;
    }

    /**
     * Reads polar_enable_stmt_transaction_rollback from pg_settings on a new statement. The result
     * is "off" when the setting has no row or the query fails.
     */
    private String getStmtLevelTX() {
        Statement st = null;
        String polar_enable_stmt_transaction_rollback = "off";
        try {
            st = conn.createStatement();
            ResultSet rs = st.executeQuery("select setting from pg_settings where name='polar_enable_stmt_transaction_rollback'");
            if (rs.next()) {
                polar_enable_stmt_transaction_rollback = rs.getString(1);
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                }
            }
        }
        return polar_enable_stmt_transaction_rollback;
    }


    /**
     * True only when the server reports "on", ignoring case. A null value, as before a connection
     * exists, gives false.
     */
    @Override
    public boolean isStandardConformingStrings() throws SQLException {
        String standardConformingStrings = readGUC("standard_conforming_strings");
        return standardConformingStrings != null && "on".equalsIgnoreCase(standardConformingStrings);
    }

    /**
     * Runs SHOW for one setting on commonStmt and returns the first column of the first row, or
     * null when there is no row. It also returns null before createConnection has created
     * commonStmt. SQL errors propagate to the caller.
     */
    private String readGUC(String gucName) throws SQLException {
        if (commonStmt == null) {
            return null;
        }
        ResultSet rs = null;
        try {
            String query = "SHOW " + gucName + ";";
            rs = commonStmt.executeQuery(query);
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Tries the newer driver statement class name first and falls back to the older one. execute
     * uses the result to find the reflective execute(String) method.
     */
    public static Class getStatementClass() throws ClassNotFoundException {
        String newStatement = "com.aliyun.polardb2.jdbc.PgStatement";
        String oldStatement = "com.aliyun.polardb2.jdbc2.AbstractJdbc2Statement";
        return findClass(newStatement, oldStatement);
    }

    /**
     * Loads the classes with initialize set to false, so their static initialisers are not run
     * here, using the loader of this class. If both names are missing, the second
     * ClassNotFoundException reaches the caller.
     */
    public static Class findClass(String className1, String className2) throws ClassNotFoundException {
        Class klass;
        try {
            klass = Class.forName(className1, false, PolarDBHandler.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            klass = Class.forName(className2, false, PolarDBHandler.class.getClassLoader());
        }

        return klass;
    }

    /**
     * Sets a fetch size of 1000 on commonStmt only when the autocommit setting is OFF; otherwise
     * the fetch size is left unchanged. A failure is printed rather than thrown.
     */
    public void setFetchSize(Settings settings) {
        if (commonStmt != null && "OFF".equalsIgnoreCase(settings.autocommit)) {
            try {
                commonStmt.setFetchSize(1000);
            } catch (SQLException ex) {
                System.out.println("ERROR: Failed to set fetch size. Reason: " + ex.getMessage());
            }
        }
    }
}
