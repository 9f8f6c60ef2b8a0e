/*
 * Starts an in-process Kerberos KDC over TCP with a user principal and an HTTP service principal,
 * exports keytabs for both, and logs the service in to get a Subject. The site uses that Subject
 * to accept SPNEGO tokens. The test crawls with a keytab, with a password and with browser-based
 * auth, and expects nothing indexed without Kerberos. It also expects exit code 2 for a wrong
 * password, and one new owner-only keytab in the temp folder when a login uses a Base64 keytab.
 */
package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.TestSite.crawl;
import static crawler.fetch.impl.http.TestSite.props;
import static crawler.fetch.impl.http.TestSite.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.spnego.SpnegoAuthImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebKerberosTest {

  private static SimpleKdcServer kdc;
  private static File userKeytab;
  private static Subject service;

  @BeforeAll
  static void startKdc(@TempDir Path dir) throws Exception {
    kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir.toFile());
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm("EXAMPLE.COM");
    // With UDP off, only the TCP port below has to be free.
    kdc.setAllowUdp(false);
    // Binding to port 0 finds a free port, which is released when the socket closes and then
    // handed to the KDC.
    try (ServerSocket socket = new ServerSocket(0)) {
      kdc.setKdcTcpPort(socket.getLocalPort());
    }
    kdc.init();
    kdc.start();
    // Points the JVM's Kerberos setup at the krb5.conf in the KDC's work folder, so clients find
    // this realm and KDC.
    System.setProperty("java.security.krb5.conf", new File(dir.toFile(), "krb5.conf").getAbsolutePath());
    kdc.createPrincipal("alice@EXAMPLE.COM", "alicepw");
    // The service principal's host part is why the crawled URLs use localhost rather than the IP.
    kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM", "httppw");
    userKeytab = new File(dir.toFile(), "alice.keytab");
    kdc.exportPrincipal("alice@EXAMPLE.COM", userKeytab);
    File serviceKeytab = new File(dir.toFile(), "http.keytab");
    kdc.exportPrincipal("HTTP/localhost@EXAMPLE.COM", serviceKeytab);
    // Logs the service in from its keytab; the resulting Subject holds the acceptor credentials
    // used in accepted.
    SpnegoAuthImpl serviceLogin = new SpnegoAuthImpl(null, null, null, "HTTP/localhost@EXAMPLE.COM",
        serviceKeytab.getAbsolutePath(), null, null, false);
    serviceLogin.initLoginContext();
    service = serviceLogin.getSubject();
  }

  @AfterAll
  static void stopKdc() throws Exception {
    kdc.stop();
  }

  /**
   * Accepts only a Negotiate token that sets up the context in one round and names the user
   * principal as its source; any missing header or error yields false, and the page answers 401.
   */
  private static boolean accepted(HttpExchange ex) {
    String authorization = ex.getRequestHeaders().getFirst("Authorization");
    if (null == authorization || !authorization.startsWith("Negotiate ")) {
      return false;
    }
    byte[] token = Base64.getDecoder().decode(authorization.substring("Negotiate ".length()));
    try {
      return Subject.doAs(service, (PrivilegedExceptionAction<Boolean>) () -> {
        // A null credential makes GSS use the default acceptor credentials of the Subject in doAs.
        GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
        context.acceptSecContext(token, 0, token.length);
        return context.isEstablished() && context.getSrcName().toString().equals("alice@EXAMPLE.COM");
      });
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  void kerberosLoginsReachTheProtectedSite() throws Exception {
    try (TestSite site = new TestSite()) {
      site.on("/", ex -> send(ex, accepted(ex) ? 200 : 401, "text/html", "kerberized", "WWW-Authenticate", "Negotiate"));
      String url = site.url("/").replace("127.0.0.1", "localhost");
      assertEquals(List.of(url), crawl(data("keytab"), props("startLinks", List.of(url), "f.kerberosEnabled", true,
          "f.kerberosPrincipal", "alice@EXAMPLE.COM", "f.kerberosKeytabFile", userKeytab.getAbsolutePath())).ids());
      assertEquals(List.of(url), crawl(data("password"), props("startLinks", List.of(url), "f.kerberosEnabled", true,
          "f.kerberosPrincipal", "alice@EXAMPLE.COM", "f.kerberosPassword", "alicepw")).ids());
      // The same password login, done through the browser-based auth path.
      assertEquals(List.of(url), crawl(data("browser"), props("startLinks", List.of(url), "f.kerberosEnabled", true,
          "f.kerberosPrincipal", "alice@EXAMPLE.COM", "f.kerberosPassword", "alicepw", "f.jsEnabledAuth", true)).ids());
      // Without Kerberos settings, the 401 page is not indexed.
      assertEquals(List.of(), crawl(data("none"), props("startLinks", List.of(url))).ids());

      TestSite.Result refused = crawl(data("wrong"), props("startLinks", List.of(url), "f.kerberosEnabled", true,
          "f.kerberosPrincipal", "alice@EXAMPLE.COM", "f.kerberosPassword", "wrong"));
      assertEquals(2, refused.code);
      assertTrue(refused.err.contains("kerberosPrincipal: Could not log in as principal alice@EXAMPLE.COM"), refused.err);

      // Snapshots the temp folder's keytabs so the one written by the Base64 login can be found by
      // difference.
      Set<Path> before = keytabs();
      SpnegoAuthImpl base64Login = new SpnegoAuthImpl(null, null, null, "alice@EXAMPLE.COM", null,
          Base64.getEncoder().encodeToString(Files.readAllBytes(userKeytab.toPath())), null, false);
      base64Login.initLoginContext();
      Set<Path> written = keytabs();
      written.removeAll(before);
      assertEquals(1, written.size());
      // The written keytab must be readable and writable by its owner only.
      assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(written.iterator().next()));
      base64Login.close();
    }
  }

  /**
   * Lists only the top level of the temp folder; the try block closes the directory stream.
   */
  private static Set<Path> keytabs() throws Exception {
    try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
      return files.filter(f -> f.getFileName().toString().endsWith(".keytab")).collect(Collectors.toSet());
    }
  }

  /**
   * Crawl data folders go under the KDC work folder, because the class has no per-test temporary
   * directory.
   */
  private static Path data(String name) {
    return new File(kdc.getWorkDir(), name).toPath();
  }
}
