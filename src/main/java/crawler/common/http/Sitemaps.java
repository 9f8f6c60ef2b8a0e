/*
 * Collects page URLs from a sitemap and follows sitemap indexes recursively. The public getLinks
 * seeds a visited set with the start URL and creates a parser that is shared with the private
 * overload, which fetches and parses each sitemap. Index entries not yet visited are recursed
 * into, while a URL sitemap yields its page links. The SitemapsContext flags decide whether every
 * page link is taken or only those whose lastMod is after the job start. Fetch, parse and URL
 * errors propagate to the caller.
 */
package crawler.common.http;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for processing sitemaps.xml files, both index and URL.
 */
public class Sitemaps {
    private static final Logger LOG = LoggerFactory.getLogger(Sitemaps.class);
    
    public static Set<String> getLinks(String url, HttpClient client, ExecutorService exec,
                                       int timeoutMS, long startJob, SitemapsContext sitemapsContext) throws Exception {
        // The start URL is marked visited up front, so an index that lists it does not fetch it
        // again.
        return getLinks(url, client, exec, timeoutMS, new SiteMapParser(false),
                new HashSet<>(Collections.singletonList(url)), startJob, sitemapsContext);
    }

    private static Set<String> getLinks(String url, HttpClient client, ExecutorService exec,
                                        int timeoutMS, SiteMapParser parser, Set<String> visited,
                                        long startJob, SitemapsContext sitemapsContext) throws Exception {
        Set<String> sitemapLinks = new HashSet<>();
        HttpGet req = new HttpGet();
        
        try  {
            LOG.info("Fetching sitemap: [ {} ]" , url);
            req.setURI(new URI(url));
            HttpContext context = new BasicHttpContext();
            HttpResponse resp = HttpClientUtil.request(client, req, context, exec, timeoutMS);
            Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
            String fetchedID = (String) metadata.get("fetchedID");
            String mimeType = (String) metadata.get("mimeType");
            byte[] entity = HttpClientUtil.readEntity(req, resp, exec, timeoutMS);
            // The fetchedID from the response metadata, not the requested url, is passed to the
            // parser as the sitemap's location.
            AbstractSiteMap asm = parser.parseSiteMap(mimeType, entity, new URL(fetchedID));
            
            if (asm.isIndex()) {   // Sitemap index
                // Released before the nested fetches so this connection is not held while
                // recursing; the finally block releases it again.
                req.releaseConnection();

                Set<String> newSitemapURLs = new HashSet<>();
                
                for (AbstractSiteMap sitemap : ((SiteMapIndex) asm).getSitemaps()) {
                    String sitemapURL = sitemap.getUrl().toExternalForm();
                    // Marking entries visited before any recursion, and sharing the set through
                    // all calls, stops cycles between indexes and fetches each sitemap at most
                    // once.
                    if (! visited.contains(sitemapURL)) {
                        newSitemapURLs.add(sitemapURL);
                        visited.add(sitemapURL);
                    }
                }
                
                if (! newSitemapURLs.isEmpty()) {
                    for (String newSitemapURL : newSitemapURLs)
                        sitemapLinks.addAll(getLinks(newSitemapURL, client, exec, timeoutMS, parser, visited, startJob, sitemapsContext));
                }
            } else {                // Regular sitemap file

                boolean refreshAll = sitemapsContext.isRefreshAll();
                boolean sitemapsIncremental = sitemapsContext.isIncrementalRecrawl();
                boolean startLinksModified = sitemapsContext.isStartLinkModified();
                LOG.debug("Refresh all: [{}], sitemaps incremental: [{}], startLinks modified: [{}]", refreshAll, sitemapsIncremental, startLinksModified);

                // Links are filtered by date only when incremental recrawl is on, refreshAll is
                // off and the start links are unmodified; any other combination takes every URL.
                if (refreshAll || !sitemapsIncremental || startLinksModified) {
                    LOG.info("Adding all URLs from sitemaps");
                    sitemapLinks.addAll(getLinks((SiteMap) asm));
                } else {
                    LOG.info("Validating lastMod property for sitemap URLs");
                    sitemapLinks.addAll(filterLinks((SiteMap) asm, startJob));
                }
            }
        } finally {
            req.releaseConnection();
        }
        // A HashSet, so a page listed by several sitemaps appears once.
        return sitemapLinks;
    }

    /**
     * Keeps every page URL of the sitemap regardless of lastMod; duplicates are collapsed by the
     * caller's set.
     */
    private static List<String> getLinks(SiteMap siteMap) {
        return siteMap.getSiteMapUrls().stream()
                .map(currentURL -> currentURL.getUrl().toExternalForm())
                .collect(Collectors.toList());
    }

    private static List<String> filterLinks(SiteMap siteMap, long startJob) {
        Date startJobDate = new Date(startJob);
        return siteMap.getSiteMapUrls().stream()
                .map(currentURL -> {
                    Date smuDate = currentURL.getLastModified();
                    String smuURL = currentURL.getUrl().toExternalForm();
                    if (smuDate == null ) {
                        return smuURL;// Keep the link when no lastMod date was specified
                    }
                    // Strictly after: with a job start of 1000 ms, a lastMod of 1000 ms is dropped
                    // and one of 1001 ms is kept.
                    if (smuDate.after(startJobDate)) {
                        LOG.debug("Site map updated: [{}], startJobDate: [{}], sitemap last mod date: [{}]", smuURL, startJobDate, currentURL.getLastModified());
                        return smuURL;
                    } else {
                        LOG.debug("Site map unmodified: [{}], startJobDate: [{}], sitemap last mod date: [{}]", smuURL, startJobDate, currentURL.getLastModified());
                        // Null marks an unmodified link for the nonNull filter that follows.
                        return null;
                    }
                    })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
