/*
 * Logs in to Kerberos through JAAS and keeps the resulting subject for answering SPNEGO
 * challenges. The login uses either a named entry of the JVM's login configuration or an in-memory
 * configuration built from the principal, the keytab and the diagnostic flag, and in both cases
 * the callback handler supplies the principal name and password. initLoginContext must succeed
 * before getSubject is called. close logs out and deletes any temporary keytab.
 */
package com.ixsadex.connectors.spnego;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in with the JDK's Krb5LoginModule: with a named entry of the JVM's login configuration, or as a principal
 * with a keytab file, a keytab given in base64, or a password.
 */
public class SpnegoAuthImpl implements SpnegoAuth {

  private static final Logger LOG = LoggerFactory.getLogger(SpnegoAuthImpl.class);

  private final String loginContextName;
  private final String spn;
  private final Oid spnNameType;
  private final String principal;
  private final String keytabFile;
  private final String keytabBase64;
  private final String password;
  private final boolean diagnosticMode;
  /**
   * Set by initLoginContext and null until then, which close checks for.
   */
  private LoginContext loginContext;
  /**
   * Only set when the keytab came from base64, and close deletes it.
   */
  private File tempKeytab;

  public SpnegoAuthImpl(String loginContextName, String spn, Oid spnNameType, String principal, String keytabFile,
      String keytabBase64, String password, boolean diagnosticMode) {
    this.loginContextName = loginContextName;
    this.spn = spn;
    this.spnNameType = spnNameType;
    this.principal = principal;
    this.keytabFile = keytabFile;
    this.keytabBase64 = keytabBase64;
    this.password = password;
    this.diagnosticMode = diagnosticMode;
  }

  @Override
  public void initLoginContext() throws LoginException {
    // A named entry takes precedence: the principal and password then reach the login module only
    // through the callback handler, and the keytab settings are ignored.
    if (StringUtils.isNotBlank(loginContextName)) {
      loginContext = new LoginContext(loginContextName, this::handle);
    } else {
      Map<String, String> options = new HashMap<>();
      // These are Krb5LoginModule options: refreshKrb5Config rereads the Kerberos configuration at
      // login, isInitiator logs in as a client, and debug follows diagnosticMode.
      options.put("refreshKrb5Config", "true");
      options.put("isInitiator", "true");
      options.put("debug", String.valueOf(diagnosticMode));
      if (StringUtils.isNotBlank(principal)) {
        options.put("principal", principal);
      }
      // A keytab path wins over a base64 keytab, which is only decoded into a temporary file when
      // no path is given.
      String keytab = keytabFile;
      if (StringUtils.isBlank(keytab) && StringUtils.isNotBlank(keytabBase64)) {
        keytab = writeTempKeytab();
      }
      // With a keytab, doNotPrompt keeps the module from asking the callback handler for a
      // password; without one, the password callback is used and stays unanswered when no password
      // is configured.
      if (StringUtils.isNotBlank(keytab)) {
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
      }
      // The anonymous configuration returns the same single required entry for any name asked, so
      // the context name below only labels the login.
      Configuration configuration = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
          return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }
      };
      loginContext = new LoginContext("web-connector", new Subject(), this::handle, configuration);
    }
    loginContext.login();
    LOG.info("Logged in to Kerberos as {}", loginContext.getSubject().getPrincipals());
  }

  /**
   * The name callback always receives principal, even when it is null, and the password is only
   * supplied when one was configured.
   */
  private void handle(Callback[] callbacks) {
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        ((NameCallback) callback).setName(principal);
      } else if (callback instanceof PasswordCallback && null != password) {
        ((PasswordCallback) callback).setPassword(password.toCharArray());
      }
    }
  }

  private String writeTempKeytab() throws LoginException {
    try {
      // deleteOnExit removes the file at JVM exit even if close is never called.
      tempKeytab = Files.createTempFile("web-connector", ".keytab").toFile();
      tempKeytab.deleteOnExit();
      // trim drops surrounding whitespace from a pasted value; any other invalid base64 raises
      // IllegalArgumentException, which is rethrown as a LoginException, as an I/O failure is.
      Files.write(tempKeytab.toPath(), Base64.getDecoder().decode(keytabBase64.trim()));
      return tempKeytab.getAbsolutePath();
    } catch (IOException | IllegalArgumentException e) {
      throw new LoginException("Could not write the base64 keytab: " + e.getMessage());
    }
  }

  @Override
  public Subject getSubject() {
    return loginContext.getSubject();
  }

  @Override
  public String getSpn() {
    return spn;
  }

  @Override
  public Oid getSpnNameType() {
    return spnNameType;
  }

  @Override
  public void close() {
    // A failed logout is only logged, so the temporary keytab is still deleted.
    try {
      if (null != loginContext) {
        loginContext.logout();
      }
    } catch (LoginException e) {
      LOG.warn("Kerberos logout failed", e);
    }
    if (null != tempKeytab) {
      tempKeytab.delete();
    }
  }
}
