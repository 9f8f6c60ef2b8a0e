/*
 * Sets up an HTTP client builder so that Negotiate challenges are answered with tokens created as
 * the logged-in Kerberos subject of a SpnegoAuth. configureHttpClientBuilder installs a scheme
 * registry whose only entry creates a SubjectSpnegoScheme, together with a credentials provider.
 * The scheme then generates each token inside Subject.doAs, so GSS takes its credentials from that
 * subject.
 */
package com.ixsadex.connectors.spnego.http;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.SPNegoScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SpnegoHttpClientUtil {

  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  /**
   * Registers SPNEGO so that a Negotiate challenge is answered with a ticket for the configured service principal
   * (or HTTP@host), obtained as the logged-in subject.
   */
  public static void configureHttpClientBuilder(HttpClientBuilder builder, SpnegoAuth auth) {
    // This registry replaces the builder's default one, so SPNEGO is the only scheme the client
    // offers.
    builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
        .register(AuthSchemes.SPNEGO, context -> new SubjectSpnegoScheme(auth))
        .build());
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // The Kerberos credentials carry no GSS credential; they only let the client attempt SPNEGO
    // for any scope, while the ticket comes from the subject in generateToken.
    credentialsProvider.setCredentials(AuthScope.ANY, new KerberosCredentials(null));
    builder.setDefaultCredentialsProvider(credentialsProvider);
  }

  private static class SubjectSpnegoScheme extends SPNegoScheme {

    private final SpnegoAuth auth;

    SubjectSpnegoScheme(SpnegoAuth auth) {
      // In HttpClient's SPNegoScheme the flags strip the port and skip host name canonicalization,
      // so authServer is the host as requested.
      super(true, false);
      this.auth = auth;
    }

    @Override
    protected byte[] generateToken(byte[] input, String authServer, Credentials credentials)
        throws GSSException {
      // A blank SPN falls back to HTTP@ plus the challenging host, so host h1 gives HTTP@h1.
      String spn = StringUtils.isNotBlank(auth.getSpn()) ? auth.getSpn() : "HTTP@" + authServer;
      try {
        return Subject.doAs(auth.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
          Oid mech = new Oid(SPNEGO_OID);
          GSSManager manager = GSSManager.getInstance();
          GSSName server = manager.createName(spn, auth.getSpnNameType());
          // Mutual authentication is requested, and null initiator credentials make GSS use those
          // of the subject passed to doAs.
          GSSContext context = manager.createContext(server.canonicalize(mech), mech, null, GSSContext.DEFAULT_LIFETIME);
          context.requestMutualAuth(true);
          // On the first round there is no server token, so an empty array is passed.
          byte[] token = null == input ? new byte[0] : input;
          return context.initSecContext(token, 0, token.length);
        });
      } catch (PrivilegedActionException e) {
        // A GSSException thrown inside doAs is rethrown unchanged; any other checked exception
        // becomes a GSSException FAILURE carrying its message.
        if (e.getException() instanceof GSSException) {
          throw (GSSException) e.getException();
        }
        throw new GSSException(GSSException.FAILURE, -1, e.getException().getMessage());
      }
    }
  }
}
