package com.aliyun.polardb2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jline.console.ConsoleReader;

/**
 * Utility methods
 *
 */
public class Util
{
  public static BufferedWriter Output;
  public static FileWriter file; //SPOOL file

  private Util() {
  }

  public static String getInputLine(String prompt, Settings s)
  {
    String rLine = " ";
    try
    {
      ConsoleReader in = new ConsoleReader();
      in.setExpandEvents(false);
      print(prompt, s);
      rLine = escapeChars(in.readLine(), "\\");
      spoolInput(rLine, s);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return rLine;
  }

  public static String getMaskedInputLine(String inPrompt, Settings s) {
    String password = "";
    print(inPrompt, s);
    try {
      ConsoleReader reader = new ConsoleReader();
      reader.setExpandEvents(false);
      password = reader.readLine(new Character('\u0000'));
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (password == null) {
      password = "";
    }
    return password;
  }

  public static int println(String line, Settings s)
  {
    return println(line, s, true);
  }

  public static int println(String line, Settings s, boolean needSpooling)
  {

    if (s.termOut.equals("ON") || Settings.isInteractive)
    {
      System.out.println(line);
      if (s.flush.equals("ON"))
        System.out.flush();
    }

    StringBuilder sb = new StringBuilder(line);
    int lineKount = 1;
    for (int i = 0; i < sb.length(); i++)
      if (sb.charAt(i) == '\n')
        lineKount++;

    if (needSpooling)
      printlnSpool(line, s);

    return lineKount;
  }

  public static void printlnSpool(String line, Settings s)
  {
    if (s.spool.equals("ON"))
      try
      {
        if (s.trims.equals("ON"))
          line = line.replaceAll("\\s+$", "");
        file.write(line + System.getProperty("line.separator"));
        if (s.flush.equals("ON"))
          file.flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  public static void printPrompt(Settings s, boolean isInteractive)
  {
    if (isInteractive) {
      if (s.echo.equalsIgnoreCase("ON"))
        Util.print(s.sqlPrompt, s, true);
      else
        Util.print(s.sqlPrompt, s, false);
    }
  }

  public static int print(String field, Settings s)
  {
    return print(field, s, true);
  }

  public static int print(String field, Settings s, boolean needSpooling)
  {
    if (s.termOut.equals("ON") || Settings.isInteractive)
    {
      System.out.print(field);

      if (s.flush.equals("ON"))
        System.out.flush();
    }

    if (needSpooling)
      printSpool(field, s);

    return 0;
  }

  public static void printSpool(String field, Settings s)
  {
    if (s.spool.equals("ON"))
      try
      {
        file.write(field);
        if (s.flush.equals("ON"))
          file.flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  public static void spoolOff()
  {
    try
    {
      file.close();
    }
    catch (Exception e)
    {
    }
  }

  public static boolean spoolOn(String spoolFile)
  {
    try
    {
      if (!new File(spoolFile).getName().contains(".")) //if no file extension
      {
        spoolFile = spoolFile + ".lst";
      }
      file = new FileWriter(spoolFile);
      Output = new BufferedWriter(file);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  public static String trimQuotes(String inString)
  {
    String trimString = inString.trim();

    if (trimString.startsWith("\"") && trimString.endsWith("\"") || trimString.startsWith("'") && trimString.endsWith("'"))
      return trimString.substring(1, trimString.length() - 1);
    else
      return trimString;
  }

  public static String padRight(String inString, char padChar, int endLength)
  {
    int startLength = inString.length();

    if (startLength >= endLength)
      return inString;
    else
    {
      StringBuffer sb = new StringBuffer(inString);
      for (int i = 1; i <= endLength - startLength; i++)
        sb.append(padChar);
      return sb.toString();
    }
  }

  public static String padLeft(String inString, char padChar, int endLength)
  {
    int startLength = inString.length();

    if (startLength >= endLength)
      return inString;
    else
    {
      StringBuffer sb = new StringBuffer();
      for (int i = 1; i <= endLength - startLength; i++)
        sb.append(padChar);
      return sb.toString() + inString;
    }
  }

  public static String rTrim(String inString, Settings s)
  {
    if (inString == null || inString.length() == 0)
      return "";
    else
    {
      StringBuffer in = new StringBuffer(inString);
      int kount = 0;

      for (int i = in.length() - 1; i >= 0; i--)
      {
        char previousChar = 0;
        if (i > 0)
          previousChar = in.charAt(i - 1);
        if (in.charAt(i) == ' ' || in.charAt(i) == '\n' || (in.charAt(i) == '/' && previousChar != '*' || in.charAt(i) == s.sqlTerminator.charAt(0)))
          kount++;
        else
          break;
      }

      if (kount == 0)
        return inString;
      else
        return (inString.substring(0, in.length() - kount));
    }
  }

  public static String lTrim(String inString)
  {
    if (inString == null || inString.trim().length() == 0)
      return "";
    else if (!inString.startsWith(" "))
      return inString;
    else
    {
      StringBuffer sb = new StringBuffer(inString);
      for (int i = 0; i < sb.length(); )
        if (sb.charAt(i) == ' ')
          sb.deleteCharAt(i);
        else
          break;
      return sb.toString();
    }
  }

  public static String tokenTrim(String inString)
  {
    if (inString == null || inString.trim().length() == 0)
      return "";
    else
    {
      StringBuffer sb = new StringBuffer(inString);
      boolean tokenStarted = false;
      boolean tokenEnded = false;
      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) {
        if (sb.charAt(i) == ' ') {
          sb.deleteCharAt(i);
          sbLength--;
          i--;
          if (tokenStarted)
            tokenEnded = true;
        } else {
          tokenStarted = true;
          if (tokenEnded)
            break;
          else {
            sb.deleteCharAt(i);
            sbLength--;
            i--;
          }
        }
      }
      return sb.toString();
    }
  }

  public static String[] tokenSplitter(String inString, Settings s)
  {
    inString = rTrim(inString, s);
    ArrayList<String> al = new ArrayList<String>();
    String currentToken = "";
    boolean inSingleQuotes = false;
    boolean inDoubleQuoted = false;

    for (int i = 0; i < inString.length(); i++)
    {
      char c = inString.charAt(i);

      if (c == '\'')
        inSingleQuotes = !inSingleQuotes;
      else if (c == '"')
        inDoubleQuoted = !inDoubleQuoted;
      else
      {
        if (isTokenSeparator(c, s) && !inSingleQuotes && !inDoubleQuoted)
        {
          if (currentToken.length() > 0)
          {
            al.add(currentToken);
            currentToken = "";
          }
          if (!Character.isWhitespace(c) && c != s.sqlTerminator.charAt(0))
            al.add("" + c);
        }
        else
          currentToken += c;
      }
    }
    if (currentToken.length() > 0)
      al.add(currentToken);

    return al.toArray(new String[0]);
  }

  private static boolean isTokenSeparator(char c, Settings s)
  {
    return Character.isWhitespace(c) || c == '=' || c == '(' || c == ')' || c == ';' || c == '?' || c == '@' || c == s.sqlTerminator.charAt(0);
  }

  public static String escapeChars(String string, String characters)
  {
    String result = string;
    if (string != null && characters != null)
    {
      StringCharacterIterator sci = new StringCharacterIterator(characters);
      char c = sci.first();

      boolean backslashEscaped = false;
      while (c != CharacterIterator.DONE)
      {
        if (c == '\\' && !backslashEscaped)
        {
          result = escape(result, c, '\\');
          backslashEscaped = true;
        }
        else
        {
          result = escape(result, c, '\\');
        }
        c = sci.next();
      }
    }
    return result;
  }

  public static void spoolInput(String input, Settings s)
  {
    if (s.spool.equals("ON"))
    {
      try
      {
        file.write(input + System.getProperty("line.separator"));
        if (s.flush.equals("ON"))
          file.flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private static String escape(String string, char character, char escape)
  {
    if (string == null)
      return null;

    StringBuffer sb = new StringBuffer();
    StringCharacterIterator sci = new StringCharacterIterator(string);
    for (char c = sci.first(); c != CharacterIterator.DONE; c = sci.next())
    {
      if (c == character)
        sb.append(escape);
      sb.append(c);
    }
    return sb.toString();
  }

  public static boolean haveMinimumVersion(String srcVersion, String targetVersion)
  {
    String[] srcNums = srcVersion.split("[.]");
    String[] targetNums = targetVersion.split("[.]");
    for (int i = 0; i < srcNums.length && i < targetNums.length; i++)
    {
      int srcNum = Integer.parseInt(srcNums[i]);
      int targetNum = Integer.parseInt(targetNums[i]);
      if (srcNum < targetNum)
        return false;
      else if (srcNum > targetNum)
        return true;
    }
    return true;
  }

  public static String expandEnvVars(String text)
  {
    Map<String,String> envMap = System.getenv();
    String pattern = "\\$(\\{([^\\$^\\/^\\s]+)\\}|([^\\$^\\/^\\s]+))"; // on Unix like systems like Linux, Solaris...
    boolean isWindows = false;
    // if it is windows
    if ((System.getProperty("os.name").toLowerCase()).contains("windows"))
    {
      pattern = "\\%([^\\%^\\s]+)\\%";
      isWindows = true;
    }
    Pattern expr = Pattern.compile(pattern);
    Matcher matcher = expr.matcher(text);
    while (matcher.find())
    {
      String envVar;
      // windows
      if (isWindows)
      {
        envVar = matcher.group(1);
      } else { // Unix
        envVar = matcher.group(2);
        if (envVar == null)
        {
          envVar = matcher.group(3);
        }
      }
      String envVarValue = envMap.get(isWindows ? envVar.toUpperCase() : envVar);
      if (envVarValue == null)
      {
        System.err.println("The environment variable " + envVar + " is not defined.");
        return null;
      }
      // protect backslash (\) and dollar ($) characters so that they are treated as literal characters
      envVarValue = Matcher.quoteReplacement(envVarValue);
      Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
      text = subexpr.matcher(text).replaceFirst(envVarValue);
    }
    return text;
  }

  public static String authenticateViaPGPass(String host, String db, String user, String port)
  {
    String password = null;
    try
    {
      File pgPassFile;
      // for windows
      if ((System.getProperty("os.name").toLowerCase()).contains("windows"))
      {
        pgPassFile = new File(Settings.PGPASS_CONFIG_FILE_PATH_WIN);
        if (!pgPassFile.exists()) //pgpass file does not exist
        {
          return null;
        }
      } else {
        // not windows
        File pgPassDir = new File(System.getProperty("user.home"));
        pgPassFile = new File(pgPassDir, Settings.PGPASS_CONFIG_FILE_NAME);
        if (!pgPassFile.exists()) //pgpass file does not exist
        {
          String pgPassFilePath = System.getenv("PGPASSFILE");
          if (pgPassFilePath != null) {
            pgPassDir = new File(pgPassFilePath);
            pgPassFile = new File(pgPassFilePath, Settings.PGPASS_CONFIG_FILE_NAME);
          }
          if (!pgPassFile.exists())
          {
            return null;
          }
        }
        Path path = Paths.get(pgPassDir + File.separator + Settings.PGPASS_CONFIG_FILE_NAME);
        // Read file attributes.
        PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        PosixFileAttributes attribs = posixView.readAttributes();
        Set<PosixFilePermission> permissions = attribs.permissions();
        // Ignore the file if it grants anything beyond owner read/write.
        boolean ignorePassFile = false;
        if (permissions.size() > 2) {
          ignorePassFile = true;
        }
        else {
          for (PosixFilePermission filePermission : permissions) {
            if (filePermission == PosixFilePermission.OWNER_READ ||
                    filePermission == PosixFilePermission.OWNER_WRITE) {
              continue; // read/write permission for owner is allowed
            }
            ignorePassFile = true;
            break;
          }
        }
        if (ignorePassFile) {
          return null;
        }
      }

      boolean ipv6Address = host.contains(":"); //IPV6
      if (ipv6Address)
        host = host.replace("[","").replace("]",""); // for IPv6 address
      String[] userDbCredentials = {host, port, db, user};
      BufferedReader reader = new BufferedReader(new FileReader(pgPassFile));
      String line;
      while (null != (line = reader.readLine()))
      {
        boolean lineMatch;
        String[] pgpassDbCredentials = line.split(":");
        int credentialLength = pgpassDbCredentials.length;

        if (ipv6Address) //IPV6
        {
          lineMatch = credentialLength >= 7;
          if (lineMatch)
          {
            String IPV6host = "";
            for (int i = 0; i < (credentialLength - 4); i++)
              IPV6host += pgpassDbCredentials[i] + ":";
            IPV6host = IPV6host.substring(0, IPV6host.length() - 1);
            pgpassDbCredentials = new String[]{IPV6host, pgpassDbCredentials[credentialLength - 4],
                    pgpassDbCredentials[credentialLength - 3], pgpassDbCredentials[credentialLength - 2],
                    pgpassDbCredentials[credentialLength - 1]};
          }
        } else
          lineMatch = credentialLength == 5;

        if (lineMatch)
        {
          for (int i = 0; i < pgpassDbCredentials.length - 1; i++)
          {
            if (!pgpassDbCredentials[i].equals("*")) //* means ignore
            {
              if (!pgpassDbCredentials[i].equals(userDbCredentials[i]))
              {
                lineMatch = false;
                break;
              }
            }
          }
        }

        if (lineMatch)
        {
          password = pgpassDbCredentials[4];
          break;
        }
      }
      reader.close();
    }
    catch (Exception ex) {
      String error = ex.getMessage();
      if (error != null && error.toLowerCase().contains("permission denied")) {
        System.err.println("The pgpass file cannot be opened, Reason: " + error);
      }
    }
    return password;
  }

}
