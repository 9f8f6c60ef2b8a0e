package crawler.common.http;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A robots.txt helper class for ensuring a crawler commits no robots.txt violations
 * and waits when specified in robots.txt's crawl-delay.
 *
 * @see HttpClientUtil
 * @see UserAgent
 */
public class RobotsTxt {
    private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);

    private UserAgent userAgent;

    /**
     * Maps protocol://host:port to BaseRobotRules, e.g.:
     *      http://www.example.com:80 → BaseRobotRules instance (allowed: /home /help /complaints)
     */
    private ConcurrentMap<String, BaseRobotRules> robotRules;

    /**
     * Hosts with a crawl-delay, mapped to a queue holding the time when the next request to that host may be made.
     */
    private ConcurrentMap<String, DelayQueue<RobotsDelayed>> delayedHosts;

    private String addedHeaders;

    /**
     * @param userAgent its agent name is used for matching the robots.txt rules
     */
    public RobotsTxt(UserAgent userAgent, String addedHeaders ) {
        this.userAgent = userAgent;
        robotRules = new ConcurrentHashMap<>();
        delayedHosts = new ConcurrentHashMap<>();
        this.addedHeaders = addedHeaders;
    }

    /**
     * Does the passed URL adhere to this host's robots.txt?
     *
     * @param absURL e.g. http://www.example.com/path
     * @return true if the host's robots.txt rules allow the passed URL; false otherwise
     */
    public boolean isAllowed(String absURL, HttpClient client, ExecutorService exec, int timeoutMS) throws MalformedURLException {
        URL url = new URL(absURL);
        String key = getKey(url);

        // This check is not atomic, so addRobotsHost repeats it under its lock. Every handled
        // outcome stores a rule, so the get below finds one.
        if (! robotRules.containsKey(key))
            addRobotsHost(url, client, exec, timeoutMS);
        return robotRules.get(key).isAllowed(url.toExternalForm());
    }
    
    /**
     * Waits the crawl-delay of the passed URL's host, if it has one.
     *
     * @param absURL e.g. http://www.example.com/path
     */
    public void delay(String absURL, HttpClient client, ExecutorService exec, int timeoutMS) throws InterruptedException, MalformedURLException {
        URL url = new URL(absURL);
        String key = getKey(url);

        if (! robotRules.containsKey(key))
            addRobotsHost(url, client, exec, timeoutMS);

        // Only hosts whose robots.txt gave a positive crawl-delay have a queue.
        if (delayedHosts.containsKey(key)) {
            long delay = robotRules.get(key).getCrawlDelay();
            LOG.info("Waiting {}ms per the crawl-delay in robots.txt for {}...", delay, key);

            // The queue holds one entry at a time. take() blocks until that entry is due, and the
            // add below schedules the next one delay ms from now. Concurrent callers for one host
            // therefore proceed one per delay. For example, a 5000 ms crawl-delay spaces requests
            // at least 5 s apart.
            delayedHosts.get(key).take();

            delayedHosts.get(key).add(new RobotsDelayed(delay));
        }
    }

    /**
     * @param absURL e.g. http://www.example.com/path
     */
    private synchronized void addRobotsHost(URL absURL, HttpClient client, ExecutorService exec, int timeoutMS) {
        String key = getKey(absURL);

        // Another thread may have stored this key between the caller's check and acquiring the
        // lock.
        if (! robotRules.containsKey(key)) {
            HttpGet req = new HttpGet();
            HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
            
            try {
                LOG.info("Fetching robots.txt for {}...", key);
                req.setURI(new URL(key + "/robots.txt").toURI());
                HttpContext context = new HttpClientContext();
                HttpResponse resp = HttpClientUtil.request(client, req, context, exec, timeoutMS);

                int status = resp.getStatusLine().getStatusCode();
                
                // A 404 means there is no robots.txt, so everything is allowed. Any other non-2xx
                // status, including an unfollowed 3xx, denies everything.
                if (status < 200 || status >= 300) {
                    switch (status) {
                        // No robots.txt present
                        case 404:
                            LOG.warn("{} has no robots.txt, status={}, defaulting to ALLOW-ALL", key, status);
                            robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_ALL));
                            return;
    
                        // Though this will prevent crawling the targeted host, setting robots.txt to "DENY ALL" is the
                        // safest behavior, allowing for manual inspection later to determine the robots.txt status.
                        default:
                            LOG.warn("Failed to retrieve robots.txt for {}, status={}, defaulting to DENY-ALL", key, status);
                            robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
                            return;
                    }
                }
                
                Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
                String mimeType = (String) metadata.get("mimeType");
                // This is null when the context recorded no redirects.
                Integer redirects = (Integer) context.getAttribute("redirect-count");

                // The final location of robots.txt included a redirect (that was followed)
                // and the MIME type is not text/plain.
                if (null != mimeType && ! mimeType.equals("text/plain") && null != redirects && redirects > 0) {
                    LOG.warn("Redirected to a non-parseable robots.txt MIME-type for {}: '{}'; defaulting to DENY-ALL", key, mimeType);
                    robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
                    return;                    
                }

                byte[] robotsTxt = HttpClientUtil.readEntity(req, resp, exec, timeoutMS);
                BaseRobotRules brr = (new SimpleRobotRulesParser()).parseContent(req.getURI().toString(), robotsTxt, mimeType, userAgent.getAgentName());
                robotRules.put(key, brr);
                
                // The queue is seeded with an entry due one crawl-delay after the fetch, so the
                // first delay() call also waits.
                if (brr.getCrawlDelay() > 0) {
                    DelayQueue<RobotsDelayed> dq = new DelayQueue<>();
                    dq.add(new RobotsDelayed(brr.getCrawlDelay()));
                    delayedHosts.put(key, dq);
                }
            } catch ( MalformedURLException | URISyntaxException e ) {
                // Invalid URL for robots.txt
                LOG.warn("Failed to formulate a robots.txt URL for {}, defaulting to DENY-ALL", key, e);
                robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
                
            } catch ( InterruptedException | TimeoutException | ExecutionException e ) {
                LOG.warn("Failed to fetch robots.txt for {}, defaulting to DENY-ALL", key, e);
                robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
                
            } finally {
                // This runs on every path, including the early returns above.
                req.releaseConnection();
            }
        }
    }

    /**
     * Builds the key for a URL's host.
     *
     * @param url The URL to retrieve the host from
     * @return The URL's protocol://host:port, using the protocol's default port when the URL has none,
     * e.g., "http://www.example.com:8080" or "http://www.example.com:80"
     */
    private static String getKey(URL url) {
        return url.getProtocol() + "://" + url.getHost() + ":" + (-1 == url.getPort() ? url.getDefaultPort() : url.getPort());
    }

    private static class RobotsDelayed implements Delayed {
        private long start;

        public RobotsDelayed(long delay) {
            // The delay is treated as milliseconds and stored as an absolute deadline.
            start = System.currentTimeMillis() + delay;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // The cast holds because these queues only ever contain RobotsDelayed entries.
            if (start < ((RobotsDelayed) o).start) return -1;
            if (start > ((RobotsDelayed) o).start) return 1;
            return 0;
        }
    }
}
