/*
 * Copies the parser id and raw document id from a parser context onto a content item, under the
 * two field names declared below, so that the item can be traced back to its parser and raw
 * document.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import crawler.common.Content;

public class AndaParsingHelper {

  public static final String PARSER_ID_FIELD = "parserId_s";
  public static final String RAW_DOCUMENT_ID_FIELD = "rawDocumentId_s";

  /**
   * Records which parser made an item and from which raw document.
   */
  public static void assignParserMetadataFields(ParserContext context, Content content) {
    content.setString(PARSER_ID_FIELD, context.getParserId());
    content.setString(RAW_DOCUMENT_ID_FIELD, context.getRawDocumentId());
  }
}
