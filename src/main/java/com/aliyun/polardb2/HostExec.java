package com.aliyun.polardb2;

import jline.NoInterruptUnixTerminal;
import jline.Terminal;

/**
 * Runs host commands on the user's terminal.
 */
public class HostExec
{
  private HostExec() {
  }

  /**
   * Runs command through the system's shell and waits for it; an empty command opens the user's
   * own shell until it exits.
   */
  public static void hostExec(String command, Settings s)
  {
    boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
    ProcessBuilder pb;
    if (command.trim().length() == 0)
    {
      String shell = System.getenv(isWindows ? "COMSPEC" : "SHELL");
      pb = new ProcessBuilder(shell != null ? shell : (isWindows ? "cmd" : "/bin/sh"));
    }
    else if (isWindows)
      pb = new ProcessBuilder("cmd", "/c", command);
    else
      pb = new ProcessBuilder("/bin/sh", "-c", command);
    // the command gets the terminal as it was before POLAR*Plus took it over
    Terminal terminal = PolarPlus.in == null ? null : PolarPlus.in.getTerminal();
    try
    {
      System.out.flush();
      if (terminal != null)
        terminal.restore();
      pb.inheritIO().start().waitFor();
      if (terminal != null)
        terminal.init();
      // init may read the interrupt key from settings cached before restore, and so leave it on
      if (terminal instanceof NoInterruptUnixTerminal)
        ((NoInterruptUnixTerminal) terminal).disableInterruptCharacter();
    }
    catch (Exception e)
    {
      Util.println("ERROR: Unable to run \"" + command + "\": " + e.getMessage(), s);
    }
  }
}
