/*
 * Renders pages in a browser per thread, either ChromeDriver or HtmlUnit, waits until the page and
 * its AJAX requests settle, and returns the source, the final URL and an optional screenshot. It
 * also performs smart form logins and moves cookies between the browser and an HttpClient cookie
 * store. Each thread creates its browser on first use through the ThreadLocal, which also records
 * it in drivers so that quit can stop every browser. authenticate is synchronized and limited by
 * the shortest smartForm ttl, whereas getEvaluatedJS is not, since each thread drives only its own
 * browser.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the JavaScript of pages in a browser: Chrome through ChromeDriver in high performance mode,
 * HtmlUnit otherwise. Each crawl thread has its own browser.
 */
public class WebDriverEngine {

  private static final Logger LOG = LoggerFactory.getLogger(WebDriverEngine.class);

  /**
   * The file name of the request counter script under assetsDirPath; waitForRequests calls
   * window.__pendingRequests when that function exists once this script has run.
   */
  static final String REQUEST_COUNTER_SCRIPT = "requestcounter.js";

  private final WebDriverWorkerConfig config;
  /**
   * Holds the browsers of all threads under its own lock, so that quit can reach browsers created
   * by other threads.
   */
  private final List<WebDriver> drivers = new ArrayList<>();
  /**
   * withInitial creates a browser on a thread's first get, so no browser exists before a thread's
   * first page or login.
   */
  private final ThreadLocal<WebDriver> driver = ThreadLocal.withInitial(this::createDriver);
  /**
   * The shortest ttl in ms among the smartForm credentials, or Double.MAX_VALUE when none sets
   * one.
   */
  private final double loginTtl;
  /**
   * The epoch ms at which the last login started, where -1 means no login yet.
   */
  private long lastLogin = -1;

  public WebDriverEngine(WebDriverWorkerConfig config) {
    this.config = config;
    double ttl = Double.MAX_VALUE;
    for (HttpCredential credential : config.credentials) {
      try {
        // getTTL unboxes ttl and throws NullPointerException when it is unset, and the catch skips
        // that credential; getTTL is only called for smartForm credentials. For example, smartForm
        // ttls of 600000 and unset plus a form ttl of 1000 give 600000.
        ttl = "smartForm".equals(credential.getType()) ? Math.min(ttl, credential.getTTL()) : ttl;
      } catch (NullPointerException e) {
        // no ttl: the login lasts
      }
    }
    this.loginTtl = ttl;
  }

  private WebDriver createDriver() {
    WebDriver d = config.isChrome ? createChrome() : createHtmlUnit();
    // A null or non-positive timeout leaves the driver's default, and implicitlyWaitTimeoutMs is
    // applied as the script timeout.
    if (null != config.pageLoadTimeoutMs && config.pageLoadTimeoutMs > 0) {
      d.manage().timeouts().pageLoadTimeout(Duration.ofMillis(config.pageLoadTimeoutMs));
    }
    if (null != config.implicitlyWaitTimeoutMs && config.implicitlyWaitTimeoutMs > 0) {
      d.manage().timeouts().scriptTimeout(Duration.ofMillis(config.implicitlyWaitTimeoutMs));
    }
    // Registration runs inside the ThreadLocal initializer, where several threads may add at once,
    // which is why it takes the lock.
    synchronized (drivers) {
      drivers.add(d);
    }
    return d;
  }

  private WebDriver createHtmlUnit() {
    HtmlUnitDriver d = new HtmlUnitDriver(true);
    if (StringUtils.isNotBlank(config.proxy)) {
      // The proxy is read as host:port, so a missing port throws ArrayIndexOutOfBoundsException
      // and a non-numeric one throws NumberFormatException.
      String[] proxy = config.proxy.split(":");
      d.setProxy(proxy[0], Integer.parseInt(proxy[1]));
    }
    return d;
  }

  private WebDriver createChrome() {
    ChromeOptions options = new ChromeOptions();
    if (StringUtils.isNotBlank(config.customChromeBinary)) {
      options.setBinary(config.customChromeBinary);
    }
    if (config.headless) {
      options.addArguments("--headless=new");
    }
    options.addArguments("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
        "--disable-background-networking", "--disable-component-update", "--disable-sync");
    if (StringUtils.isNotBlank(config.chromeExtraCommandLineArgs)) {
      // Extra arguments are split on runs of whitespace, so " --a  --b=1 " gives --a and --b=1,
      // and no single argument can contain a space.
      options.addArguments(config.chromeExtraCommandLineArgs.trim().split("\\s+"));
    }
    if (StringUtils.isNotBlank(config.proxy)) {
      options.addArguments("--proxy-server=" + config.proxy);
    }
    if (null != config.userAgent) {
      options.addArguments("--user-agent=" + config.userAgent);
    }
    if (null != config.viewportWidth && null != config.viewportHeight) {
      options.addArguments("--window-size=" + config.viewportWidth + "," + config.viewportHeight);
    }
    if (null != config.deviceScaleFactor) {
      options.addArguments("--force-device-scale-factor=" + config.deviceScaleFactor);
    }
    // Mobile emulation defaults to 360 by 640 at a pixel ratio of 1 for any of these values that
    // is not set.
    if (config.simulateMobile) {
      Map<String, Object> metrics = new HashMap<>();
      metrics.put("width", null == config.mobileWidth ? 360 : config.mobileWidth);
      metrics.put("height", null == config.mobileHeight ? 640 : config.mobileHeight);
      metrics.put("pixelRatio", null == config.deviceScaleFactor ? 1 : config.deviceScaleFactor);
      options.setExperimentalOption("mobileEmulation", Map.of("deviceMetrics", metrics));
    }
    String driverName = OSUtils.isWindows() ? "chromedriver.exe" : "chromedriver";
    // The ChromeDriver executable comes from the directory in the var.dir system property, with
    // .exe on Windows.
    ChromeDriverService service = new ChromeDriverService.Builder()
        .usingDriverExecutable(new File(System.getProperty("var.dir"), driverName)).build();
    ChromeDriver chrome = new ChromeDriver(service, options);
    // Without mobile emulation, a configured viewport is also forced through CDP, with a
    // deviceScaleFactor of 0 when none is configured.
    if (!config.simulateMobile && null != config.viewportWidth && null != config.viewportHeight) {
      chrome.executeCdpCommand("Emulation.setDeviceMetricsOverride", Map.of("width", config.viewportWidth,
          "height", config.viewportHeight, "mobile", false,
          "deviceScaleFactor", null == config.deviceScaleFactor ? 0 : config.deviceScaleFactor));
    }
    if (config.useRequestCounter) {
      // Chrome injects the counter into every new document before the page's scripts run, whereas
      // HtmlUnit runs it after load in waitForRequests.
      chrome.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source", requestCounterScript()));
    }
    return chrome;
  }

  private String requestCounterScript() {
    try {
      // The file is read on each call, and a missing file throws IllegalStateException.
      // getEvaluatedJS catches that failure and returns null when the read happens in
      // waitForRequests, but the exception propagates when the read happens while a Chrome browser
      // is created.
      return new String(Files.readAllBytes(Paths.get(config.assetsDirPath, REQUEST_COUNTER_SCRIPT)), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Could not read the request counter script from " + config.assetsDirPath, e);
    }
  }

  /**
   * Loads the page with the cookie store's cookies and waits for its scripts to settle.
   *
   * @return the evaluated page, or null when the browser could not load it
   */
  public WebDriverResult getEvaluatedJS(String url, BasicCookieStore cookieStore) {
    // The browser is created here if this thread has none, and a failure to create it lies outside
    // the try, so it propagates to the caller.
    WebDriver d = driver.get();
    try {
      d.get(url);
      // A browser only accepts cookies for the page currently loaded, so the page is loaded first,
      // matching cookies are added, and the page is loaded again only if any were added.
      if (copyCookiesToBrowser(d, cookieStore)) {
        d.get(url);
      }
      waitForPage(d);
      String screenshot = config.takeScreenshot ? screenshot(d) : null;
      if (config.diagnosticMode) {
        LOG.info("Evaluated JavaScript of {}: now at {}", url, d.getCurrentUrl());
      }
      return new WebDriverResult(d.getPageSource(), d.getCurrentUrl(), screenshot);
    } catch (RuntimeException e) {
      LOG.warn("Could not evaluate the JavaScript of {}", url, e);
      return null;
    }
  }

  private boolean copyCookiesToBrowser(WebDriver d, BasicCookieStore cookieStore) {
    boolean added = false;
    String host = hostOf(d.getCurrentUrl());
    for (org.apache.http.cookie.Cookie c : cookieStore.getCookies()) {
      // A cookie matches when its domain, without the leading dot, equals the current host or is a
      // parent of it: .x.y matches host w.x.y, but x.y does not match host ax.y, because the check
      // needs a dot before the domain.
      String domain = StringUtils.removeStart(c.getDomain(), ".");
      // Cookies that the browser already has under the same name are not overwritten, and only the
      // name, value and path are copied, so expiry and the secure flag are dropped.
      if (null != host && null != domain && (host.equals(domain) || host.endsWith("." + domain))
          && null == d.manage().getCookieNamed(c.getName())) {
        d.manage().addCookie(new Cookie(c.getName(), c.getValue(), c.getPath()));
        added = true;
      }
    }
    return added;
  }

  private void waitForPage(WebDriver d) {
    JavascriptExecutor js = (JavascriptExecutor) d;
    // The first phase polls document.readyState every 50 ms until it is complete or
    // pageLoadTimeoutMs has passed; a null or negative timeout means practically no limit.
    long end = System.currentTimeMillis() + timeout(config.pageLoadTimeoutMs);
    while (!"complete".equals(js.executeScript("return document.readyState")) && System.currentTimeMillis() < end) {
      sleep(50);
    }
    if (config.useRequestCounter) {
      waitForRequests(d, js);
    }
    // The last phase waits up to extraPageLoadTimeMs and ends early once the source has grown by
    // more than extraPageLoadDeltaChars. With 2000 ms and a delta of 100, a source that grows from
    // 5000 to 5150 chars ends the wait at that poll.
    int length = d.getPageSource().length();
    end = System.currentTimeMillis() + config.extraPageLoadTimeMs;
    while (System.currentTimeMillis() < end && d.getPageSource().length() - length <= config.extraPageLoadDeltaChars) {
      sleep(50);
    }
  }

  /**
   * Polls the pending count every 50 ms up to requestCounterMaxWaitMs, and returns on zero only
   * after a request was seen pending or requestCounterMinWaitMs has passed, so a page whose AJAX
   * starts late is not cut off. With a minimum of 500, counts of 0, 0, 2, 1 and 0 at 0 to 200 ms
   * return at 200 ms.
   */
  private void waitForRequests(WebDriver d, JavascriptExecutor js) {
    if (!config.isChrome) {
      js.executeScript(requestCounterScript());
    }
    long start = System.currentTimeMillis();
    long ajaxTimeout = timeout(config.ajaxTimeoutMs);
    boolean seenPending = false;
    while (System.currentTimeMillis() - start < config.requestCounterMaxWaitMs) {
      Object pending = js.executeScript("return window.__pendingRequests ? window.__pendingRequests(arguments[0]) : 0;", ajaxTimeout);
      // A non-numeric answer, including the 0 returned when the counter function is missing,
      // counts as no pending requests.
      long count = pending instanceof Number ? ((Number) pending).longValue() : 0;
      seenPending |= count > 0;
      if (count == 0 && (seenPending || System.currentTimeMillis() - start >= config.requestCounterMinWaitMs)) {
        return;
      }
      sleep(50);
    }
    LOG.warn("AJAX requests still pending on {} after {} ms", d.getCurrentUrl(), config.requestCounterMaxWaitMs);
  }

  private String screenshot(WebDriver d) {
    // A full-page capture uses CDP on Chrome; otherwise the viewport is captured as base64, or
    // null is returned when the driver cannot take screenshots.
    if (config.screenshotFullscreen && d instanceof ChromeDriver) {
      Map<String, Object> shot = ((ChromeDriver) d).executeCdpCommand("Page.captureScreenshot",
          Map.of("format", "png", "captureBeyondViewport", true));
      return (String) shot.get("data");
    }
    return d instanceof TakesScreenshot ? ((TakesScreenshot) d).getScreenshotAs(OutputType.BASE64) : null;
  }

  /**
   * Performs the smart form logins in the browser, when none was done or the shortest ttl has run out, and copies
   * the browser's cookies into the cookie store.
   */
  public synchronized void authenticate(BasicCookieStore cookieStore) {
    // Returns at once when a login started less than loginTtl ms ago, so with lastLogin 1000 and a
    // ttl of 60000, calls before 61000 do nothing. With no smartForm ttl, only the first call logs
    // in.
    if (lastLogin != -1 && lastLogin + loginTtl > System.currentTimeMillis()) {
      return;
    }
    // The time is recorded before the logins, so a login that throws still counts, and later calls
    // skip until the ttl passes.
    lastLogin = System.currentTimeMillis();
    // Logins run in the calling thread's browser, whose cookies are copied below; the other
    // threads' browsers receive them through the cookie copying in getEvaluatedJS.
    WebDriver d = driver.get();
    for (HttpCredential credential : config.credentials) {
      if ("smartForm".equals(credential.getType())) {
        login(d, credential);
      }
    }
    for (Cookie c : d.manage().getCookies()) {
      BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
      // A cookie without a domain takes the current page's host, and a leading dot is dropped; the
      // domain is stored both as the cookie's domain and as its domain attribute.
      String domain = null == c.getDomain() ? hostOf(d.getCurrentUrl()) : StringUtils.removeStart(c.getDomain(), ".");
      cookie.setDomain(domain);
      cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domain);
      cookie.setPath(c.getPath());
      // Session cookies have a null expiry, which stays null here.
      cookie.setExpiryDate(c.getExpiry());
      cookie.setSecure(c.isSecure());
      cookieStore.addCookie(cookie);
    }
  }

  private void login(WebDriver d, HttpCredential credential) {
    // Each params map is one form step, filled in order once the page settles; getMultiFormParams
    // returns null when no params were set, and this loop then throws NullPointerException.
    d.get(credential.getLoginLink());
    for (Map<String, String> step : credential.getMultiFormParams()) {
      waitForPage(d);
      WebElement form = findForm(d, step);
      for (Map.Entry<String, String> param : step.entrySet()) {
        // Each input is cleared first, so typed values replace any prefilled text instead of being
        // appended to it.
        WebElement input = form.findElement(By.name(param.getKey()));
        input.clear();
        input.sendKeys(param.getValue());
      }
      form.submit();
      LOG.info("Submitted login form step at {}", d.getCurrentUrl());
    }
    // Waiting after the last submit means the cookies that authenticate copies come from the page
    // the login leads to.
    waitForPage(d);
  }

  private WebElement findForm(WebDriver d, Map<String, String> params) {
    // Returns the first form that has an element for every parameter name; for an empty step,
    // allMatch makes the first form match, and when no form matches an IllegalStateException is
    // thrown.
    for (WebElement form : d.findElements(By.tagName("form"))) {
      if (params.keySet().stream().allMatch(name -> !form.findElements(By.name(name)).isEmpty())) {
        return form;
      }
    }
    throw new IllegalStateException("No form with the inputs " + params.keySet() + " at " + d.getCurrentUrl());
  }

  /**
   * Quits every browser, giving up after the quit timeout.
   */
  public void quit() {
    synchronized (drivers) {
      for (WebDriver d : drivers) {
        try {
          // Each quit runs on the common pool, bounded by quitTimeoutMs; after a timeout, that
          // quit keeps running while the loop moves on, and the list is cleared either way.
          CompletableFuture.runAsync(d::quit).get(config.quitTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
          LOG.warn("The browser did not quit within {} ms", config.quitTimeoutMs, e);
        }
      }
      drivers.clear();
    }
  }

  private static long timeout(Integer ms) {
    // Null or negative means no limit, and Long.MAX_VALUE / 2 keeps currentTimeMillis() plus the
    // timeout from overflowing.
    return null == ms || ms < 0 ? Long.MAX_VALUE / 2 : ms;
  }

  private static String hostOf(String url) {
    try {
      return new URL(url).getHost();
    } catch (IOException e) {
      return null;
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can see it, while the wait loops run on until their
      // deadlines.
      Thread.currentThread().interrupt();
    }
  }
}
