/*
 * Holds the whole state of an interactive SQL command-line session: the display options that SET
 * changes and SHOW reports, the connection details, the substitution variables, and a multi-line
 * SQL buffer with a current-line pointer. Each command handler gets the raw command text, splits
 * it with Util helpers and checks it. It then either updates public fields or prints an error
 * through Util.println, which receives this instance so output follows these settings. All
 * database work goes through one IDBHandler built from the DbType given to the constructor, and
 * the user, host, port, database and version fields only hold real values after connectDB
 * succeeds. The buffer commands store currentBuffer as lines joined by a single newline and keep
 * currentBufferLine as a 1-based index into those lines, with 0 meaning empty.
 */
package com.aliyun.polardb2;

import com.aliyun.polardb2.db.DBHandlerFactory;
import com.aliyun.polardb2.db.IDBHandler;
import com.aliyun.polardb2.db.PolarDBHandler;
import com.aliyun.polardb2.events.SQLErrorEvent;
import com.aliyun.polardb2.exception.InternalException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * Contains all SQLPLUS Environment Settings<p>
 * 
 * All settings are to be found here regardless of their origin.
 * I.e. SET, SHOW, ACCEPT, @, @@, etc
 *
 */

public class Settings {

    //  Environment variables 
    public String autocommit = "OFF";            // { OFF | ON | IMMEDIATE | n }
    /**
     * Number of rows tied to autocommit: 0 while autocommit is OFF, 1 for ON or IMMEDIATE,
     * otherwise the n given to SET AUTOCOMMIT n. formatAutocommit reports the value 1 as
     * IMMEDIATE.
     */
    public int    autocommitRows = 0;
    public String colSep = " ";                  // Column Separator
    public String define = "&";                  // & initially
    public String echo = "OFF";                  // { OFF | ON }
    public String feedback = "ON";               // { OFF | ON }
    /**
     * SET FEEDBACK OFF sets this to 0, ON sets it to 1, and a number from 1 to 25000 is stored as
     * is. formatFeedback shows the count only while feedback is ON.
     */
    public int feedbackRows = 6;                 // if (ON) feedback automatically set to 1 (ON)
    public String flush = "ON";                  // { OFF | ON }
    public String heading = "ON";                // { OFF | ON }
    public String headSep = "|";                 // default "|".  Only supports 1 char
    public int lineSize = 80;                    // default 80
    /**
     * Text from SET NULL. set lower-cases its value, so the text is stored lower-case, and SHOW
     * NULL prints it inside quotes.
     */
    public String nul = " ";
    /**
     * set keeps this within 0 to 100.
     */
    public int newPage = 1;
    /**
     * set accepts 0 or a value from 2 to 50000, so 1 is always rejected.
     */
    public int pageSize = 14;
    /**
     * set only ever stores ON or OFF here. When it is ON, formatPause reports pauseText and not a
     * custom text.
     */
    public String pause = "OFF";                 // { PAUSE | PAUSE text }
    public String serverOutput = "OFF";          // { OFF | ON }
    public String suffix = ".sql";
    public String spool = "OFF";                 // { OFF | ON }
    /**
     * Only MIXED, UPPER or LOWER is stored, chosen from an abbreviated value in set.
     */
    public String sqlCase = "MIXED";             // { MIXED | UPPER | LOWER }
    public String sqlPrompt = "SQL> ";
    /**
     * set keeps this to exactly one non-blank character. bufferChange strips one trailing
     * character when the CHANGE text ends with it.
     */
    public String sqlTerminator = ";";           // non-blank character to terminate SQL buffer
    public String termOut = "ON";                // { OFF | ON }
    public String timing = "OFF";                // { ON | OFF }
    public String trims = "OFF";                 // { OFF | ON }
    public String verify = "ON";                 // { ON | OFF }

    // Other Settings
    public char   concat = '.';                  // char to end variable in SQL
    /**
     * When true, the connect and disconnect messages are not printed.
     */
    public boolean silent = false;
    /**
     * connectDB fills userDB, versionDB, nameDB, hostDB and portDB from the credentials of a
     * successful login. disconnectDB resets them to a single space, and SHOW USER, HOST, PORT,
     * DATABASE and VERSION print them.
     */
    public String userDB = "";
    public String versionDB = "";
    public String nameDB = "";
    /**
     * Static, so the value is shared by every Settings instance. A constructor given a non-PolarDB
     * type overwrites it, together with defaultPortDB, for all instances.
     */
    public static String defaultNameDB = PolarDBHandler.DEFAULT_DB_NAME;
    public String hostDB = "";

    /**
     * Fallback host passed to DBCredentials by connectDB.
     */
    public static final String defaultHostDB = "localhost";
    /**
     * Holds the port of the live connection. The static defaultPortDB is only the fallback handed
     * to DBCredentials.
     */
    public String portDB = "";

    /**
     * Static like defaultNameDB. Its value stays as the PolarDBHandler constant unless a
     * non-PolarDB constructor replaces it.
     */
    public static String defaultPortDB = PolarDBHandler.DEFAULT_DB_PORT;

    /**
     * Becomes true only at the end of connectDB, after the version check, autocommit setup and
     * fetch size step all pass. disconnectDB does nothing while it is false.
     */
    public boolean isConnectedDB = false;
	
    //  Terminal Input Settings
    public String pauseText = "Hit ENTER to continue...";

    /**
     * Holds " " while nothing is spooled. spool() stores the whole trimmed SPOOL command here, not
     * only the file name.
     */
    public String spoolFile = " ";
    /**
     * Holds SubVar entries. getVariable walks only the first variableKount of them, so
     * variableKount must never exceed the vector's size.
     */
    public Vector variableVector = new Vector();
    public int variableKount = 0;
	
    public Vector columnVector = new Vector();
    public int columnKount = 0;
	
    /**
     * SQL buffer with lines joined by "\n" and no trailing newline. currentBufferLine is the
     * 1-based current line, and 0 with an empty buffer.
     */
    public String currentBuffer = "";
    public int currentBufferLine = 0;

    // Exit constants
    public final int SUCCESS = 0;
    public final int FAILURE = 1;
    public final int WARNING = 2;

    /**
     * Number of login attempts connectDB allows on the first login. After initialization, a later
     * CONNECT gets exactly one attempt because the counter starts at this value minus one.
     */
    public static int MAX_LOGIN_TRIES = 3;
    public static final String HISTORY_FILENAME = ".polarplus.history";
    /** Flag which identifies whether the caller is interactive 
     *  (TERMOUT should be on) or not (TERMOUT should be off). */
    public static boolean isInteractive = true;
    /**
     * False until the first successful login or a /nolog connect. connectDB uses it to cut retries
     * to one and to decide between ending the process and simply returning when a login fails.
     */
    private boolean initialized = false;

    public static final String PGPASS_CONFIG_FILE_NAME= ".pgpass";

    public static final String PGPASS_CONFIG_FILE_NAME_WIN= "pgpass.conf";
    /**
     * Built from the APPDATA environment variable. If that variable is unset, getenv returns null
     * and string concatenation puts the text "null" at the start of the path.
     */
    public static final String PGPASS_CONFIG_FILE_PATH_WIN= System.getenv("APPDATA")
                                                             + File.separator 
                                                             + "postgresql"
                                                             + File.separator
                                                             + PGPASS_CONFIG_FILE_NAME_WIN;
    /**
     * Every database call in this class goes through this handler. It stays null if
     * DBHandlerFactory throws InternalException in the constructor.
     */
    private IDBHandler dbHandler = null;
    private IDBHandler.DbType dbType = null;
    /**
     * Starts as a fresh event object and can be replaced through setSqlErrorEvent.
     */
    private SQLErrorEvent sqlErrorEvent = new SQLErrorEvent();
    /**
     * Default Constructor.
     *
     */
    public Settings() {
        // Delegates with the PolarDB type, so the static port and database defaults keep the
        // PolarDBHandler constants.
        this(IDBHandler.DbType.PolarDB);
    }
    
    /**
     * Initializes the new instance of <code>Settings</code> class, with specified DB type.
     * 
     * @param dbType the type of database handler to be used
     */
    public Settings(IDBHandler.DbType dbType) {
        this.dbType = dbType;
        // os.name is read and a null value is replaced by "" so that toLowerCase cannot throw.
        String os = System.getProperty("os.name");
        if (os == null) os="";

        if (os.toLowerCase().startsWith("windows")) 
        {
        }
        try {
            // If the factory fails, the error is printed to stderr and construction carries on
            // with a null handler.
            dbHandler = DBHandlerFactory.createDBHandler(dbType);
        }
        catch (InternalException ie) {
            System.err.println("Error: " + ie.getMessage());
        }
        
        // Non-PolarDB handlers supply their own default port and database name
        if(dbType != IDBHandler.DbType.PolarDB) {
            // These static defaults later seed DBCredentials in connectDB. Setting them here
            // changes them for every Settings instance, not just this one.
            defaultPortDB = dbHandler.getDefaultDBPort();
            defaultNameDB = dbHandler.getDefaultDBName();
        }
    }

    public IDBHandler getDBHandler() {
        // Returns the handler made in the constructor, or null if the factory failed.
        return this.dbHandler;
    }

    public IDBHandler.DbType getDBType() {
        return this.dbType;
    }

    /**
     * Allows user to change their password.<p>
     * 
     * @param inPassword String containing 'password' command
     * @param inToken String containing 'password'
     */
    public void passwordFunction(String inPassword, String inToken) {
        // After right-trimming, exactly inToken.length() characters are cut from the front, and
        // what remains is the target user. For example, "password bob" with token "password" gives
        // "bob". An empty remainder falls back to the logged-in userDB.
        String sPassword = Util.rTrim(inPassword,this);

        String sUser = sPassword.substring(inToken.length(), sPassword.length());
        sUser = sUser.trim();
        if (sUser.equals("")) sUser = userDB;

        Util.println("Changing password for " + sUser,this);
        // Both entries are read with masked input. A mismatch returns before the database is
        // touched, so no partial change happens.
        String newPass1 = Util.getMaskedInputLine(
            "      New password: ", this
        );
        String newPass2 = Util.getMaskedInputLine(
            "New password again: ", this
        );
        
        // Compares the two entries exactly, so a trailing space in one of them counts as a
        // mismatch.
        if (!newPass1.equals(newPass2)) {
            Util.println("ERROR: New passwords do not match.",this);
            Util.println("Password has not been changed.",this);
            return;
        }
        
        try {
            // On a SQLException the message is printed and the error is also passed to
            // ProcessInput.handleSQLError. Any other exception prints its message and then calls
            // implicitRollback on the handler.
            dbHandler.changeUserPassword(this, sUser, newPass1);
            Util.println("Password successfully changed.",this);
        }
        catch(SQLException se) {
            Util.println("ERROR: Password has not been changed." ,this);
            Util.println("  " + se.getMessage(),this);
            PolarPlus.getProcessInput().handleSQLError(se, this);
            return;
        }
        catch(Exception ex) {
            Util.println(ex.getMessage(), this);
            dbHandler.implicitRollback();
        }
    }

    /**
     * Prompt user to hit return after displaying message from pause command.<p>
     * 
     * @param inPause pause command sent by user
     */
	public void pauseFunction(String inPause) {
                // The whole inPause text is printed exactly as passed, with no token removed.
                Util.println(inPause,this);

                // Waits through ProcessInput when one exists. Otherwise it reads a single byte
                // from System.in, and an IOException just ends the pause without a message.
                ProcessInput pi = PolarPlus.getProcessInput();
                try {
                    if(pi != null)
                        pi.waitForReturnPressed();
                    else
                        System.in.read();
                }
                catch (IOException e) {}

	}

    /**
     * Prompts the user with a string specified on input.<p>
     *  
     * @param inPrompt prompt string
     */
	public void prompt(String inPrompt, String inToken) {

		// Same stripping as passwordFunction: right-trim, cut inToken.length() characters from the
		// front, then trim. For example, "prompt  Hello there" gives "Hello there".
		String sPrompt = Util.rTrim(inPrompt,this);
		sPrompt = sPrompt.substring(inToken.length(), sPrompt.length());
		sPrompt = sPrompt.trim();

		Util.println(sPrompt,this);
	}

    /**
     * Handles 'spool' options.<p>
     * 
     * @param inSpool contains the entire 'spool XXX' command
     * 
     */
    public void spool(String inSpool, String inToken) {
        // Split on runs of whitespace, so exactly two tokens must remain. A spool file name that
        // contains spaces is therefore rejected as invalid.
        String sSpool = Util.rTrim(inSpool,this);
        String[] tokens = sSpool.split("\\s+");
        
        if (tokens.length != 2) {
            Util.println("Invalid SPOOL command.\n",this);
            return;
        }
        
        String spoolCmd = tokens[1];
        // OFF is matched in any case. When spooling is already OFF, only a message is printed and
        // spoolFile is reset to " ".
        if (spoolCmd.toLowerCase().equals("off")) {
            if (spool.equals("OFF")) {
                Util.println("SPOOLING is already OFF.\n",this);
                spoolFile = " ";
            }
            else {
                Util.spoolOff();
                spool = "OFF";
            }
        }
        else {
            // Environment variables in the file name are expanded first. A null result means the
            // name could not be expanded and no file is opened.
            spoolCmd = Util.expandEnvVars(spoolCmd);
            if (spoolCmd == null) {
                System.out.println("SPOOL file not created.");
            }
            else {
                // The state changes to ON only when Util.spoolOn reports success. spoolFile then
                // keeps the full command text sSpool.
                if (Util.spoolOn(spoolCmd) ) {
                    spool = "ON";
                    spoolFile = sSpool;
                }
                else {
                    System.out.println("SPOOL file \"" + spoolCmd + "\" not created.");
                }
            }
        }
    }

    /**
     * Sets many different parameters and options that effect the operation of POLAR*Plus.<p>
     * 
     * @param inSet the set command
     */
    public void set(String inSet) {

        // Exactly three tokens are required: SET, the option name and its value. A value
        // containing separators must come through tokenSplitter as a single token.
        String[] tokens = Util.tokenSplitter(inSet, this);
        
        if (tokens.length != 3) {
            Util.println("ERROR: The SET command always takes 2 parameters:\n" +
                "             variable_name   value", this);
            return;
        }
        // The option and the value are lower-cased for matching. setValueOrig keeps the original
        // case for HEADSEP, SQLPROMPT, SQLTERMINATOR and SUFFIX.
        String setCommand = tokens[1].toLowerCase();
        String setValue = tokens[2].toLowerCase();
        String setValueOrig = tokens[2];

        // Abbreviation rule used throughout: the typed name must be a prefix of the full name and
        // at least as long as the minimum form. So "autoc" selects AUTOCOMMIT, while "aut" and
        // "autocommits" do not.
        if( "autocommit".startsWith(setCommand) && setCommand.startsWith("auto") ){
            // "on", or any prefix of "immediate" from "imm" upward, sets ON with a row count of 1.
            // A SQLException from the handler is swallowed, so the local fields change even if the
            // connection call failed.
            if(setValue.equals("on") || ("immediate".startsWith(setValue) && setValue.startsWith("imm"))) {
                autocommit = "ON";
                autocommitRows = 1;
                try {
                    dbHandler.setConnAutoCommit(true);
                }
                catch (SQLException se) {
                }

                return;
            }
            else if (setValue.equals("off")) {
                // OFF clears the row count and turns off driver autocommit, again ignoring any
                // SQLException.
                autocommit = "OFF";
                autocommitRows = 0;

                try {
                    dbHandler.setConnAutoCommit(false);
                }
                catch (SQLException se) { }

                return;
            }
            else{
                try {
                    // A number from 0 to 25000 is stored directly. 0 means OFF, 1 turns on driver
                    // autocommit, and n>1 leaves driver autocommit off with autocommitRows=n. For
                    // example, SET AUTO 10 gives "ON" with 10 rows and no driver autocommit.
                    int intValue = Integer.parseInt(setValue);
                    if (intValue >= 0 && intValue <= 25000) {
                        if (intValue == 0) {
                            autocommit = "OFF";
                            autocommitRows = 0;
                            dbHandler.setConnAutoCommit(false);
                        }
                        else {
                            autocommit = "ON";
                            autocommitRows = intValue;
                            dbHandler.setConnAutoCommit(intValue == 1);
                        }
                    }
                    else
                        Util.println("\nAUTOCOMMIT option " + intValue + " must be " +
                            "between 0 and 25000.", this);
                }
                catch (Exception e) {
                    // Any exception reaches this message, including a NumberFormatException for
                    // text like "maybe" or a SQLException from setConnAutoCommit.
                    Util.println("ERROR: Invalid AUTOCOMMIT command, try: \n" +
                        "       SET AUTO[COMMIT] { OFF | ON | IMM[EDIATE] | n }",
                        this);
                }
                finally {
                    // The finally return ends set on every path through the numeric AUTOCOMMIT
                    // branch.
                    return;
                }
            }
        }
        // COLSEP needs the full name. The value is already lower-case, and each doubled backslash
        // becomes one, so a typed a\\b is stored as a\b.
        if( setCommand.equals("colsep") ) {
            setValue = setValue.replace("\\\\", "\\");
            this.colSep = setValue;
            return;
        }
        else if( "define".startsWith(setCommand) && setCommand.startsWith("def") ) {
            // DEFINE accepts ON (stored as "&"), OFF (stored as "OFF"), or any single character
            // such as "#". Letters arrive lower-cased.
            if(setValue.equals("on")) {
                this.define = "&";
            }
            else if(setValue.equals("off")) {
                this.define = "OFF";
            }
            else if(setValue.trim().length() == 1) {
                this.define = setValue.trim();
            }
            else {
                Util.println("ERROR: Invalid DEFINE command, try: \n" +
                    "       SET DEF[INE] {OFF | ON | single_char}", this);
            }
            return;
        }
        else if( setCommand.equals("echo") ) {
            // ECHO must be typed in full and accepts only on or off, stored upper-case.
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: ECHO must be ON or OFF." ,this);
            else
                this.echo = setValue.toUpperCase();
            return;
        }
        else if( "feedback".startsWith(setCommand) && setCommand.startsWith("feed") ) {
            // ON resets the row count to 1 rather than keeping an earlier n.
            if(setValue.equals("on")) {
                this.feedbackRows = 1;
                this.feedback = "ON";
                return;
            }
            else if(setValue.equals("off")) {
                this.feedbackRows = 0;
                this.feedback = "OFF";
                return;
            }
            else {
                try {
                    // A number from 1 to 25000 switches feedback on with that count, 0 switches it
                    // off, and values outside 0 to 25000 are rejected. For example, SET FEED 5
                    // gives ON with 5 rows.
                    int intValue = Integer.parseInt(setValue);
                    if( (intValue < 0) || (intValue > 25000) )
                        Util.println("ERROR: FEEDBACK must be between 0 and 25000." ,this);
                    else {
                        if( intValue == 0 ) {
                            this.feedback = "OFF";
                            this.feedbackRows = 0;
                        }
                        else {
                            this.feedback = "ON";
                            this.feedbackRows = intValue;
                        }
                    }
                }
                catch (Exception e) {
                    Util.println("ERROR: FEEDBACK must be an integer." ,this);
                }
                finally {
                    return;
                }
            }
        }
        else if( "flush".startsWith(setCommand) && setCommand.startsWith("flu") ) {
            // FLUSH needs at least "flu".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: FLUSH must be ON or OFF.", this);
            else
                this.flush = setValue.toUpperCase();
            return;
        }

        else if( "heading".startsWith(setCommand) && setCommand.startsWith("hea") ) {
            // "head" selects HEADING here because "heading" starts with it. The HEADSEP branch
            // below needs at least "heads".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: HEADING must be ON or OFF.", this);
            else
                this.heading = setValue.toUpperCase();
            return;
        }
        else if( "headsep".startsWith(setCommand) && setCommand.startsWith("heads") ) {
            // Only 1 character is allowed
            if(setValueOrig.length() == 1)
                headSep = setValueOrig;
            else
                Util.println("ERROR: HEADSEP maximum size is 1 character.", this);
            // HEADSEP uses the original-case value, and only a value of exactly one character is
            // stored.
            return;
        }
        else if( "linesize".startsWith(setCommand) && setCommand.startsWith("lin") ) {
            // LINESIZE must parse as an int from 1 to 32767. Text that is not a number is reported
            // as "must be an integer".
            try {
                int intValue = Integer.parseInt(setValue);
                if( (intValue < 1) || (intValue > 32767) )
                    Util.println("ERROR: LINESIZE must be between 1 and 32767.", this);
                else
                    this.lineSize = intValue;
            }
            catch (Exception e) {
                Util.println("ERROR: LINESIZE must be an integer.", this);
            }
            finally {
                return;
            }
        }
        else if( "newpage".startsWith(setCommand) && setCommand.startsWith("newp") ) {
            // NEWPAGE accepts 0 to 100, needing at least "newp".
            try {
                int intValue = Integer.parseInt(setValue);
                if( (intValue < 0) || (intValue > 100) )
                    Util.println("ERROR: NEWPAGE must be between 0 and 100.", this);
                else
                    this.newPage = intValue;
            }
            catch (Exception e) {
                Util.println("ERROR: NEWPAGE must be an integer.", this);
            }
            finally {
                return;
            }
        }
        else if( setCommand.equals("null") ) {
            // NULL must be typed in full. Any value is accepted, but it is stored lower-cased.
            this.nul = setValue;
            return;
        }
        else if( "pagesize".startsWith(setCommand) && setCommand.startsWith("pages") ) {
            // PAGESIZE needs at least "pages". The test lets 0 through but rejects 1 and anything
            // above 50000.
            try {
                int intValue = Integer.parseInt(setValue);
                if ( (intValue != 0) &&
                     ( (intValue < 2) || (intValue > 50000) ) )
                    Util.println("ERROR: PAGESIZE must be zero or between 2 and 50000.", this);
                else
                    this.pageSize = intValue;
            }
            catch (Exception e) {
                Util.println("ERROR: PAGESIZE must be an integer.", this);
            }
            finally {
                return;
            }
        }
        else if("pause".startsWith(setCommand) && setCommand.startsWith("pau") ) {
            // Only ON or OFF can be set. pauseText is not changed here.
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: PAUSE must be ON or OFF." ,this);
            else
                this.pause = setValue.toUpperCase();
            return;
        }
        else if( "serveroutput".startsWith(setCommand) && setCommand.startsWith("serverout") ) {
            // SERVEROUTPUT needs at least "serverout".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: SERVEROUTPUT must be ON or OFF." ,this);
            else
                this.serverOutput = setValue.toUpperCase();
            return;
        }
        else if( setCommand.equals("space") ) {
            // SPACE rebuilds colSep as n spaces and must stay below the current lineSize. For
            // example, SET SPACE 3 gives a three-space colSep, and SHOW SPACE then reports 3.
            try {
                int intValue = Integer.parseInt(setValue);
                if ( (intValue < 0) || (intValue >= lineSize) ) {
                    Util.println("ERROR: Number of spaces must be between 0 " +
                        "and LINESIZE.", this);
                }
                else {
                    colSep = "";
                    for(int i = 0; i < intValue; i++)
                        colSep = colSep + " ";
                }
            }
            catch (Exception e) {
                Util.println("ERROR: Number of spaces must be an integer.", this);
            }
            finally {
                return;
            }
        }

        else if( "sqlcase".startsWith(setCommand) && setCommand.startsWith("sqlc") ) {
            // { MIXED | UPPER | LOWER }
            if( ("mixed".startsWith(setValue)) && (setValue.startsWith("mix")) )
                sqlCase = "MIXED";
            else if( ("upper".startsWith(setValue)) && (setValue.startsWith("up")) )
                sqlCase = "UPPER";
            else if( ("lower".startsWith(setValue)) && (setValue.startsWith("lo")) )
                sqlCase = "LOWER";
            else
                Util.println("ERROR: SQLCASE must be MIXED, UPPER or LOWER.", this);
            // SQLCASE values take prefixes down to "mix", "up" and "lo". So "upp" gives UPPER,
            // while "u" prints the error.
            return;
        }
        else if( "sqlprompt".startsWith(setCommand) && setCommand.startsWith("sqlp") ) {
            // SQLPROMPT takes the value in its original case, with no check on its length.
            this.sqlPrompt = setValueOrig;
            return;
        }
        else if( "sqlterminator".startsWith(setCommand) && setCommand.startsWith("sqlt") ) {
            // The original-case value is trimmed and must then be exactly one character.
            if(setValueOrig.trim().length() == 1)
                this.sqlTerminator = setValueOrig.trim();
            else
                Util.println("ERROR: SQLTERMINATOR must be only 1 character.\n", this);
            return;
        }
        else if( "serveroutput".startsWith(setCommand) && setCommand.startsWith("serverout") ) {
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: SERVEROUTPUT must be ON or OFF." ,this);
            else
                this.serverOutput = setValue.toUpperCase();
            return;
        }
        else if( "suffix".startsWith(setCommand) && setCommand.startsWith("suf") ) {
            // The original-case value becomes the suffix that appendFileSuffix adds to file names
            // without a dot.
            suffix = setValueOrig;
            return;
        }
        else if( "termout".startsWith(setCommand) && setCommand.startsWith("term") ) {
            // TERMOUT needs at least "term".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: TERMOUT must be ON or OFF.", this);
            else
                this.termOut = setValue.toUpperCase();
            return;
        }
        else if( "timing".startsWith(setCommand) && setCommand.startsWith("timi") ) {
            // TIMING needs at least "timi".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: TIMIMNG must be ON or OFF.", this);
            else
                this.timing = setValue.toUpperCase();
            return;
        }
        else if( "trimspool".startsWith(setCommand) && setCommand.startsWith("trims") ) {
            // Stored in trims, and needs at least "trims".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: TRIMS must be ON or OFF.", this);
            else
                this.trims = setValue.toUpperCase();
            return;
        }
        else if( "verify".startsWith(setCommand) && setCommand.startsWith("ver") ) {
            // VERIFY needs at least "ver".
            if( !setValue.equals("on") && !setValue.equals("off") )
                Util.println("ERROR: VERIFY must be ON or OFF.", this);
            else
                this.verify = setValue.toUpperCase();
            return;
        }

        else {
            // Reached when no branch matched the option name. The value is never looked at.
            unknownSet();
            return;
        }
    }

    /**
     * Prints appropriate error message for an unknown SET option.<p>
     *
     */
    private void unknownSet() {
        Util.println("ERROR: SET command is invalid.", this);
    }
	
    /**
     * Shows the current list of SQLPLUS settings currently in effect.<p>
     * 
     * @param inShow SHOW command
     */
    public String show(String inShow) {
        // Input is right-trimmed and trimmed. A bare "sho" or "show" in any case is rewritten to
        // "show all".
        String sShow = Util.rTrim(inShow, this);
        sShow = sShow.trim();
        if( sShow.toLowerCase().equals("sho") || sShow.toLowerCase().equals("show") )
            sShow = "show all";
		
        // The lowercased command must split into two or three tokens. The third token is used only
        // by SHOW PARAMETERS as its filter.
        String[] tokens = sShow.toLowerCase().split("\\s+");
        if (tokens.length < 2 || tokens.length > 3) {
            return unknownShow(sShow);
        }
        String showCommand = tokens[1];
        if (showCommand.equals("all")) {
            return showAll();
        }
        // *** NOTE : Needs to be shown even when AUTOCOMMIT OFF
        else if( "autocommit".startsWith(showCommand) && showCommand.startsWith("auto") ) {
            // Reported whether autocommit is ON or OFF.
            return formatAutocommit();
        }
        else if( showCommand.equals("colsep") ) {
            return "colsep \"" + this.colSep + "\"";
        }
        else if( "buffer".startsWith(showCommand) && showCommand.startsWith("buff") ) {
            // Prints the current line number, then the whole buffer in quotes with its embedded
            // newlines.
            return "currentBufferLine = " + currentBufferLine + "\n" + "\"" + currentBuffer + "\"";
        }
        else if( "define".startsWith(showCommand) && showCommand.startsWith("def") ) {
            return "define \"" + define + "\"";
        }
        else if( showCommand.equals("echo") ) {
            return "echo " + echo;
        }
        else if( "feedback".startsWith(showCommand) && showCommand.startsWith("feed") ) {
            return formatFeedback();
        }
        else if( "flush".startsWith(showCommand) && showCommand.startsWith("flu") ) {
            return "flush " + flush;
        }
        else if( "heading".startsWith(showCommand) && showCommand.startsWith("hea") ) {
            return "heading " + heading;
        }
        else if( "headsep".startsWith(showCommand) && showCommand.startsWith("heads") ) {
            return "headsep \"" + headSep + "\"";
        }
        else if( "linesize".startsWith(showCommand) && showCommand.startsWith("lin") ) {
            return "linesize " + lineSize;
        }
        else if( "newpage".startsWith(showCommand) && showCommand.startsWith("newp") ) {
            return "newpage " + newPage;
        }
        else if( showCommand.equals("null") ) {
            return "null \"" + nul + "\"";
        }
        else if( "pagesize".startsWith(showCommand) && showCommand.startsWith("pages") ) {
            return "pagesize " + pageSize;
        }
        else if( "parameters".startsWith(showCommand) && showCommand.startsWith("param") ) {
            // With no filter a single space is passed. formatParams prints its results through
            // execJDBC, so this branch returns just " ".
            if (tokens.length == 3) formatParams(tokens[2]);
            else formatParams(" ");

            return " ";
        }
        else if( "pause".startsWith(showCommand) && showCommand.startsWith("pau") ) {
            return formatPause();
        }
        else if( "serveroutput".startsWith(showCommand) && showCommand.startsWith("serverout") ) {
            return "serveroutput " + serverOutput;
        }
        else if( "spool".startsWith(showCommand) && showCommand.startsWith("sp") ) {
            // The minimum here is "sp", so "sp", "spo" and "spool" all match.
            return "spool " + spool;
        }
        else if( "sqlcase".startsWith(showCommand) && showCommand.startsWith("sqlc") ) {
            return "sqlcase " + sqlCase;
        }
        else if( "sqlprompt".startsWith(showCommand) && showCommand.startsWith("sqlp") ) {
            return "sqlprompt \"" + sqlPrompt + "\"";
        }
        else if( "sqlterminator".startsWith(showCommand) && showCommand.startsWith("sqlt") ) {
            return "sqlterminator \"" + sqlTerminator + "\"";
        }
        else if( "suffix".startsWith(showCommand) && showCommand.startsWith("suf") ) {
            return "suffix \"" + suffix + "\"";
        }
        else if( "termout".startsWith(showCommand) && showCommand.startsWith("term") ) {
            return "termout " + termOut;
        }
        else if( "verify".startsWith(showCommand) && showCommand.startsWith("ver") ) {
            return "verify " + verify;
        }
        else if( "timing".startsWith(showCommand) && showCommand.startsWith("timi") ) {
            return "timing " + timing;
        }
        else if( "trimspool".startsWith(showCommand) && showCommand.startsWith("trims") ) {
            return "trimspool " + trims;
        }
	
	else if ( showCommand.equals("user") ) {
	    // Prints the stored user, which is a single space after disconnectDB.
	    return "USER is \"" + userDB + "\"";
	}
	else if ( showCommand.equals("host") ) {
	    return "HOST is \"" + hostDB + "\"";
	}
	else if ( showCommand.equals("port") ) {
	    return "PORT is \"" + portDB + "\"";
	}
	else if ( showCommand.equals("database") ) {
	    return "DATABASE is \"" + nameDB + "\"";
	}
	else if ( showCommand.equals("version") ) {
	    return "VERSION is \"" + versionDB + "\"";
	}
	else if( showCommand.equals("space") ) {
            // Reports the length of colSep, not a stored SPACE value. After SET COLSEP "ab" it
            // shows 2.
            return "space " + this.colSep.length() + "";
        }
	else
            return unknownShow(sShow);
    }
    /**
     * ON with one row prints IMMEDIATE. ON with n rows prints the per-n-statements sentence.
     * Anything else prints OFF.
     */
    private String formatAutocommit(){
        if( this.autocommit.equals("ON") ) {
            if( this.autocommitRows == 1)
                return "autocommit      IMMEDIATE";
            else
                return "AUTOCOMMIT ON for every " + this.autocommitRows + 
                        " DML statement(s).";
        }
        else
            return "autocommit      OFF";
    }

    /**
     * The row count is only shown while feedback is ON.
     */
    private String formatFeedback() {
        if( this.feedback.equals("ON") )
            return "FEEDBACK ON for " + this.feedbackRows + " row(s).";
        else
            return "feedback        OFF";
    }

    /**
     * The filter has its quotes removed by Util.trimQuotes, and every % and single quote becomes a
     * space before the handler builds the server-variable query from it. The query then runs
     * through a fresh ProcessInput, which prints the rows.
     */
    private void formatParams(String searchString) {

        ProcessInput pi=new ProcessInput();
        String scrubbedString=Util.trimQuotes(searchString);
        scrubbedString=scrubbedString.replace('%',' ');
        scrubbedString=scrubbedString.replace('\'',' ');
        try {
            StringBuffer sb = new StringBuffer(dbHandler.getServerVarSQL(
                    scrubbedString));

            pi.execJDBC(sb, this, 0, 0);
        }
        catch(SQLException se) {
            String msg = se.getMessage();
            // A leading "ERROR: " (seven characters) is removed before printing. Errors go to
            // PolarPlus.sessionSettings rather than this instance.
            if (msg.startsWith("ERROR: ")) msg = msg.substring(7,msg.length());
            Util.println(msg, PolarPlus.sessionSettings);
            PolarPlus.getProcessInput().handleSQLError(se, PolarPlus.sessionSettings);
            return;
        }
        catch (InternalException iex) {
            // The error code is left-padded with '0' to four characters after the "PolarDB-"
            // prefix. After printing, implicitRollback is called.
            Util.println("PolarDB-" + Util.padLeft("" + iex.getErrorCode(),'0',4) + 
                         ": " + iex.getMessage(), PolarPlus.sessionSettings);
            dbHandler.implicitRollback();
            return;
        }
        catch(Exception ex) {
            // Any other exception prints its message with this instance's settings and rolls back
            // through the handler.
            Util.println(ex.getMessage(), this);
            dbHandler.implicitRollback();
            return;
        }
    }
    private String formatPause(){

        // When pause is ON, pauseText is reported instead of the word ON alone.
        if( this.pause.equals("ON") ) {
            return "PAUSE is ON and set to \"" + pauseText +
                "\".";
        }
            
        else
            return "pause           OFF";
    }
    /**
     * Lists every option, using the same formatters as the single SHOW forms so AUTOCOMMIT,
     * FEEDBACK and PAUSE read alike. It ends with the connection fields and adds no trailing
     * newline.
     */
    public String showAll() {

        return formatAutocommit() + "\n" +
                "colsep          \"" + this.colSep + "\"\n" +
                "define          \"" + this.define + "\"\n" +
                "echo            " + this.echo + "\n" +
                formatFeedback() + "\n" +
                "flush           " + this.flush + "\n" +
                "heading         " + this.heading + "\n" +
                "headsep         \"" + this.headSep + "\"\n" +
                "linesize        " + this.lineSize + "\n" +
                "newpage         " + this.newPage + "\n" +
                "null            \"" + this.nul + "\"\n" +
                "pagesize        " + this.pageSize + "\n" +
                formatPause() + "\n" +
                "serveroutput    " + this.serverOutput + "\n" +
                "spool           " + this.spool + "\n" +
                "sqlcase         " + this.sqlCase + "\n" +
                "sqlprompt       \"" + this.sqlPrompt + "\"\n" +
                "sqlterminator   \"" + this.sqlTerminator + "\"\n" +
                "suffix          \"" + this.suffix + "\"\n" +
                "termout         " + this.termOut + "\n" +
                "timing          " + this.timing + "\n" +
                "trimspool       " + this.trims + "\n" +
                "verify          " + this.verify + "\n" +
		"USER is         \"" + userDB + "\"\n" +
		"HOST is         \"" + hostDB + "\"\n" +
		"PORT is         \"" + portDB + "\"\n" +
		"DATABASE is     \"" + nameDB + "\"\n" +
		"VERSION is      \"" + versionDB + "\"";
    }
    /**
     * Drops the first five characters, which are "show " when the full keyword was typed. For
     * example, "show colour" reports "colour" in quotes, keeping its original case.
     */
    private String unknownShow(String showString) {
        return "ERROR: Unknown SHOW option \"" + showString.substring(5, showString.length()) + "\"";
    }
	
	/**
	 * Reads user input into a variable name, preserving the characters 
	 * exactly as they are input 
	 * @param strAccept command string
	 * @return value of user input
	 */
	public String accept(String strAccept) {
		// The right-trimmed text is split on single whitespace characters, so it must be one
		// token, the variable name. Any extra word, or leading whitespace that creates an empty
		// first token, prints the usage text and returns "".
		String myAccept = "";
		String userVariable = "";				
		String invalidAccept = "Error - Accept command must be of the form: " + 
								"\n    ACC[EPT] user_variable";
		myAccept = Util.rTrim(strAccept,this);
		
		String[] acceptTokens = myAccept.split("\\s");
		
		if(acceptTokens.length == 1) {
			userVariable = acceptTokens[0].trim();					
		}
		else	{
			Util.println(invalidAccept, this);
			return "";
		}
				
		/* Retrieve user input */
		return Util.getInputLine("Enter value for " + userVariable + ": ",this);		
	}
	
	/**
	 * Executes any connect command from the user.
	 * 
	 * @param strConnect user supplied CONNECT command to execute
	 */
    public void connectDB(String strConnect) {

	// "/nolog" in any case drops any connection and marks the session initialized without logging
	// in. This means a later CONNECT gets a single attempt.
	if( strConnect != null && strConnect.trim().equalsIgnoreCase("/nolog") ) {
            disconnectDB();
            initialized = true;
            return;
        }
        // Execute Login File
        try {
            // login.sql is looked up in the working directory and run through a new ProcessInput
            // before logging in. If it is missing, FileReader's IOException is ignored.
            BufferedReader loginFileReader = new BufferedReader(new FileReader("login.sql"));

            ProcessInput pi = new ProcessInput();
            pi.inputLooper(loginFileReader, this, false);
        }
        catch(IOException e) { }

        // Stays empty unless a non-blank connect string was passed, in which case the loop prompts
        // for the user.
        String connectStr = "";
        boolean autoDisconnect = false;
        
        // get user provided connect string
        if (strConnect != null && strConnect.trim().length() > 0) {
            connectStr = strConnect;
        }
        
        // DBCredentials starts from the static defaults and parses each connect string given to
        // processInput.
        DBCredentials credentials = new DBCredentials(defaultHostDB, defaultPortDB, defaultNameDB, this);
        // On the first login tryCount starts at 0, giving three attempts with the default of 3
        // (tries 0, 1 and 2). Once initialized it starts at 2, so only one attempt runs.
        int tryCount = (initialized) ? MAX_LOGIN_TRIES - 1 : 0;
        
        // Any current connection is closed before the new login. autoDisconnect is remembered so a
        // failed login can warn that the session is no longer connected.
        if (this.isConnectedDB) {
            autoDisconnect = true;
            disconnectDB();
        }
        
        // if this is first login or login after disconnect, 
        // then we allow multiple tries 
        Connection conn = null;
        // Each pass parses one connect string. A success breaks out, and any exception counts as
        // one failed attempt.
        while (tryCount < MAX_LOGIN_TRIES) {
            // get user string if connect string was not provided
            if (connectStr.trim().length() == 0) {
                // Prompts on every pass where no string is pending. This includes each retry,
                // because a failure clears connectStr.
                connectStr = Util.getInputLine("    User: ", this);
            }
            
            try {
                // parse user input
                credentials.processInput(connectStr);
                // Cleared right after parsing so the next pass does not reuse the same string.
                connectStr = "";
                
                String host = credentials.getHost();
                String port = credentials.getPort();
                String db = credentials.getDb();
                String user = credentials.getUser();
                String password = credentials.getPassword(tryCount);
                String urlOptions = credentials.getUrlOptions();
                
                // without a password, reuse an already active connection if there is one
                if (password == null) {
                    conn = dbHandler.getConnection();
                    if (conn != null) {
                        break;
                    }
                }
                // Runs when a password was given, or when no password was given and the handler
                // has no active connection to reuse.
                conn = dbHandler.createConnection(host, port, db, user, password, urlOptions);
            }
            catch(Exception exp) {
                // Any exception counts as a failed attempt. It clears the string and prints the
                // message between two line separators.
                tryCount++;
                connectStr = "";
                Util.println(System.getProperty("line.separator") +
                        exp.getMessage() + System.getProperty("line.separator"), this);
                continue;
            }
            // Reached only after a connection was obtained without an exception.
            break;
        }
        
        try {
            // On the first login, running out of attempts ends the process with status -1. On
            // later logins a null or closed connection just returns, warning only if an older
            // connection was dropped.
            if(conn == null && !initialized) {
                Util.println("ERROR: Unable to connect to " + dbHandler.getProductName() + " after 3 attempts.", this);
                System.exit(-1);
            } else if (conn == null || conn.isClosed()) {
                if (initialized) {
                    if (autoDisconnect)
                        Util.println("WARNING: You are no longer connected to " + dbHandler.getProductName() + ".",this);

                    return;
                }
            }
        }
        catch(Exception exp) {
            // An exception from isClosed also ends the attempt silently.
            return;
        }

        /*
         * NOTE: "initialized" is true after first login.  It allows only one 
         * login attempt if the user subsequently uses the CONNECT command.
         */
        initialized = true;

        /*
         * Determine specifics about the exact database connected to.
         */
        try {
            // The product name and version come from the live connection. A version below the
            // handler's supported minimum ends the process with status -1.
            String dbName = dbHandler.getProductName();
            this.versionDB = dbHandler.getProductVersion();
            
            // check against minimal supported version of database
            if (!Util.haveMinimumVersion(this.versionDB, dbHandler.getSupportedVersion())) {
                Util.println("ERROR: POLAR*Plus only works on an " + dbName + 
                    " database version "+dbHandler.getSupportedVersion()+" (or higher).", this);
                System.exit(-1);
            }
    
            /*
             * AutoCommit must be explicitly disabled.
             */
            dbHandler.setConnAutoCommit(false);
            
            // Only PolarDBHandler has a fetch size, which is set from these settings.
            if (dbHandler instanceof PolarDBHandler) {
                ((PolarDBHandler)dbHandler).setFetchSize(this);
            }
            // if we are not running in silent mode display what db we connected to
            if( !this.silent ) {
                Util.println("Connected to " + dbName + " " + versionDB + 
                             " (" + credentials.getHost() + ":" + credentials.getPort() + 
                             "/" + credentials.getDb() + ") AS " + credentials.getUser() + 
                             System.getProperty("line.separator"), this);
            }
        }
        catch(SQLException se) {
            // Errors while reading the version or setting autocommit leave isConnectedDB false and
            // the user, host, port and database fields unchanged.
            Util.println("ERROR:" ,this);
            Util.println("  " + se.getMessage(),this);
            if (autoDisconnect)
                Util.println("WARNING: You are no longer connected to " + dbHandler.getProductName() + ".",this);
            return;
        }
		
        // we connected successfully
        this.isConnectedDB = true;
        // The values recorded here are the ones the credentials hold after the last successful
        // parse.
        this.userDB = credentials.getUser();
        this.hostDB = credentials.getHost();
        this.portDB = credentials.getPort();
        this.nameDB = credentials.getDb();
    }	
	
	/**
	 * Get the value of a specified SQL variable.<p>
	 * 
	 * Returns blank (or empty string) if the variable does not exist.
	 * This is commonly used when attempting to substitute a value from
	 * a SQL variable or table column.
	 * 
     * @param inVarName variable name
     * @return String variable value
	 */
	public String getVariable(String inVarName) {
            // The name is upper-cased and trimmed, then compared exactly with each SubVar.varName,
            // so stored names must already be upper-case. An unknown name returns "".
            String varName = inVarName.toUpperCase().trim();
            ListIterator iter = variableVector.listIterator();
            for(int i=1; i <= variableKount; i++) {
                SubVar v = (SubVar)iter.next();
                if(v.varName.equals(varName))
                    return v.varValue;	
            }	
            return "";
	}

    /**
     * Disconnect from the database and clear related variables.<p> 
     * 
     * You can reconnect to the same database or to another database 
     * with a different username. 
     */
    public void disconnectDB() {
            String msg;

            // Skipped when there is no connection, so calling it twice is harmless.
            if(isConnectedDB) {
                try {
                    // The product name is read before closing, for use in the message.
                    msg = "Disconnected from " + dbHandler.getProductName() + " Database.";
                    // The fields are reset to a single space before the commit and close. They
                    // stay reset even if a SQLException follows.
                    this.isConnectedDB = false;
                    this.userDB = " ";
                    this.versionDB = " ";
                    this.hostDB = " ";
                    this.portDB = " ";
                    this.nameDB = " ";
                    // Pending work is committed silently before the connection is closed.
                    dbHandler.silentCommit();
                    dbHandler.closeConnection();
                    if( !this.silent ) Util.println(msg, this);
                }
                catch(SQLException se) {
                    Util.println("ERROR: Unexpected SQL error disconnecting from DB.",this);
                }
            }
    }
	
    /**
     * Sets the value of SessionSettings.currentBuffer to inputString.
     * Also sets SessionSettings.currentBufferLine to the number of lines read.
     *
     * @param bufferText the String assigned to the current SessionSettings.currentBufferText
     */
    public synchronized void setCurrentBuffer(String bufferText) {
        // Replaces the buffer line by line. readLine drops \r\n or \n endings, so "a\nb\r\nc\n"
        // becomes "a\nb\nc" with currentBufferLine 3, the last line.
        currentBuffer = "";
        currentBufferLine = 0;
        
        BufferedReader reader = new BufferedReader(new StringReader(bufferText));
        String line = null;
        StringBuffer temp = new StringBuffer();
        
        try {
            while ((line = reader.readLine()) != null) {
                if (currentBufferLine == 0) {
                    temp.append(line);
                }
                else {
                    temp.append("\n" + line);
                }
                
                currentBufferLine++;
            }
            
            currentBuffer = temp.toString();
        }
        catch (IOException e) {
        }
    }

    /**
     * Appends text to the end of line in the current buffer.
     * 
     * @param inString text to be appended to the end of line in the current buffer.
     */
    public void bufferAppend(String inString) {

        // Check for blank
        if (inString.trim().length() == 0) {
            // Blank or all-whitespace text is rejected before the buffer is touched.
            Util.println("ERROR: APPEND must not be blank.", this);
            return;
        }

        // The first character is dropped and trailing blanks removed, so " ,col2" becomes ",col2".
        // The text needs at least one character for substring(1).
        String trimString = inString.substring(1);
        trimString = Util.rTrim(trimString, this);

        // Check for empty buffer
        if (currentBuffer.trim().length() == 0) {
            currentBufferLine = 1;
            currentBuffer = trimString;
            return;
        }

        // Add to end of current line
        StringBuffer sb = new StringBuffer("");
        String str = null;
        BufferedReader reader = null;
        int kount = 0;
        try {
            reader = new BufferedReader(new StringReader(currentBuffer));
            //Iterate over buffer lines
            while ((str = reader.readLine()) != null) {
                kount++;
                //Append inString to current line
                if (kount == currentBufferLine) {
                    str = str + trimString;
                }

                //Append to string buffer
                if (kount == 1) {
                    sb.append(str);
                } 
                else {
                    sb.append("\n" + str);
                }
            }
            reader.close();    
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        //Update buffer contents with new text appended to current line
        currentBuffer = sb.toString();
    }

    /**
     * Used to change a single occurance of text within the current line.  
     * Does not work across multiple lines.
     * 
     * @param inString string containing info about text to change
     */
    public void bufferChange(String inString) {

        String invalidParms = "ERROR: Invalid CHANGE parameters, try: \n" +
            "       C[HANGE] /orig_text/[new_text/]";

        // Check for blank 
        if (currentBuffer.trim().length() == 0 || currentBufferLine == 0) {
            // A blank buffer, or one with no current line, is cleared completely before the error
            // is printed.
            currentBuffer = "";
            currentBufferLine = 0;
            Util.println("ERROR: CHANGE must not be blank.", this);
            return;
        }

        // One trailing character is cut if the text ends with sqlTerminator, which set keeps to
        // one character. A "/" is then appended. So "/old/new" becomes "/old/new/" and "/old"
        // becomes "/old/", which means empty new text.
        String chgString = inString.trim();
        if (chgString.endsWith(this.sqlTerminator)) {
            chgString = chgString.substring(0,chgString.length()-1);
        }
        chgString = Util.rTrim(chgString, this) + "/";

        if (chgString.length() == 0) {
            Util.println(invalidParms, this);
            return;
        }

        // Since "/" was just appended, the text must start with "/" and be longer than that one
        // slash.
        if ( !chgString.startsWith("/") || !chgString.endsWith("/") || chgString.length() <= 1) {
            Util.println(invalidParms, this);
            return;
        }

        // Parse CHANGE string to determine orig_text and new_text to be changed
        chgString = chgString.substring(1,chgString.length()-1);    
        StringBuffer sbOrig = new StringBuffer("");
        StringBuffer sbNew = new StringBuffer("");
        StringBuffer sbChg = new StringBuffer(chgString);
        boolean seperatorFound = false;
        // Text before the one inner "/" is the original text, and text after it is the
        // replacement. A second "/" in the middle is rejected.
        for(int i=0; i<sbChg.length(); i++) {
            if (sbChg.charAt(i) == '/') {
                if (seperatorFound) {
                    Util.println(invalidParms, this);
                    return;
                }
                else {
                    seperatorFound = true;
                }
            }
            else {
                if (seperatorFound) {
                    sbNew.append(sbChg.charAt(i));
                }
                else {
                    sbOrig.append(sbChg.charAt(i));
                }
            }
        }   

        // We need an orig_text
        if (sbOrig.toString().length() == 0) {
            Util.println(invalidParms, this);
            return;
        }

        // Do the replacment
        BufferedReader reader = null;
        String str = null;
        StringBuffer sb = new StringBuffer("");
        int kount = 0;    
        try {
            reader = new BufferedReader(new StringReader(currentBuffer));
            // Iterate over buffer lines
            while ((str = reader.readLine()) != null) {
                kount ++;	
                // Replace the first occurrance of orig_text
                if (kount == currentBufferLine) {
                    // Only the current line is searched. If the text is missing there, the method
                    // returns before currentBuffer is reassigned, so the buffer is unchanged.
                    if (!str.contains(sbOrig.toString())) {
                        Util.println("ERROR: CHANGE variable not found.", this);
                        return;
                    }

                    // Escape possible REGEXP characters prior to replaceFirst
                    String regExp = Util.escapeChars(sbOrig.toString(),"\\([{^$|)?*+.");
                    str = str.replaceFirst(regExp, Matcher.quoteReplacement(sbNew.toString()));
                    // The changed line is echoed with its number and a "*", padded with spaces by
                    // Util.padLeft to the prompt's length.
                    String linePrompt = Util.padLeft(kount + "* " , ' ', this.sqlPrompt.length());
                    Util.println(linePrompt + str, this);
                }

                // Append to string buffer
                if (kount == 1) {
                    sb.append(str);
                }
                else {
                    sb.append("\n" + str);
                }
            }    
            reader.close();
            
            //Set contents of current buffer to amended values
            currentBuffer = sb.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears (deletes all text from) the SQL buffer.<p>
     *  
     */
    public void bufferClear() {
        currentBuffer = "";
        currentBufferLine = 0;
    }

    /**
     * Deletes line(s) in the current buffer.
     * 
     * @param inString string containing parameters to DEL command
     */
    public void bufferDelete(String inString) {
        // DEL takes zero, one or two line arguments. Each may be a number, "*" for the current
        // line, or a prefix of "last".
        String invalidParms = "ERROR: Invalid DEL parameters, try: \n       DEL " +
                "[fromLine] [toLine]";
        String delString = Util.rTrim(inString, this);

        // Check for blank
        if (currentBuffer.trim().length() == 0 || currentBufferLine == 0) {
            // Same blank check as CHANGE: an empty buffer or no current line clears both fields
            // and prints the error.
            currentBuffer = "";
            currentBufferLine = 0;
            Util.println("ERROR: DELETE lines must not be blank.", this);
            return;
        }

        BufferedReader reader = null;
        String str = null;
        StringBuffer sb = new StringBuffer("");

        // Get total number rows in buffer
        int totalRowKount = 0;
        // A first pass counts the lines so that "last" and the range check can use the total.
        try {
            reader = new BufferedReader(new StringReader(currentBuffer));
            // Iterate over buffer lines
            while ((str = reader.readLine()) != null)
            totalRowKount ++;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        int startLine = 0;
        int endLine = 0;
        // Determine range of lines to be deleted
        if (delString.length() == 0) {
            startLine = currentBufferLine;
            endLine = currentBufferLine;
        }
        else {
            String[] tokens = Util.tokenSplitter(delString,this);
            if (tokens.length >= 1) {
                // "*" becomes the current line number. Any prefix of "last", such as "l" or "la",
                // becomes the total line count.
                if (tokens[0].equals("*")) 
                    tokens[0] = currentBufferLine + "";

                if (("last").startsWith(tokens[0].toLowerCase()))
                    tokens[0] = totalRowKount + "";
            }			

            // One number deletes a single line.
            if (tokens.length == 1) {
                try {
                    startLine = Integer.parseInt(tokens[0].trim());
                    endLine = startLine;
                }
                catch (Exception e) {
                    Util.println("ERROR: Invalid numeric parameter.", this);
                    return;
                }
            }
            else if (tokens.length == 2) {
                if (tokens[1].equals("*")) {
                    tokens[1] = currentBufferLine + "";
                }
                if (("last").startsWith(tokens[1].toLowerCase()))
                    tokens[1] = totalRowKount + "";

                try {
                    startLine = Integer.parseInt(tokens[0].trim());
                    endLine = Integer.parseInt(tokens[1].trim());
                }
                catch (Exception e) {
                    Util.println("ERROR: Invalid numeric parameter.", this);
                    return;
                }
            }
            else {
                Util.println(invalidParms, this);
                return;
            }    
        }

        // The start must be at least 1 and the end at most the total. For example, with 4 lines,
        // "DEL 3 9" is rejected.
        if (startLine < 1 || endLine > totalRowKount) {
            Util.println("ERROR: Invalid line number range.", this);
            return;
        }        

        // Do the deletion
        int deletedLines = 0;
        int kount = 0;
        try {
            reader = new BufferedReader(new StringReader(currentBuffer));
            // Iterate over buffer lines
            while ((str = reader.readLine()) != null) {
                kount++; 
                if (kount >= startLine && kount <= endLine) {
                    deletedLines ++;
                }
                else {
                    sb.append(str + "\n");
                }
            }
            reader.close();    
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (sb.toString().endsWith("\n")) {
            currentBuffer = sb.toString().substring(0,sb.length()-1);
        }
        else {
            currentBuffer = sb.toString();
        }
        // The current line becomes the number of lines left, which is the last remaining line. For
        // example, 5 lines with DEL 2 3 leave 3 lines with the current line at 3. Deleting every
        // line gives 0.
        currentBufferLine = kount-deletedLines;
    }

    /**
     * Lists the contents of the current buffer.
     * 
     * @param inString string containing parameters to LIST command
     */
    public void bufferList(String inString) {

        String invalidParms = "ERROR: Invalid LIST parameters, try: \n       LIST " +
            "[fromLine] [toLine]";

        // Check for blank
        if (currentBuffer.length() == 0) {
            // Only a zero-length buffer is refused here. A buffer of blanks is still listed.
            Util.println("ERROR: SQL Buffer is blank.", this);
            return;
        }

        String bufParms = Util.rTrim(inString, this);

        String str = null;
        BufferedReader reader = null;

        // Get total number rows in buffer
        int kount = 0;
        // A first pass counts the lines, giving the total used by "last" and by the bounds.
        try {
            reader = new BufferedReader(new StringReader(currentBuffer));
            // Iterate over buffer lines
            while ((str = reader.readLine()) != null)
            kount ++;
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        int bufferTotalRows = kount;
        int startLine = 0;
        int endLine = 0;

        // Determine range of lines to be listed
        if (bufParms.length() == 0) {
            startLine = 1;
            endLine = bufferTotalRows;
        }
        else {
            String[] tokens = Util.tokenSplitter(bufParms, this);

            if (tokens.length >= 1) {
                // "*" becomes the current line, and any prefix of "last" becomes the total line
                // count, as in DEL.
                if (tokens[0].equals("*"))
                    tokens[0] = currentBufferLine + "";

                if (("last").startsWith(tokens[0].toLowerCase()))
                    tokens[0] = bufferTotalRows + "";

            }
            if (tokens.length == 1) {
                try {
                    startLine = Integer.parseInt(tokens[0].trim());
                    endLine = startLine;
                }
                catch (Exception e) {
                    Util.println("ERROR: Invalid numeric parameter.", this);
                    return;
                }
            }
            else if (tokens.length == 2) {
                if (tokens[1].equals("*")) {
                    tokens[1] = currentBufferLine + "";
                }

                if (("last").startsWith(tokens[1].toLowerCase()))
                    tokens[1] = bufferTotalRows + "";

                try {
                    startLine = Integer.parseInt(tokens[0].trim());
                    endLine = Integer.parseInt(tokens[1].trim());
                }
                catch (Exception e) {
                    Util.println("ERROR: Invalid numeric parameter.", this);
                    return;
                }
            }
            else {
                Util.println(invalidParms, this);
                return;
            }    
        }

        // A range outside 1 to the line count prints an error, except when endLine is exactly
        // 32000, which skips the check.
        if (startLine < 1 || endLine > kount)
            if (endLine != 32000) {
                Util.println("ERROR: Invalid line number range.", this);
                return;
            }
        
        // Display the appropriate current buffer lines
        try {
            String linePrompt = null;
            kount = 0;
            reader = new BufferedReader(new StringReader(currentBuffer));
            // Iterate over buffer lines
            while ((str = reader.readLine()) != null) {
                kount ++;	
                if (kount < startLine) {
                    continue;
                }
                else if ((kount >= endLine) || (kount >= bufferTotalRows)) {
                    linePrompt = Util.padLeft(kount + "* " , ' ', this.sqlPrompt.length());
                    Util.println(linePrompt + str, this);
                    currentBufferLine = kount;
                    return;
                }
                else {
                    linePrompt = Util.padLeft(kount + "  " , ' ', this.sqlPrompt.length());
                    Util.println(linePrompt + str, this);
                }
            }
        }	
        catch (IOException e) {
            e.printStackTrace();
        }		
    }

    /**
     * Saves the current buffer contents in a file named filename.
     * 
     * @param inString string containing parameters to SAVE command
     * @return boolean indicating success (or failure) of save operation
     */
    public boolean bufferSave(String inString) {

        String invalidSave = "ERROR: Invalid SAVE command, try: \n" +
            "    filename [CRE[ATE] | REP[LACE] | APP[END]";

        // Check to see if there is anything to save
        if (currentBuffer.length() == 0) {
            // An empty buffer is refused and false is returned, which editFile relies on to stop.
            Util.println("ERROR: Nothing to save.", this);
            return false;
        }

        // Extract filename and mode
        String fileStr = Util.rTrim(inString, this);
        String[] tokens = Util.tokenSplitter(fileStr, this);

        // SAVE takes a file name and an optional mode. The mode is matched by prefix down to CRE,
        // REP or APP, and defaults to CREATE.
        if (tokens.length < 1 || tokens.length > 2) {
            Util.println(invalidSave, this);
            return false;
        }

        // A name without a dot in its last four characters gets the suffix setting appended.
        String fileName = appendFileSuffix(Util.rTrim(tokens[0],this));
        String mode = null;

        if (tokens.length == 1) mode = "CREATE"; // Defaults to CREATE
        if (tokens.length == 2) {
            mode = tokens[1].toUpperCase();
            if( ("CREATE".startsWith(mode)) && (mode.startsWith("CRE")) )
                mode = "CREATE";
            else if( ("REPLACE".startsWith(mode)) && (mode.startsWith("REP")) )
                mode = "REPLACE";
            else if( ("APPEND".startsWith(mode)) && (mode.startsWith("APP")) )
                mode = "APPEND";
            else {
                Util.println(invalidSave, this);
                return false;
            }
        }

        // CREATE refuses to overwrite an existing file. REPLACE overwrites it, and APPEND adds to
        // its end.
        if (mode.equals("CREATE") && (new File(fileName)).exists()) {
            Util.println("ERROR: File \"" + fileName + "\" already exists.", this);
            return false;
        }

        // Write the file
        try {
            FileWriter fstream = null;
            if (mode.equals("APPEND")) {
                // true opens the file for appending. The other branch truncates it.
                fstream = new FileWriter(fileName, true);
            }
            else {
                fstream = new FileWriter(fileName, false);
            }

            // Loop over buffer lines
            BufferedWriter out = new BufferedWriter(fstream);
            String str = null;

            BufferedReader in = new BufferedReader(new StringReader(currentBuffer));
            // Each buffer line is written with the platform line separator.
            while ((str = in.readLine()) != null) {
                out.write(str + System.getProperty("line.separator"));
            }

            // Always put a ending forward slash if not already there
            if (currentBuffer == null || !currentBuffer.trim().endsWith("\n/"))
                out.write("/" + System.getProperty("line.separator"));

            // A lone "/" line has been written unless the trimmed buffer already ends with a
            // newline followed by "/".
            out.close();
            in.close();
            // Only the base name is shown. For example, a save to /tmp/q.sql reports "q.sql".
            Util.println("File \"" + (new File(fileName)).getName() + "\" written.", this);
            return true;
        }
        catch (IOException e) {
            // Any IOException while opening or writing prints this message and returns false.
            Util.println("ERROR: Unable to write file \"" + fileName + "\".", this);
            return false;
        }
    }

    /**
     * Add one or more lines of text after the current line.
     * 
     * @param inString string with text to append to buffer
     */
    public void bufferInput(String inString) {
        // Blank input is ignored silently. Otherwise the text is right-trimmed and then trimmed on
        // both sides.
        String inputStr = Util.rTrim(inString, this);

        // Check for blank
        if (inputStr.trim().length() == 0) return;
        // Remove any leading and trailing whitespace
        inputStr = inputStr.trim();

        // Check for empty buffer
        if (currentBuffer.trim().length() == 0) {
            currentBuffer = inputStr;
            currentBufferLine = 1;
            return;
        }

        String str = null;
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer("");
        int kount = 0;
        try {
            reader = new BufferedReader(new StringReader(currentBuffer));
            // Iterate over buffer lines
            while ((str = reader.readLine()) != null) {
                // Append to string buffer
                kount++;
                // The new text is inserted as a line right after the current line. kount is bumped
                // to count it, so kount ends equal to the new total line count.
                if (kount == 1) {
                    sb.append(str);
                }
                else {
                    sb.append("\n" + str);	
                }

                // Append inputStr
                if (kount == currentBufferLine) {
                    kount ++;
                    sb.append("\n" + inputStr);
                }
            }
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        //Update buffer contents
        currentBuffer = sb.toString();
        currentBufferLine = kount;
    }

    /**
     * Loads a host operating system file into the SQL buffer.
     * 
     * @param getString name of file to load
     */
    public void bufferGet(String getString) {
        String invalidGet = "ERROR: Invalid GET command, try: \n" +
            "    GET filename [LIS[T] | NOL[IST]]";
        // Extract parameters from GET command
        String[] tokens = Util.tokenSplitter(getString, this);

        // GET takes a file name and an optional LIS[T] or NOL[IST] option, and defaults to
        // listing.
        if (tokens.length != 1 && tokens.length != 2) {
            Util.println(invalidGet,this);
            return;
        }

        // The file name gets the suffix setting when its last four characters contain no dot.
        String fileName = appendFileSuffix(tokens[0]);
        String lister = "LIST"; // Defaults to LIST mode 
        if (tokens.length == 2) {
            tokens[1] = tokens[1].toLowerCase();
            if("list".startsWith(tokens[1]) && tokens[1].startsWith("lis"))
                lister = "LIST";
            else if("nolist".startsWith(tokens[1]) && tokens[1].startsWith("nol"))
                lister = "NOLIST";
            else {
                Util.println(invalidGet,this);
                return;
            }
        }

        String str = null; // Input buffer file string
        StringBuffer sb = new StringBuffer("");
        // The line count restarts before reading. It counts only non-blank file lines, because
        // blank ones are skipped below.
        currentBufferLine = 0;

        // Read the file into the buffer
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            // Loop over file lines
            while ((str = in.readLine()) != null) {
                // Lines that are empty after right trimming are left out, so a file with blank
                // lines loads closed up.
                if (Util.rTrim(str, this).length() == 0) continue;
                currentBufferLine++;
                if (currentBufferLine != 1) sb.append("\n");
                sb.append(str);
            }
            in.close();
        }
        catch (IOException e) {
            // If the file cannot be read, the old currentBuffer text is kept and the method
            // returns without listing.
            Util.println("ERROR: Unable to GET \"" + fileName + "\".", this);
            return;
        }

        // Update buffer contents
        currentBuffer = sb.toString();

        // LIST mode shows the whole loaded buffer, which also sets the current line to the last
        // line.
        if (lister.equals("LIST")) bufferList("");

    }

    /**
     * Determines whether filename already has a suffix.<p>
     * 
     * Appends if necessary and returns the results.
     * 
     * @param fileName String containing file name
     * @return String file name
     */
    public String appendFileSuffix(String fileName) {
        // Only the last four characters are checked for a dot, and a name of four characters or
        // fewer is checked whole. So "report" becomes "report.sql", "x.txt" is kept, and
        // "data.json" becomes "data.json" plus the suffix.
        String fileNameEnd = fileName;

        if (fileName.length() > 4)
            fileNameEnd = fileName.substring(fileName.length() - 4,
                fileName.length());
        if (!fileNameEnd.contains("."))
            return fileName + this.suffix;
        else
            return fileName;
    }

    /**
     * Invokes the native operating system text ediitor to edit the contents of 
     * filename and store it in the SQL buffer.<p>
     * 
     * If no filename is specified then a default file name of 
     * "~\.polardb\polarplus\afiedt.buf" is used.
     * 
     * @param inFileName name of file to edit
     */
    public void editFile(String inFileName) {
        // The EDITOR environment variable wins. Otherwise Windows falls back to notepad and Linux,
        // SunOS or HP-UX fall back to vi in an xterm. Any other OS prints an error and edits
        // nothing.
        String myEditor = System.getenv("EDITOR");
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            if (myEditor == null) myEditor = "notepad";
        }
        else if (  (osName.startsWith("Linux")) 
                || (osName.startsWith("SunOS"))
                || (osName.startsWith("HP-UX"))
                ) 
        {
            if (myEditor == null) myEditor = "xterm -e vi";
        }
        else {
            Util.println("ERROR: Operating system '" + osName + "' not yet supported.", this);
            return;
        }

        // An empty name selects afiedt.buf under the home directory's .polardb/polarplus folder.
        // That folder is created first if missing.
        String editFile = inFileName.trim();
        boolean isSaved = true;
        boolean autoBuffer = false;
        if (editFile.length() == 0) {
            /*
             * Create the default directory if necessary
             */
            editFile = System.getProperty("user.home") + File.separator + 
                ".polardb" + File.separator + "polarplus";
            editFile = Util.escapeChars(editFile,"\\");
            File file = new File(editFile);
            if (!file.exists()) file.mkdirs();

            if (osName.startsWith("Windows")) {
                editFile = editFile + "\\\\afiedt.buf"; 
            }
            else { // Linux, SunOS, HP-UX
                editFile = editFile + "/afiedt.buf";
            }

            // Save the current buffer in the default file
            isSaved = bufferSave("\"" + editFile + "\" REPLACE");

            // The current buffer is first saved there with REPLACE. If the save fails, for example
            // because the buffer is empty, nothing is edited.
            if(!isSaved) {
                return;
            }
            // Only the default file is read back into the buffer afterwards. A named file is
            // edited but not loaded.
            autoBuffer = true;
        }

        // Append suffix if necessary
        if (!(new File(editFile)).getName().contains(".")) {
            // A name with no dot at all gets the literal ".sql", not the suffix setting.
            editFile = editFile + ".sql";
        }

        // On HP-UX the editor is launched natively
        if (osName.startsWith("HP-UX")) {
            // HP-UX launches through LinuxNative, while other systems run "editor file" through
            // HostExec.
            editFileInHPUX(myEditor, editFile);
        }
        else {
            // Launch the editor    
            HostExec.hostExec(myEditor + " " + editFile, this);
        }
        // Load edit buffer into SQL buffer
        if(autoBuffer) {
            // The buffer is rebuilt from the edited file, and unlike GET, blank lines are kept and
            // counted.
            String str = null;
            StringBuffer sb = new StringBuffer("");
            this.currentBuffer = "";
            this.currentBufferLine = 0;
    
            try {
                BufferedReader in = new BufferedReader(new FileReader(editFile));
                //Loop over file lines
                while ((str = in.readLine()) != null) {
                    this.currentBufferLine++;
                    if (this.currentBufferLine != 1) sb.append("\n");
                    sb.append(str);
                }
                in.close();
    
                // If the buffer already contains a final forward slash then remove it
                if (sb.toString().trim().endsWith("\n/")) {
                    // When the trimmed text ends with a newline and "/", it goes through
                    // Util.rTrim and the line count drops by one.
                    this.currentBuffer = Util.rTrim(sb.toString(), this);
                    currentBufferLine--;
                }
                else {
                    this.currentBuffer = sb.toString();
                }
                //Display new buffer contents
                Util.println(" ", this);
                // A blank line is printed, then the whole new buffer is listed, which makes its
                // last line current.
                bufferList("");

            }
            catch (IOException e) {
                Util.println("ERROR: Unable to read in \"" + editFile + "\".", this);
            }
        }
    }

    private void editFileInHPUX(String editor, String inFileName) {
        // Passes the editor command and file name unchanged to LinuxNative.launchEditor.
        LinuxNative.launchEditor(editor, inFileName);            
    }

    /**
     * @return the sqlErrorEvent
     */
    public SQLErrorEvent getSqlErrorEvent() {
        // Returns the event object kept in sqlErrorEvent, which setSqlErrorEvent can replace.
        return sqlErrorEvent;
    }

    /**
     * @param sqlErrorEvent the sqlErrorEvent to set
     */
    public void setSqlErrorEvent(SQLErrorEvent sqlErrorEvent) {
        this.sqlErrorEvent = sqlErrorEvent;
    }
}
