/*
 * Holds the agent's settings as typed fields with defaults and fills them, through load(), from a
 * properties file, then prefixed system properties, then prefixed environment variables. Every
 * source is first turned into a map of property name to string, and load(Map) matches each name to
 * a declared field by reflection and converts the string to that field's type. Dotted names reach
 * the Map field and become nested entries through setMapKey. Until load() is called the getters
 * return the defaults. The list and map getters hand out the stored objects themselves, so a
 * caller's changes alter this config.
 */
package io.selnolor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
   Combines config settings from environment variables, system properties,
   and a properties file found in one of these locations (in priority order):
     1. the file named by the io.selnolor.config.file system property
     2. next to this jar file
     3. on the context class path
   Environment variables override system properties, which override the file.
 */
public class Config {
  private static final Logger logger = Logger.getLogger(Config.class.getName());

  /**
   * Name looked up next to the jar and then on the context class path when no file path is given
   * as a system property.
   */
  private static final String DEFAULT_FILENAME = "immunio.properties";
  private static final String DEFAULT_LOG_FILE = "log/immunio.log";
  private static final String DEFAULT_HELLO_URL = "https://agent.selnolor.io/";
  /**
   * Environment variable names must begin with this prefix; the rest is camel-cased, so the prefix
   * followed by HTTP_TIMEOUT sets httpTimeout.
   */
  private static final String ENV_VAR_PREFIX = "IMMUNIO_";

  /**
   * Each field name is also the property name that sets it through load(Map), so renaming a field
   * changes its config key.
   */
  private boolean agentEnabled = true;
  private boolean devMode = false;
  private boolean debugMode = false;
  private String hookHandlersDirectory = "lua-hooks/hooks";
  private String key = "-default-";
  private String secret = "-default-";
  private URL helloUrl;
  private String logFile = DEFAULT_LOG_FILE;
  private Level logLevel = Level.INFO;
  private boolean logTimings = false;
  private boolean logRequestData = false;
  private String defenceLogFile = null;
  private Level defenceLogLevel = Level.INFO;
  private int httpTimeout = 30;
  private String httpProxyHost;
  private int httpProxyPort;
  private int maxSendQueueSize = 500;
  private int maxReportInterval = 10;
  private int minReportSize = 10;
  private int maxReportSize = 50;
  private int maxReportBytes = 1500000;
  private int initialDelayMs = 100;
  private int maxDelayMs = 600000;
  private long readyTimeout = 0;
  private boolean codeProtectionPluginsEnabled = false;
  /**
   * A copy of Agent.DEFAULT_PLUGINS, so edits to this list leave that array untouched; a List
   * property replaces it with a fixed-size list from Arrays.asList.
   */
  private List<String> pluginsActive = new ArrayList(Arrays.asList(Agent.DEFAULT_PLUGINS));
  private List<String> pluginsDisabled = new ArrayList();
  private List<String> pluginsEnabled = new ArrayList();

  /**
   * The only Map field, so it is the only target of dotted property names such as vmData.a.b; its
   * entries are merged, never replaced.
   */
  private Map<String, Object> vmData = new HashMap();
  private String vmCustomFile = null;

  /**
   * URL of the file read by the last successful load(), or null if no file was found.
   */
  private URL source;
  private String trustStore = null;

  public Config() {
    try {
      helloUrl = new URL(DEFAULT_HELLO_URL);
    } catch (MalformedURLException e) {
      // The literal is fixed, but the URL constructor declares a checked exception, so it is
      // rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  public boolean isAgentEnabled() {
    return agentEnabled;
  }

  public void setAgentEnabled(boolean agentEnabled) {
    this.agentEnabled = agentEnabled;
  }

  public boolean isDevMode() {
    return devMode;
  }

  public void setDevMode(boolean devMode) {
    this.devMode = devMode;
  }

  public boolean isDebugMode() {
    return debugMode;
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }
  
  public String getHookHandlersDirectory() {
	return hookHandlersDirectory;
  }

  public void setHookHandlersDirectory(String hookHandlersDirectory) {
	this.hookHandlersDirectory = hookHandlersDirectory;
  }

public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public URL getHelloURL() {
    return helloUrl;
  }

  public void setHelloURL(URL helloUrl) {
    this.helloUrl = helloUrl;
  }

  public String getLogFile() {
    return logFile;
  }

  public void setLogFile(String logFile) {
    this.logFile = logFile;
  }

  public Level getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  public boolean getLogTimings() {
    return this.logTimings;
  }

  public void setLogTimings(boolean logTimings) {
    this.logTimings = logTimings;
  }

  public boolean getLogRequestData() {
    return this.logRequestData;
  }

  public void setLogRequestData(boolean logRequestData) {
    this.logRequestData = logRequestData;
  }

  public String getDefenceLogFile() {
    return defenceLogFile;
  }

  public void setDefenceLogFile(String defenceLogFile) {
    this.defenceLogFile = defenceLogFile;
  }

  public Level getDefenceLogLevel() {
    return defenceLogLevel;
  }

  public void setDefenceLogLevel(Level defenceLogLevel) {
    this.defenceLogLevel = defenceLogLevel;
  }

  public int getHTTPTimeout() {
    return httpTimeout;
  }

  public void setHTTPTimeout(int httpTimeout) {
    this.httpTimeout = httpTimeout;
  }

  public String getHTTPProxyHost() {
    return httpProxyHost;
  }

  public void setHTTPProxyHost(String httpProxyHost) {
    this.httpProxyHost = httpProxyHost;
  }

  public int getHTTPProxyPort() {
    return httpProxyPort;
  }

  public void setHTTPProxyPort(int httpProxyPort) {
    this.httpProxyPort = httpProxyPort;
  }

  public int getMaxSendQueueSize() {
    return maxSendQueueSize;
  }

  public void setMaxSendQueueSize(int maxSendQueueSize) {
    this.maxSendQueueSize = maxSendQueueSize;
  }

  public int getMaxReportInterval() {
    return maxReportInterval;
  }

  public void setMaxReportInterval(int maxReportInterval) {
    this.maxReportInterval = maxReportInterval;
  }

  public int getMinReportSize() {
    return minReportSize;
  }

  public void setMinReportSize(int minReportSize) {
    this.minReportSize = minReportSize;
  }

  public int getMaxReportSize() {
    return maxReportSize;
  }

  public void setMaxReportSize(int maxReportSize) {
    this.maxReportSize = maxReportSize;
  }

  public int getMaxReportBytes() {
    return maxReportBytes;
  }

  public void setMaxReportBytes(int maxReportBytes) {
    this.maxReportBytes = maxReportBytes;
  }

  public int getInitialDelayMs() {
    return initialDelayMs;
  }

  public void setInitialDelayMs(int initialDelayMs) {
    this.initialDelayMs = initialDelayMs;
  }

  public int getMaxDelayMs() {
    return maxDelayMs;
  }

  public void setMaxDelayMs(int maxDelayMs) {
    this.maxDelayMs = maxDelayMs;
  }

  public long getReadyTimeout() {
    return this.readyTimeout;
  }

  public void setReadyTimeout(long readyTimeout) {
    this.readyTimeout = readyTimeout;
  }

  public boolean getCodeProtectionPluginsEnabled() {
    return codeProtectionPluginsEnabled;
  }

  public void setCodeProtectionPluginsEnabled(boolean codeProtectionPluginsEnabled) {
    this.codeProtectionPluginsEnabled = codeProtectionPluginsEnabled;
  }

  public List<String> getPluginsActive() {
    return pluginsActive;
  }

  public void setPluginsActive(List<String> pluginsActive) {
    this.pluginsActive = pluginsActive;
  }

  public List<String> getPluginsDisabled() {
    return pluginsDisabled;
  }

  public void setPluginsDisabled(List<String> pluginsDisabled) {
    this.pluginsDisabled = pluginsDisabled;
  }

  public List<String> getPluginsEnabled() {
    return pluginsEnabled;
  }

  public void setPluginsEnabled(List<String> pluginsEnabled) {
    this.pluginsEnabled = pluginsEnabled;
  }

  /**
   * Returns a new list, empty while code protection plugins are off. Otherwise it copies the
   * active list, removes every disabled name and appends the enabled ones: active [A, B, C],
   * disabled [B], enabled [D] gives [A, C, D]. A name both active and enabled appears twice, since
   * addAll does not check for duplicates.
   */
  public List<String> compileEnabledPlugins() {
    if(!this.getCodeProtectionPluginsEnabled()) {
      return new ArrayList<String>();
    }
    List<String> enabledPlugins = new ArrayList<String>(this.getPluginsActive());
    enabledPlugins.removeAll(this.getPluginsDisabled());
    enabledPlugins.addAll(this.getPluginsEnabled());
    return enabledPlugins;
  }
  
  public String getTrustStore() {
    return this.trustStore;
  }

  public void setTrustStore(String trustStore) {
    this.trustStore = trustStore;
  }

  /**
   * Returns the live map that dotted properties merge into; there is no setter, so it is only ever
   * filled, never replaced.
   */
  public Map<String, Object> getVMData() {
    return vmData;
  }
  
  public String getVMCustomFile() {
    return this.vmCustomFile;
  }

  public void setVMCustomFile(String vmCustomFile) {
    this.vmCustomFile = vmCustomFile;
  }
  
  /**
   * Sources are applied in this order so each later one overwrites fields set by the earlier: the
   * file, then io.selnolor.* system properties, then IMMUNIO_* environment variables. Map fields are
   * merged key by key rather than replaced. If no file is found, source ends up null.
   */
  public void load() throws IOException {
    URL url = getConfigFileURL();
    if(url != null) {
      logger.log(Level.INFO, "Loading config from " + url);
      Properties properties = new Properties();
      InputStream in = null;
      try {
        in = url.openStream();
        properties.load(in);
      } finally {
        // Closes the stream even when properties.load throws; that exception then leaves load()
        // before any source is applied.
        if(in != null) in.close();
      }
      load(properties);
    }
    load(System.getProperties(), "io.selnolor.");
    loadFromEnv(System.getenv());
    // Assigned only after all three passes succeed, so a failing pass leaves the previous source
    // in place.
    source = url;
  }

  public URL getSource() {
    return source;
  }

  /**
   * An explicit io.selnolor.config.file path is returned without checking that it exists, so opening
   * it in load() throws if it is absent. The file next to the jar is used only if it exists. The
   * class path lookup returns null when the resource is missing, and load() treats that as having
   * no file.
   */
  private URL getConfigFileURL() throws IOException {
    try {
      String path = System.getProperty("io.selnolor.config.file");
      if(path != null) {
        // File.toURI gives an absolute file URL, so a relative path resolves against the working
        // directory.
        return new File(path).toURI().toURL();
      } else {
        // Reached only when no path property is set; a missing file next to the jar falls through
        // to the class path lookup.
        String jarPath = getJarPath();
        if(jarPath != null) {
          File file = new File(jarPath, DEFAULT_FILENAME);
          if(file.exists()) {
            return file.toURI().toURL();
          }
        }
      }
    } catch(MalformedURLException e) {
      // Wrapped so callers handle a single checked exception type.
      throw new IOException(e);
    }
    return Thread.currentThread().getContextClassLoader().getResource(DEFAULT_FILENAME);
  }

    /**
     * Returns the directory holding the jar, or null if Loader.getJarFile throws IOException or
     * the name has no parent; null makes getConfigFileURL skip the jar location.
     */
    private String getJarPath() {
        try {
            return new File(Loader.getJarFile().getName()).getParent();
        } catch (IOException e) {
            return null;
        }
    }

  /**
     A property name can contain a dot: the part before the first dot names a field of type Map,
     and the rest is the key within that map. Further dots in the key create nested maps.

     @param properties map of property names to values
   */
  public void load(Properties properties) throws IOException {
    load(properties, null);
  }

  /**
   * With a null prefix every string property is taken unchanged. Otherwise only names starting
   * with the prefix are kept, with the prefix stripped: io.selnolor.logLevel becomes logLevel.
   */
  public void load(Properties properties, String prefix) throws IOException {
    Map<String, String> map = new HashMap();
    // stringPropertyNames yields only entries whose key and value are both strings, so any other
    // entries are ignored.
    for(String name : properties.stringPropertyNames()) {
      if(prefix == null) {
        map.put(name, properties.getProperty(name));
      } else if(name.startsWith(prefix)) {
        map.put(removePrefix(name, prefix), properties.getProperty(name));
      }
    }
    load(map);
  }

  /**
   * Keeps only variables starting with ENV_VAR_PREFIX, strips it and camel-cases the rest before
   * applying them; every other variable is ignored.
   */
  public void loadFromEnv(Map<String, String> env) throws IOException {
    Map<String, String> map = new HashMap();
    for(Map.Entry<String, String> entry : env.entrySet()) {
      if(entry.getKey().startsWith(ENV_VAR_PREFIX)) {
        map.put(toCamelCase(removePrefix(entry.getKey(), ENV_VAR_PREFIX)), entry.getValue());
      }
    }
    load(map);
  }

  /**
   * Applies entries in the map's iteration order. Unknown names are logged and skipped, while a
   * bad URL, a Map name without a dot or an unsupported field type stops the loop with
   * IOException, leaving earlier entries applied.
   */
  public void load(Map<String, String> properties) throws IOException {
    for(Map.Entry<String, String> entry : properties.entrySet()) {
      String propName = entry.getKey();
      String value = entry.getValue();
      String fieldName = propName;
      String key = null;
      // The io.selnolor.config.file system property arrives here as config.file once its prefix is
      // stripped. It names the file, not a field.
      if(fieldName.equals("config.file")) continue;
      // Only the first dot splits: vmData.a.b gives field vmData and key a.b. For a field that is
      // not a Map the key is dropped, so logFile.x sets logFile.
      int dotIndex = fieldName.indexOf(".");
      if(dotIndex >= 0) {
        key = fieldName.substring(dotIndex + 1);
        fieldName = fieldName.substring(0, dotIndex);
      }
      Field field = null;
      try {
        // getDeclaredField finds private fields of Config itself but not inherited ones; since the
        // set calls below run inside Config, no setAccessible is needed.
        field = this.getClass().getDeclaredField(fieldName);
      } catch(NoSuchFieldException e) {}
      // Static fields such as the logger and the constants are treated as unknown rather than set.
      if(field == null || Modifier.isStatic(field.getModifiers())) {
        logger.log(Level.WARNING, "Ignoring unknown config: " + propName);
        continue;
      }
      Class<?> type = field.getType();
      try {
        if(type.equals(String.class)) {
          field.set(this, value);
        } else if(type.equals(boolean.class)) {
          // parseBoolean gives true only for true in any letter case; any other text, including
          // yes or 1, gives false.
          field.setBoolean(this, Boolean.parseBoolean(value));
        } else if(type.equals(int.class)) {
          // A non-numeric or out-of-range value throws NumberFormatException, which is unchecked
          // and passes out of load without being wrapped in IOException.
          field.setInt(this, Integer.parseInt(value));
        } else if(type.equals(long.class)) {
          field.setLong(this, Long.parseLong(value));
        } else if(type.equals(URL.class)) {
          try {
            field.set(this, new URL(value));
          } catch(MalformedURLException e) {
            throw new IOException("Bad URL format for " + propName, e);
          }
        } else if(type.equals(Level.class)) {
          field.set(this, Util.parseLogLevel(value));
        } else if(type.equals(List.class)) {
          // Splits on commas plus any following whitespace, so a, b,c gives [a, b, c]; the whole
          // list is replaced, not appended to.
          field.set(this, Arrays.asList(value.split(",\\s*")));
        } else if(type.equals(Map.class)) {
          if(key == null) throw new IOException("Bad key format for " + propName);
          Map<Object, Object> map = (Map<Object, Object>) field.get(this);
          // Merges into the existing map, so entries from the file survive unless a later source
          // sets the same key.
          setMapKey(map, key, value);
        } else {
          throw new IOException("Unsupported property type: " + type.getSimpleName());
        }
      } catch(IllegalAccessException e) {
        throw new IOException("Error setting property: " + propName, e);
      }
    }
  }

  /**
   * Walks or creates one nested map per dot in key and stores the value at the last segment,
   * turning true and false into Booleans and an optionally signed digit string into an Integer;
   * anything else stays a String. Key a.b with value 42 sets map[a][b] = 42, and 007 becomes 7. A
   * digit string beyond the int range throws NumberFormatException.
   */
  private void setMapKey(Map<Object, Object> map, String key, String value) {
    int dotIndex = key.indexOf(".");
    if(dotIndex < 0) {
      Object parsedValue = value;
      if(value.equals("true")) {
        parsedValue = true;
      } else if(value.equals("false")) {
        parsedValue = false;
      } else if(value.matches("-?\\d+")) {
        parsedValue = Integer.parseInt(value);
      }
      map.put(key, parsedValue);
    } else {
      String parentKey = key.substring(0, dotIndex);
      String childKey = key.substring(dotIndex + 1);
      // An existing child map is reused, so sibling keys such as a.b and a.c end up in the same
      // map.
      Map<Object, Object> childMap = (Map<Object, Object>) map.get(parentKey);
      if(childMap == null) {
        childMap = new HashMap();
        map.put(parentKey, childMap);
      }
      setMapKey(childMap, childKey, value);
    }
  }

  /**
   * Returns text unchanged when it does not start with prefix.
   */
  private String removePrefix(String text, String prefix) {
    // Pattern.quote makes the dots in io.selnolor. literal, and ^ anchors the match at the start.
    return text.replaceFirst("^" + Pattern.quote(prefix), "");
  }

  /**
   * Keeps a name that already starts lower case, such as logLevel. Otherwise each underscore
   * followed by a capital letter is dropped and that letter kept upper case, while every other
   * character is lowered: LOG_LEVEL gives log, then L, then evel, which is logLevel.
   */
  private String toCamelCase(String text) {
    if(Character.isLowerCase(text.codePointAt(0))) return text;
    // An underscore before a digit or lower-case letter does not match, so it stays in the name.
    Matcher m = Pattern.compile("_([A-Z])").matcher(text);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    while(m.find()) {
      sb.append(text.substring(last, m.start()).toLowerCase());
      sb.append(m.group(1).toUpperCase());
      last = m.end();
    }
    sb.append(text.substring(last).toLowerCase());
    return sb.toString();
  }

  /**
   * Lists most settings one per line; defenceLogFile, defenceLogLevel, the proxy host and port and
   * vmData are not printed.
   */
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append(String.format("<Config (loaded from %s)\n", source));
    out.append(String.format("\tagentEnabled = %s\n", agentEnabled));
    out.append(String.format("\tdevMode = %s\n", devMode));
    out.append(String.format("\tdebugMode = %s\n", debugMode));
    out.append(String.format("\thookHandlersDirectory = %s\n", hookHandlersDirectory));
    out.append(String.format("\tvmCustomFile = %s\n", vmCustomFile));
    out.append(String.format("\tkey = %s\n", key));
    out.append(String.format("\tsecret = %s\n", secret));
    out.append(String.format("\thelloUrl = %s\n", helloUrl));
    out.append(String.format("\tlogFile = %s\n", logFile));
    out.append(String.format("\tlogLevel = %s\n", logLevel));
    out.append(String.format("\tlogTimings = %s\n", logTimings));
    out.append(String.format("\tlogRequestData = %s\n", logRequestData));
    out.append(String.format("\thttpTimeout = %s\n", httpTimeout));
    out.append(String.format("\tmaxSendQueueSize = %s\n", maxSendQueueSize));
    out.append(String.format("\tmaxReportInterval = %s\n", maxReportInterval));
    out.append(String.format("\tminReportSize = %s\n", minReportSize));
    out.append(String.format("\tmaxReportSize = %s\n", maxReportSize));
    out.append(String.format("\tmaxReportBytes = %s\n", maxReportBytes));
    out.append(String.format("\tinitialDelayMs = %s\n", initialDelayMs));
    out.append(String.format("\tmaxDelayMs = %s\n", maxDelayMs));
    out.append(String.format("\treadyTimeout = %s\n", readyTimeout));
    out.append(String.format("\tcodeProtectionPluginsEnabled = %s\n", codeProtectionPluginsEnabled));
    out.append(String.format("\tpluginsActive = %s\n", pluginsActive));
    out.append(String.format("\tpluginsDisabled = %s\n", pluginsDisabled));
    out.append(String.format("\tpluginsEnabled = %s\n", pluginsEnabled));
    out.append(String.format("\ttrustStore = %s\n", trustStore));
    out.append(">");
    return out.toString();
  }
}
