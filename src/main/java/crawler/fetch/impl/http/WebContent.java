/*
 * Fetched content that can also carry the parsed jsoup Document of the page; the constructors pass
 * straight through to Content.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;

import org.jsoup.nodes.Document;

public class WebContent extends Content {

  private Document doc;

  public WebContent(String id, long lastModified, byte[] rawContent) {
    super(id, lastModified, rawContent);
  }

  public WebContent(String id, long lastModified, String signature, byte[] rawContent) {
    super(id, lastModified, signature, rawContent);
  }

  public WebContent(String id, long lastModified, String discardMessage) {
    super(id, lastModified, discardMessage);
  }

  public WebContent(String id, long lastModified, String signature, String discardMessage) {
    super(id, lastModified, signature, discardMessage);
  }

  /**
   * Package-private, so only code in this package attaches the parsed document.
   */
  void setDocument(Document doc) {
    this.doc = doc;
  }

  public boolean hasDocument() {
    return null != doc;
  }

  public Document getDocument() {
    return doc;
  }

  @Override
  public void nullifyRawContent() {
    this.doc = null;
    super.nullifyRawContent();
  }
}
