package com.ixsadex.connectors.manager;

/**
 * Stand-in for the platform's connectors service: where the plug-ins are installed.
 */
public class ConnectorManager {

  private final String pluginsDir;

  public ConnectorManager(String pluginsDir) {
    this.pluginsDir = pluginsDir;
  }

  public String getPluginsDir() {
    return pluginsDir;
  }
}
