/*
 * Reads lines from a console or script reader and joins them into statements, tracking quotes,
 * block and line comments, trailing-dash continuations and the terminator. Each finished statement
 * either runs as a recognized client command or goes to the database, and any result rows are
 * printed in paged, column-formatted output. Substitution variables and COLUMN settings live in
 * vectors on Settings, with element counts kept beside them; the WHENEVER SQLERROR policy held
 * here decides what a failed statement does. On an interactive terminal a statement runs on a
 * worker thread while a monitor thread reads keystrokes so Ctrl-C can cancel it, and the main loop
 * joins that monitor before reading its next line. START calls inputLooper recursively on the
 * script file.
 */
package com.aliyun.polardb2;

import com.aliyun.polardb2.events.SQLErrorEvent;
import com.aliyun.polardb2.exception.InternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Vector;

import jline.console.ConsoleReader;

public class ProcessInput
{
  /**
   * Result of the most recent statement, read from the handler's statement in execJDBC and handed
   * straight to printResultSet.
   */
  ResultSet rs = null;
  /**
   * Column descriptors for the result set being printed; printResultSet replaces it on each call,
   * including its recursive calls for cursor columns, which run only after the outer row loop has
   * finished with it.
   */
  Vector cv = null;
  /**
   * Column count of the result set being printed; it sizes the per-row Column array and bounds the
   * column loops.
   */
  int columnKount = 0;
  /**
   * Null until a statement line is taken; once lineStmt is at least 1 it holds text, which the
   * INPUT check in inputLooper dereferences.
   */
  String stmtFirstLine = null;
  /**
   * Value found by the last successful isSubVar lookup; processSubVars reads it right after
   * isSubVar returns true, so the two calls must stay adjacent.
   */
  String variableSubstitutionValue = "";
  /**
   * Non-null only while execJDBCInThread waits on the worker, so cancelJDBCTask does nothing once
   * the statement has ended.
   */
  private JDBCWorkerThread jdbcWorkerThread = null;
  /**
   * Set by execJDBCInThread and cleared by waitForInputStreamMonitor before the next line is read;
   * waitForReturnPressed and printResultSet also consult it.
   */
  private InputStreamMonitor monitorThread = null;
  /**
   * Directory of the script now running, either empty or ending just before the file name; "@@"
   * paths resolve against it, and startCommand restores the caller's value when a nested script
   * ends.
   */
  private String scriptPath = "";

  /**
   * RUNNING while the worker executes, STOPPED once the worker finishes, CANCELED when the monitor
   * sees Ctrl-C; the monitor loop goes on only while RUNNING.
   */
  enum MonitorStatus
  {
    IDLE, RUNNING, STOPPED, CANCELED
  };

  /**
   * Label printed before a nested cursor's rows, followed by the column number, for example
   * "CURSOR STATEMENT : 2".
   */
  private String cursorNamePrefix = "CURSOR STATEMENT : ";
  /**
   * Current WHENEVER SQLERROR policy; setupEvents replaces it only when the whole command parses,
   * and handleSQLError reads it for every reported error.
   */
  private SQLErrorEvent sqlErrorEvent = new SQLErrorEvent();
  
  /**
   * Each pass prints a prompt, reads one line, updates quote and comment state, and then keeps
   * accumulating, runs a client command, or executes the accumulated SQL. It returns only when
   * readLine gives null or throws IOException; the interactive session and each START script get
   * their own call.
   */
  public void inputLooper(BufferedReader in, Settings settings,
      boolean isInteractive) {
    // File line where the current statement begins, used in "ERROR near line" messages;
    // interactive input resets it to 0 after each statement.
    int lineFile = 0;
    // Lines taken into the current statement so far; 0 means the next line starts a new statement
    // and gets the full prompt.
    int lineStmt = 0;
    String rLine = null;
    StringBuffer sql = new StringBuffer();
    boolean isComment = false;
    boolean isCodeBlock = false;
    boolean inSingleQuotes = false;
    boolean inDoubleQuotes = false;
    boolean isLineComment = false;
    // Set by a trailing dash; it makes the next interactive prompt "> ".
    boolean lineContinued = false;
    boolean isCompleted = false;

    settings.currentBufferLine = 0;
    
    /**
     * Loop forever processing input
     */
    while (true){
    
      // Reset on every pass because a nested START call runs this loop with false; when that call
      // returns, the outer loop restores its own mode here.
      Settings.isInteractive = isInteractive;
      if (!settings.silent){
        if (lineContinued && isInteractive){
          Util.print("> ", settings, 
            settings.echo.equalsIgnoreCase("ON"));
        } else if (lineStmt == 0){
          Util.printPrompt(settings, isInteractive);
        } else if (isInteractive) {
          // Addition happens before concatenation here, so with two lines already taken the prompt
          // is "3  ", padded on the left to the width of the SQL prompt.
          String linePrompt = lineStmt + 1 + "  ";
          Util.print(Util.padLeft(linePrompt, ' ',
            settings.sqlPrompt.length()), settings, 
            settings.echo.equalsIgnoreCase("ON"));
        }
      }
      try{  
        lineContinued = false;
        /**
         * Wait for input monitor thread to finish any checking 
         * for keystrokes.
         */
        waitForInputStreamMonitor(settings);
        // The previous statement's monitor thread is joined first so it is not still reading the
        // same console.
        rLine = in.readLine();
        if(rLine == null){
          // For a START script this closes the file reader that startCommand opened.
          in.close();
          return;
        }

        boolean standardConformingStrings =
          settings.getDBHandler().isStandardConformingStrings();
        // With standard conforming strings off, the line passes through Util.escapeChars with a
        // backslash argument before any parsing.
        if (!standardConformingStrings){
          rLine = Util.escapeChars(rLine, "\\");
        }
      } catch (IOException | SQLException ie){
        Util.println(ie.getMessage(), settings);
        // A line that can't be read ends this input, as its end does.
        if (ie instanceof IOException){
          return;
        }
      }
      
      String line = rLine;

      isLineComment = false;
      isCompleted = false;
      // Quote state from an ended statement or client command does not carry into the next one.
      if (lineStmt == 0){
        inSingleQuotes = inDoubleQuotes = false;
      }
      boolean wasComment = isComment;
      char[] chars = line.toCharArray();
      StringBuilder queryPart = new StringBuilder();
      int queryStartIndex = 0;
      int i;
      // The scan runs only outside code blocks; on exit i is the index where a "--" or the
      // terminator was found, or the line length.
      for (i = 0; i < chars.length && !isCodeBlock; i++) {
    	  char c = chars[i];
	      char nextChar = '\0';
	      if (i < chars.length - 1) {
	        nextChar = chars[i+1];
	      }
	      // Quote toggles ignore quotes inside block comments and quotes of the other kind; a
	      // doubled quote such as '' toggles twice and leaves the state unchanged.
	      if (c == '"' && !inSingleQuotes && !isComment) {
	        inDoubleQuotes = !inDoubleQuotes;
	        continue;
	      }
	      if (c == '\'' && !inDoubleQuotes && !isComment) {
	        inSingleQuotes = !inSingleQuotes;
	        continue;
	      }
	      if (inSingleQuotes || inDoubleQuotes) {
	        continue;
	      }
	      if (c == '/' && nextChar == '*') {
	        isComment = true;
	        queryPart.append(line.substring(queryStartIndex, i));
	        i++;
	      } else if (c == '*' && nextChar == '/' && (isComment || wasComment)) {
	        isComment = false;
	        i++;
	        queryStartIndex = i+1;
	        queryPart.append(" ").append(line.substring(queryStartIndex));
	      } else if (c == '-' && nextChar == '-') {
	        // i stays at the first '-', which the cut below uses.
	        isLineComment = true;
	        break;
	      } else if (c == settings.sqlTerminator.charAt(0) && !isComment) {
	        // Only the first character of sqlTerminator is compared, and only outside quotes and
	        // block comments.
	        isCompleted = true;
	        break;
	      }
      }
      
      
      //don't consider comment part
      String newLine = new String(chars);
      if (!isCodeBlock && isLineComment) {
    	  // Drops the "--" comment: for "select 1 -- note" i is 9 and newLine becomes "select 1 ".
    	  newLine = newLine.substring(0, i);
      }

      /*
       * Look for dash at end of line meaning continuation.
       * Ignore comment lines ending in dash.
       */
      if(!isComment && !isCodeBlock && 
          line.trim().endsWith("-") &&
          !line.trim().startsWith("--") && 
          !line.trim().startsWith("rem") && 
          !line.trim().startsWith("remark")){
        // The dash is cut and a space appended with no newline, so "select 1 +-" contributes
        // "select 1 + " and the next line joins it directly.
        line = Util.rTrim(line, settings);
        line = line.substring(0, line.length() -1);
        sql.append(line + " ");
        lineContinued = true;
        ++lineStmt;
        // Gives stmtFirstLine a value because lineStmt is now at least 1 and the INPUT check below
        // dereferences it.
        if (stmtFirstLine == null){
          stmtFirstLine = "";
        }
        continue;
      } 

      // Skips a blank line or a whole "--" line when no statement is open, and any line whose code
      // outside block comments is empty; inside an open statement such lines still advance
      // lineStmt.
      if(( line.trim().length() == 0 && /* Skip blank lines */
          lineStmt == 0) || 
          ( newLine.trim().length() == 0 && isLineComment && lineStmt == 0) ||
          ((isComment || wasComment) && queryPart.toString().trim().length() == 0)){ 
        ++lineFile;
        if (lineStmt > 0){
          ++lineStmt;
        }
        if (isInteractive){
          lineFile = 0;
        }
        // In batch mode with echo on, skipped lines are echoed, prefixed with the SQL prompt when
        // they fall at the statement's start; interactively, echoed comment lines go only to the
        // spool.
        if (!isInteractive && 
              settings.echo.equals("ON")){
          if (lineStmt <= 1){
            Util.print(settings.sqlPrompt, settings);
            Util.println(line, settings);
          } else {
            Util.println(line, settings);
          }
        } else if (settings.echo.equals("ON") && (
            isLineComment || isComment || wasComment)){
          Util.spoolInput(line, settings);
        }
        continue;
      }
      
      // When a block comment shared the line with code, only the code outside the comment is kept.
      if ((isComment || wasComment) && queryPart.toString().trim().length() != 0) {
          newLine = queryPart.toString();
      }
      
      /*
       * For INPUT command, wait for line with DOT (.)
       */
      boolean isInput = lineStmt >= 1 &&
          stmtFirstLine.trim().toLowerCase().startsWith("i") &&
          "input".startsWith(stmtFirstLine.trim().toLowerCase());
      // isInput holds only when the open statement is a bare INPUT abbreviation such as "i" or
      // "inp", since the whole trimmed text must be a prefix of "input".
      if (isInput){
        // INPUT collection ends at ".", "/" or a line ending with the terminator; only the last of
        // these is kept as input text.
        if (line.trim().equals(".") || 
            line.trim().equals("/") ||
            line.endsWith(settings.sqlTerminator)){
          if (line.endsWith(settings.sqlTerminator)){
            sql.append(newLine);
          }
          // Drops the INPUT command line and the separator after it. For sql "i\nfoo" this gives
          // "foo".
          String tempSQL = sql.substring(sql.indexOf("\n") + 1);
          settings.bufferInput(tempSQL);
          // sql then becomes the current buffer, and because the line ends with the terminator the
          // steps below treat it as a finished statement; "." or "/" only store the input.
          if(line.trim().endsWith(settings.sqlTerminator)){
            sql = new StringBuffer(settings.currentBuffer);
          }
        } else {
          sql.append(newLine);
        }
      } else {
        // "." closes entry without running and stores the text as the buffer along with its line
        // count.
        if (line.trim().equals(".")){
          settings.currentBuffer = Util.rTrim(sql.toString(), settings);
          settings.currentBufferLine = lineStmt;
        } else if (line.trim().equals("/")) {
          if (sql != null && sql.toString().trim().length() > 0){
            settings.currentBuffer = sql.toString();
            settings.currentBufferLine = lineStmt;
          }
        } else {
          sql.append(newLine);
        }
      }
      ++lineStmt;

      // lineFile advances once per statement, on its first line; the adjustment at the end of the
      // pass accounts for the rest.
      if (lineStmt == 1){
        ++lineFile;
      }
      // Holds the whole accumulated text, not only its first line, except in INPUT, whose lines are
      // taken after its command line. The client commands below parse their arguments from it,
      // so blanks before the command word are left out.
      if (!isInput){
        stmtFirstLine = sql.toString().replaceFirst("^\\s+", "");
      }
      // Echo line itself with prompt if running in batch mode
      if (!isInteractive && 
          settings.echo.equals("ON")){
        // Batch echo shows the prompt only before a statement's first line, mimicking what was
        // typed.
        if (lineStmt == 1){
          Util.println(settings.sqlPrompt + line, settings);
        } else {
          Util.println(line, settings);
        }
      }
      
      /*
       *  Check for command by looking for keywords
       */
      String t1="";
      String[] tokens = null;
      if (!isCodeBlock){
        // Matching uses a lowercased copy; sql itself keeps its case for execution.
        String tempString = sql.toString().toLowerCase();
        // "c/old/new" is rewritten as "c /old/new" so the tokenizer yields "c" as its own token
        // and CHANGE receives "/old/new" separately.
        if (tempString.startsWith("c/") && lineStmt==1){
          tempString = "c /" + sql.toString().substring(2);
          stmtFirstLine = tempString;
        }
        tokens = Util.tokenSplitter(tempString, settings);
        if (tokens.length >= 1){
          t1 = tokens[0];
        }
      }
      // A block (BEGIN, DECLARE or CREATE of a code object) is read
      // until it is terminated by a slash
      if (!isCodeBlock && containsBlockToken(tokens)){
        // Stays set until the statement ends at the bottom of the pass, across all lines of the
        // block.
        isCodeBlock = true;
      }
      
      if (!isCodeBlock){
        // True when the line was consumed as a client command, so the statement state is reset
        // below instead of executing.
        boolean edbplusCommand = true;
  
        // Each command branch accepts its word or an abbreviation down to a minimum: t1 must begin
        // with the short form and be a prefix of the full word, so "def", "defi" and "define"
        // match DEFINE while "de" does not.
        if (t1.equals("select") ||
            t1.equals("insert") ||
            t1.equals("update") ||
            t1.equals("delete") ||
            t1.equals("create")){
          // CREATE reaches here only when containsBlockToken rejected it; block CREATEs skip
          // dispatch entirely.
          edbplusCommand = false;
        } else if (t1.startsWith("acc") && 
            "accept".startsWith(t1)){
          // ACCEPT
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          String subVarName = Util.tokenTrim(stmtFirstLine);
          String substitutionString = settings.accept(subVarName);
          defineSubVar(subVarName + " = \"" + substitutionString + "\"", settings);
        } else if (t1.startsWith("a") && 
            "append".startsWith(t1)){
          // APPEND
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          // The argument is everything after the command word's length, inner spacing kept: "a  x"
          // appends "  x".
          settings.bufferAppend(stmtFirstLine.substring(t1.length(), stmtFirstLine.length()));
        } else if (t1.startsWith("c") && 
            "change".startsWith(t1)){
          // CHANGE
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.bufferChange(Util.tokenTrim(stmtFirstLine));
        } else if (t1.startsWith("cl") && 
            "clear".startsWith(t1)){
          // CLEAR
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          clearCommand(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.startsWith("col") && 
            "column".startsWith(t1)){
          // COLUMN
        	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          columnCommand(stmtFirstLine.substring(t1.length(),
            stmtFirstLine.length()), settings);
        } else if (t1.startsWith("con") && 
            "connect".startsWith(t1)){
          // CONNECT
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          // A failed connection is reported through handleSQLError, so a WHENEVER SQLERROR EXIT
          // policy also applies to CONNECT.
          settings.connectDB(Util.tokenTrim(stmtFirstLine));
            try
            {
              checkConnected(settings);
            }
            catch (SQLException e)
            {
              handleSQLError(e, settings);
            }
        } else if (t1.equals("del")){
          // DEL
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.bufferDelete(Util.tokenTrim(stmtFirstLine));
        } else if (t1.startsWith("def") && 
            "define".startsWith(t1)){
          // DEFINE
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          defineSubVar(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.startsWith("desc") && 
            "describe".startsWith(t1)){
          // DESCRIBE
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.getDBHandler().describeObject(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.startsWith("disc") && 
            "disconnect".startsWith(t1)){
          // DISCONNECT
          settings.disconnectDB();
        } else if (t1.startsWith("ed") && 
            "edit".startsWith(t1)){
          // EDIT command
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.editFile(Util.tokenTrim(stmtFirstLine));
        } else if (t1.startsWith("exec") && 
            "execute".startsWith(t1)){
          // EXECUTE function
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          // EXECUTE wraps its argument as an anonymous block: "exec p(1)" becomes "BEGIN \n
          // p(1);\n END;". Marking it a code block with line "/" makes the checks below run it at
          // once.
          String plSQL = stmtFirstLine.substring(t1.length(),
            stmtFirstLine.length());
          if (!plSQL.trim().endsWith(";")){
            plSQL += ";";
          }

          String newSQL = "BEGIN \n" +
            plSQL + "\n" +
            " END;";
            sql = new StringBuffer(newSQL);
            edbplusCommand = false;
            isCodeBlock = true;
            line = "/";
        } else if (t1.startsWith("ex") && 
            "exit".startsWith(t1)){
          // EXIT command
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          exitCommand(stmtFirstLine.substring(t1.length(),
            stmtFirstLine.length()), settings);
        } else if (t1.equals("get")){
          // GET
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.bufferGet(Util.tokenTrim(stmtFirstLine));
        } else if (t1.equals("?") || 
            t1.equals("help")){ 
          /*
           *  Help 
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          helpCommand(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.startsWith("ho") && 
            "host".startsWith(t1)){
          /*
           *  HOST 
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          HostExec.hostExec(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.startsWith("i") &&
            "input".startsWith(t1)){
          /*
           * INPUT
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          // INPUT with text on the same line goes straight to the buffer; bare INPUT leaves the
          // statement open so the following lines are gathered by the isInput branch above.
          String value = stmtFirstLine.substring(t1.length(), stmtFirstLine.length());
          if (value.trim().length() > 0){
            settings.bufferInput(value);
          } else {
            edbplusCommand = false;
          }
        } else if (t1.startsWith("l") && 
            "list".startsWith(t1)){
          /*
           *  LIST
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.bufferList(Util.tokenTrim(stmtFirstLine));
        } else if (t1.startsWith("passw") && 
            "password".startsWith(t1)){
          // PASSWORD
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.passwordFunction(stmtFirstLine, t1);
        } else if (t1.startsWith("pau") && 
            "pause".startsWith(t1)){
          /*
           * PAUSE
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          // Each doubled backslash collapses to one before PAUSE shows its text.
          stmtFirstLine = stmtFirstLine.replace("\\\\", "\\");
          settings.pauseFunction(Util.tokenTrim(stmtFirstLine));
        } else if (t1.startsWith("pro") && 
            "prompt".startsWith(t1)){
          // PROMPT
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.prompt(stmtFirstLine, t1);
        } else if (t1.equals("quit")){
          /*
           * QUIT
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          exitCommand(stmtFirstLine.substring(t1.length(),
            stmtFirstLine.length()), settings);
        } else if (t1.startsWith("rem") && 
            "remark".startsWith(t1)){
          // REMARK: nothing to do
        } else if (t1.startsWith("r") && 
            "run".startsWith(t1)){
          /*
           *  RUN
           */
          settings.bufferList("");
          // RUN lists the buffer, then turns the line into "/" so the buffer is executed below.
          line = "/";
          edbplusCommand = false;
        } else if (t1.startsWith("sav") && 
            "save".startsWith(t1)){
          /*
           *  SAVE
           */
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.bufferSave(Util.tokenTrim(stmtFirstLine));
        } else 
          if (t1.startsWith("sta") && "start".startsWith(t1) || 
            t1.startsWith("@")){
          // START
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          // The argument regains an "@" prefix that startCommand strips again; text after the
          // command word that itself starts with "@" therefore becomes "@@" and resolves against
          // the script directory.
          startCommand("@"+stmtFirstLine.substring(t1.length(),
            stmtFirstLine.length()).trim(), settings);
          // The script has run to its end inside startCommand, so state resets here and the pass
          // ends without reaching the command reset below.
          ++lineFile;
          lineStmt = 0;
          sql = new StringBuffer();
          if (isInteractive){
            lineFile = 0;
          }
          
          continue;
        } else if (t1.equals("set")){
          // SET
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.set(stmtFirstLine);
        } else if (t1.startsWith("sho") && 
            "show".startsWith(t1)){
          // SHOW
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          Util.println(settings.show(stmtFirstLine), settings);
        } else if (t1.startsWith("sp") && 
            "spool".startsWith(t1)){
          // SPOOL
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          settings.spool(stmtFirstLine, t1);
        } else if (t1.startsWith("undef") && 
            "undefine".startsWith(t1)){
          // UNDEFINE
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          undefineSubVar(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.equals("whenever")){
          // WHENEVER
          stmtFirstLine = processSubVars(stmtFirstLine, 1, false, settings);
          setupEvents(Util.tokenTrim(stmtFirstLine), settings);
        } else if (t1.startsWith("$__edbwrapped__$")){
          /*
           * Process a wrapped stored procedure
           */
          try{
            // Reads the wrapped body straight from the same reader up to the closing marker line,
            // bypassing prompts and comment scanning, then runs the whole text.
            String tmpStr = "";
            sql.append("\n");
            while(!tmpStr.trim().equalsIgnoreCase("$__edbwrapped__$")){
              tmpStr = in.readLine();
              if(tmpStr != null){
                sql.append(tmpStr + "\n");
              }
            }
          } catch (Exception e){
            
          }
          
          if (sql != null && sql.toString().trim().length() > 0){
            if (isInteractive && PolarPlus.isTerminal) {
              execJDBCInThread(sql.toString(), settings, 
                  lineFile, lineStmt);
            } else {
              try{
                execJDBC(new StringBuffer(sql),
                  settings, lineFile, lineStmt);
              } catch (SQLException se) {
                String msg = se.getMessage();
                // "ERROR: " is seven characters; it is dropped because the message follows an
                // "ERROR near line" header.
                if (msg.startsWith("ERROR: ")){
                  msg = msg.substring(7, msg.length());
                }
                Util.println("ERROR near line " + 
                  (lineFile) + ":", settings);
                Util.println(msg, settings);
                handleSQLError(se, settings);
              } catch (InternalException iex){
                // The error code is zero-padded to four digits, so code 12 prints as
                // "PolarDB-0012: ...", and the session is then rolled back implicitly.
                Util.println("PolarDB-" + 
                  Util.padLeft("" + iex.getErrorCode(), '0', 4) +
                  ": " + iex.getMessage(),
                  settings);
                settings.getDBHandler().implicitRollback();
              }
            }
          }
          Util.printPrompt(settings, isInteractive);
        } else {
          /*
           *  A plain line number lists that line of the buffer.
           */
          try{
            // A line that is only a number lists that buffer line, for example "3"; anything
            // unparsable, such as "3 x", is left for execution as SQL.
            int lineNum = Integer.parseInt(line.trim());
            settings.bufferList(lineNum + "");
          } catch (Exception e){
            edbplusCommand = false;
          }
        }
  
        if (edbplusCommand){
          lineStmt = 0;
          sql = new StringBuffer();
          if (isInteractive){
            lineFile = 0;
          }
          continue;
        }
      } // End if (!isCodeBlock)
      
      // "/" outside a block replaces the text with the buffer plus the terminator, which satisfies
      // the completion test below; lineFile becomes 1 for error messages.
      if (line.trim().equals("/") && !isCodeBlock){
        if (settings.currentBuffer.trim().length() == 0){
          Util.println("ERROR: No SQL statements to execute.", settings);
        }
        line = settings.currentBuffer + settings.sqlTerminator;
        sql = new StringBuffer();
        sql.append(line);
        lineFile = 1;
      }
      
      // Keeps reading, adding a newline, while the statement lacks the terminator or is a block,
      // except that "/" ends a block and "." never continues. Traces: "select 1;" executes; inside
      // a block "end;" continues; a following "/" executes the block.
      if (((!line.trim().endsWith(settings.sqlTerminator) && !isCompleted) || isCodeBlock) &&
          (!line.trim().equals("/") || !isCodeBlock) &&
          !line.trim().equals(".")){
        sql.append("\n");
        continue;
      } else if (!line.trim().equals(".") ){
        String execSQL = Util.rTrim(sql.toString(), settings);
        if (execSQL.length() > 0){
          if (lineStmt > 0){
            // The buffer keeps the text before substitution, so running it again with "/" or RUN
            // substitutes again.
            settings.setCurrentBuffer(execSQL);
          }
          execSQL = subVarLooper(execSQL, settings);
          // Interactive terminals run the statement on a worker thread so Ctrl-C can cancel it;
          // other input runs it here and formats errors directly.
          if (isInteractive && PolarPlus.isTerminal){
            // Execute JDBC with SQL keyboard interrupt ability
            execJDBCInThread(execSQL, settings, lineFile, lineStmt);
          } else {
            try{
              execJDBC(new StringBuffer(execSQL), settings, lineFile, lineStmt);
            } catch (SQLException se) {
              String msg = se.getMessage();
              if (msg.startsWith("ERROR: ")){
                msg = msg.substring(7, msg.length());
              }
              Util.println("ERROR near line " + 
                (lineFile) + ":", settings);
              Util.println(msg, settings);
              handleSQLError(se, settings);
            } catch (InternalException iex){
              Util.println("PolarDB-" + 
                Util.padLeft("" + iex.getErrorCode(), '0', 4) +
                ": " + iex.getMessage(),
                settings);
              settings.getDBHandler().implicitRollback();
            }
          }
        }
      }        
      isCodeBlock = false;
      lineFile = lineFile + lineStmt - 1;
      lineStmt = 0;
      sql = new StringBuffer();
      if (isInteractive){
        lineFile = 0;
      }
    } // while true
  } // inputLooper

  /**
   * Throws "Not Connected" when the session flag is off or the connection is closed; the flag is
   * tested first, so getConnection is not consulted when it is off.
   */
  private void checkConnected(Settings settings) throws SQLException
  {
    if ( ! (settings.isConnectedDB && !settings.getDBHandler().getConnection().isClosed()))
        throw new SQLException("Not Connected");
  }
  
  /**
   * Applies the WHENEVER SQLERROR policy after an error has been printed. CONTINUE may commit or
   * roll back and then returns; EXIT finishes the transaction as configured, disconnects and ends
   * the JVM with the stored exit code.
   */
  public void handleSQLError(SQLException sqle, Settings settings){
    // Under "EXIT SQL.SQLCODE" the exit code becomes the driver's vendor error code.
    if (sqlErrorEvent.isExitSQLCode() && sqle != null){
      sqlErrorEvent.setExitCode(sqle.getErrorCode());
    }
    if (sqlErrorEvent.getAction() ==  SQLErrorEvent.ACTION_TYPE.CONTINUE){
      // Continue option in effect 
      if (sqlErrorEvent.getContinueParameter() == SQLErrorEvent.PARAMETER_TYPES.ROLLBACK){

          try{
              checkConnected(settings);
              settings.getDBHandler().rollback(settings);
              Util.println("\nRollback complete.\n", settings);
          } catch (SQLException ex) {
            Util.println("\n" + ex.getMessage(), settings);
          }
      } else if (sqlErrorEvent.getContinueParameter() == SQLErrorEvent.PARAMETER_TYPES.COMMIT){

          try{
              checkConnected(settings);
              settings.getDBHandler().commit(settings);
              Util.println("\nCommit complete.\n", settings);
          } catch (SQLException ex) {
            Util.println("\n" + ex.getMessage(), settings);
          }
      } else if (sqlErrorEvent.getContinueParameter() == SQLErrorEvent.PARAMETER_TYPES.NONE){
        // No action
      }
    }
    if (sqlErrorEvent.getAction() ==  SQLErrorEvent.ACTION_TYPE.EXIT){
      // A policy with an unparsable exit code prints usage here but still disconnects and exits
      // with the code recorded by setupEvents.
      if (sqlErrorEvent.isHasSetupError()){
        Util.println("", settings);
        printWheneverSqlErrorUsage(settings);
      } else if (sqlErrorEvent.getExitParameter() == SQLErrorEvent.PARAMETER_TYPES.ROLLBACK){

        try{
          checkConnected(settings);
          settings.getDBHandler().rollback(settings);
        } catch (SQLException ex) {
          Util.println("\n" + ex.getMessage(), settings);
        }
      } else if (sqlErrorEvent.getExitParameter() == SQLErrorEvent.PARAMETER_TYPES.COMMIT){

          try{
              checkConnected(settings);
              settings.getDBHandler().commit(settings);
          } catch (SQLException ex) {
            Util.println("\n" + ex.getMessage(), settings);
          }
      }
      settings.disconnectDB();
      System.exit(sqlErrorEvent.getExitCode());
    }
  } // handleSQLError
  
  public void startCommand(String inLine, Settings settings){
    String cmdFile = Util.rTrim(inLine.trim(), settings);
    boolean useScriptPath = false;

    if (cmdFile.startsWith("@@")){
      cmdFile = cmdFile.substring(2, cmdFile.length());
      useScriptPath = true;
    } else if (cmdFile.startsWith("@")){
      cmdFile = cmdFile.substring(1, cmdFile.length());
    }

    if(cmdFile == null || cmdFile.trim().length() == 0){
      return;
    }
    
    /*
     * If there are substitution variables, treat as positional variables
     */
    String[] tokens = Util.tokenSplitter(cmdFile, settings);
    cmdFile = tokens[0];
    for (int i=1; i < tokens.length; i++){
      defineSubVar(i + " = \"" + tokens[i] + "\"", settings);
    }
    
    // Append the default file suffix when needed
    cmdFile = settings.appendFileSuffix(cmdFile);
    String lastPath = scriptPath;
    String path = cmdFile;
    if (useScriptPath && !cmdFile.startsWith("/")){
      path = scriptPath + cmdFile;
    }
    // A null from expandEnvVars keeps the unexpanded path, which the error message then shows.
    String expandedPath = Util.expandEnvVars(path);
    if (expandedPath != null){
      path = expandedPath;
    } else {
      expandedPath = path;
    }
    
    try{
      File f = new File(path);
      BufferedReader fileReader = new BufferedReader(new FileReader(f));
      path = f.getPath();
      // scriptPath becomes the part of the path before the file name: "dir/a.sql" gives "dir/", a
      // bare "a.sql" gives "".
      int index = path.lastIndexOf(f.getName());
      scriptPath = path.substring(0, index);
      inputLooper(fileReader, settings, false);
    } catch (IOException ie){
      Util.println("ERROR: Unable to read file \"" + expandedPath + "\"" , settings);
      return;
    } finally {
      // Restores the caller's directory whether the script ended or failed to open, so nested
      // scripts cannot shift the base for later "@@" calls.
      scriptPath = lastPath;
    }
  }
  
  /**
   * HELP prints every ".txt" file in the POLARPLUS_HELP directory whose name starts with the
   * uppercased argument, in sorted name order; "? sel" prints files such as "SELECT.txt". With no
   * argument it prints its own usage.
   */
  private void helpCommand(String inLine, Settings settings){
    String helpForHelp = "HELP" + "\n" +
      "----" + "\n" + 
      "\n" + 
      "Type HELP INDEX or '? INDEX' for a complete list of topics." +
      "\n" + 
      "\n" + 
      "HELP | ? [topic]";
    String fileName = "";
    String rLine = null;
    
    // One trailing semicolon is dropped so "help set;" looks for "SET".
    if (inLine.endsWith(";")){
      inLine = inLine.substring(0, inLine.length() -1);
    }
    String sVariable =  Util.rTrim(inLine, settings);
    String[] tokens = Util.tokenSplitter(sVariable, settings);
    
    if (tokens.length < 1){
      Util.println(helpForHelp, settings);
      return;
    }
    String helpEnvVariable = System.getenv("POLARPLUS_HELP");
    if (helpEnvVariable == null){
      Util.println("ERROR: Environment variable POLARPLUS_HELP is not defined.", settings);
      return;
    }
    File dir = new File(helpEnvVariable);
    String[] dirList = dir.list();
    if (dirList == null){
      Util.println("ERROR: Invalid POLARPLUS_HELP directory.", settings);
      return;
    }
    Arrays.sort(dirList);
    // The whole argument, not just its first token, is the name prefix.
    String helpWildcard = inLine.toUpperCase();
    
    int kount=0;
    for (int i=0; i<dirList.length; i++){
      fileName = dirList[i];
      if (fileName.startsWith(helpWildcard)){
        if (fileName.endsWith(".txt")){
            fileName  = helpEnvVariable + "/" + fileName;
          try{
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            Util.println(" ", settings);
            while((rLine =in.readLine()) !=null){
              Util.println(rLine, settings);
            }
            in.close();
            Util.println(" ", settings);
            kount++;
          } catch (IOException e){
            e.printStackTrace();
            return;
          }
        }
      }
    }
    if (kount==0){
      Util.println("ERROR: No HELP matching this topic was found.", settings);
      return;
    }
    
    /*
     * Make INDEX formatted nicely in 4 columns
     */
    kount = 0;
    StringBuffer sb = new StringBuffer(" ");
    // For "INDEX" alone, after the index file itself, every topic name is listed with ".txt"
    // stripped and a row break after every fourth name; names longer than 14 characters are left
    // out. This runs only if some file matched "INDEX" above.
    if (tokens.length == 1 && helpWildcard.equals("INDEX")){
      for (int i=0; i<dirList.length; i++){
        fileName = dirList[i];

        if (fileName.endsWith(".txt")){
          fileName  = fileName.substring(0, fileName.length()-4);
          if (fileName.length() <= 14){
            kount++;
            sb.append(fileName + 
              Util.padRight("", ' ', 15 - fileName.length()));
            if (kount >= 4){
              kount = 0;
              sb.append("\n");
            }
          }
        }
      }
      Util.println(sb.toString().trim() + "\n", settings);
    }
  }
  
  /**
   * CLEAR with no argument clears the screen. BUFFER, COLUMNS and SCREEN accept abbreviations down
   * to "buff", "col" and "scr"; "sql" must be exact and clears the same buffer as BUFFER.
   */
  private void clearCommand(String inLine, Settings settings){
    String invalidClearCommand = "Invalid CLEAR command, try \n" + 
    "   CL[EAR] {BUFF[ER] | SQL | COL[UMNS] | SCR[EEN]}";
    
    inLine = Util.rTrim(inLine, settings);
    String sVariable = inLine.trim().toLowerCase();
    if (sVariable.length() == 0){
      sVariable = "screen";
    }
    
    if ("buffer".startsWith(sVariable) && sVariable.startsWith("buff")){
      settings.bufferClear();
      Util.println("buffer cleared", settings);
      return;
    } else if (sVariable.equals("sql")){
      settings.bufferClear();
      Util.println("sql cleared", settings);
      return;
    } else if ("columns".startsWith(sVariable) && sVariable.startsWith("col")){
      // Replacing the vector and zeroing the count together keeps columnKount equal to the vector
      // size, which every column loop relies on.
      settings.columnVector = new Vector<Column>();
      settings.columnKount = 0;
      Util.println("columns cleared", settings);
      return;
    } else if ("screen".startsWith(sVariable) && sVariable.startsWith("scr")){
      // Windows clears through WinNative; other systems run the "clear" command via HostExec.
      String osName = System.getProperty("os.name");
      if (osName.startsWith("Windows")){
        WinNative.cls();
      } else {
          HostExec.hostExec("clear", settings);
      }
      return;
    } else {
      Util.println(invalidClearCommand, settings);
    }
  }
  
  /**
   * Parses an optional code (SUCCESS, FAILURE, WARNING or an integer) and an optional COMMIT or
   * ROLLBACK, commits unless told to roll back, then disconnects and calls System.exit. Example:
   * "exit 3 rollback" rolls back and exits with 3.
   */
  private void exitCommand(String commandStr, Settings settings){
    String invalidExitCommand = "Invalid EXIT/QUIT command, try \n" + 
      "   EXIT | QUIT [SUCCESS | FAILURE | WARNING | value | sub_variable] " +
       "\n" +
      "               [COMMIT | ROLLBACK]";
    String sVariable = Util.rTrim(commandStr, settings);

    // With no argument it disconnects and exits with SUCCESS without calling commit or rollback
    // here.
    if (sVariable.length() == 0){
      settings.disconnectDB();
      System.exit(settings.SUCCESS);
    }
    String[] tokens = Util.tokenSplitter(sVariable.toLowerCase(), settings);
    // More than two words prints usage and exits with WARNING.
    if (tokens.length == 0 || tokens.length > 2){
        Util.println(invalidExitCommand, settings);
      settings.disconnectDB();
      System.exit(settings.WARNING);
    }
    // Without a code, COMMIT or ROLLBACK alone exits with SUCCESS.
    if (tokens.length == 1 && (tokens[0].equals("commit") || tokens[0].equals("rollback"))){
      tokens = new String[]{"success", tokens[0]};
    }
    boolean isCommit = true;
    
    if (tokens.length == 2){
      // An unknown second word prints usage, but execution continues and commits.
      if (!tokens[1].equals("commit") && !tokens[1].equals("rollback")){
        Util.println(invalidExitCommand, settings);
      }
      if(tokens[1].equals("rollback")){
        isCommit = false;
      }
    }
    
    int returnCode=0;
    if (tokens[0].equals("success")){
      returnCode = settings.SUCCESS;
    } else if (tokens[0].equals("failure")){
      returnCode = settings.FAILURE;
    } else if (tokens[0].equals("warning")){
      returnCode = settings.WARNING;
    } else {
    // An unparsable code prints usage and exits with FAILURE.
    try {
      returnCode = Integer.parseInt(tokens[0]);
    } catch (Exception e){
        returnCode = settings.FAILURE;
        Util.println(invalidExitCommand, settings);
      }
    }
    
    if (isCommit){
      settings.getDBHandler().silentCommit();
    } else {
      settings.getDBHandler().silentRollback();
    }
    settings.disconnectDB();
    System.exit(returnCode);
  }
  
  /**
   * With no argument lists all definitions, with one word shows that column, otherwise parses
   * options into a new Column that putColumn merges into any existing definition. Options accept
   * abbreviations of at least three letters; CLEAR removes the column at once and ignores the
   * rest, and any error stops before anything is stored.
   */
  private void columnCommand(String inLine, Settings settings)    {
    
    String sVariable = Util.rTrim(inLine, settings);
    if (sVariable.length() == 0){
      showAllColumns(settings);
      return;
    }
    String[] tokens = Util.tokenSplitter(sVariable, settings);
    if (tokens.length == 1){
      showColumn(tokens[0].toUpperCase(), settings);
      return;
    } 
   /*
    * Process COLUMN options
    */
    Column c = new Column();
    c.colName = tokens[0].toUpperCase();
    for(int i=1; i< tokens.length; i++){
      String token = tokens[i];
      String upperToken = tokens[i].toUpperCase();
      if ("CLEAR".startsWith(upperToken) && 
          upperToken.startsWith("CLE")){
        clearColumn(c.colName, settings);
        return;
      }
      if (upperToken.equals("ON") ||
          upperToken.equals("OFF")){ 
        c.onOff = upperToken;
      } else if ("HEADING".startsWith(upperToken) && 
          upperToken.startsWith("HEA")){ 
        // HEADING needs a following token, which becomes the whole heading; a heading separator
        // inside it is recorded on the column.
        if (i >= tokens.length-1){
          Util.println("ERROR: Heading text is missing.", settings);
          return;
        } else {
          i++;
          c.colLabel = tokens[i];
          c.isHeading = true;
          if (c.colLabel.contains(settings.headSep)){
            c.headSep = settings.headSep;
          }
        }
      } else if ("WRAPPED".startsWith(upperToken) && 
          upperToken.startsWith("WRA")){ 
        c.wrapper = "WRAPPED";
      } else if ("TRUNCATED".startsWith(upperToken) && 
          upperToken.startsWith("TRU")){ 
        c.wrapper = "TRUNCATED";
      } else if ("FORMAT".startsWith(upperToken) && 
          upperToken.startsWith("FOR")){ 
        if (i >= tokens.length-1){
          Util.println("ERROR: format string is missing.", settings);
          return;
        } else {
          i++;
          c.formatString = tokens[i];
          // An invalid format prints an error and leaves the stored definition untouched.
          if (!processFormatString(c)){
            Util.println("ERROR: Format string \"" + c.formatString + "\"" +
              " is illegal.", settings);
            return;
          }
        }
      } else {
        Util.println("ERROR: COLUMN option \"" + token + "\"" + 
            " is unknown.", settings);
        return;
      }
    }
    putColumn(c, settings);
    return;
  }
  
  /**
   * Validates c.formatString and sets c.colSize from it, returning false when invalid. "A" or "a"
   * plus a width gives that width: "a20" gives 20, while "a" alone fails. Any other format may
   * contain only 0, 9, $, comma and period, and gets a width one more than its length: "999.99"
   * gives 7.
   */
  private boolean processFormatString(Column c){
    StringBuffer sbFormat = null;
    if (c.formatString.startsWith("a") ||
        c.formatString.startsWith("A")){
      String sFormatWidth = c.formatString.substring(1);
      try {
        c.colSize = Integer.parseInt(sFormatWidth.trim());
      } catch (Exception e){
        return false;
      }
      return true;
    }
    char[] numericFormatChars = {'0','9','$',',','.'};
    StringBuffer sb = new StringBuffer(c.formatString.trim());
    sbFormat = new StringBuffer("");
    char myChar;
    boolean formatChar = false;
    // The copy with nines turned into '#' is used only for its length; formatString keeps its
    // nines, and printResultSet converts them again when formatting.
    for (int i=0;i< sb.length();i++){
      myChar = sb.charAt(i);
      formatChar = false;
      for (int x=0; x<numericFormatChars.length; x++){
        if (myChar == numericFormatChars[x]){
          if (myChar == '9'){
            sbFormat.append('#'); 
          } else {
            sbFormat.append(myChar);
          }
          formatChar = true;
          break;
        }
      }
      if (!formatChar){
        return false;
      }
    }
    try {
      c.colSize = sbFormat.toString().trim().length() + 1;
      return true;
    } catch (Exception e){
      return false;
    }
  }
  
  /**
   * Prints every definition with blank lines between them; the loop relies on columnKount matching
   * the vector size.
   */
  private void showAllColumns(Settings settings){
    if (settings.columnKount == 0){
      Util.println("ERROR: No COLUMNs are defined.", settings);
      return;
    }
    ListIterator iter = settings.columnVector.listIterator();
    Column c;
    for(int i=1; i<=settings.columnKount; i++){
     c = (Column)iter.next();
     Util.println(c.toString(), settings);
     if (i < settings.columnKount){
       // print blank line between lines when not last line
       Util.println(" ", settings);
     }
    }
  } 
  
  /**
   * Exact match against names stored uppercased; the caller passes the name uppercased.
   */
  private void showColumn(String inColName, Settings settings){
    ListIterator iter = settings.columnVector.listIterator();
    Column c;
    for(int i=1; i<=settings.columnKount; i++){
      c = (Column)iter.next();
      if (c.colName.equals(inColName)){
        Util.println(c.toString(), settings);
        return;
      }
    }
    Util.println("ERROR: COLUMN \"" + inColName + "\" does not exist.", settings);
    return;
  }
  
  /**
   * Removes the first definition with this name and decrements columnKount to keep it equal to the
   * vector size.
   */
  private void clearColumn(String inColName, Settings settings){
    ListIterator iter = settings.columnVector.listIterator();
    Column c;
    for(int i=1; i<=settings.columnKount; i++){
      c = (Column)iter.next();
      if (c.colName.equals(inColName)){
       iter.remove();
       settings.columnKount--;
       return;
      }
    }
    Util.println("ERROR: COLUMN \"" + inColName + "\" is not defined.", settings);
    return;
  }
  
  /**
   * Merges into an existing definition only what the new command set: non-empty onOff, a format
   * with its width, a wrapper, and the heading fields when isHeading is true. A new name is added
   * after the loop has walked to the end, defaulting to ON and WRAPPED.
   */
  private void putColumn(Column inCol, Settings settings){
    ListIterator iter = settings.columnVector.listIterator();
    Column c;
    for(int i=1; i<=settings.columnKount; i++){
      c = (Column)iter.next();
      if (c.colName.equals(inCol.colName)){
        // update the values that were set
        if (inCol.onOff.length() > 0){
          c.onOff = inCol.onOff;
        }
        if (inCol.formatString.length() > 0){
          c.formatString = inCol.formatString;
          c.colSize = inCol.colSize;
        }
        if (inCol.isHeading){
          c.isHeading = inCol.isHeading;
          c.colLabel = inCol.colLabel;
          c.headSep  = inCol.headSep;
        }
        if (inCol.wrapper.length() > 0){
          c.wrapper = inCol.wrapper;
        }
        return;
      }
    }
    
    // If made it here, column did not exist
    if (inCol.onOff.length() == 0){
      inCol.onOff = "ON";
    }
    if(inCol.wrapper.length() == 0){
      inCol.wrapper = "WRAPPED";
    }
    iter.add(inCol);
    settings.columnKount++;
    return;
  }
  
  /**
   * Copies a stored definition's format and width, wrapper and heading fields onto the result
   * column of the same name; a definition set OFF, or no definition, leaves the column's computed
   * defaults.
   */
  private void getColumnOverrides(Column inCol, Settings settings){
    ListIterator iter = settings.columnVector.listIterator();
    Column c;
    for(int i=1; i<=settings.columnKount; i++){
      c = (Column)iter.next();
      if (c.colName.equals(inCol.colName)){
        // get the values that were set
        if (c.onOff.equals("ON")){
          if (c.formatString.length() > 0){
            inCol.colSize = c.colSize;
            inCol.formatString = c.formatString;
          }
          if (c.wrapper.length() > 0){
            inCol.wrapper = c.wrapper;
          }
          if (c.isHeading){
            inCol.isHeading = c.isHeading;
            inCol.colLabel = c.colLabel;
            inCol.headSep = c.headSep;
            inCol.headRows = c.headRows;
          }
          return;
        }
      }
    }
    // If made it here, column did not exist or was being turned off
    return;
  }
  
  /**
   * Removes every variable whose name matches any of the uppercased arguments, decrementing
   * variableKount for each, so "undef a b" removes both.
   */
  private void undefineSubVar(String inLine, Settings settings){
    String sVariable = Util.rTrim(inLine, settings).toUpperCase();
    if (sVariable.length() == 0){
      Util.println("ERROR: Invalid syntax, try:\nUNDEF[INE] variable_name [ variable_name...]", 
          settings);
      return;
    }
    
    String[] tokens = Util.tokenSplitter(sVariable, settings);
   
    ListIterator iter = settings.variableVector.listIterator();
    SubVar v;
    while (iter.hasNext()){
     v = (SubVar)iter.next();
     for (int z=0;z<tokens.length;z++){
       if (v.varName.equals(tokens[z])){
         iter.remove();
         settings.variableKount--;
         break;
       }
     }
     
    }
  }

  private void printWheneverSqlErrorUsage(Settings settings){
    Util.println("Usage: " +
      "WHENEVER SQLERROR" + "\n" +
      "     { CONTINUE  [ COMMIT | ROLLBACK | NONE ]" + "\n" +
      "     | EXIT  [ SUCCESS | FAILURE | WARNING | n | <sub_variable> ]" +
      "\n" +
      "\t     [ COMMIT | ROLLBACK ] }", settings);
  } 
  
  private void printWheneverUsage(Settings settings){
    printWheneverSqlErrorUsage(settings);
  }
  
  /**
   * Parses WHENEVER SQLERROR into a fresh event and installs it only if no exception occurs, so a
   * bad command prints usage and keeps the old policy. Example: "whenever sqlerror exit failure
   * rollback" gives action EXIT, exit code FAILURE and exit parameter ROLLBACK. Words that valueOf
   * cannot map throw and count as bad commands.
   */
  private void setupEvents(String inLine, Settings settings){
    String sVariable = Util.rTrim(inLine, settings);
    String[] tokens = Util.tokenSplitter(sVariable, settings);
    if (tokens.length < 1){
      printWheneverUsage(settings);
      return;
    }
    SQLErrorEvent evnt = new SQLErrorEvent();
    if (tokens[0].equalsIgnoreCase("sqlerror")) {
      try {
        if (tokens.length < 2)
          throw new IllegalArgumentException("Invalid use of command WHENEVER SQLERROR");
        evnt.setAction(SQLErrorEvent.ACTION_TYPE.valueOf(tokens[1].toUpperCase()));
        if (evnt.getAction() == SQLErrorEvent.ACTION_TYPE.CONTINUE) {
          if (tokens.length > 2) {
            evnt.setContinueParameter(SQLErrorEvent.PARAMETER_TYPES.valueOf(tokens[2].toUpperCase()));
          }
        } else if (evnt.getAction() == SQLErrorEvent.ACTION_TYPE.EXIT) {
          if (tokens.length > 2) {
            int exitCode = 0;
            if (tokens[2].equalsIgnoreCase("success")) {
              exitCode = settings.SUCCESS;
            } else if (tokens[2].equalsIgnoreCase("failure")) {
              exitCode = settings.FAILURE;
            } else if (tokens[2].equalsIgnoreCase("warning")) {
              exitCode = settings.WARNING;
            } else if (tokens[2].equalsIgnoreCase("SQL.SQLCODE")) {
              // -1 holds the place; handleSQLError overwrites the exit code with the error's code
              // when an error is given.
              evnt.setExitSQLCode(true);
              exitCode = -1;
            } else if (tokens[2].equalsIgnoreCase("commit")) {
              // COMMIT, ROLLBACK or NONE in the code position set the transaction action and imply
              // SUCCESS, FAILURE and SUCCESS respectively.
              evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.COMMIT);
              exitCode = settings.SUCCESS;
            } else if (tokens[2].equalsIgnoreCase("rollback")) {
              evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.ROLLBACK);
              exitCode = settings.FAILURE;
            } else if (tokens[2].equalsIgnoreCase("none")) {
              evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.NONE);
              exitCode = settings.SUCCESS;
            } else {
              // An unparsable code is flagged rather than rejected: the event is still installed,
              // and handleSQLError prints usage when it fires.
              try {
                exitCode = Integer.parseInt(tokens[2]);
              } catch (Exception exp) {
                evnt.setHasSetupError(true);
              }
            }
            evnt.setExitCode(exitCode);
          }
          // The fourth token applies to EXIT only; for CONTINUE only the third is read.
          if (tokens.length > 3) {
            if (tokens[3].equalsIgnoreCase("default"))
              throw new IllegalArgumentException("Unknown continue option default");
            evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.valueOf(tokens[3].toUpperCase()));
          }
        } 
        this.sqlErrorEvent = evnt;
      } catch (Exception exp) {
        printWheneverSqlErrorUsage(settings);
        return;
      } 
    } else {
      printWheneverUsage(settings);
    } 
  }
  
  /**
   * With no argument lists all variables, with one word shows it, and with exactly three tokens
   * "NAME = value" stores value under the uppercased name; any other shape prints usage. ACCEPT,
   * startCommand and processSubVars build this three-part form themselves.
   */
  private void defineSubVar(String inLine, Settings settings){
    String sVariable = Util.rTrim(inLine, settings);
    if (sVariable.length() == 0){
      showAllSubVars(settings);
      return;
    }
    String[] tokens = Util.tokenSplitter(sVariable, settings);
    if (tokens.length == 1){
      showSubVar(tokens[0], settings);
      return;
    } else {
      if (tokens.length == 3){
        if (tokens[1].equals("=")){
           String varName = tokens[0].toUpperCase().trim();
           String varValue = tokens[2];
           putSubVar(varName, varValue, settings);
           return;
        }
      }
    }
    Util.println("Invalid DEFINE command, try \n" + 
     "   DEF[INE] [variable_name [= text]]", settings);
    return;
  }
  
  /**
   * Lists variables in insertion order, relying on variableKount to match the vector size.
   */
  private void showAllSubVars(Settings settings){
    if (settings.variableKount == 0){
      Util.println("\n" 
          + "No user substitution variables are defined." 
          + "\n", settings);
      return;
    }
    ListIterator iter = settings.variableVector.listIterator();
    SubVar v;
    for(int i=1; i<=settings.variableKount; i++){
      v = (SubVar)iter.next();
      Util.println("DEFINE " + v.varName + " = \"" +
          v.varValue + "\"", settings);
    }
  }
  
  /**
   * Lookup uppercases the name; the error message echoes it as typed.
   */
  private void showSubVar(String inVariableName, Settings settings){
    String sVariableName = inVariableName.toUpperCase().trim();
    ListIterator iter = settings.variableVector.listIterator();
    SubVar v;
    for(int i=1; i<=settings.variableKount; i++){
      v = (SubVar)iter.next();
      if (v.varName.equals(sVariableName)){
        Util.println("DEFINE " + sVariableName + " = \"" +
          v.varValue + "\"", settings);
        return;
      }
    }
    Util.println("ERROR: DEFINE variable \"" + inVariableName +
      "\" is undefined.", settings);
    return;
  }
  
  /**
   * Updates an existing variable's value, else appends a new one and increments variableKount. The
   * new entry keeps inVarName as given; the one shown caller passes it already uppercased, which
   * isSubVar and showSubVar need in order to find it.
   */
  private void putSubVar(String inVarName, String inVarValue, Settings settings){
    String sVarName = inVarName.toUpperCase().trim();
    ListIterator iter = settings.variableVector.listIterator();
    SubVar v;
    for(int i=1; i<=settings.variableKount; i++){
      v = (SubVar)iter.next();
      if (v.varName.equals(sVarName)){
        v.varValue = inVarValue;
        return;
      }
    }
    SubVar myVar = new SubVar();
    myVar.varName = inVarName;
    myVar.varValue = inVarValue;
    settings.variableVector.add(myVar);
    settings.variableKount++;
    return;
  }
  
  /**
   * Runs processSubVars on each line of a statement with its 1-based line number, so VERIFY
   * reports "old 2:" and "new 2:" for the second line; lines are rejoined with "\n". With DEFINE
   * OFF the text is returned untouched.
   */
  private String subVarLooper(String inLine, Settings settings){
    if (settings.define.equals("OFF")){
      return inLine;
    }
    StringBuffer sb = new StringBuffer("");
    String str = null;
    int kount = 0;
    
    try {
      BufferedReader reader = new BufferedReader(new StringReader(inLine));
      while((str = reader.readLine()) != null){
        kount++;
        str = processSubVars(str, kount, true, settings);
        if (kount == 1){
          sb.append(str);
        } else {
          sb.append("\n" + str);
        }
      }
      reader.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return inLine;
    }
    
    return sb.toString();
  }

  /**
   * Returns -1 once start passes the end, which ends the search loop in processSubVars.
   */
  private int nextSubvarIndex(String text, char defineChar, int start) {
	  if (start >= text.length()) {
		  return -1;
	  }
	  return text.indexOf("" + defineChar, start);
  }
  
  /**
   * Counts name characters from start until isEndSubVar or the end of text; 0 means the define
   * character is not followed by a name.
   */
  private int getSubVarLength(String text, int start) {
	  int length = 0;
	  while (start + length < text.length() && !isEndSubVar(text.charAt(start + length))) {
		  length++;
	  }
	  return length;
  }
  
  /**
   * Replaces each define-character reference in inLine and returns the line trimmed and
   * case-converted per sqlCase; a line without the define string comes back unchanged and
   * untrimmed. Defined names take their stored value; undefined ones are asked for through accept,
   * and the doubled marker also stores the answer.
   */
  private String processSubVars(String inLine, Integer lineNumber, 
      Boolean isSQL, Settings settings) {
    /*
     * Test for no substitution variables expected
     */
    if (settings.define.equals("OFF")) {
      return inLine;
    }
    if (!inLine.contains(settings.define)) {
      return inLine;
    }

    // Only the first character of the define setting is searched for.
    char cDefine = settings.define.charAt(0);
    StringBuffer line = new StringBuffer(inLine);
    String newLine;
    boolean varSubstituted = false;
    boolean doubleAmpersend;

    // Start before the first character so a variable at the line start is found
    int subIndex = -1;
    while((subIndex = nextSubvarIndex(line.toString(), cDefine, subIndex + 1)) >= 0) {
    	int localIndex = subIndex;
    	localIndex++;  // set localIndex to start from first char after the & or &&
    	doubleAmpersend = false;
    	// A second marker right after the first marks the doubled form, and the name starts after
    	// both.
    	if (line.length() > localIndex && line.charAt(localIndex) == cDefine) {
    		doubleAmpersend = true;
            localIndex++;  // if double ampersend forward localIndex by 1 char more
		}
	    int length = getSubVarLength(line.toString(), localIndex);
	    if (length > 0){
	        //if subvar, replace it by real variable value
	    	String varName = line.substring(localIndex, localIndex + length);
	    	if (isSubVar(varName, settings)){
	    		
	    		// Trace with x defined as "10": in "select &x from t" subIndex is 7, the span from
	    		// 7 to 9 becomes "10", and subIndex moves to 8, so the search resumes after the
	    		// inserted text and never rescans a value.
	    		line = line.replace(subIndex, localIndex + length, variableSubstitutionValue);
	    		varSubstituted = true;
	    		subIndex = subIndex + variableSubstitutionValue.length() - 1;
	    	} else {
	            String substitutionString = settings.accept(varName);
	            line = line.replace(subIndex, localIndex + length, substitutionString);
	            varSubstituted = true;
	            // Only the doubled form keeps the answer, so later references to the same name
	            // find the stored value instead of prompting again.
	            if(doubleAmpersend){
	              defineSubVar(varName + " = \"" + substitutionString  +
	                "\"", settings);
	             }
	    		subIndex = subIndex + substitutionString.length() - 1;
	    	}
	    }
        //remove char-concatenation if possible
        if (subIndex + 1 < line.length() && line.charAt(subIndex + 1) == settings.concat) {
            // A concat character right after the reference is removed so text can follow a name
            // directly: with '.' as that character and x = "a", "&x.sql" becomes "asql".
            line.replace(subIndex + 1, subIndex + 2, "");
        }
    }
    newLine = line.toString();
    line = null;
    
    /*
     * Handle possible uppercase/lowercase in newLine
     */
    if (settings.sqlCase.equals("UPPER")){
      newLine = newLine.toUpperCase();
    } else if (settings.sqlCase.equals("LOWER")){
      newLine = newLine.toLowerCase();
    }
 
    /*
     * Display old and new statements if VERIFY is on
     */
    if (settings.verify.equals("ON") && isSQL && varSubstituted){
      // VERIFY prints old and new only for SQL lines where something was substituted.
      Util.println(" ", settings);
      Util.println("old " + lineNumber + ": " + inLine, settings);
      Util.println("new " + lineNumber + ": " + newLine.trim(), settings);
    }
    return newLine.trim();
  }

  /**
   * Compares by uppercasing the name; on a match it leaves the value in variableSubstitutionValue
   * for the caller.
   */
  private boolean isSubVar(String inVarName, Settings settings){
    String varName = inVarName.toUpperCase().trim();
    ListIterator iter = settings.variableVector.listIterator();
    SubVar v;
    for(int i=1; i<=settings.variableKount; i++){
      v = (SubVar)iter.next();
      if (v.varName.equals(varName)){
        variableSubstitutionValue = v.varValue;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Name characters are ASCII digits, letters and underscore; everything else, including any
   * character above 'z', ends the name, so "&abc_1," reads the name "abc_1".
   */
  private boolean isEndSubVar(char myChar){
      int asciiNumber = myChar;

    // below 0-9
    if (asciiNumber <48){
      return true;
    }

    //  0-9
    if (asciiNumber >= 48 && asciiNumber <=57){
      return false;
    }

    // :;<=>?@
    if (asciiNumber >= 58 && asciiNumber <= 64){
      return true;
    }

    //  A-Z
    if (asciiNumber >= 65 && asciiNumber <=90){
      return false;
    }

    // [\]^`
    if (asciiNumber >= 91 && asciiNumber <=96 && asciiNumber != 95){
      return true;
    }

    // a-z
    if (asciiNumber >= 97 && asciiNumber <=122){
      return false;
    }
    
    // Allow underscore in subvar names
    if (asciiNumber == 95){
      return false;
    }

    if (asciiNumber >122){
      return true;
    }
    // Some weird character
    return true;
  }
  
  /**
   * @return true if the statement is a code block type 
   */
  boolean containsBlockToken(String[] tokens){
    // Expects lowercased tokens. BEGIN or DECLARE always starts a block; CREATE does when TYPE or
    // RULE is its second or fourth word, as in "create or replace type", or when any later word is
    // PACKAGE, PROCEDURE, FUNCTION or TRIGGER.
    int i = 0;

    if (tokens.length == 0){
      return false;
    }

    /*
     *  Assume top-level command is BEGIN or DECLARE command
     */
    if(tokens[0].equals("begin") || tokens[0].equals("declare")){
      return true;
    }

    /*
     * Take care of special CREATE blocks
     */
    if ( !tokens[0].equals("create")){
      return false;
    }
    // Check for TYPE and RULE blocks
    if ((tokens.length >= 2 && tokens[1].equals("type"))
             || (tokens.length >= 4 && tokens[3].equals("type"))) {
      return true;
    } else if ((tokens.length >= 2 && tokens[1].equals("rule"))
      || (tokens.length >= 4 && tokens[3].equals("rule"))) {
      return true;
    }
    
    for (i=1;i<tokens.length;i++){
      if(tokens[i].equals("package") ||
          tokens[i].equals("procedure") ||
          tokens[i].equals("function") ||
          tokens[i].equals("trigger")) {
        return(true);
      }
    }
    return false;
  }
  
  /**
   * Runs execJDBC on a worker thread while a monitor thread reads the console, and blocks only
   * until the worker ends. The monitor is left running; waitForInputStreamMonitor joins it before
   * the next line is read.
   */
  void execJDBCInThread(String execSQL, Settings settings,
      int lineFile, int lineStmt) {

    Thread mainThread = Thread.currentThread();
    monitorThread = new InputStreamMonitor(PolarPlus.in, settings, true);
    jdbcWorkerThread = new JDBCWorkerThread(new StringBuffer(execSQL),
      settings, lineFile, lineStmt, mainThread, monitorThread);
    jdbcWorkerThread.start();
    monitorThread.start();
    try {
      jdbcWorkerThread.join();
    } catch (InterruptedException ie){
      Util.print("ERROR: " + ie.getMessage(), settings);
    }
    // Clearing the field turns a later Ctrl-C on a lingering monitor into a no-op in
    // cancelJDBCTask.
    jdbcWorkerThread = null;
  }
  
  /**
   * Executes one statement and prints its results, throwing SQLException or InternalException for
   * the caller to report. When not connected nothing is executed, and that case does not reach
   * handleSQLError.
   */
  void execJDBC(StringBuffer sql,  Settings settings,
        int lineFile, int lineStmt) throws SQLException, InternalException {
    if (!settings.isConnectedDB){
      Util.println("Not connected", settings);
      return;
    }

    String execSQL = Util.rTrim(sql.toString(), settings);
    if (execSQL.length() == 0) return;

    // Tokens come from a lowercased copy and drive block detection, SELECT detection and
    // completion handling, while the text sent keeps its case unless sqlCase says otherwise.
    String[] tokenSQL = Util.tokenSplitter(Util.lTrim(Util.rTrim(execSQL, 
      settings)).toLowerCase().trim(), settings);

    boolean isCodeBlock = containsBlockToken(tokenSQL);

    long startTimeMS = new Date().getTime();
    
    String finalSql = execSQL;
    if (settings.sqlCase.equals("UPPER")) {
      finalSql = execSQL.toUpperCase();
    } else if (settings.sqlCase.equals("LOWER")) {
      finalSql = execSQL.toLowerCase();
    }
    int transIndex;
    try {
      settings.getDBHandler().execute(tokenSQL, isCodeBlock, finalSql);
    } catch (SQLException exp) {
      String message = exp.getMessage();
      // Errors mentioning "cannot run inside a transaction block" gain a hint naming the command:
      // "ERROR: VACUUM cannot run inside a transaction block" gets "Execute {set autocommit ON |
      // IMMEDIATE} before VACUUM" on a new line. A message starting with the phrase itself has
      // index 0 and is not rewritten.
      transIndex = message.indexOf("cannot run inside a transaction block");
      if (transIndex > 0) {
        String cmdname = message.substring(0, transIndex);
        if (cmdname.startsWith("ERROR:")) {
          cmdname = cmdname.substring(6);
        }
        cmdname = cmdname.trim();
        message = message + System.getProperty("line.separator") +
            "Execute {set autocommit ON | IMMEDIATE} before " + cmdname;
        throw new SQLException(message);
      }
      throw exp;
    } finally {
      // Warnings and notices are printed in finally, so they appear even when the statement
      // failed.
      if (settings.serverOutput.equals("ON")) {
        settings.getDBHandler().printWarnings(settings);
        settings.getDBHandler().printNotifications(settings);
      }
    }

    this.rs = settings.getDBHandler().getStatement().getResultSet();

    boolean isSelect = settings.getDBHandler().isSelect(tokenSQL);
    printResultSet(rs, isSelect, settings, tokenSQL);

    // Timing covers execution and printing; the added millisecond means a run within one clock
    // tick shows 1 ms.
    long runTimeMS = (new Date().getTime()+1) - startTimeMS;
    settings.getDBHandler().handleCommandComplete(tokenSQL, settings);
    if (settings.timing.equals("ON")){
      Util.println("Elapsed: " + runTimeMS + " ms", settings);
    }
  } // execJDBC
  
  /**
   * The first rs.next() both tests for rows and positions on row one, which the do-while then
   * prints before advancing. Columns are sized from metadata and COLUMN settings, rows are printed
   * with page headers, and any cursor-valued columns are printed afterwards by recursion.
   */
  private void printResultSet(ResultSet rs, boolean isSelect, Settings settings, String[] tokenSQL) throws SQLException,
      InternalException {
    if (rs != null && rs.next()) {
      int dbRows = 0;
      cv = new Vector<Column>();

      /*
       * By the time we are here a ResultSet will have been opened and at least one
       * row read already so it is assumed that metadata is available at this point
       */
      ResultSetMetaData meta = rs.getMetaData();
      this.columnKount = meta.getColumnCount();
      for (int i = 1; i <= this.columnKount; i++) {
        Column cf = new Column();
        cf.colName = meta.getColumnName(i).toUpperCase();
        cf.colLabel = meta.getColumnLabel(i).toUpperCase();
        cf.colType = meta.getColumnType(i);
        cf.colTypeName = meta.getColumnTypeName(i);
        cf.colNullable = meta.isNullable(i);
        cf.colSigned = meta.isSigned(i);
        /*
         * Minimum column size is the length of the name in the header
         */
        cf.colSize = meta.getColumnDisplaySize(i);
        if (cf.colSize < cf.colLabel.length()){
          cf.colSize = cf.colLabel.length();
        }
        // Defaults for large max sizes
        if (cf.colSize > 50){
          // Use reasonable default for numerics, otherwise wrap
          if (cf.colSigned){
            // Signed columns wider than 50 get width 10.
            cf.colSize = 10;
          } else {
            if (cf.colSize == Integer.MAX_VALUE){
              // Only unbounded display sizes are recomputed: with lineSize 80 and 4 columns each
              // gets 19, never less than 10; other wide sizes keep their width but wrap.
              cf.colSize = settings.lineSize/this.columnKount - 1; 
              if (cf.colSize < 10){
                cf.colSize = 10;
              }
            }
            cf.wrapper = "WRAPPED";
          }
        }
        // If column has nulls, it needs to display in full even if just NUL
        if (cf.colNullable == ResultSetMetaData.columnNullable){
          // Nullable columns must fit the text printed for null.
          if (cf.colSize < settings.nul.length()){
            cf.colSize = settings.nul.length();
          }
        }
        cf.colPrecision = meta.getPrecision(i);
        cf.colScale = meta.getScale(i);
        /*
         * REF columns get a fixed display width
         */
        if (cf.colType == Types.REF){
          cf.colSize = 20;
        }

        /*
         * Merge with previously set COLUMN variables
         */
        getColumnOverrides(cf, settings);

        /*
         * Set explain output specifics
         */
        if (tokenSQL[0].equals("explain")){
          // EXPLAIN output divides the line evenly and wraps, overriding COLUMN settings.
          cf.wrapper = "WRAPPED";
          cf.colSize = settings.lineSize/this.columnKount;
        }

        /*
        * Save the column info
        */
        cv.add(cf);
      }

      /*
       * Print the results of the query
       */
      int origPageSize = settings.pageSize;
      int outRowCount = 0;
      // Header rows are counted up front so the page-size checks can tell whether headers fit
      // beside newPage.
      int headerRows = PrintUtils.countHeaderRows(cv, settings);
      PrintUtils.printPreHeader(settings);
      outRowCount = settings.newPage;

      if (settings.pageSize > headerRows + settings.newPage){
        outRowCount = outRowCount + PrintUtils.printColumnHeaders(cv, settings);
      }

    // Cursor columns are collected by column key and printed after all rows.
    LinkedHashMap<String, ResultSet> cursors = new LinkedHashMap<String, ResultSet>();

    do {
      dbRows = dbRows + 1;
      /*
       * Iterate over the columns in the row
       */
      ListIterator iter = cv.listIterator();
      Column[] columns = new Column[columnKount];
      for (int i = 1; i <= this.columnKount; i++) {
        try {
          Column cf = (Column) iter.next();
          columns[i - 1] = cf;

          Object val = null;
          try
          {
              // Fall back to the string value if the object cannot be read
              val = rs.getObject(i);
          }
          catch(Exception exp)
          {
              val = rs.getString(i);
          }

          // A cursor value is replaced by its label in the row and kept for printing after the
          // rows.
          if (val instanceof ResultSet) {
              ResultSet tmpRs = (ResultSet)val;
              val = cursorNamePrefix + i;
              cursors.put((String)val, tmpRs);
          }

          String colValue = "";
          // Timestamps, binary values and SQLXML are shown via getString rather than the object's
          // toString.
          if (((val != null && val instanceof Timestamp) || (val instanceof byte[])) || val instanceof SQLXML) {
              colValue = rs.getString(i);
          } else if (val != null) {
              colValue = val.toString();
          }

          // wasNull refers to the last getter called for this column, getString or getObject.
          if (rs.wasNull()){
            colValue = settings.nul;
          }
          // If numeric and a format has been defined
          if (cf.colSigned){
            // If numeric does not fit format, display those symbols
            if (cf.formatString.toLowerCase().startsWith("a")){
              // A numeric column given an "A" format shows all '#' at its width.
              colValue = Util.padRight("", '#', cf.colSize);
            } else if (!rs.wasNull() && cf.formatString.length() > 0) {
              // Numeric formats go through DecimalFormat with nines as '#'; a result wider than
              // the column, or any formatting failure, shows all '#'. With "999.99" (width 7),
              // 12.5 prints "12.5", right-aligned below.
              try{
                // Convert nines to hashes
                DecimalFormat df = new DecimalFormat(cf.formatString.replace('9', '#'));
                colValue =df.format(rs.getDouble(i));
                if(colValue.length() > cf.colSize){
                  colValue = Util.padRight("", '#', cf.colSize);
                }
              } catch (Exception e){
                colValue = Util.padRight("", '#', cf.colSize);
              }
            }
            colValue = Util.padLeft(colValue, ' ', cf.colSize);
          }
          columns[i - 1].text = colValue;
        } catch (SQLException e) {
          // On a read error the rest of this result set is abandoned; "ERROR: " is left off when
          // the statement was cancelled with Ctrl-C.
          String msg = "";
          if(monitorThread == null || !monitorThread.isCanceled()){
            msg = "ERROR: ";
          }
          Util.println(msg + e.getMessage(), settings);
          handleSQLError(e, settings);
          return;
        }
      }

      // A new page starts when the line count reaches pageSize, restarting the count at newPage
      // before headers.
      if (outRowCount >= settings.pageSize){
        PrintUtils.printPreHeader(settings);
        outRowCount = settings.newPage;
        // Column headers are not printed if page size is 1 or less than size of header
        if (settings.pageSize > headerRows + settings.newPage){
          outRowCount = outRowCount + PrintUtils.printColumnHeaders(cv, settings);
        }
      }

      // printRow returns the running line count for the page.
      outRowCount = PrintUtils.printRow(columns, settings, "", settings.colSep,
           settings.lineSize, outRowCount);


           Util.println("", settings);
          } while (rs.next());

        Iterator cursorNames = cursors.keySet().iterator();

        while (cursorNames.hasNext()) {
            Util.println("", settings);
            String key = (String)cursorNames.next();
            Util.println(key, settings);
            printResultSet(cursors.get(key), isSelect, settings, tokenSQL);
        }
        Util.println("", settings);

        // The row count message appears only for SELECTs with FEEDBACK on and at least
        // feedbackRows rows, and says "row" for exactly one.
        if (settings.feedback.equals("ON") && dbRows >= settings.feedbackRows){
          if (isSelect){
            if (dbRows == 1){
              Util.println("1 row retrieved." +
                      System.getProperty("line.separator"), settings);
            } else {
              Util.println("" + dbRows + " rows retrieved." +
                      System.getProperty("line.separator"), settings);
            }
          }
        }

         settings.pageSize = origPageSize;

    } else {
      // An empty result prints "no rows selected" only for SELECTs with FEEDBACK on.
      if (settings.feedback.equals("ON") && isSelect){
        Util.println("\nno rows selected\n", settings);
      }
    }
  } //printResultSet
  
  /**
   * Checks if <enter> key has been pressed (for JDBC queries)
   * @throws java.io.IOException
   */
  
  public void waitForReturnPressed() throws IOException {
    // Polls every 400 ms until Enter is seen or the monitor leaves RUNNING; each Enter counts once
    // because isReturnPressed clears the flag. Without a monitor it reads one byte from System.in.
    if(monitorThread != null){
      while(monitorThread.getStatus() == MonitorStatus.RUNNING &&
            !monitorThread.isReturnPressed()){
        try {
          Thread.sleep(400);
        } catch (InterruptedException e) {
          }
      }
    } else {
      System.in.read();
    }
  }
  
  /**
   * Called before every read in inputLooper. The monitor leaves its loop only after a read returns
   * while its status is no longer RUNNING, so this may wait for one more keystroke; the console
   * output is flushed before and after the join.
   */
  private void waitForInputStreamMonitor(Settings settings){
    try {
      if(monitorThread != null){
        // Only join a monitor thread that is still running
        if (monitorThread.isAlive()){
          flushCharactersAlreadyRead();
          monitorThread.join();
          flushCharactersAlreadyRead();
        }
      }
    } catch (InterruptedException ie){
      Util.println("ERROR: "  + ie.getMessage(), settings);
    }
    // Cleared even when the monitor had already ended, so the next statement starts with a fresh
    // one.
    monitorThread = null;
  }
  
  private void flushCharactersAlreadyRead(){
    if (PolarPlus.in != null){
      try{
        PolarPlus.in.flush();
      } catch (IOException e){}
    }
  }
  
  /**
   * Called by the monitor thread on Ctrl-C: asks the session's handler to cancel the running
   * statement, then interrupts the worker. If cancelling fails the error is printed and the
   * session is rolled back implicitly.
   */
  protected void cancelJDBCTask() {
    if (jdbcWorkerThread != null){
      try {
        PolarPlus.sessionSettings.getDBHandler().cancelStatement();
                // The field is read again because the main thread clears it when the worker ends.
                if (jdbcWorkerThread != null){
                    jdbcWorkerThread.interrupt();
                } 
      }
      catch (SQLException sqle) {
        Util.println("ERROR: " + sqle.getMessage(), PolarPlus.sessionSettings);
        PolarPlus.sessionSettings.getDBHandler().implicitRollback();
      }
    }
  }

  /**
   * Class to handle keyboard press events
   */
  
  class InputStreamMonitor extends Thread {
    /**
     * The console reader shared with the main input loop.
     */
    private ConsoleReader in = null;
    private Settings settings = null;
    /**
     * volatile because the monitor thread writes it and waitForReturnPressed reads and clears it
     * from another thread.
     */
    private volatile boolean returnPressed = false;
    /**
     * volatile because the worker sets STOPPED, the monitor sets CANCELED, and other threads read
     * it.
     */
    private volatile MonitorStatus status = MonitorStatus.RUNNING;
    private boolean isInteractive = true;
    
    public InputStreamMonitor(ConsoleReader in, Settings settings, boolean isInteractive){
      this.in = in;
      this.settings = settings;
      this.isInteractive = isInteractive;
      setStatus(MonitorStatus.RUNNING);
    }
    
    /**
     * Reads keystrokes one at a time while RUNNING. Ctrl-C (code 3) cancels; Enter (10 or 13) is
     * noted; other printable characters are inserted into the console's line buffer with putString
     * so they are not lost; remaining control characters are dropped. Read errors are printed and
     * the loop goes on.
     */
    public void run() {
      int ch = 0;
      while (isRunning()) {
        try {
          ch = in.readCharacter();

          if(ch == 3){
            // Ctrl-C
            status = MonitorStatus.CANCELED;
            cancelJDBCTask();
          } else if(ch == 10 || ch == 13){
            // When the statement has ended or been cancelled, this Enter never reaches the main
            // reader, so a new line and prompt are printed in its place.
            if(isStopped() || isCanceled()){
              in.println();
              in.flush();
              Util.printPrompt(settings, isInteractive);
            } else {
              in.flush();
            }
            returnPressed = true;
          } else if (!Character.isISOControl((char)ch)) {
              try {
                  in.putString(new Character((char) ch).toString());
              } catch (IOException ie) {
              }
          }
        } catch (Exception e) {
          Util.println("MonitorThread: " + e.getMessage(), settings);
        }
      }
    }
    
    public void setStatus(MonitorStatus status) {
      this.status = status;
    }
    
    public MonitorStatus getStatus() {
      return status;
    }
    
    public boolean isRunning() {
      return (status == MonitorStatus.RUNNING);
    }
    
    public boolean isStopped() {
      return (status == MonitorStatus.STOPPED);
    }
    
    public boolean isCanceled() {
      return (status == MonitorStatus.CANCELED);
    }
    
    /**
     * Test-and-clear, so one Enter satisfies only one wait.
     */
    public boolean isReturnPressed() {
      if(returnPressed){
        returnPressed = false;
        return true;
      }
      return false;
    }
    
    public String toString(){
      return "MonitorThread with TID: " + this.getId();
    }
  } // InputStreamMonitor
  
  /**
   * Runs one statement for execJDBCInThread and reports its errors the same way the direct path in
   * inputLooper does. It is a daemon, so it does not keep the JVM alive if the session exits while
   * a statement is still running.
   */
  class JDBCWorkerThread extends Thread {
    private Settings settings;
    private int lineFile;
    private int lineStmt;
    private StringBuffer sql;
    private Thread mainThread;
    private InputStreamMonitor streamMonitor;
    
    public JDBCWorkerThread(StringBuffer sql, Settings settings,
        int lineFile, int lineStmt, Thread mainThread, InputStreamMonitor streamMonitor){
      this.sql = sql;
      this.settings = settings;
      this.lineFile = lineFile;
      this.lineStmt = lineStmt;
      this.mainThread = mainThread;
      this.streamMonitor = streamMonitor;
      this.setDaemon(true);
    }
    
    public void run(){
      try {
        execJDBC(sql, settings, lineFile, lineStmt);
      } catch (SQLException se) {
        // After Ctrl-C the cancellation error is not reported and handleSQLError is not invoked.
        if(streamMonitor != null && streamMonitor.isCanceled()){
          return;
        }
        String msg = se.getMessage();
        if (msg.startsWith("ERROR: ")){
          msg = msg.substring(7, msg.length());
        }
        Util.println("ERROR near line " + 
          (lineFile) + ":", settings);
        Util.println(msg, settings);                    
        handleSQLError(se, settings);
        return;
      } catch (InternalException iex){
        Util.println("PolarDB-" + 
            Util.padLeft("" + iex.getErrorCode(), '0', 4) +
            ": " + iex.getMessage(),
            settings);
        settings.getDBHandler().implicitRollback();
        return;
      } finally {
        // Runs on success and failure alike, moving the monitor out of RUNNING so its loop ends
        // after its next read.
        streamMonitor.setStatus(MonitorStatus.STOPPED);
      }
    }  
    
    public String toString(){
      return "JDBCThread with TID: " + this.getId();
    }
  } // JDBCWorkerThread
} // ProcessInput
