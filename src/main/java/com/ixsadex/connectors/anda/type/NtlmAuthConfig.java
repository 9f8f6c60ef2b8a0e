package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * The fields of one NTLM authentication credential: those of a basic one, with the domain and workstation.
 */
public class NtlmAuthConfig extends BasicAuthConfig {
  /**
   * Adds domain and workstation to the inherited basic fields, under the same keys HttpCredential
   * reads.
   */
  @SchemaProperty(name = "domain", title = "Domain")
  private String domain;

  @SchemaProperty(name = "workstation", title = "Workstation")
  private String workstation;
}
