/*
 * Local crawl controller whose link checker builds file-extension regexes for web links.
 */
package crawler.fetch.impl.http;

import crawler.common.LinkChecker;
import crawler.control.impl.local.LocalCrawlController;

import java.util.regex.Pattern;

public class WebCrawlController extends LocalCrawlController {
  /**
   * @see crawler.control.impl.local.LocalCrawlController#getLinkChecker(boolean)
   */
  @Override
  public WebLinkChecker getLinkChecker(boolean diagnosticMode) {
    // Link cache of 10,000 entries.
    return new WebLinkChecker(10_000, diagnosticMode);
  }

  static public class WebLinkChecker extends LinkChecker {

    public WebLinkChecker(int linkCacheSize, boolean diagnosticMode) {
      super(linkCacheSize, diagnosticMode);
    }

    /**
     * Builds one regex per extension, adding a leading dot if missing and quoting it literally.
     * Inclusive patterns also accept a link whose last max(6, extension length) characters hold no
     * dot, or a link with no dot at all plus an optional query. For pdf, docs/report passes
     * through the second alternative. Exclusive patterns only match the extension followed by an
     * optional query.
     */
    public String[] makeExtRegexes(String[] extensions, boolean inclusive) {
      String[] extRegexes = new String[extensions.length];
      for (int i = 0; i < extRegexes.length; i++) {
        String ext = extensions[i];
        extRegexes[i] = inclusive ? // we have to include extensionless links for inclusives
            "[^\\?]*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "$|.*[^\\.]{" + Math.max(6, ext.length()) + "}$|[^\\.]*(\\?.*)?$"
            : "[^\\?]*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "(\\?.*)?$"; // exclusions require the
        // pattern to match
      }
      return extRegexes;
    }
  }
}
