package crawler.common.http;

import crawler.common.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Produces a canonical form of http and https links: default ports are dropped, query parameters
 * sorted and the path encoded.
 */
public class HttpLinkNormalizer {

  private boolean appendTrailingSlash;
  private boolean discardLinkURLQueries;
  private boolean discardLinkURLAnchors;

  /**
   * Create a new <code>HttpLinkNormalizer</code> using the default settings to:
   * </p>
   * <ul>
   *   <li><em>NOT</em> append a trailing slash</li>
   *   <li>include query strings / URL parameters</li>
   *   <li>discard URL anchors (fragments)</li>
   * </ul>
   */
  public HttpLinkNormalizer() {
    this(false, false, true);
  }

  /**
   * Create a new <code>HttpLinkNormalizer</code> using the specified settings:
   * @param appendTrailingSlash - Should a trailing slash be appended to a URL where it does not exist?
   * @param discardLinkURLQueries - Should query strings / URL parameters be discarded from the normalized URL?
   * @param discardLinkURLAnchors - Should URL anchors (fragments) be discarded in the normalized URL?
   */
  public HttpLinkNormalizer(boolean appendTrailingSlash, boolean discardLinkURLQueries, boolean discardLinkURLAnchors) {
    this.appendTrailingSlash = appendTrailingSlash;
    this.discardLinkURLQueries = discardLinkURLQueries;
    this.discardLinkURLAnchors = discardLinkURLAnchors;
  }

  /**
   * Returns null for links starting with '#' and for anything not starting with "http", e.g.
   * "javascript:" or "mailto:". charSet is used to decode and re-encode the query.
   */
  public String normalize(String origURL, String charSet)
      throws MalformedURLException, UnsupportedEncodingException {

    String url = null;

    int anchorIndex = origURL.indexOf('#');
    if (anchorIndex == 0 || !(origURL.startsWith("http") || origURL.startsWith("https"))) {
      return null; // don't want anchor-only or Javascript: URLs
    }

    if (appendTrailingSlash && !origURL.endsWith("/")) {
      int dotIndex = origURL.lastIndexOf('.');
      int slashIndex = origURL.lastIndexOf('/');

      int varIndex = Math.max(origURL.lastIndexOf('?'), origURL.lastIndexOf('&'));

      if (dotIndex == -1 && varIndex == -1) { // last segment is not a file
        origURL = origURL + "/";
      } else if (slashIndex == -1 && varIndex == -1) {
        origURL = origURL + "/";
      } else if (dotIndex < slashIndex && varIndex < slashIndex) { // dots only in dir path
        origURL = origURL + "/"; // we need to add the slash
      }
    }

    URL u = new URL(origURL);
    boolean includePort = false;

    if (u.getProtocol().equalsIgnoreCase("http")) {
      if (u.getPort() != -1 && u.getPort() != 80) {
        includePort = true;
      }
    } else if (u.getProtocol().equalsIgnoreCase("https")) {
      if (u.getPort() != -1 && u.getPort() != 443) {
        includePort = true;
      }
    } else if (u.getPort() != -1) {
      includePort = true;
    }

    String query = "";
    if (null == u.getQuery()) {
      query = "";
    } else if (sortQuery(u.getQuery(), charSet).isEmpty()) {
      query = "";
    } else {
      query = "?" + sortQuery(u.getQuery(), charSet);
    }

    url = u.getProtocol()
        + "://"
        + u.getHost()
        + (includePort ? ":" + u.getPort() : "")
        + Utils.encodeURL(u.getPath())
        + ((discardLinkURLAnchors || null == u.getRef()) ? "" : "#" + Utils.encodeURL(u.getRef()))
        + (discardLinkURLQueries ? "" : Utils.encodeURL(query));

    return url;
  }

  /**
   * Sort the query parameters part of a URL.
   * 
   * The parameters are collected in a TreeMap with the key being the parameter name
   * and the value being a List of values for that parameter.
   * 
   * Multiple values for the same parameter name are collected into one List,
   * i.e. url?q=2&q=1&q=2 would be built as 
   * { q: [1,2,2], ... } i.e. the values in the List are always sorted.
   * 
   * @param query The query string to sort
   * @param charSet The char set of the query string
   * 
   * @return The sorted query string
   * 
   * @throws UnsupportedEncodingException if an unsupported charset encoding
   * is provided
   */
  public static String sortQuery(String query, String charSet) throws UnsupportedEncodingException {
    // A parameter with no '=', such as the bare "a" in "a&b=1", comes back with a null value and
    // is dropped below.
    List<NameValuePair> nvps = URLEncodedUtils.parse(query, Charset.forName(charSet));
    
    // Use TreeMap to sort the query string by the parameter names
    Map<String, List<String>> params = new TreeMap<String, List<String>>();
    for (NameValuePair nvp : nvps) {
      String name = nvp.getName();
      String value = nvp.getValue();
      if (null != name && null != value) { // skip null names and values
        if(!params.containsKey(name)) {
          params.put(name, new ArrayList<String>());
        }
        params.get(name).add(value);
      }
    }    
    // Names, and the values under each name, are sorted as strings and re-encoded with charSet.
    // For example, "b=2&a=10&a=9" becomes "a=10&a=9&b=2".
    StringBuilder sb = new StringBuilder();
    
    int i = 0;
    for (Map.Entry<String, List<String>> param : params.entrySet()) {
      String name = URLEncoder.encode(param.getKey(), charSet);
      List<String> values = param.getValue();
      // Ensure the values of a parameter are sorted
      Collections.sort(values);
      for (int j = 0; j < values.size(); j++) {
        String value = values.get(j);
        if (null != value) {
          sb.append(name).append("=").append(URLEncoder.encode(value, charSet));
          if (j < values.size() - 1) {
            sb.append("&");
          }
        }
      }
      if (i < params.size() - 1) {
        sb.append("&");
      }
      i++;
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.out.println("usage: java " + HttpLinkNormalizer.class.getName() + " <file-name>");
      System.exit(1);
    }

    // Reads one URL per line from the file and prints each normalized form, keeping queries and
    // anchors, or prints "null" for a rejected link.
    HttpLinkNormalizer n = new HttpLinkNormalizer(false, false, false);
    try (BufferedReader br = new BufferedReader(new FileReader(args[0]))) {
      String link = null;
      while(null != (link = br.readLine())) {
        System.out.println(n.normalize(link, "UTF-8"));
      }
    }
  }

  public boolean isDiscardLinkURLQueries() {
    return discardLinkURLQueries;
  }

  public boolean isDiscardLinkURLAnchors() {
    return discardLinkURLAnchors;
  }
}
