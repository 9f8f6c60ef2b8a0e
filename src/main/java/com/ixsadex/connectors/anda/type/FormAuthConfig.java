package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Map;

/**
 * The fields of one form login: the form's action URL, its parameters and the login's time to live.
 */
public class FormAuthConfig {
  @SchemaProperty(name = "action", title = "Action URL")
  private String action;

  @SchemaProperty(name = "params", title = "Form parameters")
  private Map<String, String> params;

  /**
   * Milliseconds. HttpCredential.getTTL throws when this is absent.
   */
  @SchemaProperty(name = "ttl", title = "Time to live (ms)")
  private Double ttl;
}
