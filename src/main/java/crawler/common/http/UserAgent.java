/*
 * Builds the User-Agent text from a name plus an optional web address and email.
 */
package crawler.common.http;

/**
 * The User-Agent header: the agent's name, with its web address and email when given.
 */
public class UserAgent {

  private final String name;
  private final String email;
  private final String webAddr;

  public UserAgent(String name, String email, String webAddr) {
    this.name = name;
    this.email = email;
    this.webAddr = webAddr;
  }

  public String getAgentName() {
    return name;
  }

  public String getUserAgentString() {
    StringBuilder sb = new StringBuilder(name);
    boolean hasWebAddr = null != webAddr && !webAddr.isEmpty();
    boolean hasEmail = null != email && !email.isEmpty();
    // Name "bot", web "W", email "E" give "bot (W; E)"; only an email gives "bot (E)"; neither, or
    // both empty, give "bot".
    if (hasWebAddr || hasEmail) {
      sb.append(" (");
      if (hasWebAddr) {
        sb.append(webAddr);
      }
      if (hasEmail) {
        sb.append(hasWebAddr ? "; " : "").append(email);
      }
      sb.append(')');
    }
    return sb.toString();
  }
}
