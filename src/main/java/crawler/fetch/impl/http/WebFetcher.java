/*
 * Fetches one web resource per call over HTTP and turns the response into crawl content, with
 * extracted links, robots rules, redirect handling and optional browser-based JavaScript
 * evaluation. init reads the configuration once and must run before fetch. It builds the
 * connection manager and HTTP clients, then link normalization, robots handling, the start link
 * list, sitemaps and content filtering and selection, in that order. fetch goes through
 * fetchWithRedirects, which prepares the request and applies the status and caching rules; HTML
 * and XML bodies go to handleFetchEntity and parseWebContent, while other types are stored raw or
 * given to the splitter. Cookie store, credentials and HTTP client are shared by all threads
 * unless JavaScript crawling or JavaScript authentication is on, in which case each thread gets
 * its own, and shutdown closes every client, executor and browser engine created along the way.
 */
package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.anda.AndaParsingHelper;
import com.ixsadex.connectors.anda.FusionParser;
import com.ixsadex.connectors.anda.type.WebConfig;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.SpnegoAuthImpl;
import com.ixsadex.connectors.spnego.http.SpnegoHttpClientUtil;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverEngine;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SitemapsContext;
import crawler.common.http.SmartFormLogins;
import crawler.common.http.UserAgent;
import crawler.common.splitter.Splitter;
import crawler.common.stream.InputStreamWrapper;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.ietf.jgss.GSSName;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.xsoup.Xsoup;

public class WebFetcher implements Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);

  /**
   * Maps the configured cookieSpec option to the cookie policy name given to the client builder;
   * an option value not in this map makes the lookup in getHttpClientBuilder yield null.
   */
  private static final Map<String, String> COOKIE_SPECS = Collections.unmodifiableMap(new ConcurrentHashMap<String, String>() {{
    put("browser-compatibility", "compatibility");
    put("rfc-2965", "standard");
    put("best-match", "best-match");
    put("ignore-all", "ignoreCookies");
  }});

  /**
   * Types parsed with the jsoup XML parser instead of the HTML parser, and for which link elements
   * are also collected as links in getRawLinks.
   */
  private static final Set<String> XML_MIMETYPES = new HashSet<String>() {{
    add("text/xml");
    add("application/xml");
    add("application/xhtml+xml");
    add("application/atom+xml");
    add("application/rss+xml");
    add("application/rdf+xml");
  }};

  /**
   * Bodies of these types are read and parsed for links; static fields initialize in declaration
   * order, so XML_MIMETYPES is already filled when addAll runs here.
   */
  private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {{
    add("text/html");
    addAll(XML_MIMETYPES);
  }};

  /**
   * SimpleDateFormat keeps mutable state, so each fetching thread gets its own formatter for the
   * If-Modified-Since header built in setupRequest.
   */
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return DateUtil.getRFC2822DateFormatter();
    }
  };

  private static final String META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";

  /**
   * Each thread keeps one Matcher and resets it per page. For a content value of "5;
   * url=next.html" group 1 is "next.html"; a bare "5" matches the second alternative, group 1
   * stays null and no redirect is taken.
   */
  private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX = new ThreadLocal<Matcher>() {
    @Override
    protected Matcher initialValue() {
      return Pattern.compile(
          "(?si)\\d+;\\s*url=(.+)|\\d+",
          Pattern.CASE_INSENSITIVE
      ).matcher("");
    }
  };

  /**
   * Field holding the response headers as strings, attached to fetched content and to each
   * document the parser or splitter produces.
   */
  public static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
  /**
   * Set only when a JavaScript crawl returned a non-blank screenshot string.
   */
  public static final String SCREENSHOT_FIELD = "screenshot_bin";

  private static ObjectMapper objectMapper = new ObjectMapper();

  private CrawlConfig.View config;
  private SpnegoAuth spnegoAuth;

  /**
   * Used both as the HTTP client timeout and as the wait limit for the per-thread executor that
   * runs requests and body reads.
   */
  private int timeoutMS;
  private int requestRetryCount;
  /**
   * A value of zero or less turns the size check in fetchWithRedirects off; validateConfig accepts
   * only -1 or a positive number.
   */
  private int maxSizeBytes;

  private String defaultCharSet;
  private boolean obeyCharSet;

  private String defaultMimeType;

  private UserAgent userAgent;

  private boolean respectMetaEquivRedirects;

  /**
   * A fetched ID that equals one of these entries exactly is treated as a sitemap and never parsed
   * as a page.
   */
  private Set<String> sitemapURLs;

  private boolean crawlJS;
  private boolean jsEnabledAuth;
  private boolean obeyRobots;
  private boolean obeyRobotsDelay;
  private boolean obeyRobotsMeta;
  private boolean obeyLinkNofollow;

  /**
   * Created only when obeyRobots is true; obeyRobotsDelay stays false otherwise, so robotsDelay
   * and robotsIsAllowed are never reached without it.
   */
  private RobotsTxt robotsTXT;

  private HttpClientConnectionManager manager;
  /**
   * Time of the last sweep of expired pooled connections, read and reset by
   * checkExpiredConnections.
   */
  private AtomicLong connExpirationTimer;

  HttpLinkNormalizer linkNormalizer;

  private boolean doContentFiltering;
  private boolean scrapeLinksBeforeFiltering;
  private JsoupFilter filter;

  private boolean doContentSelection;
  private List<String> fieldSelectors;

  private Splitter splitter;

  private boolean delete404;
  private boolean diagnosticMode;

  private boolean allowCircularRedirects;

  private String proxyUrl;
  private boolean followCanonicalTags;
  private boolean maintainCookies;
  private int canonicalTagsRedirectLimit;

  private String[] customLinkSelectors;

  private WebDriverEngine webDriverEngine;

  /**
   * Every helper executor is registered here under the id of the thread that created it, so
   * shutdown can reach executors created on any thread.
   */
  private final Map<Long, ExecutorService> requestExecutors = new ConcurrentHashMap<>();

  /**
   * Gives each calling thread its own single-thread executor, created on first use;
   * HttpClientUtil, RobotsTxt and Sitemaps calls receive it together with timeoutMS.
   */
  private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {
    @Override
    protected ExecutorService initialValue() {
      ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          return new Thread(runnable, "webfetcher-helper-" + Thread.currentThread().getId());
        }
      });

      requestExecutors.put(Thread.currentThread().getId(), e);

      return e;
    }
  };

  private HttpCredential[] credentials;


  /**
   * Per-thread cookie store, used only when crawlJS or jsEnabledAuth is on; getCookieStore picks
   * between it and the shared store.
   */
  private ThreadLocal<BasicCookieStore> basicCookieStoreThreadLocal = ThreadLocal.withInitial(BasicCookieStore::new);

  /**
   * The lambda cannot throw the checked ComponentInitException, so it is rethrown as
   * IllegalStateException on the first get in a thread.
   */
  private ThreadLocal<CredentialsWrapper> credentialsWrapperThreadLocal =
          ThreadLocal.withInitial(() -> {
        try {
          return setupCredentials();
        } catch (ComponentInitException e) {
          throw new IllegalStateException("Could not initialize an HTTP client",e);
        }
      });

  /**
   * Synchronized because per-thread clients are added from many threads; shutdown walks it to
   * close each one.
   */
  private List<CloseableHttpClient> httpClientList = Collections.synchronizedList(new ArrayList<>());

  /**
   * Builds one client per thread for the JavaScript modes; getHttpClientBuilder calls
   * getCookieStore from this thread, so the client is bound to this thread's cookie store.
   */
  private ThreadLocal<CloseableHttpClient> httpClientThreadLocal = ThreadLocal.withInitial(() -> {
    try {
      HttpClientBuilder builder = getHttpClientBuilder();

      CredentialsWrapper cw = credentialsWrapperThreadLocal.get();

      // HTTP logins take precedence: when any credential is an HTTP login, SPNEGO is not
      // configured on this client even when Kerberos is enabled.
      if (cw.hasHttpLogins())
        builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
      else if (spnegoAuth != null)
        SpnegoHttpClientUtil.configureHttpClientBuilder(builder, spnegoAuth);

      CloseableHttpClient newClient = builder.build();
      httpClientList.add(newClient);

      return newClient;
    } catch (ComponentInitException e) {
      throw new IllegalStateException("Could not initialize an HTTP client",e);
    }
  });

  /**
   * Returns the store shared by all threads unless crawlJS or jsEnabledAuth is on, in which case
   * each thread has its own store.
   */
  @VisibleForTesting
  BasicCookieStore getCookieStore() {

    if ( ! crawlJS && !jsEnabledAuth) {
      return sharedCookieStore;
    } else {
      return  basicCookieStoreThreadLocal.get();
    }

  }

  /**
   * Set by initializeClient and used whenever neither JavaScript mode is on.
   */
  private BasicCookieStore sharedCookieStore;
  private CloseableHttpClient sharedHttpClient;
  private CredentialsWrapper sharedCredentialWrapper;

  /**
   * Same shared-or-per-thread rule as getCookieStore, so credentials and cookie store always come
   * from the same scope.
   */
  private CredentialsWrapper getCredentialsWrapper() {
    if ( ! crawlJS && !jsEnabledAuth) {
      return sharedCredentialWrapper;
    } else {
      return credentialsWrapperThreadLocal.get();
    }
  }

  /**
   * Depends on manager, userAgent, proxyUrl and config being set, and on crawlJS and jsEnabledAuth
   * already being read, because the cookie store it passes is chosen from them.
   */
  private HttpClientBuilder getHttpClientBuilder() throws ComponentInitException {
    return HttpClientUtil.makeClientBuilder(manager, timeoutMS, requestRetryCount, proxyUrl, userAgent.getUserAgentString(), COOKIE_SPECS.get(config.getString("cookieSpec", "browser-compatibility")), getCookieStore(), allowCircularRedirects);
  }

  /**
   * Reads the configuration and sets up the HTTP client, link handling, robots rules and content filtering.
   *
   * @param viewConfig The view of the CrawlConfig belonging to the Connector instance
   * @throws ComponentInitException If a problem occurs while initializing
   */
  @Override
  public void init(CrawlConfig.View viewConfig) throws ComponentInitException {

    // The fields read here must be set before initializeClient and the setup steps below, which
    // all read them.
    this.config = viewConfig;

    this.timeoutMS = config.getInteger("timeoutMS", Integer.valueOf(WebConfig.TIMEOUT_MS_DEFAULT));

    this.requestRetryCount = config.getInteger("requestRetryCount", Integer.valueOf(WebConfig.REQUEST_RETRY_COUNT_DEFAULT));

    this.maxSizeBytes = config.getInteger("maxSizeBytes",
        Integer.valueOf(WebConfig.MAX_SIZE_BYTES_DEFAULT));

    this.defaultCharSet = config.getString("defaultCharSet", "UTF-8");

    this.obeyCharSet = config.getBoolean("obeyCharSet", Boolean.valueOf("true"));

    this.defaultMimeType = config.getString("defaultMIMEType", "application/octet-stream");

    this.respectMetaEquivRedirects = config.getBoolean("respectMetaEquivRedirects",
        Boolean.valueOf("false"));

    this.allowCircularRedirects = config.getBoolean("allowCircularRedirects",
            Boolean.valueOf("false"));

    this.delete404 = config.getGlobalBoolean("delete404", Boolean.valueOf("true"));

    this.diagnosticMode = config.getGlobalBoolean("diagnosticMode",
        Boolean.valueOf("false"));

    // Kerberos must be set up before initializeClient, since the client builders configure SPNEGO
    // from spnegoAuth; a failed login aborts init with a RuntimeException.
    if (config.getBoolean("kerberosEnabled", false)) {
      try {
        spnegoAuth = new SpnegoAuthImpl(
            config.getString("kerberosLoginContextName"),
            config.getString("kerberosSpn"),
            GSSName.NT_HOSTBASED_SERVICE,
            config.getString("kerberosPrincipal"),
            config.getString("kerberosKeytabFile"),
            config.getString("kerberosKeytabBase64"),
            config.getString("kerberosPassword"),
            diagnosticMode);
        spnegoAuth.initLoginContext();
      } catch (Exception e) {
        throw new RuntimeException("Could not create spnego authentication", e);
      }
    }


    // Needed by getHttpClientBuilder, by the browser engine configuration and by RobotsTxt, so it
    // is created before any of them.
    this.userAgent = new UserAgent(
        config.getString("userAgentName", "Ixsadex-Anda/2.0"),
        config.getString("userAgentEmail", ""),
        config.getString("userAgentWebAddr", "")
    );

    // The connection pool is sized from the configured thread count and is shared by the shared
    // client and every per-thread client.
    this.manager = HttpClientUtil.makeConnectionManager(
        config.getThreadCount(),
        config.getBoolean("allowAllCertificates", Boolean.valueOf("false")),
        config.getBoolean("useIpAddressForSslConnections", Boolean.valueOf("false")));

    followCanonicalTags = config.getBoolean("followCanonicalTags", Boolean.valueOf("false"));
    maintainCookies = config.getBoolean("maintainCookies",Boolean.valueOf("false"));
    canonicalTagsRedirectLimit = config.getInteger("canonicalTagsRedirectLimit",
        Integer.valueOf(WebConfig.CANONICAL_TAGS_REDIRECT_LIMIT_DEFAULT));

    this.connExpirationTimer = new AtomicLong(System.currentTimeMillis());

    this.proxyUrl = config.getString("proxy");

    this.customLinkSelectors = config.getStringArray("customLinkSelectors");

    // Runs only after manager, userAgent, proxyUrl and spnegoAuth are set, since the client
    // builder reads all of them.
    initializeClient();

    this.setupLinkNormalization();

    this.setupRobots();

    // Bulk start links are added before normalizeStartLinks so they are normalized and
    // deduplicated with the configured ones; sitemap URLs are added afterwards by setupSitemaps
    // and are kept as configured, so they still match sitemapURLs exactly.
    this.setupBulkStartLinks();

    this.normalizeStartLinks();

    this.setupSitemaps();

    this.setupContentFiltering();

    this.setupContentSelection();

    this.splitter = config.getSplitter();
  }

  private void initializeClient() throws ComponentInitException {

    // Read first because getCookieStore and getCredentialsWrapper decide between shared and
    // per-thread state from these two flags.
    crawlJS= config.getBoolean("crawlJS", Boolean.valueOf("false"));

    jsEnabledAuth = config.getBoolean("jsEnabledAuth", Boolean.valueOf("false"));

    try {
      // The credentials array must be set before setupCredentials runs, which iterates over it.
      credentials = HttpCredentialsHelper.getCredentials(config);
    } catch (Exception ex) {
      throw new ComponentInitException("Problem getting credentials", ex);
    }

    // A new shared store is made on every call, so rebuilding the client also drops cookies held
    // by the previous shared client.
    sharedCookieStore = new BasicCookieStore();

    sharedCredentialWrapper = setupCredentials();

    // Same precedence as the per-thread clients: HTTP logins first, otherwise SPNEGO when Kerberos
    // is enabled.
    HttpClientBuilder builder = getHttpClientBuilder();
    if (sharedCredentialWrapper.hasHttpLogins()) {
      builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(this.credentials));
    } else if (spnegoAuth != null) {
      SpnegoHttpClientUtil.configureHttpClientBuilder(builder, spnegoAuth);
    }
    sharedHttpClient = builder.build();

    // The browser engine exists only in the JavaScript modes; handleFetchEntity and getHttpClient
    // use it only under these same flags.
    if (crawlJS || jsEnabledAuth) {
      ConnectorManager connectorManager = config.getFullConfig().getInjector().getInstance(ConnectorManager.class);
      String assetsDirPath = connectorManager.getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator;

      // The user agent is left null when the configured agent name is the default, so the browser
      // keeps its own; optional viewport, scale and mobile sizes are null when the property is
      // absent.
      WebDriverWorkerConfig webDriverWorkerConfig = WebDriverWorkerConfig.create()
              .setDsId(config.getID())
              .setUserAgent(userAgent.getAgentName().equalsIgnoreCase("Ixsadex-Anda/2.0") ? null : userAgent.getUserAgentString())
              .setProxy(proxyUrl)
              .setAssetsDirPath(assetsDirPath)
              .setPageLoadTimeoutMs(config.getInteger("jsPageLoadTimeout"))
              .setChromeExtraCommandLineArgs(config.getString("chromeExtraCommandLineArgs"))
              .setImplicitlyWaitTimeoutMs(config.getInteger("jsScriptTimeout"))
              .setAjaxTimeoutMs(config.getInteger("jsAjaxTimeout"))
              .setRequestCounterMinWaitMs(config.getInteger("requestCounterMinWaitMs",Integer.parseInt(WebConfig.REQUEST_COUNTER_MIN_WAIT_MS_DEFAULT)))
              .setRequestCounterMaxWaitMs(config.getInteger("requestCounterMaxWaitMs", Integer.parseInt(WebConfig.REQUEST_COUNTER_MAX_WAIT_MS_DEFAULT)))
              .setUseRequestCounter(config.getBoolean("useRequestCounter"))
              .setExtraPageLoadTimeMs(config.getInteger("extraLoadTimeMs", Integer.parseInt(WebConfig.JS_EXTRA_LOAD_TIME_MS_DEFAULT)))
              .setExtraPageLoadDeltaChars(config.getInteger("extraPageLoadDeltaChars", Integer.parseInt(WebConfig.JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT)))
              .setQuitTimeoutMs(config.getLong("quitTimeoutMs", Long.parseLong(WebConfig.QUIT_TIMEOUT_DEFAULT)))
              .setIsChrome(config.getBoolean("useHighPerfJsEval", Boolean.valueOf("false")))
              .setCustomChromeBinary(config.getString("chromeBinaryPath"))
              .setHeadless(config.getBoolean("headlessBrowser", Boolean.parseBoolean("true")))
              .setTakeScreenshot(config.getBoolean("takeScreenshot"))
              .setScreenshotFullscreen(config.getBoolean("screenshotFullscreen"))
              .setViewportWidth(config.hasProperty("viewportWidth") ? Integer.valueOf(config.getInteger("viewportWidth")) : null)
              .setViewportHeight(config.hasProperty("viewportHeight") ? Integer.valueOf(config.getInteger("viewportHeight")) : null)
              .setDeviceScaleFactor(config.hasProperty("deviceScreenFactor") ? Integer.valueOf(config.getInteger("deviceScreenFactor")) : null)
              .setSimulateMobile(config.getBoolean("simulateMobile"))
              .setMobileWidth(config.hasProperty("mobileScreenWidth") ? Integer.valueOf(config.getInteger("mobileScreenWidth")) : null)
              .setMobileHeight(config.hasProperty("mobileScreenHeight") ? Integer.valueOf(config.getInteger("mobileScreenHeight")) : null)
              .setDiagnosticMode(diagnosticMode).setCredentials(Arrays.asList(credentials))
              .setJsEnabledAuth(jsEnabledAuth);


      this.webDriverEngine = new WebDriverEngine(webDriverWorkerConfig);
    }
  }

  @Override
  public Content fetch(String origID, long lastModified, String signature) throws Exception {

    // Every top-level fetch starts with a redirect counter of 0; canonical-tag hops increase it.
    return fetchWithRedirects(origID, lastModified, signature, 0);
  }


  private Content fetchWithRedirects(String origID, long lastModified, String signature, int redirectCounter) throws Exception {
    // Obtained first so the JavaScript authentication in getHttpClient has filled the cookie store
    // before the request is set up.
    CloseableHttpClient httpClient = getHttpClient();

    Content content = null;
    String screenshot = null; // only set for JavaScript crawls that take a screenshot

    HttpGet req = new HttpGet();
    try {
      // The stored signature is either a JSON map or a bare etag; only the etag value is sent as
      // If-None-Match.
      String signatureValue = getValueFromSignature(signature, "etag");

      HttpContext context = setupRequest(origID, lastModified, signatureValue, req);

      if (obeyRobotsDelay) {
        robotsDelay(origID);
      }

      // The request runs on this thread's helper executor, so a hung server is cut off after
      // timeoutMS.
      HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
      int status = resp.getStatusLine().getStatusCode();

      // With JavaScript crawling and form logins, a 302 is taken as a lost session: clients and
      // browser engine are discarded, initializeClient rebuilds shared state and the engine, and
      // the IOException makes this fetch fail.
      if (crawlJS && getCredentialsWrapper().hasFormLogins() && status == 302) {
        if (null != httpClient) {
          try {
            httpClient.close();
            sharedHttpClient.close();
          } catch (IOException e) {
            LOG.warn("Failed to close the http client", e);
          }
        }
        httpClientThreadLocal.remove();
        webDriverEngine.quit();
        initializeClient();
        throw new IOException("Non-OK HTTP status: " + status + " trying to reconnect");
      }

      // With delete404 on, 404 and 410 mark the document deleted instead of failing.
      if (delete404 && (status == 404 || status == 410))
        return Content.DELETED;

      // 304 passes this check because it is handled as unmodified below; any other code outside
      // 200 to 299 fails the fetch.
      if ((status < 200 || status >= 300) && status != 304) {
        throw new IOException("Non-OK HTTP status: " + status);
      }

      Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);

      String fetchedID = (String) respMetadata.get("fetchedID");
      // Absent metadata falls back to defaults: mime type to defaultMimeType, last-modified and
      // content length to 0.
      String mimeType = respMetadata.containsKey("mimeType") ? (String) respMetadata.get("mimeType") : defaultMimeType;
      String charSet = (String) respMetadata.get("charSet");
      // Charset used to decode the body, falling back to defaultCharSet when the response names
      // none or an unsupported one.
      String parseCharSet = getParseCharSet(charSet);
      Long newLastModified = respMetadata.containsKey("lastModified") ? (Long) respMetadata.get("lastModified") : 0L;
      Map<String, String> signatureMap = new HashMap<>();
      String newSignature = (String) respMetadata.get("etag");
      signatureMap.put("etag", newSignature);
      Long contentLength = respMetadata.containsKey("contentLength") ? (Long) respMetadata.get("contentLength") : 0L;
      List<Header> responseHeaders = (List) respMetadata.get("headers");

      // After a server redirect the final URL is validated and normalized like any link; a URL
      // rejected by normalization, the link checker or robots rules fails the fetch.
      if (!fetchedID.equals(origID)) { // handle redirects
        String nFetchedID = validateLink(fetchedID, parseCharSet);
        if (null == nFetchedID) {
          throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);
        }

        nFetchedID = handleCustomLinkNormalizer(origID, nFetchedID);

        fetchedID = nFetchedID;
      }

      // For example, a type the splitter wants to split that is not HTML or XML becomes
      // split-only; an HTML page the splitter accepts is parseable but not split-only, so it is
      // parsed by the splitter's parser later.
      boolean isParseable = null != splitter && splitter.shouldSplit(fetchedID, mimeType);
      boolean splitOnly = isParseable && !PARSEABLE_MIME_TYPES.contains(mimeType);


      // Sitemaps produce no body, only links gathered from the sitemap, filtered by the
      // checkpoint's start date.
      if (sitemapURLs.contains(fetchedID)) {
        content = new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(signatureMap), "Sitemap");
        content.setLinks(getSitemapLinks(fetchedID, getStartJobDate()));
      } else {
        // Grouping is (same URL and (304 or equal non-zero last-modified)) or equal etags; a
        // matching etag alone marks the page unmodified, even after a redirect.
        if (fetchedID.equals(origID) && (status == 304 || 0 != newLastModified && newLastModified == lastModified) ||
            null != newSignature && null != getValueFromSignature(signature, "etag") && newSignature.equals(getValueFromSignature(signature, "etag"))) {

          String canonicalUrl = getValueFromSignature(signature, "canonical_tag");

          // With a limit of 2 canonical hops are taken at counters 0, 1 and 2, so at most three; a
          // canonical URL equal to the fetched ID ignoring case is not followed.
          if (followCanonicalTags
                  && StringUtils.isNotEmpty(canonicalUrl)
                  && !StringUtils.equalsIgnoreCase(fetchedID, canonicalUrl)
                  && canonicalTagsRedirectLimit >= redirectCounter) {
            try {
              String nRedirect = validateLink(canonicalUrl, parseCharSet);

              if (StringUtils.isNotEmpty(nRedirect)) {
                redirectCounter = redirectCounter + 1;
                return fetchWithRedirects(nRedirect, 0, null, redirectCounter);
              }

            } catch (Exception ex) {
              LOG.warn("Invalid canonical link or problem fetching the page. Using current page with url {}", fetchedID);
            }
          }
          // The new etag is stored so the next crawl can compare against it.
          return new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(signatureMap), "Unmodified");
        } else if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
          respMetadata.put("length_l", contentLength);

          return Content.createDiscardContent(fetchedID, 0, null, "Too large", respMetadata);
        } else if (splitOnly) {
          content = new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(signatureMap), "Container");

          content.setEmbeddedContent(splitter.split(
              fetchedID,
              mimeType,
              getSplitterInputStreamCallable(fetchedID),
              config.getFullConfig(),
              ImmutableMap.of(RESP_HEADERS_FIELD, responseHeaders.stream().map(Object::toString).collect(Collectors.toList()))));

          return content;
        } else {
          // Content is still null here; handleFetchEntity builds it from the body.
          FetchEntityParameters fetchEntityParameters = FetchEntityParameters.builder()
                  .withParseCharSet(parseCharSet)
                  .withReq(req)
                  .withResp(resp)
                  .withMimeType(mimeType)
                  .withOrigID(origID)
                  .withContent(content)
                  .withNewLastModified(newLastModified)
                  .withSignatureMap(signatureMap)
                  .withCharSet(charSet)
                  .withRedirectCounter(redirectCounter)
                  .withParseable(isParseable)
                  .withFetchedID(fetchedID)
                  .withCrawlJS(crawlJS)
                  .build();

          ResultPlaceHolder resultPlaceHolder = handleFetchEntity(fetchEntityParameters,
                  ImmutableMap.of(RESP_HEADERS_FIELD, responseHeaders.stream().map(Object::toString).collect(Collectors.toList())));

          screenshot = resultPlaceHolder.screenShot;
          content = resultPlaceHolder.content;

        }
      }
    } finally {
      // Runs on every path, including early returns and exceptions, so the pooled connection is
      // always released and the expiry sweep gets a chance.
      req.releaseConnection();
      checkExpiredConnections();
    }
    // Reached only from the handleFetchEntity branch, which is the only one that sets the
    // screenshot.
    if (StringUtils.isNotBlank(screenshot)) {
      content.setString(SCREENSHOT_FIELD, screenshot);
    }
    return content;
  }

  /**
   * Restores the parts of the original URL the server redirect dropped, when the normalizer keeps
   * them. For an original ending in /x?q=1#top redirected to /y: the anchor step gives /y#top,
   * then the query step inserts ?q=1 before the anchor, giving /y?q=1#top.
   */
  @VisibleForTesting
  String handleCustomLinkNormalizer(String origID, String nFetchedID) {
    // When anchors are kept, re-append the anchor of the original URL
    if (!linkNormalizer.isDiscardLinkURLAnchors()) {
      int anchorIndex = origID.indexOf('#');
      int qmIndex = origID.indexOf('?');
      if (anchorIndex > 0) {
        if (qmIndex > 0 && qmIndex > anchorIndex) {
          nFetchedID += origID.substring(anchorIndex, qmIndex);
        } else {
          nFetchedID += origID.substring(anchorIndex);
        }
      }
    }
    // When queries are kept, re-append the query of the original URL
    if (!linkNormalizer.isDiscardLinkURLQueries()) {
      int qmIndex = origID.indexOf('?');
      int anchorIndex = origID.indexOf('#');
      if (qmIndex > 0 && anchorIndex > qmIndex) {
        int nAnchorIndex = nFetchedID.indexOf('#');
        String query = origID.substring(qmIndex, anchorIndex);
        nFetchedID = nAnchorIndex < 0 ? nFetchedID + query
            : nFetchedID.substring(0, nAnchorIndex) + query + nFetchedID.substring(nAnchorIndex);
      } else if (qmIndex > 0) {
        nFetchedID += origID.substring(qmIndex);
      }
    }
    return nFetchedID;
  }

  /**
   * Carries the final URL, body bytes, screenshot and built content from handleFetchEntity back to
   * fetchWithRedirects.
   */
  class ResultPlaceHolder {
    String fetchedID;
    byte[] rawContent;
    String screenShot;
    Content content;
  }

  /**
   * HTML and XML bodies are read, checked against robots headers and parsed for links, then
   * optionally run through the splitter's parser; other types are stored as raw bytes with their
   * mime type and charset.
   */
  ResultPlaceHolder handleFetchEntity(FetchEntityParameters fep, Map<String, Object> additionalParameters ) throws Exception {
    ResultPlaceHolder resultPlaceHolder = new ResultPlaceHolder();
    resultPlaceHolder.fetchedID = fep.getFetchedID();

    if (PARSEABLE_MIME_TYPES.contains(fep.getMimeType())) {
      if (fep.isCrawlJS()) {
        // The browser loads the original URL, not the redirected one, using the cookie store of
        // the current scope; its final URL then replaces the fetched ID.
        WebDriverResult result = webDriverEngine.getEvaluatedJS(fep.getOrigID(), getCookieStore());
        if ((null != result) && (null != result.getSource())&& (null != result.getCurrentUrl())) {
          if (diagnosticMode)
            LOG.info("Javascript evaluated for url {} successfully", result.getCurrentUrl());
          resultPlaceHolder.fetchedID = result.getCurrentUrl();
          // The rendered source is encoded with the parse charset, so parseWebContent can decode
          // it back with the same charset.
          resultPlaceHolder.rawContent = result.getSource().getBytes(fep.getParseCharSet());
          resultPlaceHolder.screenShot = result.getScreenshot();
        }
      }

      // Falls back to the plain HTTP body when JavaScript crawling is off or the browser returned
      // no source or URL.
      if (!fep.isCrawlJS() || resultPlaceHolder.rawContent == null) {
        resultPlaceHolder.rawContent = HttpClientUtil.readEntity(fep.getReq(), fep.getResp(), exec.get(), timeoutMS);
      }

      // The body is already in memory, so the entity is drained and the connection returned to the
      // pool before parsing starts.
      EntityUtils.consume(fep.getResp().getEntity());
      fep.getReq().releaseConnection();

      RobotsDirective directive = getRobotsDirective(fep.getResp());

      // A header with both noindex and nofollow (or none) yields an empty content that asks for
      // deletion by id, without parsing the body.
      if (directive.nofollow && directive.noindex) {
        if (diagnosticMode) {
          LOG.info("Found nofollow, noindex robots header on {}. Skipping parsing.",resultPlaceHolder.fetchedID);
        }
        resultPlaceHolder.content = new WebContent(resultPlaceHolder.fetchedID, 0, "noindex header");
        resultPlaceHolder.content.setDeleteByField("id");
        return resultPlaceHolder;
      }

      // A nofollow from the header is passed in so it is merged with the page's own robots meta
      // tags.
      resultPlaceHolder.content = parseWebContent(resultPlaceHolder.fetchedID, fep.getNewLastModified(), fep.getSignatureMap(), resultPlaceHolder.rawContent, fep.getParseCharSet(), fep.getMimeType(),
              fep.getCharSet(), directive.nofollow, fep.getRedirectCounter());
      // A header noindex keeps the parsed links but drops the body and marks the document for
      // deletion by id.
      if (directive.noindex) {
        resultPlaceHolder.content.nullifyRawContent();
        if (diagnosticMode) {
          LOG.info("Found noindex robots header on {}, discarding.", resultPlaceHolder.fetchedID);
        }
        resultPlaceHolder.content.setDiscardMessage("noindex header");
        resultPlaceHolder.content.setDeleteByField("id");
      } else if (resultPlaceHolder.content.isDiscarded()) {
      } else if (fep.isParseable()) {
        // A discarded content from parseWebContent skips this step; otherwise the parser adds its
        // fields or turns the content into a container.
        parseWithFusionParser(resultPlaceHolder.content.getID(), fep.getMimeType(), obeyCharSet,
                splitter.getParser(), resultPlaceHolder.content, additionalParameters);
      } else {
        // Each extra value is wrapped in a one-element array before being set as a field.
        additionalParameters.forEach((k,v) -> {
          resultPlaceHolder.content.set(k, new Object[]{v});
        });
      }
    } else {
      // Types outside PARSEABLE_MIME_TYPES are neither scanned for links nor checked against
      // robots meta tags.
      resultPlaceHolder.rawContent = HttpClientUtil.readEntity(fep.getReq(), fep.getResp(), exec.get(), timeoutMS);

      EntityUtils.consume(fep.getResp().getEntity());

      resultPlaceHolder.content = new WebContent(resultPlaceHolder.fetchedID, fep.getNewLastModified(), objectMapper.writeValueAsString(fep.getSignatureMap()), resultPlaceHolder.rawContent);

        additionalParameters.forEach((k,v) -> {
          resultPlaceHolder.content.set(k, new Object[]{v});
        });
      resultPlaceHolder.content.setString("mimeType", fep.getMimeType());

      if (null != fep.getCharSet())
        resultPlaceHolder.content.setString("charSet", fep.getCharSet());
    }
    return resultPlaceHolder;
  }

  /**
   * In the JavaScript modes with smart form logins and jsEnabledAuth, the browser authenticates on
   * every call and fills the cookie store used by this thread's client.
   */
  private CloseableHttpClient getHttpClient() {
      if ( ! crawlJS && !jsEnabledAuth) {
          return sharedHttpClient;
      } else {

          if (getCredentialsWrapper().hasSmartFormLogins() && jsEnabledAuth) {
              webDriverEngine.authenticate(getCookieStore());
          }
          return httpClientThreadLocal.get();
      }
  }

  /**
   * Accepts both signature forms. A JSON map such as {"etag": ...} is looked up by key; a string
   * that fails JSON parsing but starts with W/ or a quote is a bare etag, returned whole for
   * "etag" and giving null for "canonical_tag".
   */
  @VisibleForTesting
  String getValueFromSignature(String signature, String key) {
    if (StringUtils.isNotEmpty(signature)) {
      try {
        Map<String, String> signatureMap = objectMapper.readValue(signature, Map.class);
        return signatureMap.getOrDefault(key, null);
      } catch (IOException ex) {
        if (signature.startsWith("W/") || signature.startsWith("\"")) {
          if ("etag".equals(key)) return signature;
          else if ("canonical_tag".equals(key)) return null;
        }
        LOG.warn("Error converting signature string to map", ex);
        return null;
      }
    }
    return null;
  }

  /**
   * Runs the splitter's parser over the raw bytes and merges the result. No parsed document leaves
   * the content unchanged, one document adds only the fields the content lacks, and several make
   * the content a container whose children are the parsed documents.
   */
  @VisibleForTesting
  void parseWithFusionParser(String resourceName, String mimeType, boolean obeyCharSet, ParsingComponent parser, Content content,
          Map<String, Object> additionalFields) throws IOException {

    // Compared by identity with the DELETED marker, which has no body to parse.
    if (content == Content.DELETED)
      throw new IOException("A 404 redirect, skipping ...");

    // The context carries the resource name, its type and an id built from connector type, config
    // id and resource name, together with collection, pipeline and parser ids from the full
    // configuration.
    ParserContext parserContext = ParsingHelper.newContext(
        resourceName,
        mimeType,
        ArchivingHelper.buildRawDocumentId(
            config.getFullConfig().getConnectorType(),
            config.getFullConfig().getID(),
            resourceName),
        config.getFullConfig().getCollectionId(),
        config.getFullConfig().getPipelineId(),
        config.getFullConfig().getParserId());

    // With obeyCharSet the parser decodes with the charset the server declared, which may be null
    // when none was sent.
    if (obeyCharSet)
      parserContext.setCharset(content.getFirstString("charSet"));

    InputStream is = null;

    try {
      is = new ByteArrayInputStream(content.getRawContent());

      // collects the docs produced by the parser
      List<EmbeddedContent> parsedDocs = new ArrayList<>();
      // Parse errors go to the error callback and are only logged, so a failing parse leaves the
      // content as it was.
      parser.parse(is, parserContext, (doc, ctx) -> {
        // wrap as embedded content so that, if there is more than 1 parsed doc, these can be returned as embedded children
        EmbeddedContent ec = FusionParser.createEmbeddedContentWithId(doc, ctx, parser.getParserConfig());
        doc.getFields().keySet().forEach(k -> ec.set(k, doc.getFieldValues(k)));
        AndaParsingHelper.assignParserMetadataFields(parserContext, ec);
        additionalFields.forEach((k,v) -> ec.set(k, new Object[]{v}));
        parsedDocs.add(ec);
      }, (e, ctx) -> {
        LOG.error("Error while parsing", e);
      });

      // one parsed doc was found, so its fields missing from the content are copied over
      if (parsedDocs.size() == 1) {
        // Fields already on the content win, so link and metadata fields set during page parsing
        // are kept.
        parsedDocs.get(0).getFields().stream().filter(f -> !content.hasField(f.getName())).forEach(content::setField);
      } else if (parsedDocs.size() > 1) {
        // more parsed docs become embedded children of a container
        content.setEmbeddedContent(parsedDocs);
        // A container keeps no body or fields of its own; its discard message marks it as a
        // container.
        content.nullifyRawContent();
        content.clearAllFields();
        content.setDiscardMessage("Container");
      }
    } finally {
      if (is != null)
        is.close();
    }
  }


  /**
   * Decodes the body, follows canonical and meta-refresh redirects when enabled, applies robots
   * meta tags, filtering and field selection, and returns content with links. A canonical or
   * meta-refresh redirect returns the content of the target page instead.
   */
  Content parseWebContent(String fetchedID, long newLastModified, Map<String, String> sigMap,
      byte[] rawContent, String parseCharSet, String mimeType, String charSet, boolean headerNoFollow, int redirectCounter) throws Exception {

    Set<String> links;
    WebContent content;
    // XML types use the XML parser so feed elements such as link keep their text; everything else
    // goes through the HTML parser.
    org.jsoup.parser.Parser parser = XML_MIMETYPES.contains(mimeType) ? org.jsoup.parser.Parser.xmlParser() : org.jsoup.parser.Parser.htmlParser();
    Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);
    document.outputSettings().charset(parseCharSet);
    // The extended escape mode affects how the document is written back when filtering stores the
    // document's text form as the body.
    document.outputSettings().escapeMode(Entities.EscapeMode.extended);

    Elements elements = document.select("link[rel=canonical]");

    if (followCanonicalTags && !elements.isEmpty()
        && canonicalTagsRedirectLimit >= redirectCounter) {
      String newFetchedId = elements.first().absUrl("href");
      // The canonical URL is stored in the signature even when it equals this URL, so a later
      // unmodified fetch can read it back and decide whether to follow it.
      sigMap.put("canonical_tag", newFetchedId);
      if (!StringUtils.equalsIgnoreCase(fetchedID, newFetchedId)) {
        try {
          String nRedirect = validateLink(newFetchedId, parseCharSet);

          if (null == nRedirect) {
            throw new IllegalArgumentException("Invalid URL found from canonical tag: " + newFetchedId);
          }
          redirectCounter = redirectCounter + 1;
          // Any failure while following the canonical link is logged below and the current page is
          // used instead.
          return fetchWithRedirects(nRedirect, 0, null, redirectCounter);

        } catch (Exception ex) {
          LOG.warn("Invalid canonical link or problem fetching the page. Using current page with url {} instead. Reason: {}", fetchedID, ex);
        }
      }
    }

    if (respectMetaEquivRedirects) {
      String redirect = getMetaEquivRedirect(document);

      if (null != redirect) {
        String nRedirect = validateLink(redirect, parseCharSet);

        if (null == nRedirect) {
          throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);
        }

        try {
         // Goes through fetch, which resets the redirect counter, so chained refreshes are bounded
         // only by stack depth; a stack overflow becomes an exception naming the option to turn
         // off.
         return fetch(nRedirect, 0, null);
        } catch (StackOverflowError e) {
          throw new Exception("Infinite '<meta http-equiv=\"refresh\" />' redirect loop, disable 'respectMetaEquivRedirects'");
        }
      }
    }

    // Robots meta tags are read before filtering so an included or excluded region cannot hide
    // them.
    RobotsDirective directive = getRobotsDirective(document);

    if (headerNoFollow) {
      directive.nofollow = true;
    }

    // noindex plus nofollow (or none) gives an empty content to delete by id, without links or
    // body.
    if (directive.noindex && directive.nofollow) {
      if (diagnosticMode) {
        LOG.info("Found nofollow, noindex robots header on {}. Skipping parsing.",fetchedID);
      }
      WebContent c = new WebContent(fetchedID, 0, "noindex meta tag");
      c.setDeleteByField("id");
      return c;
    }

    if (doContentFiltering) {
      // Scraping before filtering keeps links from regions the filter removes; otherwise only
      // links in the kept regions are collected.
      if (scrapeLinksBeforeFiltering) {
        links = getLinks(fetchedID, document, parseCharSet, mimeType, obeyLinkNofollow);
        this.filter.filter(document);
      } else {
        this.filter.filter(document);
        links = getLinks(fetchedID, document, parseCharSet, mimeType, obeyLinkNofollow);
      }

      // With filtering on, the stored body is the filtered document's text form in the parse
      // charset, not the bytes the server sent.
      content = new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(sigMap), document.toString().getBytes(parseCharSet));
    } else {
      links = getLinks(fetchedID, document, parseCharSet, mimeType, obeyLinkNofollow);
      // Without filtering the original bytes are stored unchanged.
      content = new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(sigMap), rawContent);
    }

    // Selection runs on the document after filtering, so selectors cannot match removed regions.
    if (doContentSelection) {
      doContentSelection(document, content);
    }


    content.setDocument(document);

    // nofollow from a meta tag or the response header clears all collected links; diagnostic mode
    // logs each dropped link first.
    if (directive.nofollow) {
      if (diagnosticMode) {
        for (String s : links) {
          LOG.info("Link found on page {} marked with nofollow robots directive: {}", fetchedID, s);
        }
      }
      links.clear();
    }

    // A meta noindex replaces the content with a delete-by-id marker, dropping the links too.
    if (directive.noindex) {
      if (diagnosticMode) {
        LOG.info("noindex meta tag present on {}, skipping indexing",fetchedID);
      }
      content = new WebContent(fetchedID, 0, "noindex meta tag");
      content.setDeleteByField("id");
      return content;
    } else {
      content.addLinks(links);
    }

    content.setString("mimeType", mimeType);

    if (null != charSet)
      content.setString("charSet", charSet);

    return content;
  }

  /**
   * Both flags start false, which is also what the getRobotsDirective methods return when
   * obeyRobotsMeta is off.
   */
  class RobotsDirective {
    boolean noindex = false;
    boolean nofollow = false;
  }

  /**
   * Reads the robots directives from the X-Robots-Tag response headers.
   */
  RobotsDirective getRobotsDirective(HttpResponse resp) {
    // For example, headers "NoIndex, nofollow" or "none" set both flags; several X-Robots-Tag
    // headers are combined.
    if ( ! obeyRobotsMeta ) {
      return new RobotsDirective();
    }
    return toRobotDirective(Arrays.stream(resp.getHeaders("X-Robots-Tag")).map(NameValuePair::getValue).flatMap(this::robotsDirectivesSplit));
  }

  private RobotsDirective getRobotsDirective(Document document) {
    if ( ! obeyRobotsMeta ) {
      return new RobotsDirective();
    }

    Elements elements = document.select("meta[name=robots]");

    // Every meta robots tag on the page is combined, so a flag set by any one of them stays set.
    return toRobotDirective(elements.stream().map(e -> e.attr("content")).flatMap(this::robotsDirectivesSplit));
  }

  private RobotsDirective toRobotDirective(Stream<String> robotsMeta) {
    RobotsDirective directive = new RobotsDirective();

    robotsMeta.forEach(it -> {
      // "none" sets both flags; unrecognized values are ignored.
      if (it.equals("noindex") || it.equals("none")) {
        directive.noindex = true;
      }
      if (it.equals("nofollow") || it.equals("none")) {
        directive.nofollow = true;
      }
    });

    return directive;
  }

  private Stream<String> robotsDirectivesSplit(String robotsMeta) {
    // Splitting on commas and trimming and lowercasing each part turns "NoIndex , NoFollow" into
    // "noindex" and "nofollow".
    return Arrays.stream(robotsMeta.split(",")).map(c -> c.trim().toLowerCase());
  }

  @Override
  public void shutdown() {
    // Each helper executor is asked to stop and then polled every 100 ms until its running tasks
    // end, with no time limit.
    for (ExecutorService requestExecutor : requestExecutors.values()) {
      requestExecutor.shutdown();
      while (!requestExecutor.isTerminated()) {
        Utils.sleep(100);
      }
    }
    if (null != sharedHttpClient) {
      try {
        sharedHttpClient.close();
      } catch (IOException e) {
        LOG.warn("Failed to close the http client", e);
      }
    }

    // Per-thread clients are closed separately from the shared client, then the shared connection
    // pool is shut down.
    httpClientList.forEach(client -> {
      try {
        client.close();
      } catch (IOException e) {
        LOG.warn("Failed to close an HttpClient", e);
      }
    });

    manager.shutdown();

    if (webDriverEngine != null) {
      webDriverEngine.quit();
    }

    if (spnegoAuth != null) {
      spnegoAuth.close();
    }
  }

  /**
   * Collects problems into one map keyed by option name and throws them together at the end; only
   * an invalid maxSizeBytes throws at once.
   */
  @CoverageIgnore
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {

    Map<String, String> errors = new HashMap<>();

    // High-performance evaluation needs the browser driver executable in the var.dir directory,
    // named with .exe on Windows.
    if (testConfig.getBoolean("useHighPerfJsEval", false)) {
      boolean prereqsInstalled = false;
      if (OSUtils.isWindows()) {
        if (new File(System.getProperty("var.dir"), "chromedriver.exe").exists()) {
          prereqsInstalled = true;
        }
      } else {
        if (new File(System.getProperty("var.dir"), "chromedriver").exists()) {
          prereqsInstalled = true;
        }
      }
      if (!prereqsInstalled) {
        if (OSUtils.isWindows()) {
          errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome\\bin\\install-high-perf-web-deps.ps1\" before using high performance javascript evaluation.");
        } else {
          errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome/bin/install-high-perf-web-deps.sh\" before using high performance javascript evaluation.");
        }
      }
    }

    if (testConfig.getBoolean("kerberosEnabled", false)) {
      // A throwaway SPNEGO login checks the Kerberos settings and is closed at once; any failure
      // is reported under kerberosPrincipal with its stack trace.
      try {
        SpnegoAuth testAuth = new SpnegoAuthImpl(
            testConfig.getString("kerberosLoginContextName"),
            testConfig.getString("kerberosSpn"),
            GSSName.NT_HOSTBASED_SERVICE,
            testConfig.getString("kerberosPrincipal"),
            testConfig.getString("kerberosKeytabFile"),
            testConfig.getString("kerberosKeytabBase64"),
            testConfig.getString("kerberosPassword"),
            diagnosticMode);
        testAuth.initLoginContext();
        testAuth.close();
      } catch (Exception e) {
        errors.put("kerberosPrincipal", "Could not log in as principal " + testConfig.getString("kerberosPrincipal") + ". Error: " + e.getMessage() + ", Stacktrace: " + ExceptionUtils.getFullStackTrace(e));
      }
    }

    boolean hasBasic = false;
    HttpCredential[] creds = HttpCredentialsHelper.getCredentials(testConfig);
    if ((creds != null) && (creds.length > 0)) {
      for (int i = 0; i < creds.length; i++) {
        HttpCredential credential = creds[i];
        StringBuilder problemMsg = new StringBuilder();
        // A null type is mapped to an empty string, which falls to the default branch instead of
        // failing the switch.
        switch (null == credential.getType() ? "" : credential.getType()) {
          // No break after setting hasBasic: basic credentials fall through to the same host,
          // port, user and password checks as digest and ntlm.
          case "basic":
            hasBasic = true;
          case "digest":
          case "ntlm":
            if (null == credential.getHost()) {
              problemMsg.append("missing '").append("host").append("'; ");
            }
            // Only a negative port counts as missing; 0 is accepted.
            if (0 > credential.getPort()) {
              problemMsg.append("missing '").append("port").append("'; ");
            }
            if (null == credential.getUserName()) {
              problemMsg.append("missing '").append("userName").append("'; ");
            }
            if (null == credential.getPassword()) {
              problemMsg.append("missing '").append("password").append("'; ");
            }
            break;

          case "form":
            if (null == credential.getAction()) {
              problemMsg.append("missing '").append("action").append("'; ");
            }
            if (null == credential.getFormParams()) {
              problemMsg.append("missing '").append("params").append("'; ");
            }
            break;

          case "smartForm":
            if (null == credential.getLoginLink()) {
              problemMsg.append("missing '").append("loginUrl").append("'; ");
            }
            if (null == credential.getFormParams()) {
              problemMsg.append("missing '").append("params").append("'; ");
            }
            break;

          default:
            problemMsg.append("missing or invalid 'type'; ");

        }

        // Checked inside the loop, so the error appears as soon as any basic credential has been
        // seen with crawlJS on.
        if (testConfig.getBoolean("crawlJS", false) && hasBasic) {
          errors.put("crawlJS", "You cannot use basic authentication when using javascript evaluation");
        }

        if (problemMsg.length() > 0) {
          // Credentials are numbered from 1, for example "Credential #2 of 3".
          errors.put("credentialsFile", "Credential #" + (i + 1) + " of " + creds.length + " is mal-formatted or incomplete: " + problemMsg.toString());
        }
      }

    }

    int maxSizeBytes = testConfig.getInteger("maxSizeBytes",
            Integer.valueOf(WebConfig.MAX_SIZE_BYTES_DEFAULT));

    // Accepts -1, meaning no limit, or any positive size; 0 and other negative values are
    // rejected.
    if ((maxSizeBytes <= 0) && (maxSizeBytes != -1))
      throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");

    if (0 >= testConfig.getInteger("timeoutMS", Integer.valueOf(WebConfig.TIMEOUT_MS_DEFAULT)))
      errors.put("timeoutMS", "timeoutMS must be > 0");

    if (testConfig.getInteger("requestRetryCount", Integer.valueOf(WebConfig.REQUEST_RETRY_COUNT_DEFAULT)) < 0)
      errors.put("requestRetryCount", "requestRetryCount must be > 0");

    String defaultCharSet = testConfig.getString("defaultCharSet", "UTF-8");
    if (!Charset.isSupported(defaultCharSet))
      errors.put("defaultCharSet", "Unsupported defaultCharSet: '" + defaultCharSet + "'");

    // Start links are normalized with the same options as at crawl time, so two spellings that
    // normalize to the same URL count as duplicates.
    try {
      HttpLinkNormalizer linkNormalizer = new HttpLinkNormalizer(
          testConfig.getBoolean("appendTrailingSlashToLinks",
              Boolean.valueOf("false")),
          testConfig.getBoolean("discardLinkURLQueries",
              Boolean.valueOf("false")),
          testConfig.getBoolean("discardLinkURLAnchors",
              Boolean.valueOf("true")));

      Set<String> startLinks = new HashSet<>();
      for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
        if (startLinks.contains(startLink)) {
          errors.put("startLinks", "Duplicated startLink:" + startLink);
        }
        startLinks.add(startLink);
      }
    } catch (MalformedURLException | UnsupportedEncodingException e) {
      errors.put("startLinks", e.getMessage());
    }

    if (!errors.isEmpty())
      throw new CrawlConfigException(errors);
  }

  /**
   * Default options: no trailing slash added, queries kept, anchors discarded;
   * handleCustomLinkNormalizer reads the last two.
   */
  protected void setupLinkNormalization() {
    this.linkNormalizer = new HttpLinkNormalizer(
        config.getBoolean("appendTrailingSlashToLinks",
            Boolean.valueOf("false")),
        config.getBoolean("discardLinkURLQueries",
            Boolean.valueOf("false")),
        config.getBoolean("discardLinkURLAnchors",
            Boolean.valueOf("true")));
  }

  /**
   * Raw links go through addLinkIfValid, so the returned set holds only normalized links that pass
   * the link checker and robots rules.
   */
  protected Set<String> getLinks(String origURL, Document doc, String charSet, String mimeType,
      boolean obeyLinkNofollow)
      throws URISyntaxException {

    Set<String> links = new HashSet<>();

    for (String link : getRawLinks(origURL, doc, mimeType, obeyLinkNofollow)) {
      addLinkIfValid(link, links, charSet);
    }

    return links;
  }

  private Set<String> getRawLinks(String origURL,Document doc, String mimeType, boolean obeyLinkNofollow) {
    Set<String> links = new HashSet<>();

    Elements aLinks = doc.select("a");

    for (Element aLink : aLinks) {
      String rel = aLink.hasAttr("rel") ? aLink.attr("rel") : "";

      // rel is compared as a whole value after trim and lowercase, so "nofollow" is skipped but
      // "nofollow noopener" is kept.
      if (obeyLinkNofollow && rel.trim().toLowerCase().equals("nofollow")) {
        if (diagnosticMode) {
          LOG.info("Skipping link to " + aLink.absUrl("href") + " due to rel='nofollow'");
        }
      } else {
        // absUrl resolves against the page's base URI and gives an empty string when it cannot,
        // which addLinkIfValid then drops.
        links.add(aLink.absUrl("href"));
      }
    }

    Elements frameLinks = doc.select("frame");

    for (Element frameLink : frameLinks) {
      links.add(frameLink.absUrl("src"));
    }

    Elements iframeLinks = doc.select("iframe");

    for (Element iframeLink : iframeLinks) {
      links.add(iframeLink.absUrl("src"));
    }

    // For XML feeds, link elements carry their URL either in href or as element text; these are
    // not resolved here and are left to normalization.
    if (XML_MIMETYPES.contains(mimeType)) {
      Elements rssLinks = doc.select("link");

      for (Element rssLink : rssLinks) {
        links.add(rssLink.hasAttr("href") ? rssLink.attr("href") : rssLink.text());
      }
    }

    addLinksFromCustomSelectors(origURL, customLinkSelectors, doc, links);

    return links;
  }

  /**
   * Runs each configured XPath selector on the page. A result without an http or https scheme is
   * joined to the page's directory: a page at /docs/page.html with result next.html gives
   * /docs/next.html.
   */
  @VisibleForTesting
  void addLinksFromCustomSelectors(String url, String[] customLinkSelectors, Document doc, Set<String> links) {
    if ( customLinkSelectors != null) {
      try {
        URI uri = new URI(url);
        // Resolving "." yields the directory of the page URL; a trailing slash is ensured so
        // joined paths have a separator.
        URI parentUri =  uri.resolve(".");
        String parentUriStr = parentUri.toString();
        if (!parentUriStr.endsWith("/")) {
          parentUriStr = parentUriStr + "/";
        }
        for (String customLinkSelector : customLinkSelectors) {
          for (String linkTxt : Xsoup.compile(customLinkSelector).evaluate(doc).list()) {
            if (diagnosticMode) {
              LOG.info("Custom link xpath selector {} for url {} result {}", customLinkSelector, url, linkTxt);
            }

            if (!(StringUtils.startsWithIgnoreCase(linkTxt, "http://") || StringUtils.startsWithIgnoreCase(linkTxt, "https://"))) {
              // linkTxt is relative link
              links.add(parentUriStr + linkTxt);
            } else {
              links.add(linkTxt);
            }
          }
        }
      } catch (URISyntaxException e) {
        // A page URL that is not a valid URI skips every custom selector for that page.
        LOG.error("Could not convert URL {} to a URI", url, e);
      }
    }
  }

  public void addLinkIfValid(String link, Set<String> links, String charSet) throws URISyntaxException {
    // Null and blank links, such as failed absUrl results, are skipped before normalization.
    if (null != link && link.trim().length() > 0) {
      String validLink = validateLink(link, charSet);
      if (validLink != null) {
        links.add(validLink);
      }
    }
  }

  /**
   * Returns the normalized link, or null when normalization rejects it, it is malformed, the link
   * checker refuses it, or robots.txt disallows it; the robots check is skipped entirely when
   * obeyRobots is off.
   */
  private String validateLink(String link, String charSet) throws URISyntaxException {
    String linkText = link;
    try {
      linkText = linkNormalizer.normalize(linkText, charSet);

      if (null == linkText) {
        if (diagnosticMode) {
          LOG.info("Link is invalid: {}", link);
        }
        return null;
      } else if (config.hasLinkChecker() && !config.getLinkChecker().isLegalLink(linkText)) {
        return null;
      } else if (!obeyRobots || robotsIsAllowed(linkText)) {
        return linkText;
      }

      if (diagnosticMode) {
        LOG.info("Link is disallowed by robots.txt: {}", linkText);
      }

      return null;
    } catch (MalformedURLException | UnsupportedEncodingException e) {
      if (diagnosticMode) {
        LOG.info("Link is mal-formatted: {}", link, e);
      }
      return null;
    }
  }

  private void setupContentFiltering() {
    String[] selectors = config.getStringArray("includeSelectors");

    if (null != selectors) {
      // One JsoupFilter is created by the first include or exclude option present and reused by
      // the rest, so all options act on a single filter.
      JsoupFilter filter = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      filter.addIncludedFilters(selectors);
    }

    String[] tagIDs = this.config.getStringArray("includeTagIDs");

    if (null != tagIDs) {
      JsoupFilter f = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      f.addIncludedTagIDs(tagIDs);
    }

    String[] tagClasses = this.config.getStringArray("includeTagClasses");

    if (null != tagClasses) {
      JsoupFilter f = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      f.addIncludedTagClasses(tagClasses);
    }

    String[] includedTags = this.config.getStringArray("includeTags");

    if (null != includedTags) {
      JsoupFilter f = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      f.addIncludedTags(includedTags);
    }

    selectors = config.getStringArray("excludeSelectors");

    if (null != selectors) {
      JsoupFilter filter = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      filter.addExcludedFilters(selectors);
    }

    tagIDs = config.getStringArray("excludeTagIDs");

    if (null != tagIDs) {
      JsoupFilter f = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      f.addExcludedTagIDs(tagIDs);
    }

    tagClasses = config.getStringArray("excludeTagClasses");

    if (null != tagClasses) {
      JsoupFilter f = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      f.addExcludedTagClasses(tagClasses);
    }

    String[] excludedTags = this.config.getStringArray("excludeTags");

    if (null != excludedTags) {
      JsoupFilter f = null == this.filter ? (this.filter = new JsoupFilter()) : this.filter;

      f.addExcludedTags(excludedTags);
    }

    // Filtering is switched on only when at least one option created the filter; the root tags and
    // link-scraping order apply to that filter alone.
    if (null != this.filter) {
      this.doContentFiltering = true;
      this.scrapeLinksBeforeFiltering = this.config.getBoolean("scrapeLinksBeforeFiltering");
      this.filter.setFilteringRootTags(this.config.getStringArray("filteringRootTags"));
    }
  }

  /**
   * Turns tag names, tag ids and tag classes into jsoup selectors and adds raw selectors; each
   * selector string is also the field name its matches are stored under.
   */
  private void setupContentSelection() {
    this.fieldSelectors = new ArrayList<>();

    String[] selectorValues;

    if (null != (selectorValues = this.config.getStringArray("tagFields"))) {
      for (String tagField : selectorValues) {
        this.fieldSelectors.add(JsoupUtil.makeTag(tagField));
      }
    }

    if (null != (selectorValues = this.config.getStringArray("tagIDFields"))) {
      for (String tagIDField : selectorValues) {
        this.fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
      }
    }

    if (null != (selectorValues = this.config.getStringArray("tagClassFields"))) {
      for (String tagClassField : selectorValues) {
        this.fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
      }
    }

    if (null != (selectorValues = this.config.getStringArray("selectorFields"))) {
      this.fieldSelectors.addAll(Arrays.asList(selectorValues));
    }

    this.doContentSelection = !this.fieldSelectors.isEmpty();
  }

  private void doContentSelection(Document doc, Content c) {
    for (String fieldName : this.fieldSelectors) {
      Elements elements = doc.select(fieldName);

      if (!elements.isEmpty()) {
        List<String> strings = new ArrayList<String>(elements.size());

        for (Element element : elements) {
          // Script elements keep their code in data, not text, so data is used to capture script
          // contents.
          if (element.tagName().equalsIgnoreCase("script"))
            strings.add(element.data());
          else
            strings.add(element.text());
        }

        // Fields are set only for selectors that matched; all matches go into one multi-valued
        // field.
        c.setStrings(fieldName, strings);
      }
    }
  }

  /**
   * The stream is fetched lazily with a fresh request that carries no conditional headers, so it
   * always gets the full body.
   */
  private Callable<InputStream> getSplitterInputStreamCallable(String id) {
    return () -> {
      HttpGet req = new HttpGet();
      HttpContext context = setupRequest(id, 0, null, req);

      CloseableHttpClient httpClient = getHttpClient();
      HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);

      int status = resp.getStatusLine().getStatusCode();
      // Only 200 is accepted; the connection is released here before failing, otherwise the
      // request travels with the returned stream.
      if (status != HttpStatus.SC_OK) {
        req.releaseConnection();
        throw new IOException("Non-OK HTTP status: " + status);
      }

      return new InputStreamWrapper(req, resp.getEntity().getContent());
    };
  }

  /**
   * A null or unsupported charset falls back to defaultCharSet.
   */
  private String getParseCharSet(String charSet) {
    return (null != charSet && Charset.isSupported(charSet)) ? charSet : defaultCharSet;
  }

  String getMetaEquivRedirect(Document doc) {
    String redirect = null;

    Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);

    if (!elements.isEmpty()) {
      Element e = elements.first();
      // Only the first meta refresh element in head is read.
      Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));

      if (m.find() && null != m.group(1)) {
        // The captured URL is written into a temporary attribute so jsoup's absUrl resolves it
        // against the document's base URI.
        redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
        if (diagnosticMode) {
          LOG.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
        }
      }
    }

    return redirect;
  }

  /**
   * obeyRobotsDelay is read only when robots are obeyed and otherwise stays false, matching the
   * conditional creation of robotsTXT.
   */
  private void setupRobots() {
    this.obeyRobots = config.getBoolean("obeyRobots",
        Boolean.valueOf("true"));

    if (this.obeyRobots) {
      this.obeyRobotsDelay = config.getBoolean("obeyRobotsDelay",
          Boolean.valueOf("true"));

      this.robotsTXT = new RobotsTxt(userAgent, config.getString("addedHeaders"));
    }

    obeyRobotsMeta = config.getBoolean("obeyRobotsMeta",
        Boolean.valueOf("true"));

    obeyLinkNofollow = config.getBoolean("obeyLinkNofollow",
            Boolean.valueOf("true"));
  }

  /**
   * Uses the client of the current scope, so robots.txt is fetched with the same cookies and
   * credentials as the pages.
   */
  private boolean robotsIsAllowed(String url) throws MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    return robotsTXT.isAllowed(url, httpClient, exec.get(), timeoutMS);
  }

  private void robotsDelay(String url) throws InterruptedException, MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    robotsTXT.delay(url, httpClient, exec.get(), timeoutMS);
  }

  /**
   * A set removes duplicates that normalize to the same URL, and the original order of start links
   * is not kept.
   */
  private void normalizeStartLinks() throws ComponentInitException {
    Set<String> startLinksNormalized = new HashSet<>();

    for (String startLink : config.getGlobalStringArray("startLinks", new String[0])) {
      try {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
      } catch (MalformedURLException | UnsupportedEncodingException e) {
        throw new ComponentInitException(e.getMessage(), e);
      }

      startLinksNormalized.add(startLink);
    }

    config.setGlobalStringArray("startLinks", startLinksNormalized.toArray(new String[startLinksNormalized.size()]));
  }

  /**
   * Sitemap URLs are also added to start links, skipping ones already present, so the crawl
   * fetches them and the exact match in fetchWithRedirects recognizes them.
   */
  private void setupSitemaps() {

    this.sitemapURLs = new HashSet<>();
    String[] s;

    if (null != (s = config.getStringArray("sitemapURLs"))) {
      this.sitemapURLs.addAll(Arrays.asList(s));

      // Sitemaps also need to be added to start links
      List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));

      for (String sitemapURL : this.sitemapURLs) {
        if (!startLinks.contains(sitemapURL)) {
          startLinks.add(sitemapURL);
        }
      }

      config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
    }
  }

  private void setupBulkStartLinks() {
    List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks", new String[0])));

    String bulkURLs = config.getString("bulkStartLinks");

    if (bulkURLs != null && !bulkURLs.isEmpty()) {
      // Links are one per line and trimmed; they are appended before normalization, which removes
      // duplicates.
      Arrays.stream(bulkURLs.split("\n")).map(String::trim).forEach(link -> {
        startLinks.add(link);
      });
    }

    config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
  }

  /**
   * Returns -1 when the checkpoint has no start_job_date, which Sitemaps receives as the date
   * filter.
   */
  private long getStartJobDate() {
    Checkpoint checkpoint = config.getFullConfig().getCheckpoint();
    if (checkpoint != null && checkpoint.getParams().containsKey("start_job_date")) {
      long startJobDate = (long) checkpoint.getParams().get("start_job_date");
      LOG.info("Start Job date: [{}]", startJobDate);
      return startJobDate;
    }

    return -1;
  }

  /**
   * Sitemap entries are validated with UTF-8 like start links, so robots rules and the link
   * checker also apply to them.
   */
  private Set<String> getSitemapLinks(String url, long startJobDate) throws Exception {
    CloseableHttpClient client = getHttpClient();
    SitemapsContext context = SitemapsContext.create(config);
    Set<String> sitemapLinks = Sitemaps.getLinks(url, client, exec.get(), timeoutMS, startJobDate, context);
    Set<String> validLinks = new HashSet<>(sitemapLinks.size());
    for (String sitemapLink : sitemapLinks) {
      String validLink = validateLink(sitemapLink, "UTF-8");
      if (null != validLink) {
        validLinks.add(validLink);
      }
    }
    return validLinks;
  }


  /**
   * Each credential sets one flag: form, smartForm (compared ignoring case), or any other type,
   * which counts as an HTTP login; form helpers are built only when their flag is set.
   */
  private CredentialsWrapper setupCredentials() throws ComponentInitException {
    CredentialsWrapper credentialsWrapper = new CredentialsWrapper();
    for (HttpCredential credential : credentials) {

      if (credential.getType().equalsIgnoreCase("form")) {
        credentialsWrapper.setHasFormLogins(true);

      } else if (credential.getType().equalsIgnoreCase("smartForm")) {
        credentialsWrapper.setHasSmartFormLogins(true);
      } else {
        credentialsWrapper.setHasHttpLogins(true);
      }

    }

    if (credentialsWrapper.hasFormLogins()) {
      credentialsWrapper.setFormLogins(new FormLogins(credentials, diagnosticMode));
    }

    if (credentialsWrapper.hasSmartFormLogins()) {
      credentialsWrapper.setSmartFormLogins(new SmartFormLogins(credentials, diagnosticMode, config.getBoolean("kerberosEnabled", false)));
    }
    return credentialsWrapper;
  }

  /**
   * Performs any form or smart form login first, then clears cookies unless they are kept, then
   * sets the URI and conditional headers; the returned context is fresh for each request.
   */
  @VisibleForTesting
  HttpContext setupRequest(String origID, long lastModified, String signature, HttpGet req) throws URISyntaxException, IOException {
    CloseableHttpClient httpClient = getHttpClient();

    BasicHttpContext context = new BasicHttpContext();

    // Form logins run through the same client that will send the request, so session cookies land
    // in the cookie store that client uses.
    if (getCredentialsWrapper().hasFormLogins()){
      getCredentialsWrapper().getFormLogins().login(httpClient);
    }

    // With jsEnabledAuth, smart form login is left to the browser in getHttpClient rather than
    // done over HTTP here.
    if (getCredentialsWrapper().hasSmartFormLogins() && !jsEnabledAuth) {
      getCredentialsWrapper().getSmartFormLogins().login(httpClient, getCookieStore());
    }

    // Without logins and without maintainCookies, each request starts with an empty cookie store,
    // so cookies do not carry from page to page.
    if (!maintainCookies && !getCredentialsWrapper().hasFormLogins() && !getCredentialsWrapper().hasHttpLogins() && !getCredentialsWrapper().hasSmartFormLogins()) {
      getCookieStore().clear();
    }

    req.setURI(URIUtils.resolve(new URI(origID), ""));
    // Only a positive last-modified time is sent; 0, used for redirects and first fetches, sends
    // no header.
    if (lastModified > 0)
      req.addHeader("If-Modified-Since", HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));

    // Here the signature is the already extracted etag value, not the stored JSON map.
    if (null != signature)
      req.addHeader("If-None-Match", signature);

    String addedHeaders = config.getString("addedHeaders");

    // Extra headers from the addedHeaders option are added to every page request; RobotsTxt
    // receives the same option.
    HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);

    return context;
  }

  /**
   * Sweeps expired pooled connections at most once every 10 seconds; the second check inside the
   * lock stops a thread that waited for it from sweeping again right after another thread did.
   */
  private void checkExpiredConnections() {
    if ((System.currentTimeMillis() - this.connExpirationTimer.get()) > 10000l) {
      synchronized (this) {
        if ((System.currentTimeMillis() - this.connExpirationTimer.get()) > 10000l) {
          this.manager.closeExpiredConnections();
          this.connExpirationTimer.set(System.currentTimeMillis());
        }
      }
    }
  }
}
