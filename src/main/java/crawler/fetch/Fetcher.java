package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;

/**
 * Fetches one item at a time for the crawl controller.
 */
public interface Fetcher {

  void init(CrawlConfig.View config) throws ComponentInitException;

  /**
   * lastModified is 0 and signature is null for items with no DB entry. A null result is counted
   * but skipped.
   */
  Content fetch(String id, long lastModified, String signature) throws Exception;

  void shutdown();
}
