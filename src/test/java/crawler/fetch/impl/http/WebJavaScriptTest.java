/*
 * Crawls a page whose script writes text and a link at once and appends AJAX text after a 300 ms
 * timer. It checks that script evaluation shows both and follows the link, while a plain crawl
 * shows neither. Further tests cover a form login combined with scripting, a browser run with a
 * screenshot of the configured size, refusal when no driver is found in var.dir, and a login form
 * that exists only after its script runs.
 */
package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.TestSite.crawl;
import static crawler.fetch.impl.http.TestSite.props;
import static crawler.fetch.impl.http.TestSite.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebJavaScriptTest {

  /**
   * The /js-link link exists only after the script runs, and the AJAX text arrives only after the
   * timer fires.
   */
  private static final String SCRIPTED = "<html><body><div id='out'></div><script>"
      + "document.getElementById('out').innerHTML = 'Written by script <a href=\"/js-link\">link</a>';"
      + "setTimeout(function () { var x = new XMLHttpRequest(); x.open('GET', '/ajax');"
      + " x.onload = function () { var p = document.createElement('p'); p.textContent = x.responseText;"
      + " document.body.appendChild(p); }; x.send(); }, 300);</script></body></html>";

  @TempDir
  Path data;

  private static TestSite site() throws Exception {
    TestSite site = new TestSite();
    site.page("/", SCRIPTED).page("/js-link", "linked")
        .on("/ajax", ex -> send(ex, 200, "text/plain", "Sent by AJAX"));
    return site;
  }

  /**
   * Sets crawlJS and a wait of 1500 ms, which is longer than the script's 300 ms timer; extra
   * pairs are added last and replace defaults.
   */
  private static Map<String, Object> jsProps(TestSite site, Object... more) {
    Map<String, Object> props = props("startLinks", List.of(site.url("/")), "f.crawlJS", true,
        "f.requestCounterMinWaitMs", 1500);
    props.putAll(props(more));
    return props;
  }

  @Test
  void htmlUnitEvaluatesThePagesScripts() throws Exception {
    try (TestSite site = site()) {
      TestSite.Result result = crawl(data.resolve("js"), jsProps(site));
      String content = (String) result.doc(site.url("/")).get("content");
      assertTrue(content.contains("Written by script") && content.contains("Sent by AJAX"), content);
      // Compared as sets, so the order of the two ids does not matter.
      assertEquals(Set.of(site.url("/"), site.url("/js-link")), Set.copyOf(result.ids()));

      result = crawl(data.resolve("plain"), props("startLinks", List.of(site.url("/"))));
      // Without crawlJS, the AJAX text is missing and the script-written link is never found.
      assertFalse(((String) result.doc(site.url("/")).get("content")).contains("Sent by AJAX"));
      assertEquals(List.of(site.url("/")), result.ids());

      site.page("/start", "<a href='/expired'>e</a><a href='/'>home</a>")
          .on("/expired", ex -> send(ex, 302, "text/html", ""))
          .on("/login", ex -> send(ex, 200, "text/html", "welcome", "Set-Cookie", "session=ok; Path=/"));
      // The crawl starts under the host name localhost while the login action uses the loopback
      // IP, so the cookie is set for a different host.
      String start = site.url("/start").replace("127.0.0.1", "localhost");
      result = crawl(data.resolve("login"), jsProps(site, "startLinks", List.of(start), "f.useRequestCounter", false,
          "f.formAuth", List.of(props("action", site.url("/login"), "params", props("user", "ann"), "ttl", -1))));
      assertTrue(result.ids().contains(start.replace("/start", "/js-link")), result.ids().toString());
      // The most recent request to "/" came from this login crawl and carried no Cookie, because
      // the cookie set for the IP host is not sent to localhost.
      assertEquals(null, site.lastHeaders.get("/").getFirst("Cookie"));
    }
  }

  @Test
  void chromeEvaluatesThePagesScriptsAndTakesAScreenshot(@TempDir Path varDir) throws Exception {
    // Puts the driver at the path the crawler looks for under var.dir; the test needs a driver and
    // browser installed at these paths.
    Files.createSymbolicLink(varDir.resolve("chromedriver"), Paths.get("/usr/bin/chromedriver"));
    // The previous value is kept so the finally block can restore or clear it.
    String saved = System.setProperty("var.dir", varDir.toString());
    try (TestSite site = site()) {
      TestSite.Result result = crawl(data.resolve("chrome"), jsProps(site, "f.useHighPerfJsEval", true,
          "f.takeScreenshot", true, "f.chromeBinaryPath", "/usr/bin/chromium", "f.viewportWidth", 500,
          "f.viewportHeight", 300));
      String content = (String) result.doc(site.url("/")).get("content");
      assertTrue(content.contains("Written by script") && content.contains("Sent by AJAX"), content);
      assertTrue(result.ids().contains(site.url("/js-link")));
      BufferedImage shot = ImageIO.read(new ByteArrayInputStream(
          Base64.getDecoder().decode((String) result.field(site.url("/"), WebFetcher.SCREENSHOT_FIELD).get(0))));
      // The decoded screenshot must match the 500 by 300 viewport.
      assertEquals(List.of(500, 300), List.of(shot.getWidth(), shot.getHeight()));

      // The data folder has no driver link, so the next crawl must fail with exit code 2 and a
      // message keyed by useHighPerfJsEval.
      System.setProperty("var.dir", data.toString());
      result = crawl(data.resolve("refused"), jsProps(site, "f.useHighPerfJsEval", true));
      assertEquals(2, result.code);
      assertTrue(result.err.contains("useHighPerfJsEval: Must run"), result.err);
    } finally {
      if (null == saved) {
        System.clearProperty("var.dir");
      } else {
        System.setProperty("var.dir", saved);
      }
    }
  }

  @Test
  void jsEnabledAuthLogsInInTheBrowser() throws Exception {
    try (TestSite site = new TestSite()) {
      // The login form is written by document.write, so it exists only if scripts run during
      // login.
      site.page("/sso", "<html><body><script>document.write(\"<form method='post' action='/do-login'>"
              + "<input name='username'><input type='submit'></form>\");</script></body></html>")
          .on("/do-login", ex -> send(ex, 200, "text/html", "welcome", "Set-Cookie",
              new String(ex.getRequestBody().readAllBytes()).contains("username=ann") ? "sso=ok; Path=/" : "sso=no; Path=/"))
          .on("/private", ex -> send(ex, String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("sso=ok") ? 200 : 403,
              "text/html", "private"));
      TestSite.Result result = crawl(data, props("startLinks", List.of(site.url("/private")), "f.jsEnabledAuth", true,
          "f.requestCounterMinWaitMs", 500,
          "f.samlAuth", List.of(props("loginUrl", site.url("/sso"), "params", List.of(props("username", "ann"))))));
      assertEquals(List.of(site.url("/private")), result.ids());
    }
  }
}
