/*
 * Holds three crawl-wide flags read once from the configuration, which Sitemaps uses to choose
 * between taking every sitemap URL and keeping only those modified after the job start.
 */
package crawler.common.http;

import crawler.common.config.CrawlConfig;

public class SitemapsContext {
    private boolean isRefreshAll;
    private boolean isIncrementalRecrawl;
    private boolean isStartLinkModified;

    private SitemapsContext(boolean isRefreshAll, boolean isIncrementalRecrawl, boolean isStartLinkModified) {
        this.isRefreshAll = isRefreshAll;
        this.isIncrementalRecrawl = isIncrementalRecrawl;
        this.isStartLinkModified = isStartLinkModified;
    }

    public static SitemapsContext create(CrawlConfig.View config) {
        boolean refreshAll = config.getGlobalBoolean("refreshAll");
        boolean sitemapsIncremental = config.getGlobalBoolean("sitemap_incremental_crawling");
        // The only flag read with an extra true argument; when this flag is true, Sitemaps takes
        // all URLs regardless of lastMod.
        boolean startLinksModified = config.getGlobalBoolean("startlinks_modified", true);

        return new SitemapsContext(refreshAll, sitemapsIncremental, startLinksModified);
    }

    public boolean isRefreshAll() {
        return isRefreshAll;
    }

    public boolean isIncrementalRecrawl() {
        return isIncrementalRecrawl;
    }

    public boolean isStartLinkModified() {
        return isStartLinkModified;
    }
}
