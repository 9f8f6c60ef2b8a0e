/*
 * Runs a JDK HttpServer on a loopback port chosen by the system, with one context that sends each
 * request to the handler registered for its exact path. It records every path and the latest
 * request headers per path, and answers 404 for unknown paths. crawl writes a datasource file for
 * the fixed id "site" and runs it through the host's runner. It then parses each line of standard
 * output as one JSON document and returns them in a Result. Tests register routes, build URLs with
 * url, crawl, and close the site.
 */
package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.manager.ConnectorHost;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A web site on 127.0.0.1 for the tests, and a crawl of it through the host's runner.
 */
final class TestSite implements AutoCloseable {

  /**
   * Writes the whole response; the dispatcher closes the exchange after the handler returns.
   */
  interface Handler {
    void handle(HttpExchange exchange) throws IOException;
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;
  /**
   * Concurrent because the server threads read routes while tests keep adding routes to a running
   * site.
   */
  private final Map<String, Handler> routes = new ConcurrentHashMap<>();
  /**
   * Every requested path in arrival order, unknown paths included.
   */
  final List<String> requested = Collections.synchronizedList(new ArrayList<>());
  /**
   * Holds only the headers of the most recent request for each path.
   */
  final Map<String, Headers> lastHeaders = new ConcurrentHashMap<>();

  TestSite() throws IOException {
    // Port 0 lets the system choose a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // getPath excludes the query string, so requests that differ only in their query share a
      // handler.
      String path = exchange.getRequestURI().getPath();
      requested.add(path);
      lastHeaders.put(path, exchange.getRequestHeaders());
      Handler handler = routes.get(path);
      if (null == handler) {
        send(exchange, 404, "text/plain", "not found");
      } else {
        handler.handle(exchange);
      }
      exchange.close();
    });
    server.start();
  }

  /**
   * A second registration for the same path replaces the first; returns this so calls can be
   * chained.
   */
  TestSite on(String path, Handler handler) {
    routes.put(path, handler);
    return this;
  }

  TestSite page(String path, String body) {
    return on(path, exchange -> send(exchange, 200, "text/html; charset=UTF-8", body));
  }

  static void send(HttpExchange exchange, int status, String type, String body, String... headers) throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8), headers);
  }

  /**
   * Extra headers come as name and value pairs and are added, so a name may repeat; Content-Type
   * is set and replaces any earlier value.
   */
  static void send(HttpExchange exchange, int status, String type, byte[] body, String... headers) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    for (int i = 0; i < headers.length; i += 2) {
      exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
    }
    // In this server API, -1 means no body, which a 304 needs. A zero length, as in an empty 302,
    // switches to chunked encoding with nothing written.
    exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
    if (status != 304) {
      exchange.getResponseBody().write(body);
    }
  }

  /**
   * Called with "" it gives the base URL, from which tests strip everything up to the last colon
   * to get the port.
   */
  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /**
   * Pairs alternate key and value in insertion order; keys are cast to String, and an odd count
   * throws.
   */
  static Map<String, Object> props(Object... keysAndValues) {
    Map<String, Object> props = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      props.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return props;
  }

  /**
   * Runs the datasource "site" with these properties through the host's runner, in the data folder.
   */
  static Result crawl(Path data, Map<String, Object> properties, Object... datasourceKeysAndValues) throws Exception {
    Map<String, Object> datasource = props("id", "site", "type", "Web-connector", "properties", properties);
    // Extra datasource pairs are added after the defaults, so they can replace id, type or
    // properties.
    datasource.putAll(props(datasourceKeysAndValues));
    File file = data.resolve("datasource.json").toFile();
    data.toFile().mkdirs();
    MAPPER.writeValue(file, datasource);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // The runner's exit code is kept along with captured standard output and error.
    int code = ConnectorHost.run(file, data.toFile(), new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"));
    List<Map<String, Object>> docs = new ArrayList<>();
    for (String line : out.toString(StandardCharsets.UTF_8).split("\\R")) {
      // Blank lines, such as the one after the last newline, are skipped.
      if (!line.isEmpty()) {
        docs.add(MAPPER.readValue(line, Map.class));
      }
    }
    return new Result(code, docs, err.toString(StandardCharsets.UTF_8));
  }

  static final class Result {
    final int code;
    final List<Map<String, Object>> docs;
    final String err;

    Result(int code, List<Map<String, Object>> docs, String err) {
      this.code = code;
      this.docs = docs;
      this.err = err;
    }

    /**
     * ids keeps output order and takes only documents that have an "id" key; deletes does the same
     * for "delete".
     */
    List<String> ids() {
      return docs.stream().filter(d -> d.containsKey("id")).map(d -> (String) d.get("id")).collect(Collectors.toList());
    }

    List<String> deletes() {
      return docs.stream().filter(d -> d.containsKey("delete")).map(d -> (String) d.get("delete")).collect(Collectors.toList());
    }

    Map<String, Object> doc(String id) {
      // Throws an AssertionError naming the missing id and listing all indexed ids.
      return docs.stream().filter(d -> id.equals(d.get("id"))).findFirst().orElseThrow(() -> new AssertionError("not indexed: " + id + " in " + ids()));
    }

    @SuppressWarnings("unchecked")
    List<Object> field(String id, String name) {
      // Reads the "fields" map of the document and returns its list for the name, or null when
      // absent.
      return ((Map<String, List<Object>>) doc(id).get("fields")).get(name);
    }
  }
}
