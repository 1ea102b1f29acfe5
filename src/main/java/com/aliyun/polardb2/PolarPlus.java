package com.aliyun.polardb2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

import com.aliyun.polardb2.unicode.UnicodeOutputStream;

import jline.NoInterruptUnixTerminal;
import jline.console.ConsoleReader;
import jline.console.history.FileHistory;

/**
 * POLAR*Plus, the command-line SQL client:
 * java -jar polarplus.jar [-s[ilent]] [login | /NOLOG] [@file [args]]
 */
public class PolarPlus
{
  /** The settings of the session that standard input drives. */
  public static Settings sessionSettings = null;
  /** Standard input, with line editing and history when it is a terminal. */
  public static ConsoleReader in = null;
  /** True when standard input is a terminal. */
  public static boolean isTerminal = false;
  private static ProcessInput processInput = null;

  public static ProcessInput getProcessInput()
  {
    return processInput;
  }

  public static void main(String[] args) throws IOException
  {
    isTerminal = System.console() != null;
    boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
    if (isWindows && isTerminal)
      System.setOut(new PrintStream(new UnicodeOutputStream(), true));
    else if (!isWindows)
      // In a terminal Ctrl-C reaches the program as a key, which cancels the running statement.
      System.setProperty("jline.terminal", isTerminal ? NoInterruptUnixTerminal.class.getName() : "none");

    // Standard input is read unbuffered, so that the line readers and PAUSE take only their own part.
    System.setIn(new FileInputStream(FileDescriptor.in));
    sessionSettings = new Settings();
    int arg = 0;
    if (arg < args.length && args[arg].length() > 1 && "-silent".startsWith(args[arg].toLowerCase()))
    {
      sessionSettings.silent = true;
      arg++;
    }
    String login = null;
    if (arg < args.length && !args[arg].startsWith("@"))
      login = args[arg++];
    String script = arg < args.length ? args[arg] : null;
    // Each script argument is quoted, so START reads it whole as the shell handed it on.
    for (int i = arg + 1; i < args.length; i++)
      script += " \"" + args[i] + "\"";

    in = new ConsoleReader();
    in.setExpandEvents(false);
    if (isTerminal)
    {
      FileHistory history = new FileHistory(new File(System.getProperty("user.home"), Settings.HISTORY_FILENAME));
      in.setHistory(history);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try
        {
          history.flush();
        }
        catch (IOException e)
        {
        }
      }));
    }

    processInput = new ProcessInput();
    sessionSettings.connectDB(login);
    if (script != null)
      processInput.startCommand(script, sessionSettings);

    BufferedReader lines = new BufferedReader(Reader.nullReader())
    {
      @Override
      public String readLine() throws IOException
      {
        return in.readLine();
      }
    };
    processInput.inputLooper(lines, sessionSettings, isTerminal);
    sessionSettings.disconnectDB();
    System.exit(sessionSettings.SUCCESS);
  }
}
