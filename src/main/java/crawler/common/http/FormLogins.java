/*
 * Keeps the credentials whose type is "form" and logs the given HTTP client in with each one by
 * posting its form parameters to its action URL. Each login call re-authenticates only those
 * credentials whose time-to-live is nearly used up. A TTL of -1 means a credential logs in only on
 * the first pass. A lock stops concurrent callers from logging in twice, and each login tries up
 * to three times before it gives up.
 */
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.util.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form logins.
 */
public class FormLogins {
  private static final Logger LOG = LoggerFactory.getLogger(FormLogins.class);
  private final boolean diagnosticMode;
  /**
   * Volatile because it is read outside the lock by every caller; it is set once the first full
   * pass ends.
   */
  private volatile boolean firstFormLoginDone;
  /**
   * Maps each form credential to the time, in ms, of its last login attempt. The start value 0
   * makes the first pass see a huge elapsed time, so it logs in.
   */
  private ConcurrentMap<HttpCredential, AtomicLong> formLoginCredentials = new ConcurrentHashMap<>();

  public FormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    // keep only the form credentials
    for (HttpCredential credential : credentials) {
      if (credential.getType().equals("form")) {
        formLoginCredentials.put(credential, new AtomicLong(0));
      }
    }
    this.diagnosticMode = diagnosticMode;
  }

  public void login(HttpClient client) throws URISyntaxException {
    // for each form credential, check its TTL and reauthenticate if necessary
    for (Map.Entry<HttpCredential, AtomicLong> entry : formLoginCredentials.entrySet()) {
      HttpCredential credential = entry.getKey();
      double ttl = credential.getTTL();

      // TTL -1 means "log in once". On the first pass -1 minus elapsed is below -0.1, so the login
      // still happens.
      if (ttl == -1 && firstFormLoginDone) {
        continue;
      }

      AtomicLong timeOfLastLogin = entry.getValue();
      long timeElapsed = (System.currentTimeMillis() - timeOfLastLogin.get());
      // Re-login once less than 10% of the TTL remains; for example, a TTL of 60000 ms triggers
      // after more than 54000 ms have passed.
      if ((ttl - timeElapsed) < (0.1 * ttl)) {
        synchronized (this) {
          // only let one thread do the login
          timeElapsed = (System.currentTimeMillis() - timeOfLastLogin.get());
          if ((ttl - timeElapsed) < (0.1 * ttl)) {
            doFormLogin(client, credential, timeOfLastLogin, 0);
          }
        }
      }
    }
    // Set even when a login failed, so TTL -1 credentials are not tried again.
    firstFormLoginDone = true;
  }

  private void doFormLogin(HttpClient client, HttpCredential credential, AtomicLong timeOfLogin, int nthRetry) throws URISyntaxException {
    Map<String,String> params = credential.getFormParams();
    HttpPost httpPost = new HttpPost(credential.getAction());
    List <NameValuePair> urlParams = new ArrayList <>();
    for (Map.Entry<String, String> param : params.entrySet()) {
      urlParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
    }

    try {
      httpPost.setEntity(new UrlEncodedFormEntity(urlParams));
      HttpContext context = new BasicHttpContext();
      HttpResponse resp = client.execute(httpPost, context);
      // Stamped as soon as any response arrives, so a 4xx response still counts as a login for the
      // TTL check.
      timeOfLogin.set(System.currentTimeMillis());

      Map<String,Object> respMetadata = HttpClientUtil.parseResponseMetadata(httpPost, resp, context);

      // The charset from the response metadata, or UTF-8, is used only to decode the body for
      // logging.
      String charSet = respMetadata.containsKey("charSet") ? (String)respMetadata.get("charSet") : "UTF-8";
      int status = resp.getStatusLine().getStatusCode();
      LOG.info("Executed form login: [ action={} status={} ]", credential.getAction(), status);
      // The body is read and logged only for error statuses or in diagnostic mode.
      if (status >= 400) {
        LOG.warn("Non-OK HTTP-status from form login: {}; raw form response: {}{}", status, Utils.NEWLINE,
                 new String(EntityUtils.toByteArray(resp.getEntity()), charSet));

      } else if (diagnosticMode) {
        LOG.info("Raw form response: {}{}", Utils.NEWLINE, new String(EntityUtils.toByteArray(resp.getEntity()), charSet));
        Header[] cookies = resp.getHeaders("Set-Cookie");
        if (null != cookies) {
          for (Header cookie : cookies) {
            LOG.info("Cookie: {}", cookie.getValue());
          }
        }
      }

    } catch (IOException e) {
      // Retry counts 0, 1 and 2 give three attempts. After the third, the timestamp is set so that
      // later calls wait out the TTL window instead of retrying on every call.
      if (nthRetry == 2) {
        LOG.warn("Attempted form login to {} 3 times and failed, giving up", credential.getAction(), e);
        timeOfLogin.set(System.currentTimeMillis());
        return;
      }

      LOG.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
      // The connection is freed before the recursive attempt; the finally block frees it again
      // when this call returns.
      httpPost.releaseConnection();
      doFormLogin(client, credential, timeOfLogin, ++nthRetry);
      return;

    } finally {
      httpPost.releaseConnection();
    }
  }
}
