package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * The fields of one NTLM authentication credential.
 */
public class NtlmAuthConfig {
  @SchemaProperty(name = "host", title = "Host")
  private String host;

  @SchemaProperty(name = "port", title = "Port")
  private Integer port;

  @SchemaProperty(name = "realm", title = "Realm")
  private String realm;

  @SchemaProperty(name = "userName", title = "User name")
  private String userName;

  @SchemaProperty(name = "password", title = "Password", hints = "secret")
  private String password;

  @SchemaProperty(name = "domain", title = "Domain")
  private String domain;

  @SchemaProperty(name = "workstation", title = "Workstation")
  private String workstation;
}
