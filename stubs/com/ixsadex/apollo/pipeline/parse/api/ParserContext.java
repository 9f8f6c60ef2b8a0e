package com.ixsadex.apollo.pipeline.parse.api;

/**
 * Stand-in for the platform's parser context: what one parse is about.
 */
public class ParserContext {

  private final String resourceName;
  private final String mimeType;
  private final String rawDocumentId;
  private final String parserId;
  private String charset;

  public ParserContext(String resourceName, String mimeType, String rawDocumentId, String parserId) {
    this.resourceName = resourceName;
    this.mimeType = mimeType;
    this.rawDocumentId = rawDocumentId;
    this.parserId = parserId;
  }

  public String getResourceName() {
    return resourceName;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getRawDocumentId() {
    return rawDocumentId;
  }

  public String getParserId() {
    return parserId;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }
}
