/*
 * Crawls pages on a TestSite behind several kinds of authentication and checks which pages get
 * indexed. The schemes covered are Basic credentials from the datasource or a credentials file,
 * Digest against a fixed nonce, a single login form, and multi-step login forms with one 503
 * retry. Other tests check that added headers and a proxy apply to every request, and that bad
 * credential settings fail validation with exit code 2 and a message keyed by the property. NTLM
 * is checked by mapping a credential directly. Each crawl gets its own data folder, so no crawl DB
 * carries over between crawls.
 */
package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.TestSite.crawl;
import static crawler.fetch.impl.http.TestSite.props;
import static crawler.fetch.impl.http.TestSite.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.anda.type.HttpCredentialMapper;
import com.ixsadex.connectors.http.HttpCredential;
import com.sun.net.httpserver.HttpExchange;

import crawler.common.http.HttpClientUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebAuthTest {

  @TempDir
  Path data;

  /**
   * Sends the body when the predicate accepts the request; otherwise sends 401 with the challenge
   * in WWW-Authenticate, which tells the client which scheme to use.
   */
  private static TestSite.Handler guarded(Predicate<HttpExchange> allowed, String challenge, String body) {
    return ex -> {
      if (allowed.test(ex)) {
        send(ex, 200, "text/html", body);
      } else {
        send(ex, 401, "text/plain", "who are you?", "WWW-Authenticate", challenge);
      }
    };
  }

  /**
   * Returns "" for a missing header, so callers can use equals and contains without a null check.
   */
  private static String header(HttpExchange ex, String name) {
    String value = ex.getRequestHeaders().getFirst(name);
    return null == value ? "" : value;
  }

  @Test
  void basicAuthCredentialsComeFromTheDatasourceOrAFile() throws Exception {
    // The exact Authorization value the server accepts: "Basic " and the Base64 of user and
    // password joined by a colon.
    String token = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
    try (TestSite site = new TestSite()) {
      // Both pages are guarded and "/" links to "/in", so two ids are indexed only if the
      // credential is sent on both requests.
      site.on("/", guarded(ex -> header(ex, "Authorization").equals(token), "Basic realm=\"site\"", "<a href='/in'>in</a>"))
          .on("/in", guarded(ex -> header(ex, "Authorization").equals(token), "Basic realm=\"site\"", "inside"));
      int port = Integer.parseInt(site.url("").replaceAll(".*:", ""));
      // The credential is scoped to the site's host and port.
      Map<String, Object> credential = props("host", "127.0.0.1", "port", port, "userName", "ann", "password", "secret");
      assertEquals(List.of(site.url("/"), site.url("/in")), crawl(data.resolve("config"),
          props("startLinks", List.of(site.url("/")), "f.basicAuth", List.of(credential))).ids());

      // The file form needs a type on each credential. This changes the same map used above, which
      // was already written into the earlier datasource.
      credential.put("type", "basic");
      // The file sits in the "site" folder inside that crawl's data folder and is referred to by
      // bare name.
      Files.createDirectories(data.resolve("file/site"));
      Files.writeString(data.resolve("file/site/creds.json"), new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(List.of(credential)));
      assertEquals(2, crawl(data.resolve("file"), props("startLinks", List.of(site.url("/")), "f.credentialsFile", "creds.json")).ids().size());

      // Without credentials both requests get 401, so nothing is indexed.
      assertEquals(List.of(), crawl(data.resolve("none"), props("startLinks", List.of(site.url("/")))).ids());
    }
  }

  @Test
  void digestAuthAnswersTheServersNonce() throws Exception {
    try (TestSite site = new TestSite()) {
      // The challenge carries a fixed realm, nonce and qop, which digestMatches checks against.
      site.on("/", guarded(ex -> digestMatches(header(ex, "Authorization"), "bob", "pw"),
          "Digest realm=\"site\", nonce=\"n0nce\", qop=\"auth\"", "digest ok"));
      int port = Integer.parseInt(site.url("").replaceAll(".*:", ""));
      TestSite.Result result = crawl(data, props("startLinks", List.of(site.url("/")), "f.digestAuth",
          List.of(props("host", "127.0.0.1", "port", port, "userName", "bob", "password", "pw"))));
      assertEquals(List.of(site.url("/")), result.ids());
    }
  }

  /**
   * Recomputes the expected Digest response with qop auth: MD5 of HA1, nonce, nc, cnonce, qop and
   * HA2 joined by colons. HA1 hashes user, realm and password; HA2 hashes the method and uri. The
   * realm and nonce are fixed to match the challenge, and a missing parameter becomes "null" and
   * fails the check.
   */
  private static boolean digestMatches(String authorization, String user, String password) {
    Map<String, String> p = new HashMap<>();
    // Captures key=value pairs with optional quotes; a value ends at the first quote or comma.
    Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization);
    while (m.find()) {
      p.put(m.group(1), m.group(2));
    }
    String ha1 = md5(user + ":site:" + password);
    String ha2 = md5("GET:" + p.get("uri"));
    return authorization.startsWith("Digest") && user.equals(p.get("username"))
        && md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
  }

  private static String md5(String s) {
    try {
      // BigInteger with sign 1 reads the digest as unsigned, and %032x keeps leading zeros.
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void formAndSmartFormLoginsGiveTheSessionCookie() throws Exception {
    // When set, the next /step1 request gets a 503 once and the flag is cleared.
    AtomicBoolean busyOnce = new AtomicBoolean();
    try (TestSite site = new TestSite()) {
      // Accepts the form body in either parameter order; a wrong body still gets a cookie, but one
      // that /private rejects.
      site.on("/login", ex -> send(ex, 200, "text/html", "welcome", "Set-Cookie",
              List.of("pass=pw&user=ann", "user=ann&pass=pw").contains(body(ex)) ? "session=ok; Path=/" : "session=no; Path=/"))
          .on("/sso", ex -> send(ex, 200, "text/html", "<form action='step1' method='post'>"
              + "<input name='csrf' type='hidden' value='t0k'><input name='username'></form>"))
          .on("/step1", ex -> send(ex, busyOnce.get() ? 503 : 200, "text/html", busyOnce.getAndSet(false) ? "busy"
              : List.of("csrf=t0k&username=ann", "username=ann&csrf=t0k").contains(body(ex))
              ? "<form><input name='other'></form><form action='/step2' method='post'><input name='password'></form>" : "no"))
          .on("/step2", ex -> send(ex, 200, "text/html", "done", "Set-Cookie", body(ex).equals("password=pw") ? "sso=ok; Path=/" : "sso=no"))
          .on("/private", guarded(ex -> header(ex, "Cookie").contains("session=ok") || header(ex, "Cookie").contains("sso=ok"),
              "Basic realm=\"none\"", "private"));
      assertEquals(List.of(site.url("/private")), crawl(data.resolve("form"), props("startLinks", List.of(site.url("/private")),
          "f.formAuth", List.of(props("action", site.url("/login"), "params", props("user", "ann", "pass", "pw"), "ttl", -1)))).ids());
      // One parameter map per form step, applied in order.
      Map<String, Object> smart = props("startLinks", List.of(site.url("/private")),
          "f.samlAuth", List.of(props("loginUrl", site.url("/sso"), "params", List.of(props("username", "ann"), props("password", "pw")))));
      assertEquals(List.of(site.url("/private")), crawl(data.resolve("smart"), smart).ids());
      // The first /step1 answer is a 503, so this crawl reaches the page only if the login retries
      // that step.
      busyOnce.set(true);
      assertEquals(List.of(site.url("/private")), crawl(data.resolve("retry"), smart).ids());
    }
  }

  /**
   * Reads the whole request body; the stream can be read only once per request.
   */
  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void addedHeadersAndTheProxyCarryEveryRequest() throws Exception {
    try (TestSite proxy = new TestSite()) {
      // This site acts as the proxy and answers 200 only when both added headers arrive and the
      // request line carries an absolute URI, as a request sent through a proxy does.
      proxy.on("/page", ex -> send(ex, header(ex, "X-Token").equals("abc") && header(ex, "X-Other").equals("b c")
          && ex.getRequestURI().isAbsolute() ? 200 : 403,
          "text/html", "through the proxy"));
      TestSite.Result result = crawl(data, props("startLinks", List.of("http://web.test/page"),
          "f.addedHeaders", "X-Token: abc\r\nX-Other: b c", "f.proxy", proxy.url("").replace("http://", "")));
      assertEquals(List.of("http://web.test/page"), result.ids());
      // robots.txt goes through the proxy too and is requested before the page.
      assertEquals(List.of("/robots.txt", "/page"), proxy.requested);
    }
  }

  @Test
  void validationNamesIncompleteAndUnknownCredentials() throws Exception {
    // A Basic credential without a password must stop the crawl with exit code 2.
    TestSite.Result result = crawl(data.resolve("incomplete"), props("startLinks", List.of("http://web.test/"),
        "f.basicAuth", List.of(props("host", "web.test", "port", 80, "userName", "ann"))));
    assertEquals(2, result.code);
    assertTrue(result.err.contains("credentialsFile: Credential #1 of 1 is mal-formatted or incomplete: missing 'password'"), result.err);

    Files.createDirectories(data.resolve("unknown/site"));
    // A credential type the mapper does not know must be reported.
    Files.writeString(data.resolve("unknown/site/creds.json"), "[{\"type\": \"magic\", \"host\": \"web.test\"}]");
    result = crawl(data.resolve("unknown"), props("startLinks", List.of("http://web.test/"), "f.credentialsFile", "creds.json"));
    assertTrue(result.err.contains("missing or invalid 'type'"), result.err);

    // Basic credentials together with crawlJS must be rejected.
    result = crawl(data.resolve("js"), props("startLinks", List.of("http://web.test/"), "f.crawlJS", true,
        "f.basicAuth", List.of(props("host", "web.test", "port", 80, "userName", "ann", "password", "secret"))));
    assertEquals(2, result.code);
    assertTrue(result.err.contains("crawlJS: You cannot use basic authentication"), result.err);

    // A credentials file that does not exist must be reported by name.
    result = crawl(data.resolve("nofile"), props("startLinks", List.of("http://web.test/"), "f.credentialsFile", "gone.json"));
    assertTrue(result.err.contains("credentialsFile: gone.json credentials file does not exist"), result.err);
  }

  @Test
  void ntlmCredentialsCarryTheDomainAndWorkstation() {
    // The mapped NTLM credential, looked up through the provider for the same host and port, must
    // keep domain, workstation and user.
    HttpCredential credential = HttpCredentialMapper.mapNtlm(ImmutableMap.of("host", "intranet.test", "port", 80,
        "userName", "ann", "password", "pw", "domain", "CORP", "workstation", "WS1"));
    NTCredentials nt = (NTCredentials) HttpClientUtil.makeCredentialsProvider(new HttpCredential[] {credential})
        .getCredentials(new AuthScope("intranet.test", 80));
    assertEquals("CORP", nt.getDomain());
    assertEquals("WS1", nt.getWorkstation());
    assertEquals("ann", nt.getUserName());
  }
}
