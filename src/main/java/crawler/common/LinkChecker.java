/*
 * Filters discovered links for the crawl. init reads the rules from the configuration's unprefixed
 * properties, compiles them and records a host and path for each start link. isLegalLink then
 * answers from an access-ordered cache or runs the checks in a fixed order, where the first
 * failing check rejects the link. Because init empties the cache, answers given under earlier
 * rules are not reused.
 */
package crawler.common;

import crawler.common.config.CrawlConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which links are followed: include/exclude extensions and regexes (whole-URL matches), and
 * restrictToTree (only the start links' hosts). Remembers up to linkCacheSize answers.
 */
public class LinkChecker {

  private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);

  private final boolean diagnosticMode;
  private final Map<String, Boolean> cache;
  private List<Pattern> includeExtensions = Collections.emptyList();
  private List<Pattern> excludeExtensions = Collections.emptyList();
  private List<Pattern> includeRegexes = Collections.emptyList();
  private List<Pattern> excludeRegexes = Collections.emptyList();
  private boolean restrictToTree;
  private boolean allowSubdomains;
  private boolean useHostAndPath;
  private String[] ignoredHostPrefixes = new String[0];
  private final List<String> treeHosts = new ArrayList<>();
  private final List<String> treePaths = new ArrayList<>();

  public LinkChecker(int linkCacheSize, boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
    // Access order plus removeEldestEntry makes this an LRU cache: with size 2, cache a and b,
    // read a, add c, and b is evicted. Size 0 keeps nothing.
    this.cache = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
        return size() > linkCacheSize;
      }
    });
  }

  /**
   * Reads the rules from the datasource's properties; the start links give the trees of restrictToTree.
   */
  public void init(CrawlConfig config, String[] startLinks) {
    CrawlConfig.View global = config.getView("");
    // Extensions are first turned into whole-URL regexes, then compiled like the regex rules.
    includeExtensions = compile(makeExtRegexes(global.getGlobalStringArray("includeExtensions", new String[0]), true));
    excludeExtensions = compile(makeExtRegexes(global.getGlobalStringArray("excludeExtensions", new String[0]), false));
    includeRegexes = compile(global.getGlobalStringArray("includeRegexes", new String[0]));
    excludeRegexes = compile(global.getGlobalStringArray("excludeRegexes", new String[0]));
    restrictToTree = global.getGlobalBoolean("restrictToTree");
    allowSubdomains = global.getGlobalBoolean("restrictToTreeAllowSubdomains");
    useHostAndPath = global.getGlobalBoolean("restrictToTreeUseHostAndPath");
    ignoredHostPrefixes = global.getGlobalStringArray("restrictToTreeIgnoredHostPrefixes", new String[0]);
    treeHosts.clear();
    treePaths.clear();
    for (String startLink : startLinks) {
      try {
        URL url = new URL(startLink);
        String path = url.getPath();
        treeHosts.add(stripHost(url.getHost()));
        // Keeps the path up to its last slash: "/docs/a/index.html" gives "/docs/a/"; an empty
        // path gives "". Without useHostAndPath the prefix "" lets any path through.
        treePaths.add(useHostAndPath ? path.substring(0, path.lastIndexOf('/') + 1) : "");
      } catch (MalformedURLException e) {
        // A bad start link adds no tree, so with restrictToTree and no valid start link every link
        // is rejected.
        LOG.warn("Start link is not a URL: {}", startLink);
      }
    }
    cache.clear();
  }

  public String[] makeExtRegexes(String[] extensions, boolean inclusive) {
    String[] regexes = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      // A leading dot is added when missing: "pdf" becomes ".pdf".
      String ext = extensions[i].startsWith(".") ? extensions[i] : "." + extensions[i];
      // Include patterns need the URL to end in the extension; exclude patterns also allow a
      // trailing query, so "a.pdf?x=1" is excluded yet not included.
      regexes[i] = ".*" + Pattern.quote(ext) + (inclusive ? "$" : "(\\?.*)?$");
    }
    return regexes;
  }

  public boolean isLegalLink(String link) {
    Boolean legal = cache.get(link);
    if (null == legal) {
      legal = check(link);
      cache.put(link, legal);
      // Logged only on the first, uncached check of a link.
      if (!legal && diagnosticMode) {
        LOG.info("Link is not legal: {}", link);
      }
    }
    return legal;
  }

  private boolean check(String link) {
    // An empty include list allows everything; empty exclude lists never match.
    if (!includeExtensions.isEmpty() && !matchesAny(includeExtensions, link)) {
      return false;
    }
    if (matchesAny(excludeExtensions, link)) {
      return false;
    }
    if (!includeRegexes.isEmpty() && !matchesAny(includeRegexes, link)) {
      return false;
    }
    if (matchesAny(excludeRegexes, link)) {
      return false;
    }
    return !restrictToTree || inTree(link);
  }

  private boolean inTree(String link) {
    try {
      URL url = new URL(link);
      String host = stripHost(url.getHost());
      for (int i = 0; i < treeHosts.size(); i++) {
        String treeHost = treeHosts.get(i);
        // Subdomains need a dot before the tree host: "docs.site.com" passes for "site.com",
        // "mysite.com" does not.
        boolean hostOk = host.equalsIgnoreCase(treeHost) || allowSubdomains && host.toLowerCase().endsWith("." + treeHost.toLowerCase());
        // Host and path prefix must come from the same start link; the path test is
        // case-sensitive.
        if (hostOk && url.getPath().startsWith(treePaths.get(i))) {
          return true;
        }
      }
    } catch (MalformedURLException e) {
      return false;
    }
    return false;
  }

  private String stripHost(String host) {
    for (String prefix : ignoredHostPrefixes) {
      // Only the first matching prefix is removed, compared case-insensitively.
      if (host.toLowerCase().startsWith(prefix.toLowerCase())) {
        return host.substring(prefix.length());
      }
    }
    return host;
  }

  private static boolean matchesAny(List<Pattern> patterns, String link) {
    // matches() needs the whole URL to match, so a regex like "news" alone never matches a full
    // link.
    return patterns.stream().anyMatch(p -> p.matcher(link).matches());
  }

  private static List<Pattern> compile(String[] regexes) {
    List<Pattern> patterns = new ArrayList<>();
    for (String regex : regexes) {
      // A bad regex throws PatternSyntaxException out of init.
      patterns.add(Pattern.compile(regex));
    }
    return patterns;
  }
}
