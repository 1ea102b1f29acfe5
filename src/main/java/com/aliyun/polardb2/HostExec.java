package com.aliyun.polardb2;

import java.io.IOException;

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
    try
    {
      System.out.flush();
      pb.inheritIO().start().waitFor();
    }
    catch (IOException e)
    {
      Util.println("ERROR: Unable to run \"" + command + "\": " + e.getMessage(), s);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
