/*
 * Holds the settings for a browser-driven fetch worker, filled in by chaining setters from
 * create(). Every setter stores its value as given and returns the same object, so one expression
 * can build the whole config. The fields are package-private, so code in this package reads them
 * directly rather than through getters. Boxed Integer fields start as null while the int, long and
 * boolean ones start at 0 or false, so only the boxed ones can tell "never set" apart from zero.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.util.List;

/**
 * The settings of a {@link WebDriverEngine}. The request counter waits are milliseconds.
 */
public class WebDriverWorkerConfig {

  String dsId;
  String userAgent;
  String proxy;
  String assetsDirPath;
  /**
   * Integer rather than int, so an unset timeout stays null instead of becoming 0.
   */
  Integer pageLoadTimeoutMs;
  String chromeExtraCommandLineArgs;
  Integer implicitlyWaitTimeoutMs;
  Integer ajaxTimeoutMs;
  /**
   * The two waits are stored separately and not compared, so min and max hold whatever the caller
   * passed.
   */
  int requestCounterMinWaitMs;
  int requestCounterMaxWaitMs;
  boolean useRequestCounter;
  int extraPageLoadTimeMs;
  int extraPageLoadDeltaChars;
  /**
   * The only long setting; it defaults to 0 when setQuitTimeoutMs is never called.
   */
  long quitTimeoutMs;
  boolean isChrome;
  String customChromeBinary;
  boolean headless;
  boolean takeScreenshot;
  boolean screenshotFullscreen;
  /**
   * Viewport, scale and mobile sizes are boxed like the timeouts, so each can be left null on its
   * own.
   */
  Integer viewportWidth;
  Integer viewportHeight;
  Integer deviceScaleFactor;
  boolean simulateMobile;
  Integer mobileWidth;
  Integer mobileHeight;
  boolean diagnosticMode;
  /**
   * Stays null until setCredentials is called; readers must allow for that.
   */
  List<HttpCredential> credentials;
  boolean jsEnabledAuth;

  /**
   * A plain new instance with all defaults; nothing is validated here or later in this class.
   */
  public static WebDriverWorkerConfig create() {
    return new WebDriverWorkerConfig();
  }

  public WebDriverWorkerConfig setDsId(String dsId) {
    this.dsId = dsId;
    return this;
  }

  public WebDriverWorkerConfig setUserAgent(String userAgent) {
    this.userAgent = userAgent;
    return this;
  }

  public WebDriverWorkerConfig setProxy(String proxy) {
    this.proxy = proxy;
    return this;
  }

  public WebDriverWorkerConfig setAssetsDirPath(String assetsDirPath) {
    this.assetsDirPath = assetsDirPath;
    return this;
  }

  public WebDriverWorkerConfig setPageLoadTimeoutMs(Integer pageLoadTimeoutMs) {
    this.pageLoadTimeoutMs = pageLoadTimeoutMs;
    return this;
  }

  public WebDriverWorkerConfig setChromeExtraCommandLineArgs(String chromeExtraCommandLineArgs) {
    this.chromeExtraCommandLineArgs = chromeExtraCommandLineArgs;
    return this;
  }

  public WebDriverWorkerConfig setImplicitlyWaitTimeoutMs(Integer implicitlyWaitTimeoutMs) {
    this.implicitlyWaitTimeoutMs = implicitlyWaitTimeoutMs;
    return this;
  }

  public WebDriverWorkerConfig setAjaxTimeoutMs(Integer ajaxTimeoutMs) {
    this.ajaxTimeoutMs = ajaxTimeoutMs;
    return this;
  }

  public WebDriverWorkerConfig setRequestCounterMinWaitMs(int requestCounterMinWaitMs) {
    this.requestCounterMinWaitMs = requestCounterMinWaitMs;
    return this;
  }

  public WebDriverWorkerConfig setRequestCounterMaxWaitMs(int requestCounterMaxWaitMs) {
    this.requestCounterMaxWaitMs = requestCounterMaxWaitMs;
    return this;
  }

  public WebDriverWorkerConfig setUseRequestCounter(boolean useRequestCounter) {
    this.useRequestCounter = useRequestCounter;
    return this;
  }

  public WebDriverWorkerConfig setExtraPageLoadTimeMs(int extraPageLoadTimeMs) {
    this.extraPageLoadTimeMs = extraPageLoadTimeMs;
    return this;
  }

  public WebDriverWorkerConfig setExtraPageLoadDeltaChars(int extraPageLoadDeltaChars) {
    this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
    return this;
  }

  public WebDriverWorkerConfig setQuitTimeoutMs(long quitTimeoutMs) {
    this.quitTimeoutMs = quitTimeoutMs;
    return this;
  }

  public WebDriverWorkerConfig setIsChrome(boolean isChrome) {
    this.isChrome = isChrome;
    return this;
  }

  public WebDriverWorkerConfig setCustomChromeBinary(String customChromeBinary) {
    this.customChromeBinary = customChromeBinary;
    return this;
  }

  public WebDriverWorkerConfig setHeadless(boolean headless) {
    this.headless = headless;
    return this;
  }

  public WebDriverWorkerConfig setTakeScreenshot(boolean takeScreenshot) {
    this.takeScreenshot = takeScreenshot;
    return this;
  }

  public WebDriverWorkerConfig setScreenshotFullscreen(boolean screenshotFullscreen) {
    this.screenshotFullscreen = screenshotFullscreen;
    return this;
  }

  public WebDriverWorkerConfig setViewportWidth(Integer viewportWidth) {
    this.viewportWidth = viewportWidth;
    return this;
  }

  public WebDriverWorkerConfig setViewportHeight(Integer viewportHeight) {
    this.viewportHeight = viewportHeight;
    return this;
  }

  public WebDriverWorkerConfig setDeviceScaleFactor(Integer deviceScaleFactor) {
    this.deviceScaleFactor = deviceScaleFactor;
    return this;
  }

  public WebDriverWorkerConfig setSimulateMobile(boolean simulateMobile) {
    this.simulateMobile = simulateMobile;
    return this;
  }

  public WebDriverWorkerConfig setMobileWidth(Integer mobileWidth) {
    this.mobileWidth = mobileWidth;
    return this;
  }

  public WebDriverWorkerConfig setMobileHeight(Integer mobileHeight) {
    this.mobileHeight = mobileHeight;
    return this;
  }

  public WebDriverWorkerConfig setDiagnosticMode(boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
    return this;
  }

  /**
   * Keeps the caller's list itself, not a copy, so later changes to that list show through in this
   * config.
   */
  public WebDriverWorkerConfig setCredentials(List<HttpCredential> credentials) {
    this.credentials = credentials;
    return this;
  }

  public WebDriverWorkerConfig setJsEnabledAuth(boolean jsEnabledAuth) {
    this.jsEnabledAuth = jsEnabledAuth;
    return this;
  }
}
