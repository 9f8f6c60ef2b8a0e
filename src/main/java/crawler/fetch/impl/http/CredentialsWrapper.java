/*
 * Mutable holder that carries a fetcher's login setup: three flags say which kinds of login are
 * configured, and two fields hold the form and smart-form login helpers.
 */
package crawler.fetch.impl.http;

import crawler.common.http.FormLogins;
import crawler.common.http.SmartFormLogins;

public class CredentialsWrapper {
  /**
   * The flags are set separately from the helper objects, so a flag can be true while the matching
   * helper is null; nothing here keeps them in step.
   */
  private boolean hasHttpLogins;
  private boolean hasFormLogins;
  private boolean hasSmartFormLogins;
  private FormLogins formLogins;
  private SmartFormLogins smartFormLogins;

  public boolean hasHttpLogins() {
    return hasHttpLogins;
  }

  public void setHasHttpLogins(boolean hasHttpLogins) {
    this.hasHttpLogins = hasHttpLogins;
  }

  public boolean hasFormLogins() {
    return hasFormLogins;
  }

  public void setHasFormLogins(boolean hasFormLogins) {
    this.hasFormLogins = hasFormLogins;
  }

  public boolean hasSmartFormLogins() {
    return hasSmartFormLogins;
  }

  public void setHasSmartFormLogins(boolean hasSmartFormLogins) {
    this.hasSmartFormLogins = hasSmartFormLogins;
  }

  public FormLogins getFormLogins() {
    return formLogins;
  }

  public void setFormLogins(FormLogins formLogins) {
    this.formLogins = formLogins;
  }

  public SmartFormLogins getSmartFormLogins() {
    return smartFormLogins;
  }

  public void setSmartFormLogins(SmartFormLogins smartFormLogins) {
    this.smartFormLogins = smartFormLogins;
  }
}
