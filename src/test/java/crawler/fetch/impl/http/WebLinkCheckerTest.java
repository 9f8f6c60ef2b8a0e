package crawler.fetch.impl.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.LinkChecker;
import crawler.common.config.CrawlConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebLinkCheckerTest {

  /**
   * Takes the properties as alternating name and value arguments, so checker("a", 1, "b", true)
   * puts a=1 and b=true. An odd count throws ArrayIndexOutOfBoundsException on the missing last
   * value. The map goes under "properties" of a datasource with id ds, and init receives that
   * config and the single start link.
   */
  private static LinkChecker checker(Object... properties) {
    Map<String, Object> props = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) {
      props.put((String) properties[i], properties[i + 1]);
    }
    Map<String, Object> datasource = new HashMap<>();
    datasource.put("id", "ds");
    datasource.put("properties", props);
    CrawlConfig config = new CrawlConfig(datasource, null, null, null);
    LinkChecker checker = new WebCrawlController().getLinkChecker(false);
    checker.init(config, new String[] {"http://www.site.test/docs/index.html"});
    return checker;
  }

  @Test
  void includeExtensionsLetExtensionlessLinksPass() {
    LinkChecker checker = checker("includeExtensions", Arrays.asList("pdf"));
    // A link with no extension passes even though only pdf is included, while a zip link is
    // refused.
    assertTrue(checker.isLegalLink("http://site.test/docs/page"));
    assertTrue(checker.isLegalLink("http://site.test/docs/paper.pdf"));
    assertFalse(checker.isLegalLink("http://site.test/docs/archive.zip"));
  }

  @Test
  void excludeExtensionsAndRegexesMatchTheWholeURL() {
    LinkChecker checker = checker("excludeExtensions", Arrays.asList(".zip"),
        "includeRegexes", Arrays.asList("http://site\\.test/docs/.*"),
        "excludeRegexes", Arrays.asList(".*/private/.*"));
    // The query string after .zip does not hide the extension. Zipper passes because zip there is
    // not an extension.
    assertFalse(checker.isLegalLink("http://site.test/docs/archive.zip?v=2"));
    assertTrue(checker.isLegalLink("http://site.test/docs/zipper"));
    // Refused by the include regex, because the path starts with blog rather than docs.
    assertFalse(checker.isLegalLink("http://site.test/blog/post"));
    // Matches the include regex but also the exclude regex, and the exclusion decides.
    assertFalse(checker.isLegalLink("http://site.test/docs/private/a"));
  }

  @Test
  void restrictToTreeKeepsTheStartLinksHosts() {
    LinkChecker checker = checker("restrictToTree", true,
        "restrictToTreeIgnoredHostPrefixes", Arrays.asList("www."));
    assertTrue(checker.isLegalLink("http://site.test/other"));
    assertTrue(checker.isLegalLink("http://www.site.test/other"));
    assertFalse(checker.isLegalLink("http://elsewhere.test/docs/"));
    assertFalse(checker.isLegalLink("http://sub.site.test/docs/"));

    // With subdomains allowed and the path taken into account, sub.site.test under /docs/ passes,
    // while the start host outside /docs/ is refused.
    LinkChecker paths = checker("restrictToTree", true, "restrictToTreeAllowSubdomains", true,
        "restrictToTreeUseHostAndPath", true, "restrictToTreeIgnoredHostPrefixes", Arrays.asList("www."));
    assertTrue(paths.isLegalLink("http://sub.site.test/docs/a"));
    assertFalse(paths.isLegalLink("http://site.test/blog/a"));
  }
}
