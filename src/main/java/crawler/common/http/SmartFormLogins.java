/*
 * Logs a crawler's HTTP client into sites through one or more HTML form steps per credential, and
 * keeps the resulting session cookies for a time-to-live. The constructor keeps only credentials
 * of type smartForm and records their smallest TTL. login is the entry point and decides, under
 * the object's lock, whether the stored session is still fresh. A fresh login runs doFormLogin for
 * each credential, which walks that credential's list of form parameter maps: each step finds a
 * form (first from the login page, later from the previous response HTML), fills it, submits it
 * and keeps the response body for the next step. The cookie store and the last-login time are
 * shared state across calls, and reset forces the next login to start over.
 */
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.util.EntityUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartFormLogins {
  /**
   * Logger for this class
   */
  private final Logger logger = LoggerFactory.getLogger(SmartFormLogins.class);

  private final boolean diagnosticMode;
  private final boolean isKerberosEnabled;
  /**
   * Smallest TTL among the smartForm credentials, added to the last login time in milliseconds in
   * login. It starts at Long.MAX_VALUE, so a credential without a TTL never lowers it.
   */
  private double lowestTTL;
  /**
   * Value of lowestTTL after construction, which reset restores.
   */
  private final double credentialsTTL;
  /**
   * Time in milliseconds when the forms last started to run; -1 means no login yet, which makes
   * login run all forms.
   */
  private long latestLogin = -1;
  private final TimeProvider timeProvider;
  /**
   * Store handed to the latest login call; reset clears it.
   */
  private BasicCookieStore cookieStore;
  private List<HttpCredential> credentials = new ArrayList<>();

  public SmartFormLogins(HttpCredential[] allCredentials, boolean diagnosticMode, boolean isKerberosEnabled) {
    this(allCredentials, diagnosticMode, new TimeProvider(), isKerberosEnabled);
  }

  protected SmartFormLogins(HttpCredential[] allCredentials, boolean diagnosticMode, TimeProvider timeProvider,
      boolean isKerberosEnabled) {
    // Each smartForm credential can only lower the minimum. For example, TTLs of 60000 and 30000
    // leave 30000, and with no smartForm credentials the value stays Long.MAX_VALUE.
    this.lowestTTL = Long.MAX_VALUE;
    this.timeProvider = timeProvider;
    for (HttpCredential credential : allCredentials) {
      if (credential.getType().equals("smartForm")) {
        this.credentials.add(credential);
        double credTtl;
        // A NullPointerException from getTTL counts as no limit, so that credential leaves the
        // minimum unchanged.
        try {
          credTtl = credential.getTTL();
        } catch (NullPointerException e) {
          credTtl = Long.MAX_VALUE;
        }
        this.lowestTTL = this.lowestTTL < credTtl ? this.lowestTTL : credTtl;
      }

    }
    this.credentialsTTL = this.lowestTTL;
    this.diagnosticMode = diagnosticMode;
    this.isKerberosEnabled = isKerberosEnabled;
  }

  public void login(CloseableHttpClient client, BasicCookieStore cookieStore) throws IOException, URISyntaxException {
    synchronized(this) {
      this.cookieStore = cookieStore;

      // Session still fresh: with latestLogin 1000 and a TTL of 30000, every call made before time
      // 31000 returns here.
      if (latestLogin != -1 && latestLogin + lowestTTL > timeProvider.getCurrentTimeMillis()) {
        return;
      } else if (latestLogin != -1) {
        logger.info("TTL has expired, clearing the cookie store of {} cookies", cookieStore.getCookies().size());
        cookieStore.clear();
      }
      // The time is recorded before the forms run, so the TTL counts from the start of the login,
      // and a login that throws still counts as the latest one.
      latestLogin = timeProvider.getCurrentTimeMillis();
      for (HttpCredential credential : credentials) {
        doFormLogin(client, credential, 0);
      }
    }
  }

  /**
   * Runs the form steps of one credential in order; nthRetry counts earlier failed attempts and is
   * 0 on the first call. An IOException from a submit restarts the whole sequence from the first
   * step, and after the third failure (nthRetry 2) the error is rethrown wrapped.
   */
  private void doFormLogin(CloseableHttpClient client, HttpCredential credential, int nthRetry)
      throws IOException, URISyntaxException {
    Form form = null;
    HttpClientContext context = null;

    String loginLink = credential.getLoginLink();
    String returnedHtml = null;

    for (Map<String, String> params: credential.getMultiFormParams()) {
      // With Kerberos on, an empty parameter map means there is no form to fill; that step becomes
      // a plain GET of the login link below.
      if (!isKerberosEnabled || !params.isEmpty()) {
        // first time form is not set, set it up with links
        if (form == null) {
          // A failure to fetch the page or find the form here is outside the try below, so it
          // propagates without a retry.
          form = getLoginForm(client, params, loginLink);
          // else pass the html from previous login to the login link + form method up
        } else {
          // Later steps parse the previous response body, using the previous form's action URI as
          // the base when the previous context recorded no redirect.
          form = getLoginForm(returnedHtml, context, form.getActionURI().toASCIIString(), params);
        }
        // set all form params supplied
        for (Map.Entry<String, String> e : params.entrySet()) {
          form.setField(e.getKey(), e.getValue());
        }
      }

      try {
        // A fresh context per request, so getLastRedirect in the next step sees only this
        // request's redirects.
        context = HttpClientContext.create();
        CloseableHttpResponse response;
        if (params.isEmpty() && isKerberosEnabled) {
          response = client.execute(new HttpGet(loginLink), context);
        } else {
          HttpEntityEnclosingRequestBase request = getFormSubmitRequest(form);
          response = client.execute(request, context);
        }
        try {
          int status = response.getStatusLine().getStatusCode();
          if (form != null) {
            logger.info("Executed SAML login: [ action={} status={} ]", form.getActionURI(), status);
            logResponseInfo(form.getActionURI().toASCIIString(), response, context);
          }

          // parse for if we need to go to another page
          returnedHtml = EntityUtils.toString(response.getEntity());
          // Error statuses are raised as IOException, so the catch below treats them like network
          // failures and retries; the finally still releases the response.
          if (status >= 400)
            throw new IOException("Non-OK HTTP-status from form login: " + status + "; first 1k of raw form response: "
                + returnedHtml.substring(0, Math.min(returnedHtml.length(), 1024)));

          if (diagnosticMode) {
            logger.info("Raw form response: {}", returnedHtml);
            if (context.getCookieStore() != null) {
              for (Cookie c : context.getCookieStore().getCookies()) {
                logger.info("Cookie: {}", c.getValue());
              }
            }
          }

        } finally {
          EntityUtils.consume(response.getEntity());
          response.close();
        }
      } catch (IOException ioe) {
        // Attempts are numbered 0, 1 and 2, so this gives up on the third failure.
        if (nthRetry == 2) {
          throw new IOException("Attempted form login to " + (form != null ? form.getActionURI() : loginLink)
              + " 3 times and failed, giving up", ioe);
        } else {
          logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), ioe);
          nthRetry++;
          // The retry runs every step again from the first form. The return ends this attempt's
          // loop, so its remaining steps do not run again after the retry finishes.
          doFormLogin(client, credential, nthRetry);
          return;
        }
      }
    }
  }

  /**
   * Chooses the HTTP method from the form: POST and PUT are matched exactly as written, and any
   * other value, lower case included, falls back to POST with a warning.
   */
  private HttpEntityEnclosingRequestBase getFormSubmitRequest(Form form) throws IOException {
    HttpEntityEnclosingRequestBase returnRequest;
    switch(form.getMethod()) {
      case "POST" : returnRequest = new HttpPost(form.getActionURI()); break;
      case "PUT" : returnRequest = new HttpPut(form.getActionURI()); break;
      default : logger.warn("Form method is {}. Defaulting to using a POST request.", form.getMethod());
        returnRequest = new HttpPost(form.getActionURI());
    }

    // submit the form fields url-encoded
    returnRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
    returnRequest.setEntity(form.toFormEntity());

    return returnRequest;
  }

  private URI getAbsoluteAction(Form form, URI uri) throws URISyntaxException {
    return URIUtils.resolve(uri, form.getAction());
  }

  /**
   * Fetches the login page, following whatever redirects the client follows, and picks the form
   * from its body. Only a 2xx final status is accepted; any other status raises an IOException
   * naming the last redirect.
   */
  protected Form getLoginForm(CloseableHttpClient client, Map<String, String> formParams, String loginLink)
      throws IOException, URISyntaxException {
    HttpGet get = new HttpGet(loginLink);
    HttpClientContext context = HttpClientContext.create();
    CloseableHttpResponse response = client.execute(get, context);
    try {
      logResponseInfo(loginLink, response, context);
      if (200 <= response.getStatusLine().getStatusCode()
          && response.getStatusLine().getStatusCode() < 300) {
        return getLoginForm(EntityUtils.toString(response.getEntity()), context, loginLink, formParams);
      } else {
        logger.error("Caught exception fetching the login page");
        throw new IOException("Unable to find login form starting at "
            + loginLink + ". Redirects terminated at "
            + getLastRedirect(context)
            + " with status code=" + response.getStatusLine().getStatusCode());
      }
    } finally {
      // make sure the whole entity is consumed
      EntityUtils.consume(response.getEntity());
      response.close();
    }
  }

  /**
   * @param url           String original url
   * @param response      CloseableHttpResponse
   */
  private void logResponseInfo(String url, CloseableHttpResponse response, HttpClientContext context) {
    // Logs the status, redirect count and Set-Cookie count; the redirect count prints as null when
    // the context holds no redirect list. In diagnostic mode the redirect locations and cookie
    // values are logged as well.
    Header[] cookies = response.getHeaders("Set-Cookie");
    int numCookies = cookies == null ? 0 : cookies.length;
    RedirectLocations redirectLocations = (RedirectLocations)context.getAttribute("http.protocol.redirect-locations");

    Integer statusCode = response.getStatusLine().getStatusCode();
    Integer redirectSize = redirectLocations == null ? null : redirectLocations.size();
    String message = "HTTP Status " + statusCode + " while fetching " + url + ". Followed " + redirectSize + " redirects";

    if (!diagnosticMode) {
      logger.info(message + ". Set {} cookies", numCookies);
    } else {
      List<String> cookieValues = Arrays.asList(cookies).stream().map(it -> it.getValue()).collect(Collectors.toList());
      logger.info(message + ": ({}). Set {} cookies: {}", StringUtils.join(redirectLocations, '\n'),
          numCookies, cookieValues);
    }
  }

  /**
   * With configured inputs, each form's action URI is first made absolute against the final
   * redirect target, or against url if there was no redirect, and the first form that hasInputs
   * accepts for the configured names is returned. Without inputs, the first form is returned and
   * its action URI is not resolved here.
   */
  private Form getLoginForm(String html, HttpClientContext context, String url, Map<String, String> formInputs)
      throws IOException, URISyntaxException {
    // try to find a form, fail if none found on page
    List<Form> forms = Form.parse(html);
    if (forms.isEmpty())
      throw new IOException("No form found while following '" + url + "' to '"
          + getLastRedirect(context) + "'");

    // check if there is a form that matches on login form params
    if (formInputs != null && !formInputs.isEmpty()) {
      URI lastRedirect = getLastRedirect(context);
      if (lastRedirect == null)
        lastRedirect = new URIBuilder(url).build();

      for(Form form : forms) {
        form.setActionURI(getAbsoluteAction(form, lastRedirect));
        if (form.hasInputs(formInputs.keySet().toArray(new String[] {}))) {
          return form;
        }
      }

      throw new IOException("Found "+forms.size()+" forms on '" + getLastRedirect(context) +
          "', but none matching the provided login parameters");
    } else {
      return forms.get(0); // just return the first one if none configured
    }
  }

  /**
   * Returns the last URI in the context's redirect list, the page the response actually came from,
   * or null when no redirect happened.
   */
  private URI getLastRedirect(HttpClientContext context) {
    RedirectLocations r = (RedirectLocations)context.getAttribute("http.protocol.redirect-locations");
    return (null != r && !r.isEmpty()) ? r.getAll().get(r.size()-1) : null;
  }

  /**
   * @return the lowest TTL of all the smart form logins.
   */
  public double getTTL() {
    return this.lowestTTL;
  }

  /**
   * Reset all latest logins, clear the cookie store, and resets the lowest TTL to that of the credentials.
   */
  public void reset() {
    // Back to -1, so the next login runs all forms whatever the TTL.
    this.latestLogin = -1;
    this.lowestTTL = this.credentialsTTL;
    // Clears the store that was given to the latest login call.
    this.cookieStore.clear();
  }

  /**
   * A TimeProvider that gets the current time in milliseconds.
   */
  protected static class TimeProvider {
    /**
     * Wall-clock milliseconds; the protected constructor accepts another TimeProvider, so the
     * clock can be replaced.
     */
    public long getCurrentTimeMillis() {
      return Instant.now().getMillis();
    }
  }
}
