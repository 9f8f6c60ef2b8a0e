package crawler.common;

/**
 * A child item of a container: a parsed document or an archive entry.
 */
public class EmbeddedContent extends Content {

  /**
   * The signature is always null here, and the child starts with raw bytes rather than a discard
   * message.
   */
  public EmbeddedContent(String id, long lastModified, byte[] rawContent) {
    super(id, lastModified, rawContent);
  }
}
