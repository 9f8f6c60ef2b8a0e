/*
 * A checked exception holding one error message per field name; the single-field form reads
 * "field: message".
 */
package crawler.common.config;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A configuration error, per field.
 */
public class CrawlConfigException extends Exception {

  private final Map<String, String> errors;

  public CrawlConfigException(String field, String message) {
    this(field, message, null);
  }

  public CrawlConfigException(String field, String message, Throwable cause) {
    super(field + ": " + message, cause);
    this.errors = Collections.singletonMap(field, message);
  }

  public CrawlConfigException(Map<String, String> errors) {
    super(errors.toString());
    // Copied into a TreeMap, so errors come sorted by field and later changes to the caller's map
    // do not show.
    this.errors = Collections.unmodifiableMap(new TreeMap<>(errors));
  }

  public Map<String, String> getErrors() {
    return errors;
  }
}
