/*
 * Feeds one fetched stream to the datasource's parser and turns every document it delivers into an
 * EmbeddedContent. The parser context gets a raw document id built from the connector type,
 * datasource id and item id. shouldSplit decides by MIME type alone.
 */
package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.anda.AndaParsingHelper;
import com.ixsadex.connectors.anda.FusionParser;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;

import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the datasource's parser over a fetched stream and returns the parsed documents as embedded items.
 */
public class Splitter {

  private static final Logger LOG = LoggerFactory.getLogger(Splitter.class);

  private final ParsingComponent parser;

  public Splitter(ParsingComponent parser) {
    this.parser = parser;
  }

  public ParsingComponent getParser() {
    return parser;
  }

  public boolean shouldSplit(String id, String mimeType) {
    return parser.accepts(mimeType);
  }

  public List<EmbeddedContent> split(String id, String mimeType, Callable<InputStream> stream, CrawlConfig config,
      Map<String, Object> extraFields) throws Exception {
    ParserContext context = ParsingHelper.newContext(id, mimeType,
        ArchivingHelper.buildRawDocumentId(config.getConnectorType(), config.getID(), id),
        config.getCollectionId(), config.getPipelineId(), config.getParserId());
    List<EmbeddedContent> docs = new ArrayList<>();
    // The stream is opened only here, and try-with-resources closes it even when parsing throws.
    try (InputStream in = stream.call()) {
      parser.parse(in, context, (doc, ctx) -> {
        EmbeddedContent child = FusionParser.createEmbeddedContentWithId(doc, ctx, parser.getParserConfig());
        // Parsed fields come first, then parser metadata, then extraFields; Content.set replaces
        // earlier values, so a later field of the same name wins.
        doc.getFields().forEach((name, values) -> child.set(name, values.toArray()));
        AndaParsingHelper.assignParserMetadataFields(ctx, child);
        extraFields.forEach((name, value) -> child.set(name, new Object[] {value}));
        docs.add(child);
      }, (e, ctx) -> LOG.error("Error while splitting {}", id, e));
    }
    return docs;
  }
}
