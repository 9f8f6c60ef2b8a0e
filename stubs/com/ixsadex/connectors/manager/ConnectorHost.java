package com.ixsadex.connectors.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.api.TikaParsingComponent;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.type.WebConfig;
import com.ixsadex.connectors.common.models.Checkpoint;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.CrawlerContainer;
import crawler.control.impl.local.LocalCrawlController;
import crawler.fetch.impl.http.WebCrawlController;
import crawler.fetch.impl.http.WebFetcher;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the part of the platform that runs a datasource: fills its defaults from the schema, validates it,
 * crawls it with {@link WebCrawlController} and {@link WebFetcher}, stores the checkpoint and prints each emitted
 * document as one JSON line.
 *
 * <p>Usage: {@code ConnectorHost <datasource.json> [data dir]}; the plugins folder is the system property
 * {@code plugins.dir} (default {@code plugins}).
 */
public class ConnectorHost {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final TypeReference<LinkedHashMap<String, Object>> MAP = new TypeReference<>() { };

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java " + ConnectorHost.class.getName() + " <datasource.json> [data dir]");
      System.exit(1);
    }
    System.exit(run(new File(args[0]), new File(args.length > 1 ? args[1] : "data"), System.out, System.err));
  }

  /**
   * Runs one crawl of the datasource.
   *
   * @return 0, or 2 when the datasource is refused
   */
  public static int run(File datasourceFile, File dataDir, PrintStream out, PrintStream err) throws Exception {
    Map<String, Object> datasource = MAPPER.readValue(datasourceFile, MAP);
    List<String> missing = fillDefaults(datasource);
    if (!missing.isEmpty()) {
      missing.forEach(name -> err.println(name + ": required"));
      return 2;
    }
    File dir = new File(dataDir, (String) datasource.get("id"));
    dir.mkdirs();
    File checkpointFile = new File(dir, "checkpoint.json");
    Checkpoint last = checkpointFile.isFile() ? new Checkpoint(MAPPER.readValue(checkpointFile, MAP)) : null;
    Injector injector = Guice.createInjector(binder -> {
      binder.bind(ConnectorManager.class).toInstance(new ConnectorManager(System.getProperty("plugins.dir", "plugins")));
      binder.bind(ParsingComponent.class).to(TikaParsingComponent.class);
    });
    CrawlConfig config = new CrawlConfig(datasource, new CrawlerContainer(dir), injector, last);

    WebFetcher fetcher = new WebFetcher();
    try {
      fetcher.validateConfig(config.getView("f."));
    } catch (CrawlConfigException e) {
      e.getErrors().forEach((field, message) -> err.println(field + ": " + message));
      return 2;
    }
    Checkpoint next = new WebCrawlController().crawl(config, fetcher, new LocalCrawlController.Emitter() {
      @Override
      public void index(Content content) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("id", content.getID());
        Map<String, Object> fields = new LinkedHashMap<>();
        content.getFields().forEach(f -> fields.put(f.getName(), f.getValues()));
        doc.put("fields", fields);
        if (null != content.getRawContent()) {
          String charSet = content.getFirstString("charSet");
          doc.put("content", new String(content.getRawContent(),
              null != charSet && Charset.isSupported(charSet) ? Charset.forName(charSet) : Charset.forName("UTF-8")));
        }
        print(out, doc);
      }

      @Override
      public void delete(String id) {
        print(out, Map.of("delete", id));
      }
    });
    MAPPER.writeValue(checkpointFile, next.getParams());
    return 0;
  }

  private static synchronized void print(PrintStream out, Map<String, Object> doc) {
    try {
      out.println(MAPPER.writeValueAsString(doc));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Fills what the datasource leaves out from WebConfig's schema: the defaults of WebProperties, of its superclass
   * and of the fields that their references point to, then the overrides.
   *
   * @return the properties that the schema requires and the datasource leaves out
   */
  @SuppressWarnings("unchecked")
  static List<String> fillDefaults(Map<String, Object> datasource) throws Exception {
    for (SchemaPropertyOverride override : WebConfig.class.getAnnotation(SchemaPropertyOverrides.class).values()) {
      if ("parserId".equals(override.field())) {
        datasource.putIfAbsent("parserId", override.defaultValue());
      }
    }
    Map<String, Object> properties = (Map<String, Object>) datasource.computeIfAbsent("properties", k -> new LinkedHashMap<>());
    Map<String, Object> defaults = new LinkedHashMap<>();
    Map<String, String> names = new LinkedHashMap<>();
    Set<String> required = new LinkedHashSet<>();
    for (Class<?> c = WebConfig.WebProperties.class; c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        SchemaPropertyRef ref = field.getAnnotation(SchemaPropertyRef.class);
        Field declared = null == ref ? field : ref.clazz().getDeclaredField(field.getName());
        SchemaProperty property = declared.getAnnotation(SchemaProperty.class);
        if (null == property) {
          continue;
        }
        names.put(field.getName(), property.name());
        if (property.required()) {
          required.add(property.name());
        }
        ArrayProperty array = declared.getAnnotation(ArrayProperty.class);
        String value = null != array && !array.defaultValue().isEmpty() ? array.defaultValue() : property.defaultValue();
        if (!value.isEmpty()) {
          defaults.put(property.name(), convert(declared.getType(), value));
        }
      }
    }
    for (SchemaPropertyOverride override : WebConfig.WebProperties.class.getAnnotation(SchemaPropertyOverrides.class).values()) {
      String name = names.getOrDefault(override.field(), override.field());
      if (override.required()) {
        required.add(name);
      }
      if (override.defaultValueArray().length > 0) {
        defaults.put(name, Arrays.asList(override.defaultValueArray()));
      } else if (!override.defaultValue().isEmpty()) {
        defaults.put(name, override.defaultValue());
      }
    }
    defaults.forEach(properties::putIfAbsent);
    required.removeAll(properties.keySet());
    return new ArrayList<>(required);
  }

  private static Object convert(Class<?> type, String value) throws Exception {
    if (type == Boolean.class || type == boolean.class) {
      return Boolean.valueOf(value);
    } else if (type == Integer.class || type == int.class) {
      return Integer.valueOf(value);
    } else if (type == Double.class) {
      return Double.valueOf(value);
    } else if (List.class.isAssignableFrom(type)) {
      return MAPPER.readValue(value, List.class);
    }
    return value;
  }
}
