package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.api.ParsedDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import crawler.common.EmbeddedContent;

import java.util.Map;

public class FusionParser {

  /**
   * @return an embedded item for a parsed document, under the parsed document's id
   */
  public static EmbeddedContent createEmbeddedContentWithId(ParsedDocument doc, ParserContext context,
      Map<String, Object> parserConfig) {
    // Falls back to the context's resource name when the parsed document has no id, so an id-less
    // document still gets one.
    return new EmbeddedContent(null == doc.getId() ? context.getResourceName() : doc.getId(), 0, null);
  }
}
