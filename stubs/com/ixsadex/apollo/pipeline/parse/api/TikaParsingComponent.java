package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.tika.detect.EncodingDetector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.RecursiveParserWrapper;
import org.apache.tika.sax.BasicContentHandlerFactory;
import org.apache.tika.sax.RecursiveParserWrapperHandler;

/**
 * Stand-in for the platform's default parser: hands on to Apache Tika. A document gives its title and body
 * text; an archive gives one document per entry.
 */
public class TikaParsingComponent implements ParsingComponent {

  private final AutoDetectParser parser = new AutoDetectParser();

  @Override
  public void parse(InputStream in, ParserContext context, BiConsumer<ParsedDocument, ParserContext> onDocument,
      BiConsumer<Exception, ParserContext> onError) throws IOException {
    RecursiveParserWrapperHandler handler = new RecursiveParserWrapperHandler(
        new BasicContentHandlerFactory(BasicContentHandlerFactory.HANDLER_TYPE.TEXT, -1));
    Metadata metadata = new Metadata();
    metadata.set(Metadata.CONTENT_TYPE, context.getMimeType());
    ParseContext parseContext = new ParseContext();
    if (null != context.getCharset() && Charset.isSupported(context.getCharset())) {
      Charset charset = Charset.forName(context.getCharset());
      parseContext.set(EncodingDetector.class, (stream, md) -> charset);
    }
    try {
      new RecursiveParserWrapper(parser).parse(in, handler, metadata, parseContext);
    } catch (Exception e) {
      onError.accept(e, context);
      return;
    }
    List<Metadata> docs = handler.getMetadataList();
    for (Metadata doc : docs.size() > 1 ? docs.subList(1, docs.size()) : docs) {
      String path = doc.get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH);
      String name = doc.get(TikaCoreProperties.RESOURCE_NAME_KEY);
      if (null != path && null != name) {
        path = path.substring(0, path.lastIndexOf('/') + 1) + name;
      }
      ParsedDocument parsed = new ParsedDocument(null == path ? context.getResourceName() : context.getResourceName() + "#" + path);
      if (null != doc.get(TikaCoreProperties.TITLE)) {
        parsed.addField("title", doc.get(TikaCoreProperties.TITLE));
      }
      String body = doc.get(TikaCoreProperties.TIKA_CONTENT);
      parsed.addField("body", null == body ? "" : body.trim());
      onDocument.accept(parsed, context);
    }
  }

  @Override
  public boolean accepts(String mimeType) {
    return null != mimeType && parser.getSupportedTypes(new ParseContext()).contains(MediaType.parse(mimeType).getBaseType());
  }

  @Override
  public Map<String, Object> getParserConfig() {
    return Collections.singletonMap("id", "_system");
  }
}
