/*
 * Retry handler for HTTP requests that logs each retry decision and leaves the decision itself to
 * the library's default handler.
 */
package crawler.common.http;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebFetcherHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

  private static final Logger LOG = LoggerFactory.getLogger(WebFetcherHttpRequestRetryHandler.class);

  /**
   * requestRetryCount caps the retries, and false stops retries of requests that were already sent
   * in full.
   */
  public WebFetcherHttpRequestRetryHandler(int requestRetryCount) {
    super(requestRetryCount, false);
  }

  @Override
  public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
    // Logged on every call, even when the default handler then declines to retry.
    LOG.info("Retrying request={}, executionCount={}, causedByExceptionType={}, causedByExceptionMessage={}",
        context.getAttribute(ExecutionContext.HTTP_REQUEST),
        executionCount,
        exception.getClass().getName(),
        exception.getMessage());
    return super.retryRequest(exception, executionCount, context);
  }
}
