/*
 * Carries the inputs for handling one fetched entity as a single object: request, response, MIME
 * type, charsets, content, identifiers, signatures, redirect count and parse flags. Values are
 * collected on the nested Builder with chained with* calls and copied into the object by build;
 * the object itself has getters only. Fields never set on the builder keep Java defaults of null,
 * 0 or false.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Holds the parameters for fetching an entity; instances are created via the Builder.
 */
class FetchEntityParameters {
  private String parseCharSet;
  private HttpGet req;
  private HttpResponse resp;
  private String mimeType;
  private String origID;
  private Content content;
  /**
   * Boxed, so it can be null when no last-modified time was supplied.
   */
  private Long newLastModified;
  private Map<String, String> signatureMap;
  private String charSet;
  /**
   * Stays 0 unless withRedirectCounter is called.
   */
  private int redirectCounter;
  private boolean isParseable;
  private String fetchedID;
  private boolean crawlJS;

  /**
   * Copies the field values from the builder. Objects such as the signature map, the request and
   * the response are shared rather than duplicated, so later changes to them show through both.
   */
  private FetchEntityParameters(Builder builder) {
    this.parseCharSet = builder.parseCharSet;
    this.req = builder.req;
    this.resp = builder.resp;
    this.mimeType = builder.mimeType;
    this.origID = builder.origID;
    this.content = builder.content;
    this.newLastModified = builder.newLastModified;
    this.signatureMap = builder.signatureMap;
    this.charSet = builder.charSet;
    this.redirectCounter = builder.redirectCounter;
    this.isParseable = builder.isParseable;
    this.fetchedID = builder.fetchedID;
    this.crawlJS = builder.crawlJS;
  }

  /**
   * Each call returns a new, empty builder.
   */
  public static Builder builder() {return new Builder();}

  public String getParseCharSet() {
    return parseCharSet;
  }

  public HttpGet getReq() {
    return req;
  }

  public HttpResponse getResp() {
    return resp;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getOrigID() {
    return origID;
  }

  public Content getContent() {
    return content;
  }

  public Long getNewLastModified() {
    return newLastModified;
  }

  public Map<String, String> getSignatureMap() {
    return signatureMap;
  }

  public String getCharSet() {
    return charSet;
  }

  public int getRedirectCounter() {
    return redirectCounter;
  }

  public boolean isParseable() {
    return isParseable;
  }

  public String getFetchedID() {
    return fetchedID;
  }

  public boolean isCrawlJS() {
    return crawlJS;
  }


  /**
   * Mutable and unsynchronized. build may be called more than once; each result takes the values
   * current at that moment, so later with* calls do not change objects already built.
   */
  public static class Builder {
    private String parseCharSet;
    private HttpGet req;
    private HttpResponse resp;
    private String mimeType;
    private String origID;
    private Content content;
    private Long newLastModified;
    private Map<String, String> signatureMap;
    private String charSet;
    private int redirectCounter;
    private boolean isParseable;
    private String fetchedID;
    private boolean crawlJS;

    public Builder withParseCharSet(String parseCharSet) {
      this.parseCharSet = parseCharSet;
      return this;
    }

    public Builder withReq(HttpGet req) {
      this.req = req;
      return this;
    }

    public Builder withResp(HttpResponse resp) {
      this.resp = resp;
      return this;
    }

    public Builder withMimeType(String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    public Builder withOrigID(String origID) {
      this.origID = origID;
      return this;
    }

    public Builder withContent(Content content) {
      this.content = content;
      return this;
    }

    public Builder withNewLastModified(Long newLastModified) {
      this.newLastModified = newLastModified;
      return this;
    }

    public Builder withSignatureMap(Map<String, String> signatureMap) {
      this.signatureMap = signatureMap;
      return this;
    }

    public Builder withCharSet(String charSet) {
      this.charSet = charSet;
      return this;
    }

    public Builder withRedirectCounter(int redirectCounter) {
      this.redirectCounter = redirectCounter;
      return this;
    }

    public Builder withParseable(boolean parseable) {
      isParseable = parseable;
      return this;
    }

    public Builder withFetchedID(String fetchedID) {
      this.fetchedID = fetchedID;
      return this;
    }

    public Builder withCrawlJS(boolean crawlJS) {
      this.crawlJS = crawlJS;
      return this;
    }

    public FetchEntityParameters build() {
      return new FetchEntityParameters(this);
    }
  }
}
