package com.ixsadex.connectors.common.models;

import java.util.Map;

/**
 * Stand-in for the platform's checkpoint: what a crawl hands on to the next one.
 */
public class Checkpoint {

  private final Map<String, Object> params;

  public Checkpoint(Map<String, Object> params) {
    this.params = params;
  }

  public Map<String, Object> getParams() {
    return params;
  }
}
