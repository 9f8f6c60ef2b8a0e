package com.ixsadex.connectors.utils;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

public class ParsingHelper {

  /**
   * @return the context of parsing one fetched resource with the datasource's parser
   */
  public static ParserContext newContext(String resourceName, String mimeType, String rawDocumentId,
      String collectionId, String pipelineId, String parserId) {
    // The raw document id passed here is what AndaParsingHelper later records on each item.
    return new ParserContext(resourceName, mimeType, rawDocumentId, parserId);
  }
}
