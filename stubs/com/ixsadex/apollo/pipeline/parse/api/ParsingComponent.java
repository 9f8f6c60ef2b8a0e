package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the platform's parser service: parses a stream into documents.
 */
public interface ParsingComponent {

  void parse(InputStream in, ParserContext context, BiConsumer<ParsedDocument, ParserContext> onDocument,
      BiConsumer<Exception, ParserContext> onError) throws IOException;

  boolean accepts(String mimeType);

  Map<String, Object> getParserConfig();
}
