/*
 * Splits a login string into user, password, host, port, database and URL options, taking host,
 * port and database from the constructor's defaults when the login leaves them out. processInput
 * must run before the getters, and each call overwrites every parsed field. getPassword looks for
 * a password in three places in turn, and uses the settings only for the masked prompt.
 */
package com.aliyun.polardb2;

/**
 * Parses a login, user[/password][@host[:port][/dbname][?url_options]], and finds its password.
 */
public class DBCredentials
{
  private final String defaultHost;
  private final String defaultPort;
  private final String defaultDb;
  private final Settings settings;

  private String user;
  private String password;
  private String host;
  private String port;
  private String db;
  private String urlOptions;

  public DBCredentials(String defaultHost, String defaultPort, String defaultDb, Settings settings)
  {
    this.defaultHost = defaultHost;
    this.defaultPort = defaultPort;
    this.defaultDb = defaultDb;
    this.settings = settings;
  }

  public void processInput(String login) throws Exception
  {
    String invalidLogin = "ERROR: Invalid login, try: user[/password][@host[:port][/dbname][?url_options]]";
    // A null login is read as empty, which then fails the user check below.
    String userPart = login == null ? "" : login.trim();
    String hostPart = "";
    // The first @ ends the user part, so a later @ goes into the host part.
    int at = userPart.indexOf('@');
    if (at >= 0)
    {
      hostPart = userPart.substring(at + 1);
      userPart = userPart.substring(0, at);
    }
    // Only the first slash ends the user, so "u/p/w" gives password "p/w". No slash leaves the
    // password null, which getPassword reads as not given, while "u/" gives an empty password that
    // is used as it stands.
    int slash = userPart.indexOf('/');
    user = slash < 0 ? userPart : userPart.substring(0, slash);
    password = slash < 0 ? null : userPart.substring(slash + 1);
    if (user.trim().length() == 0 || user.contains(" "))
      throw new Exception(invalidLogin);

    // Reset on each call, so a login without ? gives null even after one that had options; the
    // kept text starts with the ?.
    urlOptions = null;
    int question = hostPart.indexOf('?');
    if (question >= 0)
    {
      urlOptions = hostPart.substring(question);
      hostPart = hostPart.substring(0, question);
    }
    slash = hostPart.indexOf('/');
    // A slash with nothing after it gives an empty db, which is refused below rather than replaced
    // by the default.
    db = slash < 0 ? defaultDb : hostPart.substring(slash + 1);
    hostPart = slash < 0 ? hostPart : hostPart.substring(0, slash);
    // an IPv6 address stands in brackets: [::1]:55444
    int colon = hostPart.indexOf(':', hostPart.startsWith("[") ? hostPart.indexOf(']') : 0);
    // For "[::1]:6000" the search starts at index 4, the ']', so the colon at 5 splits: host
    // "[::1]" with its brackets, port "6000". Without brackets the first colon splits.
    host = colon < 0 ? hostPart : hostPart.substring(0, colon);
    port = colon < 0 ? defaultPort : hostPart.substring(colon + 1);
    // An empty host, as in a login without @ or "u@:5444", takes the default host.
    if (host.length() == 0)
      host = defaultHost;
    if (!port.matches("\\d+") || db.length() == 0 || host.contains(" "))
      throw new Exception(invalidLogin);
  }

  public String getHost()
  {
    return host;
  }

  public String getPort()
  {
    return port;
  }

  public String getDb()
  {
    return db;
  }

  public String getUser()
  {
    return user;
  }

  /**
   * The login's password, else the one .pgpass holds for this login, else one typed at a masked
   * prompt.
   */
  public String getPassword(int tryCount)
  {
    // A password written in the login, even an empty one, comes before .pgpass and the prompt.
    if (password != null)
      return password;
    String pgPass = Util.authenticateViaPGPass(host, db, user, port);
    if (pgPass != null)
      return pgPass;
    return Util.getMaskedInputLine("Password: ", settings);
  }

  /** The ?... part of the login, or null. */
  public String getUrlOptions()
  {
    return urlOptions;
  }
}
