package com.ixsadex.connectors.spnego;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.Oid;

/**
 * A Kerberos login whose subject answers SPNEGO challenges.
 */
public interface SpnegoAuth {

  void initLoginContext() throws LoginException;

  Subject getSubject();

  /**
   * @return the service principal name to ask a ticket for, or null to use HTTP@host
   */
  String getSpn();

  /**
   * The name type used when the server name is created from getSpn or HTTP@host.
   */
  Oid getSpnNameType();

  void close();
}
