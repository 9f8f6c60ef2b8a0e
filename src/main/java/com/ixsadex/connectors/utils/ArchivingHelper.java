package com.ixsadex.connectors.utils;

public class ArchivingHelper {

  /**
   * @return the id under which a datasource's raw document is kept, e.g. "Web-connector:site:http://host/page"
   */
  public static String buildRawDocumentId(String connectorType, String datasourceId, String resourceName) {
    // Parts are joined as given, so colons in the resource name stay in the id.
    return connectorType + ":" + datasourceId + ":" + resourceName;
  }
}
