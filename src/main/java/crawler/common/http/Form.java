/*
 * Models an HTML form as its action, its HTTP method and a map of input names to values, which can
 * be filled by parsing HTML or by setField. The parse method builds one Form per form element it
 * finds. The fields are read back singly, by iteration, or all at once as a URL-encoded request
 * body. The target URI is an explicit override when one has been set, or is built from the action
 * string on each call.
 */
package crawler.common.http;

import com.ixsadex.apollo.security.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTML Form.
 */
public class Form implements Iterable<Map.Entry<String, String>> {
  private static final Logger LOG = LoggerFactory.getLogger(Form.class);

  private final String action;
  private final String method;
  /**
   * Keyed by input name, so a second setField for the same name replaces the first value. As a
   * HashMap it keeps no document order, and neither does iteration or the encoded entity.
   */
  private Map<String,String> fields = new HashMap<>();
  /**
   * Optional override; while null, getActionURI derives the URI from the action string.
   */
  private URI actionURI;

  public Form(String action, String method) {
    this.action = action;
    this.method = method;
  }

  /**
   * Returns a {@link UrlEncodedFormEntity} for this form.
   */
  public UrlEncodedFormEntity toFormEntity() throws UnsupportedEncodingException {
    // Turns each field into a name/value pair, in the map's iteration order, and URL-encodes them
    // as a form body.
    return new UrlEncodedFormEntity(
            fields.entrySet()
                    .stream()
                    .map(e -> new BasicNameValuePair(e.getKey(), e.getValue()))
                    .collect(Collectors.toList()));
  }

  public void setField(String key, String value) {
    fields.put(key, value);
  }

  public String getField(String key) {
    return fields.get(key);
  }

  public boolean hasField(String key) {
    return fields.containsKey(key);
  }

  public String getAction() {
    return action;
  }

  public String getMethod() {
    return method;
  }

  @Override public Iterator<Map.Entry<String, String>> iterator() {
    return fields.entrySet().iterator();
  }

  /**
   * True only when every given name is present; with no arguments it returns true.
   */
  public boolean hasInputs(String... params) {
    for (String param : params) {
      if (!hasField(param))
        return false;
    }
    return true;
  }


  /**
   * Parses the HTML and returns the list of forms
   */
  static public final List<Form> parse(String html) {
    List<Form> forms = new ArrayList<>();
    // Yields one Form per form element, in document order; inputs are then searched only inside
    // that element.
    for (final Element element : Jsoup.parse(html).select("form")) {
      // An empty or missing method attribute defaults to POST; any other value is uppercased, so
      // "get" becomes "GET".
      Form form = new Form(
              element.attr("action"),
              element.attr("method").isEmpty() ? HttpMethod.POST.name() : element.attr("method").toUpperCase());

      for (Element input : element.select("input")) {
        String name = input.attr("name");
        String value = input.attr("value");
        if(value == null && input.hasText()){
          value = input.text();
        }
        // Jsoup gives an empty string for a missing attribute, so inputs with no name are skipped
        // here.
        if (name != null && !name.isEmpty()) {
          form.setField(name, value);
        }
      }
      forms.add(form);
    }
    return forms;
  }

  public void setActionURI(URI actionURI) {
    this.actionURI = actionURI;
  }

  /**
   * An explicitly set URI wins; otherwise the raw action is parsed on each call, so a relative
   * action such as "/login" yields a relative URI. A syntax error is logged and null is returned,
   * and callers must handle it.
   */
  public URI getActionURI() {
    if (actionURI != null) {
      return actionURI;
    } else {
      try {
        return new URIBuilder(action).build();
      } catch (URISyntaxException e) {
        LOG.warn("Exception building actionURI for action {}, {} ", action, e.getMessage());
        return null;
      }
    }
  }

  public String toString() {
    return "[ actionURI:"+actionURI+", action:"+action+", method:"+method+", fields="+fields+" ]";
  }
}
