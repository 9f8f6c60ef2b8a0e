/*
 * Builds and drives Apache HttpClient parts for crawling: a pooled connection manager that can
 * relax TLS checks, a client builder with timeouts, retries, proxy, cookies and a redirect
 * strategy, and a credentials provider built from HttpCredential entries. Callers are expected to
 * make the manager first, pass it to makeClientBuilder, then run each request and body read
 * through request and readEntity on their own executor, so every step is bounded by a wall-clock
 * timeout. On timeout or interrupt the request is aborted and the task cancelled. After a
 * response, parseResponseMetadata reads the redirect hops the client stored in the same
 * HttpContext to report the final URL along with type, charset, dates, ETag, length and headers,
 * keyed by the public string constants.
 */
package crawler.common.http;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.ComponentInitException;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for interacting with the Apache HTTP Client
 */
public class HttpClientUtil {

  private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtil.class);

  /**
   * These are the keys of the map built by parseResponseMetadata. FETCHED_ID holds the final URL
   * after redirects, LAST_MODIFIED holds epoch milliseconds (0 when the header could not be
   * parsed), CONTENT_LENGTH holds the entity length, and HEADERS holds a List of the response
   * Headers.
   */
  public static final String FETCHED_ID = "fetchedID";
  public static final String MIME_TYPE = "mimeType";
  public static final String CHAR_SET = "charSet";
  public static final String LAST_MODIFIED = "lastModified";
  public static final String ETAG = "etag";
  public static final String CONTENT_LENGTH = "contentLength";
  public static final String HEADERS = "headers";

  /**
   * Using this over {@link DateUtil#getRFC2822DateFormatter()} avoids concurrency
   * issues inside the {@link SimpleDateFormat}.
   */
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>(){
    @Override
    protected SimpleDateFormat initialValue() {
      // initialValue runs once per thread, on that thread's first get(), so each fetch thread
      // keeps its own formatter for its whole life.
      return DateUtil.getRFC2822DateFormatter();
    };
  };
  
  /**
   * Registers factories for http and https on a pool. threadCount only scales the total cap: 4
   * threads give max(1000, 4000) = 4000 connections, and 0 or a negative count still gives 1000.
   * useIpAddressForSslConnections changes behaviour only when allowAllCertificates is also true.
   */
  public static HttpClientConnectionManager makeConnectionManager(int threadCount, boolean allowAllCertificates,
      boolean useIpAddressForSslConnections) {
    
    // These defaults apply when allowAllCertificates is false: the JVM's standard trust store,
    // with the host name matched against the certificate.
    SSLContext sslContext = SSLContexts.createSystemDefault();
    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    if (allowAllCertificates) {
      try {

          // getDefaultKeyManagers still supplies a client certificate when the
          // javax.net.ssl.keyStore property is set. A null result lets SSLContext.init fall back
          // to the provider's default key managers.
          sslContext = SSLContext.getInstance("SSL");
          // Every check method has an empty body, so no chain is rejected in the plain, Socket or
          // SSLEngine variants, for either the client or the server side.
          sslContext.init(getDefaultKeyManagers(), new TrustManager[] { new X509ExtendedTrustManager() {
              @Override
              public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                  return null;
              }
              @Override
              public void checkClientTrusted(X509Certificate[] certs, String authType) {
              }

              @Override
              public void checkServerTrusted(X509Certificate[] certs, String authType) {
              }

              @Override
              public void checkClientTrusted(X509Certificate[] xcs, String string, Socket socket) {
              }

              @Override
              public void checkServerTrusted(X509Certificate[] xcs, String string, Socket socket) {
              }

              @Override
              public void checkClientTrusted(X509Certificate[] xcs, String string, SSLEngine ssle) {
              }

              @Override
              public void checkServerTrusted(X509Certificate[] xcs, String string, SSLEngine ssle) {
              }
          }
      }, new SecureRandom());
        
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
        // Only the trust side falls back here. Execution continues to the next statement, so the
        // hostname verifier is still replaced by the no-op one.
        LOG.warn("Failed to create an allow-all TrustManager, using the system default!", e);   
        sslContext = SSLContexts.createSystemDefault();
      }
      hostnameVerifier = new NoopHostnameVerifier();
    }
    
    SSLConnectionSocketFactory sslConnectionSocketFactory =
        new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
    
    if (useIpAddressForSslConnections) {
      // Without allowAllCertificates the IP option is ignored and the factory built above is kept.
      if (allowAllCertificates) {
        // need a custom impl

        sslConnectionSocketFactory =
            new SSLConnectionSocketFactory(sslContext, hostnameVerifier) {
              // Before the parent class runs the handshake, this swaps the target host for the
              // resolved IP literal and the same port. The TLS session is then created using the
              // address text instead of the host name; the socket's remote address stays the same.
              @Override
              public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host,
                  final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context)
                  throws IOException {

                final HttpHost newHost =
                    new HttpHost(remoteAddress.getAddress().getHostAddress(), remoteAddress.getPort());

                return super.connectSocket(connectTimeout, socket, newHost, remoteAddress, localAddress, context);
              }
            };
      }
    }
    
    // The pool picks a socket factory for each route by these scheme names, so only http and https
    // targets can be connected.
    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", sslConnectionSocketFactory)
        .build();
    
    PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    
    // A pooled connection that has been idle for more than 10 seconds is checked for staleness
    // before it is leased again.
    connMgr.setValidateAfterInactivity(10_000);
    connMgr.setDefaultMaxPerRoute(1_000);           // Always 1000 connections per route.
    connMgr.setMaxTotal(Math.max(1_000, threadCount * 1_000));  // 1,000 connections per thread, at least 1,000

    return connMgr;
  }

  /**
   * Returns an unbuilt builder, so callers can still add settings. The connection manager is
   * marked shared, so closing a built client leaves the pool open, and whoever owns the pool must
   * shut it down. timeoutMS applies separately to the connect, the socket read and the pool lease.
   * The only ComponentInitException comes from a malformed proxy.
   */
  public static HttpClientBuilder makeClientBuilder(HttpClientConnectionManager connMgr, final int timeoutMS,
      int requestRetryCount, String proxy, String userAgent, String cookieSpec,
      BasicCookieStore sharedCookieStore, boolean allowCircularRedirects)
      throws ComponentInitException {

    // The order matters: when a server offers several schemes, the client tries them in this list
    // order, so Digest wins over NTLM and Basic.
    List<String> targetPreferredAuthSchemes = Lists.newArrayList(
        AuthSchemes.DIGEST,
        AuthSchemes.NTLM,
        AuthSchemes.BASIC,
        AuthSchemes.SPNEGO,
        AuthSchemes.KERBEROS);
   
    RequestConfig requestConfig = RequestConfig.custom()
        .setCookieSpec((null == cookieSpec) ? CookieSpecs.BROWSER_COMPATIBILITY : cookieSpec)
        .setExpectContinueEnabled(true)
        .setTargetPreferredAuthSchemes(targetPreferredAuthSchemes)
        .setSocketTimeout(timeoutMS)
        .setConnectTimeout(timeoutMS)
        .setConnectionRequestTimeout(timeoutMS)
        .setCircularRedirectsAllowed(allowCircularRedirects)
        .build();

    // Each client built from this builder shares the same cookie store, so cookies set by one
    // fetch are sent on later fetches, unless a request's context supplies its own store.
    HttpClientBuilder clientBuilder = HttpClients.custom()
        .setConnectionManager(connMgr)
        .setConnectionManagerShared(true)
        .setDefaultCookieStore(sharedCookieStore)
        .setDefaultRequestConfig(requestConfig)
        .setUserAgent(userAgent)
        .setRedirectStrategy(new CustomRedirectStrategy());

    // A count of 0 or less turns retrying off entirely, rather than leaving the library's default
    // retry handler in place.
    if (requestRetryCount > 0) {
      clientBuilder = clientBuilder.setRetryHandler(new WebFetcherHttpRequestRetryHandler(requestRetryCount));
    } else {
      clientBuilder = clientBuilder.disableAutomaticRetries();
    }

    if (null != proxy && !proxy.isEmpty()) {
      // The value is split on every colon: "host:8080" gives host "host" and port 8080. Parts
      // after the second are ignored, and a value with no colon is rejected.
      String[] proxyParts = proxy.split(":");
      if (proxyParts.length < 2) {
        throw new ComponentInitException(
            "Invalid proxy: '" + proxy + "'; specify proxy in <host>:<port> format");
      }
      
      int proxyPort;
      try {
        // A non-numeric port such as "host:abc" is rethrown as ComponentInitException, with the
        // parse error attached as the cause.
        proxyPort = Integer.parseInt(proxyParts[1]);
      } catch (NumberFormatException numberFormatException) {
        throw new ComponentInitException("Invalid proxy port: '" + proxyParts[1] + "'", numberFormatException);
      }
      
      clientBuilder.setProxy(new HttpHost(proxyParts[0], proxyPort));
    }
    return clientBuilder;
  }
  
  /**
   * Helper to wrap the actual HTTPClient request() and handle timeouts
   */
  public static HttpResponse request(HttpClient client, HttpUriRequest request, HttpContext context,
      ExecutorService executor, final int timeoutMS)
          throws TimeoutException, InterruptedException, ExecutionException {
    
    // This bound is wall-clock time for the whole execute call, redirects and auth round trips
    // included. It sits on top of the per-socket timeouts set in makeClientBuilder.
    Future<HttpResponse> future = null;
    try {
      future = executor.submit(new ExecuteCallable(client, request, context));
      return future.get(timeoutMS, TimeUnit.MILLISECONDS);
    } catch(TimeoutException | InterruptedException e) {
      // abort() closes the connection that the worker thread is blocked on, which an interrupt
      // from cancel(true) alone does not unblock during socket I/O. The caller then gets the
      // original exception. An ExecutionException from the task passes through without any abort.
      request.abort();
      future.cancel(true);
      throw e;
    }
  }
  
  /**
   * The whole body is read into memory on the executor, under the same kind of wall-clock bound.
   * The originating request is needed so that a timeout can abort its connection.
   */
  public static byte[] readEntity(HttpUriRequest request, HttpResponse response, ExecutorService executor, final int timeoutMS)
      throws TimeoutException, InterruptedException, ExecutionException {
    
    Future<byte[]> future = null;
    try {
      future = executor.submit(new ReadEntityCallable(response));
      return future.get(timeoutMS, TimeUnit.MILLISECONDS);
    } catch(TimeoutException | InterruptedException e) {
      request.abort();
      future.cancel(true);
      throw e;
    }
  }
  
  /**
   * Keys are added only when their source exists, except FETCHED_ID, which is always set.
   */
  public static Map<String, Object> parseResponseMetadata(HttpUriRequest req, HttpResponse resp, HttpContext context)
      throws MalformedURLException, URISyntaxException {

    HttpEntity entity = resp.getEntity();
    Map<String, Object> parsedRespMap = new HashMap<String, Object>();
    URI fetchedID = new URI(req.getRequestLine().getUri());

    // The redirect strategy records each hop in the context under this key, so the context must be
    // the one passed to request. The last entry is the URL that produced this response: a request
    // for /a redirected to /b and then /c yields /c.
    RedirectLocations r = (RedirectLocations) context.getAttribute(DefaultRedirectStrategy.REDIRECT_LOCATIONS);
    if (null != r) {
      if (!r.isEmpty()) {
          fetchedID = r.getAll().get(r.size() - 1);
      }
    }

    // toURL throws MalformedURLException when no protocol handler exists for the URI's scheme.
    parsedRespMap.put(FETCHED_ID, fetchedID.toURL().toExternalForm());

    if (null != entity) {
      try {
        // ContentType.get parses the Content-Type header and resolves its charset, which is where
        // the two charset exceptions come from. When there is no header it returns null, and
        // neither key is set.
        ContentType contentType = ContentType.get(entity);
        if (null != contentType) {
          String mimeType = contentType.getMimeType();
          if (null != mimeType) {
            parsedRespMap.put(MIME_TYPE, mimeType);
          }

          Charset charSet = contentType.getCharset();
          if (null != charSet) {
            parsedRespMap.put(CHAR_SET, charSet.displayName());
          }
        }
      } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
        String error = "Problem reading Content-Type from the header {}";
        LOG.debug(error, ex);

        // fall back to common defaults
        parsedRespMap.put(MIME_TYPE, "text/html");
        parsedRespMap.put(CHAR_SET, "utf-8");

        LOG.warn(error + ", using defaults ('text/html', 'utf-8')", ex.getMessage());
      }
    }
    
    Header lastModifiedHeader = resp.getFirstHeader("Last-Modified");
    if (null != lastModifiedHeader) {
      // default the last modified date to 0 if it can't be parsed
      long lastModified = 0; 
      
      try {
        // An unparsable header still produces a LAST_MODIFIED entry of 0. So 0 means the header
        // was present but unreadable, while a missing key means there was no header.
        lastModified = HTTP_DATE_FORMATTER.get().parse(lastModifiedHeader.getValue()).getTime();
      } catch (ParseException e) {
        LOG.warn("Unable to parse last-modified date: {}", lastModifiedHeader.getValue(), e);
      }
      parsedRespMap.put(LAST_MODIFIED, lastModified);
    }
    
    
    Header etagHeader = resp.getFirstHeader("ETag");
    if (null != etagHeader) {
      // The raw header value is stored as sent, including any quotes or weak-validator prefix.
      parsedRespMap.put(ETAG, etagHeader.getValue());
    }
   
    if (null != entity) {
      // HttpEntity reports -1 when the length is unknown, for example for chunked responses.
      parsedRespMap.put(CONTENT_LENGTH, entity.getContentLength());
    }
   
    
    if (null != resp.getAllHeaders()) {
      parsedRespMap.put(HEADERS, Arrays.asList(resp.getAllHeaders()));
    }
    
    return parsedRespMap;
  }
  
  /**
   * Runs on an executor thread. The context it fills is the same object that parseResponseMetadata
   * later reads, so redirects recorded here become visible there.
   */
  static private class ExecuteCallable implements Callable<HttpResponse> {

    private final HttpClient client;
    private final HttpUriRequest request;
    private final HttpContext context;

    public ExecuteCallable(final HttpClient client, final HttpUriRequest request, final HttpContext context) {
      this.client = client;
      this.request = request;
      this.context = context;
    }

    /**
     * Catching Exception and rethrowing it still compiles under throws IOException, because Java's
     * precise rethrow limits e to what the try body can throw.
     */
    public HttpResponse call() throws IOException {
      try {
        final HttpResponse response = client.execute(request, context);
        // The redirect list is built only when trace logging is enabled, which keeps the normal
        // path free of that work.
        if (LOG.isTraceEnabled()) {
          final Optional<String> redirects = getRedirectURLs(context);
          if (redirects.isPresent()) {
            LOG.trace("Redirect URLs for request: [{}]: {}", request.getURI().toString(), redirects.get());
          } else {
            LOG.trace("No redirect URLs for request: [{}]", request.getURI().toString());
          }
        }
        return response;
      } catch (Exception e) {
        // A circular-redirect failure may arrive wrapped in another exception, so the whole cause
        // chain is searched. The exception is rethrown unchanged either way.
        final boolean isCircularException = Throwables.getCausalChain(e).stream().anyMatch(t -> t instanceof CircularRedirectException);
        if (isCircularException) {
          LOG.error("Circular redirect URLs for request: [{}]: {}", request.getURI().toString(), getRedirectURLs(context).get());
        }
        throw e;
      }
    }

    /**
     * Joins the recorded redirect URIs in hop order, separated by ", ". Returns empty when no
     * redirect was followed.
     */
    private Optional<String> getRedirectURLs(HttpContext context) {
      final RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute(DefaultRedirectStrategy.REDIRECT_LOCATIONS);
      if (redirectLocations == null || redirectLocations.isEmpty()) {
        return Optional.empty();
      }
      final List<String> urlsList = redirectLocations.getAll().stream().map(URI::toString).collect(Collectors.toList());
      return Optional.of(String.join(", ", urlsList));
    }
  }
  
  static private class ReadEntityCallable implements Callable<byte[]> {

    private final HttpResponse response;

    public ReadEntityCallable(final HttpResponse response) {
      this.response = response;
    }

    public byte[] call() throws IOException {
      // Reading the content to the end and closing it hands the pooled connection back to the
      // manager.
      return EntityUtils.toByteArray(response.getEntity());
    }
  }
  
  /**
   * CustomRedirectStrategy to perform URL encoding on the redirected URL.
   */
  public static class CustomRedirectStrategy extends LaxRedirectStrategy {

    @Override
    protected URI createLocationURI(String location) throws ProtocolException {
      // Only a Location that the URI parser rejects gets encoded. A valid one, even if already
      // percent-encoded, passes through unchanged, so it is never encoded twice. For example, a
      // value containing a raw space fails parsing and is encoded before the parent class resolves
      // it.
      String newLocation = location;
      try {
        new URI(newLocation);
      } catch (URISyntaxException ex) {
        LOG.warn("Redirected URL: [ " + newLocation + " ] will be encoded");
        newLocation = Utils.encodeURL(newLocation);
      }
      return super.createLocationURI(newLocation);
    }
  }


  /**
   * Loads key managers from the standard javax.net.ssl keystore properties, so a client
   * certificate can still be presented alongside the accept-all trust manager. Returns null when
   * the keyStore property is absent or when loading fails for any reason.
   */
  private static KeyManager[] getDefaultKeyManagers() {

      if (System.getProperties().get("javax.net.ssl.keyStore") != null) {
          try {
              KeyManagerFactory kmf = 
                      KeyManagerFactory.getInstance("SunX509");
              KeyStore ks = KeyStore.getInstance(System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
              // If the password property is missing, this line throws NullPointerException, which
              // the catch below turns into a null return.
              char[] ksPass = System.getProperties().getProperty("javax.net.ssl.keyStorePassword").toCharArray();
              FileInputStream fis = new FileInputStream(System.getProperties().getProperty("javax.net.ssl.keyStore", "keystore.jks"));
              ks.load(fis, ksPass);
              kmf.init(ks, ksPass);
              fis.close();
              return kmf.getKeyManagers();

          } catch (Exception e) {
              LOG.warn("Unable to initialize keystore", e);

              return null;
          }

      } else {
          return null;
      }
  }

  /**
   * Adds one entry per credential, scoped by host, port and realm; a later entry with the same
   * scope replaces an earlier one. The type is matched without regard to case: basic and digest
   * both map to username/password credentials, ntlm adds workstation and domain, and any other
   * type is skipped without a log line.
   */
  public static CredentialsProvider makeCredentialsProvider(HttpCredential[] credentials) {
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    for (HttpCredential credential : credentials) {
      switch (credential.getType().toLowerCase()) {
        case "basic":
        case "digest": {
          credentialsProvider.setCredentials(
              new AuthScope(
                  credential.getHost(),
                  credential.getPort(),
                  credential.getRealm()),
              new UsernamePasswordCredentials(
                  credential.getUserName(),
                  credential.getPassword()));
          // The identity is logged while the password is masked.
          LOG.debug(
              "Adding credential: [ type={} host={} port={} realm={} userName={} password=XXXXX ]",
              credential.getType().toUpperCase(),
              credential.getHost(),
              credential.getPort(),
              credential.getRealm(),
              credential.getUserName());
          break;
        }

        case "ntlm": {
          credentialsProvider.setCredentials(
              new AuthScope(
                  credential.getHost(),
                  credential.getPort(),
                  credential.getRealm()),
              new NTCredentials(
                  credential.getUserName(),
                  credential.getPassword(),
                  credential.getWorkstation(),
                  credential.getDomain()));

          LOG.debug(
              "Adding credential: [ type={} host={} port={} realm={} domain={} workstation={} userName={} password=XXXXX ]",
              credential.getType().toUpperCase(),
              credential.getHost(),
              credential.getPort(),
              credential.getRealm(),
              credential.getDomain(),
              credential.getWorkstation(),
              credential.getUserName());
          break;
        }

        default: {
          break;
        }
      }
    }
    return credentialsProvider;
  }

  /**
   * Adds headers to the request.
   * The added headers are set as a String in the following formatting:
   *
   *   Header-1: Value-1\r\nHeader-2: Value-2\r\n
   *
   * e.g. when dealing with a single added header:
   *
   *   header: value\r\n
   *
   *
   * @param getRequest - The target HttpGet request to add the specified headers to
   * @param addedHeaders - The added headers text block to be split into individual Header-Name: Header-Value pairs
   */
  public static void putAddedHeadersIntoHttpGet(HttpGet getRequest, String addedHeaders) {
    if (StringUtils.isNotBlank(addedHeaders)) {

      // Lines may end in \r\n or \n. For example, "A: 1\r\nB: x: y" adds A=1 and B="x: y", because
      // only the first ": " splits a line. A line with no ": " is skipped, and addHeader keeps any
      // existing header with the same name.
      for(String nextHeaderLine : addedHeaders.split("\\r?\\n")) {
        String[] nextHeaderLineSplit = nextHeaderLine.split(": ", 2);

        if (nextHeaderLineSplit.length == 2) {
          getRequest.addHeader(nextHeaderLineSplit[0], nextHeaderLineSplit[1]);
        }
      }
    }
  }

}
