/*
 * Wraps a response body so closing the stream also releases the HttpGet's connection.
 */
package crawler.common.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/**
 * An InputStream whose close() also releases the request's connection.
 */
public class InputStreamWrapper extends FilterInputStream {

  private final HttpGet request;

  public InputStreamWrapper(HttpGet request, InputStream in) {
    super(in);
    this.request = request;
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      // In finally, so the connection is released even when closing the stream throws.
      request.releaseConnection();
    }
  }
}
