package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;
import java.util.Map;

/**
 * The fields of one SAML/smart form login: the login page, the parameters of each form step and the login's time to live.
 */
public class SAMLAuthConfig {
  @SchemaProperty(name = "loginUrl", title = "Login URL")
  private String loginUrl;

  /**
   * One map per form step, in submission order. WebDriverEngine fills and submits the maps one
   * after another.
   */
  @SchemaProperty(name = "params", title = "Form parameters of each step")
  private List<Map<String, String>> params;

  @SchemaProperty(name = "ttl", title = "Time to live (ms)")
  private Double ttl;
}
