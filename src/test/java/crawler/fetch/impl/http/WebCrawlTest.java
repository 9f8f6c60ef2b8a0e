package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.TestSite.crawl;
import static crawler.fetch.impl.http.TestSite.props;
import static crawler.fetch.impl.http.TestSite.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebCrawlTest {

  @TempDir
  Path data;

  @Test
  void crawlIndexesTheLinkedPagesWithinTheRules() throws Exception {
    try (TestSite site = new TestSite()) {
      int port = Integer.parseInt(site.url("").replaceAll(".*:", ""));
      // /broken answers 500, /b.zip is excluded by extension, and /c is on localhost rather than
      // 127.0.0.1. None of these three is indexed.
      site.page("/", "<html><body>Home <a href='/broken'>x</a><a href='/a'>a</a> <a href='/b.zip'>b</a>"
              + " <a href='http://localhost:" + port + "/c'>c</a></body></html>")
          .page("/a", "<html><body>Page A <a href='/deep'>deep</a></body></html>")
          .page("/deep", "<html><body>Deep</body></html>")
          .on("/broken", ex -> send(ex, 500, "text/plain", "oops"))
          .on("/odd", ex -> send(ex, 200, "text/html; charset=x-unknown", "odd charset"));
      // With depth 1, /a is fetched at depth 1 and its link to /deep is not followed.
      TestSite.Result result = crawl(data.resolve("one"), props("startLinks", List.of(site.url("/")),
          "excludeExtensions", List.of("zip"), "depth", 1));
      assertEquals(List.of(site.url("/"), site.url("/a")), result.ids());
      assertEquals(List.of("text/html"), result.field(site.url("/a"), "mimeType"));
      assertEquals(List.of("UTF-8"), result.field(site.url("/a"), "charSet"));
      assertTrue(((String) result.doc(site.url("/a")).get("content")).contains("Page A"));
      assertFalse(site.requested.contains("/b.zip") || site.requested.contains("/c"));

      // maxItems 1 stops the crawl after a single fetch, so only the home page is indexed.
      result = crawl(data.resolve("two"), props("startLinks", List.of("127.0.0.1:" + port + "/a", site.url("/")),
          "maxItems", 1));
      assertEquals(List.of(site.url("/")), result.ids());

      result = crawl(data.resolve("three"), props("startLinks", List.of(site.url("/odd"))));
      // An unknown charset is read as UTF-8 and reported in lower case.
      assertEquals(List.of("utf-8"), result.field(site.url("/odd"), "charSet"));
    }
  }

  @Test
  void recrawlSkipsUnchangedPagesAndDeletesGoneOnes() throws Exception {
    AtomicBoolean gone = new AtomicBoolean();
    try (TestSite site = new TestSite()) {
      site.on("/", ex -> {
        // Answers 304 to any conditional request, and /same answers 304 only to its own ETag.
        boolean unchanged = null != ex.getRequestHeaders().getFirst("If-Modified-Since");
        send(ex, unchanged ? 304 : 200, "text/html", "<a href='/same'>s</a><a href='/gone'>g</a>",
            "Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
      }).on("/same", ex -> send(ex, "\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200,
          "text/html", "same", "ETag", "\"v1\""))
          .on("/gone", ex -> send(ex, gone.get() ? 404 : 200, "text/html", "going"));
      Path dir = data.resolve("recrawl");
      // The first crawl indexes /, /same and /gone.
      assertEquals(3, crawl(dir, props("startLinks", List.of(site.url("/")))).ids().size());
      gone.set(true);
      TestSite.Result second = crawl(dir, props("startLinks", List.of(site.url("/"))));
      // The stored ETag is sent back as If-None-Match.
      assertEquals("\"v1\"", site.lastHeaders.get("/same").getFirst("If-None-Match"));
      // Unchanged pages are not indexed again, and the 404 turns into a delete.
      assertEquals(List.of(), second.ids());
      assertEquals(List.of(site.url("/gone")), second.deletes());
    }
  }

  @Test
  void robotsRulesAndDirectivesAreObeyed() throws Exception {
    try (TestSite site = new TestSite()) {
      // The crawler's own agent group takes precedence over "*". So /agent-only is kept out while
      // /private is allowed.
      site.on("/robots.txt", ex -> send(ex, 200, "text/plain", "User-agent: Ixsadex-Anda\nDisallow: /agent-only\n\n"
              + "User-agent: *\nDisallow: /private\n"))
          .page("/private/x", "for the crawler")
          .page("/", "<a href='/private/x'>p</a><a href='/agent-only/x'>a</a><a href='/noindex'>n</a><a href='/nofollow'>f</a>"
              + "<a href='/hdr-noindex'>h</a><a href='/hdr-nofollow'>g</a><a rel='nofollow' href='/relnf'>r</a>")
          .page("/noindex", "<html><head><meta name='robots' content='noindex'></head><body>x</body></html>")
          .page("/nofollow", "<html><head><meta name='robots' content='nofollow'></head>"
              + "<body><a href='/from-meta'>m</a></body></html>")
          .on("/hdr-noindex", ex -> send(ex, 200, "text/html", "<body>x</body>", "X-Robots-Tag", "noindex"))
          .on("/hdr-nofollow", ex -> send(ex, 200, "text/html", "<a href='/from-header'>h</a>", "X-Robots-Tag", "nofollow"));
      TestSite.Result result = crawl(data, props("startLinks", List.of(site.url("/"))));
      // Pages with noindex, in meta or header, come back as deletes. Pages with nofollow are
      // indexed, but their links are not fetched.
      assertEquals(Set.of(site.url("/"), site.url("/private/x"), site.url("/nofollow"), site.url("/hdr-nofollow")),
          Set.copyOf(result.ids()));
      assertEquals(Set.of(site.url("/noindex"), site.url("/hdr-noindex")), Set.copyOf(result.deletes()));
      // Links from nofollow pages and rel='nofollow' links are never requested.
      for (String path : Arrays.asList("/agent-only/x", "/from-meta", "/from-header", "/relnf")) {
        assertFalse(site.requested.contains(path), path);
      }
    }
  }

  @Test
  void sitemapsAndBulkStartLinksAreCrawledIncrementally() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/", "home").page("/bulk", "bulk").page("/s1", "old").page("/s2", "new")
          .on("/index.xml", ex -> send(ex, 200, "application/xml", "<?xml version='1.0'?>"
              + "<sitemapindex xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'><sitemap><loc>"
              + site.url("/urls.xml") + "</loc></sitemap></sitemapindex>"))
          .on("/urls.xml", ex -> send(ex, 200, "application/xml", "<?xml version='1.0'?>"
              + "<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'>"
              + "<url><loc>" + site.url("/s1") + "</loc><lastmod>2000-01-01</lastmod></url>"
              + "<url><loc>" + site.url("/s2") + "</loc><lastmod>2100-01-01</lastmod></url></urlset>"));
      java.util.Map<String, Object> props = props("startLinks", List.of(site.url("/")),
          "f.sitemapURLs", List.of(site.url("/index.xml")), "f.bulkStartLinks", site.url("/bulk"),
          "sitemap_incremental_crawling", true, "refreshAll", false);
      List<String> first = crawl(data, props).ids();
      assertTrue(first.containsAll(List.of(site.url("/bulk"), site.url("/s1"), site.url("/s2"))), first.toString());
      // The second crawl skips /s1, whose lastmod is in the past, and fetches /s2, whose lastmod
      // is in the future.
      List<String> second = crawl(data, props).ids();
      assertTrue(second.contains(site.url("/s2")), second.toString());
      assertFalse(second.contains(site.url("/s1")), second.toString());
      // Changing startLinks makes this crawl count as modified, so the whole sitemap is crawled
      // again and /s1 returns.
      props.put("startLinks", List.of(site.url("/"), site.url("/bulk")));
      assertTrue(crawl(data, props).ids().contains(site.url("/s1")));
    }
  }

  @Test
  void redirectsAndCanonicalLinksGiveTheFinalIdAndLargePagesAreDiscarded() throws Exception {
    try (TestSite site = new TestSite()) {
      // A 302 gives /new. A refresh of 0 with a url gives /target. A refresh without a url stays
      // /reload. The canonical tag gives /canon.
      site.on("/old", ex -> send(ex, 302, "text/html", "", "Location", "/new"))
          .page("/new", "new")
          .page("/meta", "<html><head><meta http-equiv='refresh' content='0; url=/target'></head></html>")
          .page("/target", "target")
          .page("/reload", "<html><head><meta http-equiv='refresh' content='30'></head><body>reload</body></html>")
          .page("/dup", "<html><head><link rel='canonical' href='/canon'></head><body>dup</body></html>")
          .page("/canon", "canon")
          .page("/big", "x".repeat(2000));
      // The 2000-byte /big is over maxSizeBytes 1000 and is discarded.
      TestSite.Result result = crawl(data, props("startLinks",
          List.of(site.url("/old"), site.url("/meta"), site.url("/dup"), site.url("/big"), site.url("/reload")),
          "f.respectMetaEquivRedirects", true, "f.followCanonicalTags", true, "f.maxSizeBytes", 1000));
      assertEquals(Set.of(site.url("/new"), site.url("/target"), site.url("/canon"), site.url("/reload")),
          Set.copyOf(result.ids()));
    }
  }

  @Test
  void contentFiltersAndSelectorsShapeTheDocument() throws Exception {
    try (TestSite site = new TestSite()) {
      // Links are scraped before filtering, so links inside the excluded nav and select still
      // count. The XPath takes option values as links, resolved against the page: "x" on /dir/
      // gives /dir/x.
      site.page("/", "<html><head><title>T</title></head><body><div id='nav'><a href='/nav'>Navigation</a><a href='/dir/'>d</a></div>"
              + "<div class='main'><h1>Heading</h1><p class='lead'>Lead</p><span id='price'>42</span></div>"
              + "<div class='ads'>Advert</div><select><option value='opt'>o</option></select></body></html>")
          .page("/nav", "nav").page("/opt", "opt").page("/dir/", "<select><option value='x'>x</option></select>")
          .page("/dir/x", "x");
      TestSite.Result result = crawl(data.resolve("exclude"), props("startLinks", List.of(site.url("/")),
          "f.excludeTagIDs", List.of("nav"), "f.excludeTagClasses", List.of("ads"), "f.excludeTags", List.of("select"),
          "f.excludeSelectors", List.of("span#price"), "f.scrapeLinksBeforeFiltering", true,
          "f.tagFields", List.of("h1"), "f.tagIDFields", List.of("nav"), "f.tagClassFields", List.of("lead"),
          "f.selectorFields", List.of("div.main p"), "f.customLinkSelectors", List.of("//option/@value")));
      String body = (String) result.doc(site.url("/")).get("content");
      assertTrue(body.contains("Heading") && !body.contains("Navigation") && !body.contains("Advert")
          && !body.contains("42") && !body.contains("<select"), body);
      assertEquals(List.of("Heading"), result.field(site.url("/"), "h1"));
      assertEquals(List.of("Lead"), result.field(site.url("/"), ".lead"));
      assertEquals(List.of("Lead"), result.field(site.url("/"), "div.main p"));
      // The nav element is excluded, and the field for its id is absent.
      assertEquals(null, result.field(site.url("/"), "#nav"));
      assertEquals(Set.of(site.url("/"), site.url("/nav"), site.url("/opt"), site.url("/dir/"), site.url("/dir/x")),
          Set.copyOf(result.ids()));

      // Only the main div, title and select are kept. includeTagIDs "x" matches nothing, and no
      // other page is reached.
      result = crawl(data.resolve("include"), props("startLinks", List.of(site.url("/")),
          "f.includeTagClasses", List.of("main"), "f.includeTags", List.of("title"), "f.includeTagIDs", List.of("x"),
          "f.includeSelectors", List.of("select")));
      body = (String) result.doc(site.url("/")).get("content");
      assertTrue(body.contains("Heading") && body.contains("<title>") && body.contains("<select")
          && !body.contains("Navigation") && !body.contains("Advert"), body);
      assertEquals(List.of(site.url("/")), result.ids());
    }
  }

  @Test
  void anInvalidDatasourceIsRefusedBeforeTheCrawl() throws Exception {
    try (TestSite site = new TestSite()) {
      // Every error is reported together before any request. /a#x counts as a duplicate of /a.
      TestSite.Result result = crawl(data, props("startLinks", List.of(site.url("/a"), site.url("/a#x")),
          "f.timeoutMS", 0));
      assertEquals(2, result.code);
      assertTrue(result.err.contains("timeoutMS: timeoutMS must be > 0"), result.err);
      assertTrue(result.err.contains("startLinks: Duplicated startLink:" + site.url("/a")), result.err);
      assertTrue(site.requested.isEmpty());

      // An empty datasource is refused because startLinks is required.
      result = crawl(data, props());
      assertEquals(2, result.code);
      assertTrue(result.err.contains("startLinks: required"), result.err);
    }
  }
}
