/*
 * Turns a datasource map into ids, properties and shared services for the crawler's components.
 * Property values are converted once at construction by toJava, after which components read them
 * through View objects. A View adds its prefix to names for a component's own settings, while the
 * Global getters read the unprefixed keys. Every View reads the same live property map and the
 * LinkChecker set on the config, so later set or setLinkChecker calls show through views already
 * handed out.
 */
package crawler.common.config;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.common.models.Checkpoint;

import crawler.common.LinkChecker;
import crawler.common.container.CrawlerContainer;
import crawler.common.splitter.Splitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A datasource's configuration. JSON arrays are held as Java arrays: strings as {@code String[]},
 * objects as {@code Map[]}.
 */
public class CrawlConfig {

  private final String id;
  private final String connectorType;
  private final String collectionId;
  private final String pipelineId;
  private final String parserId;
  /**
   * Shared by this config and all its Views; there is no per-view copy.
   */
  private final Map<String, Object> properties = new HashMap<>();
  private final CrawlerContainer container;
  private final Injector injector;
  private final Checkpoint checkpoint;
  /**
   * Set after construction, so views report none until setLinkChecker runs.
   */
  private LinkChecker linkChecker;

  public CrawlConfig(Map<String, Object> datasource, CrawlerContainer container, Injector injector,
      Checkpoint checkpoint) {
    this.id = (String) datasource.get("id");
    this.connectorType = (String) datasource.get("type");
    this.collectionId = (String) datasource.get("collectionId");
    this.pipelineId = (String) datasource.get("pipelineId");
    this.parserId = (String) datasource.get("parserId");
    @SuppressWarnings("unchecked")
    Map<String, Object> props = (Map<String, Object>) datasource.getOrDefault("properties", new HashMap<>());
    props.forEach((k, v) -> properties.put(k, toJava(v)));
    this.container = container;
    this.injector = injector;
    this.checkpoint = checkpoint;
  }

  private static Object toJava(Object value) {
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      // The first element alone decides: a list starting with a Map becomes Map[]; any other list
      // becomes String[], so [1, true] gives {"1", "true"} and an empty list gives an empty
      // String[]. Non-list values are kept as they are.
      if (!list.isEmpty() && list.get(0) instanceof Map) {
        return list.toArray(new Map[0]);
      }
      return list.stream().map(String::valueOf).toArray(String[]::new);
    }
    return value;
  }

  public String getID() {
    return id;
  }

  public String getConnectorType() {
    return connectorType;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public String getPipelineId() {
    return pipelineId;
  }

  public String getParserId() {
    return parserId;
  }

  public Checkpoint getCheckpoint() {
    return checkpoint;
  }

  public Injector getInjector() {
    return injector;
  }

  public CrawlerContainer getContainer() {
    return container;
  }

  public Object get(String name) {
    return properties.get(name);
  }

  public void set(String name, Object value) {
    properties.put(name, value);
  }

  public void setLinkChecker(LinkChecker linkChecker) {
    this.linkChecker = linkChecker;
  }

  /**
   * @return a splitter over the host's parser, or null when the datasource has no parser
   */
  public Splitter getSplitter() {
    // Null unless there is a non-empty parserId, an injector and an existing ParsingComponent
    // binding, so getInstance is only reached when a binding exists.
    if (null == parserId || parserId.isEmpty() || null == injector
        || null == injector.getExistingBinding(Key.get(ParsingComponent.class))) {
      return null;
    }
    // Builds a new Splitter on each call.
    return new Splitter(injector.getInstance(ParsingComponent.class));
  }

  public View getView(String prefix) {
    return new View(prefix);
  }

  /**
   * The configuration as one component sees it: its own properties carry a prefix, e.g. "f." for the fetcher.
   */
  public class View {

    private final String prefix;

    private View(String prefix) {
      this.prefix = prefix;
    }

    public Object get(String name) {
      // Prefix and name are joined as-is: prefix "f." and name "timeout" read "f.timeout".
      return properties.get(prefix + name);
    }

    public boolean hasProperty(String name) {
      // A key stored with a null value counts as absent.
      return null != get(name);
    }

    public String getString(String name) {
      return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
      Object value = get(name);
      return null == value ? defaultValue : String.valueOf(value);
    }

    public boolean getBoolean(String name) {
      return getBoolean(name, false);
    }

    public boolean getBoolean(String name, Boolean defaultValue) {
      return toBoolean(get(name), defaultValue);
    }

    public Integer getInteger(String name) {
      return getInteger(name, null);
    }

    public Integer getInteger(String name, Integer defaultValue) {
      Object value = get(name);
      return null == value ? defaultValue
          : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
    }

    public long getLong(String name, long defaultValue) {
      Object value = get(name);
      return null == value ? defaultValue
          : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    public String[] getStringArray(String name) {
      return toStringArray(get(name), null);
    }

    public boolean getGlobalBoolean(String name) {
      return getGlobalBoolean(name, false);
    }

    public boolean getGlobalBoolean(String name, Boolean defaultValue) {
      // Global getters ignore the prefix and read the bare key.
      return toBoolean(properties.get(name), defaultValue);
    }

    public String[] getGlobalStringArray(String name) {
      return getGlobalStringArray(name, null);
    }

    public String[] getGlobalStringArray(String name, String[] defaultValue) {
      return toStringArray(properties.get(name), defaultValue);
    }

    public void setGlobalStringArray(String name, String[] values) {
      // Writes the bare key, so every view sees the new array.
      properties.put(name, values);
    }

    public int getThreadCount() {
      Object value = properties.get("fetchThreads");
      // Only a Number counts; a text value such as "4", or no value, gives 1.
      return value instanceof Number ? ((Number) value).intValue() : 1;
    }

    public String getID() {
      return id;
    }

    public CrawlerContainer getContainer() {
      return container;
    }

    public CrawlConfig getFullConfig() {
      return CrawlConfig.this;
    }

    public Splitter getSplitter() {
      return CrawlConfig.this.getSplitter();
    }

    public boolean hasLinkChecker() {
      return null != linkChecker;
    }

    public LinkChecker getLinkChecker() {
      return linkChecker;
    }
  }

  private static boolean toBoolean(Object value, Boolean defaultValue) {
    if (null == value) {
      // A null default counts as false.
      return null != defaultValue && defaultValue;
    }
    // Text is true only for "true" in any case; "yes" or 1 give false.
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
  }

  private static String[] toStringArray(Object value, String[] defaultValue) {
    if (null == value) {
      return defaultValue;
    }
    // A String[] is returned as stored; any other value, including a Map[], becomes a one-element
    // array of its String.valueOf.
    return value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)};
  }
}
