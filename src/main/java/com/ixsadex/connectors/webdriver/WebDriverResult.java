package com.ixsadex.connectors.webdriver;

/**
 * A page as the browser left it: its source, its final URL and, when asked for, a base64 PNG screenshot.
 */
public class WebDriverResult {

  private final String source;
  private final String currentUrl;
  private final String screenshot;

  /**
   * Any argument may be null; nothing is checked, and the screenshot stays null when none was
   * taken.
   */
  public WebDriverResult(String source, String currentUrl, String screenshot) {
    this.source = source;
    this.currentUrl = currentUrl;
    this.screenshot = screenshot;
  }

  public String getSource() {
    return source;
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  public String getScreenshot() {
    return screenshot;
  }
}
