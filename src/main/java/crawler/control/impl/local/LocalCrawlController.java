/*
 * Crawls breadth first from the start links, fetching each queued id through the Fetcher and
 * passing what comes back to the Emitter as documents to index or delete. The public crawl works
 * out whether the start links changed since the last checkpoint and sets up the link checker and
 * fetcher. It then runs the private loop and always shuts the fetcher down before building the
 * next checkpoint. The loop reads the JSON crawl DB, seeds the queue and runs until the queue is
 * empty or maxItems fetches are done. It writes the DB back only after the loop ends.
 */
package crawler.control.impl.local;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.common.models.Checkpoint;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.LinkChecker;
import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawl loop: breadth first from the start links, within depth and maxItems, handing each fetched item to the
 * host. A crawl DB in the datasource's folder keeps each item's lastModified and signature for the next crawl.
 */
public class LocalCrawlController {

  private static final Logger LOG = LoggerFactory.getLogger(LocalCrawlController.class);

  /**
   * Each entry in this file is keyed by item id and holds lastModified, signature and the depth at
   * which the item was last reached.
   */
  public static final String CRAWL_DB = "crawldb.json";

  /**
   * Shared mapper that reads and writes the crawl DB as plain JSON maps.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * What the host does with the crawl's results.
   */
  public interface Emitter {
    /**
     * Called for each fetched item that is not discarded, and for every embedded child, including
     * children of discarded items.
     */
    void index(Content content);

    /**
     * Called with the id that was just removed from the crawl DB.
     */
    void delete(String id);
  }

  /**
   * Public and overridable, so a subclass can supply its own checker; the diagnostic flag is
   * passed through unchanged.
   */
  public LinkChecker getLinkChecker(boolean diagnosticMode) {
    return new LinkChecker(10_000, diagnosticMode);
  }

  /**
   * Crawls the datasource with the fetcher.
   *
   * @return the checkpoint for the next crawl: its start date and start links
   */
  public Checkpoint crawl(CrawlConfig config, Fetcher fetcher, Emitter emitter) throws Exception {
    // Read before any fetch, so the checkpoint's start_job_date is no later than anything this
    // crawl fetched.
    long startJobDate = System.currentTimeMillis();
    CrawlConfig.View global = config.getView("");
    // These are the links stored in the checkpoint and compared below; the links actually crawled
    // are read from the "f." view further down.
    String[] configuredStartLinks = global.getGlobalStringArray("startLinks", new String[0]);
    Checkpoint last = config.getCheckpoint();
    // The checkpoint is null on a first crawl, which leaves lastStartLinks null.
    Object lastStartLinks = null == last ? null : last.getParams().get("startLinks");
    // True when there is no earlier list or the two differ as sorted string sets, so order and
    // duplicates are ignored; for example, [b, a, a] against [a, b] gives {a, b} on both sides and
    // sets false.
    config.set("startlinks_modified", !(lastStartLinks instanceof Iterable)
        || !sorted((Iterable<?>) lastStartLinks).equals(sorted(Arrays.asList(configuredStartLinks))));

    LinkChecker linkChecker = getLinkChecker(global.getGlobalBoolean("diagnosticMode"));
    // The checker is stored on the config before fetcher.init runs, so it is in place during
    // initialisation.
    config.setLinkChecker(linkChecker);
    CrawlConfig.View fetcherConfig = config.getView("f.");
    // A failing init throws before the try block, so shutdown is not called in that case.
    fetcher.init(fetcherConfig);
    try {
      String[] startLinks = fetcherConfig.getGlobalStringArray("startLinks", new String[0]);
      linkChecker.init(config, startLinks);
      crawl(config, fetcher, emitter, linkChecker, startLinks);
    } finally {
      // Runs even when the crawl throws; in that case the exception propagates and no checkpoint
      // is returned.
      fetcher.shutdown();
    }
    Map<String, Object> params = new HashMap<>();
    params.put("start_job_date", startJobDate);
    params.put("startLinks", Arrays.asList(configuredStartLinks));
    return new Checkpoint(params);
  }

  private void crawl(CrawlConfig config, Fetcher fetcher, Emitter emitter, LinkChecker linkChecker, String[] startLinks)
      throws IOException {
    CrawlConfig.View global = config.getView("");
    // A negative value, including the -1 default, means no limit on depth or item count (see the
    // "< 0" checks below).
    int maxDepth = global.getInteger("depth", -1);
    int maxItems = global.getInteger("maxItems", -1);
    File dbFile = new File(config.getContainer().getDir(), CRAWL_DB);
    // A LinkedHashMap keeps the file's entry order, so the refresh below queues known ids in the
    // order they were stored.
    Map<String, Map<String, Object>> db = dbFile.isFile()
        ? MAPPER.readValue(dbFile, new TypeReference<LinkedHashMap<String, Map<String, Object>>>() { })
        : new LinkedHashMap<>();

    Queue<Map.Entry<String, Integer>> queue = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    for (String startLink : startLinks) {
      // Null entries are skipped, so they never reach the seen set.
      if (null == startLink) {
        LOG.warn("Skipping a start link that is not a URL");
        continue;
      }
      enqueue(queue, seen, startLink, 0);
    }
    // refreshAll defaults to true. Every known id is queued again at its stored depth, or 0 when
    // none is stored. An id that is also a start link keeps depth 0, because enqueue ignores
    // repeats.
    if (global.getGlobalBoolean("refreshAll", true)) {
      db.forEach((id, entry) -> enqueue(queue, seen, id, ((Number) entry.getOrDefault("depth", 0)).intValue()));
    }

    int fetched = 0;
    // fetched counts every fetch that did not throw, including null and delete results. With
    // maxItems 2, the loop stops after two such fetches even if the queue still holds items.
    while (!queue.isEmpty() && (maxItems < 0 || fetched < maxItems)) {
      Map.Entry<String, Integer> item = queue.poll();
      String id = item.getKey();
      Map<String, Object> known = db.get(id);
      Content content;
      try {
        // Known items pass their stored lastModified and signature so the fetcher can compare
        // them; new items pass 0 and null.
        content = fetcher.fetch(id, null == known ? 0 : ((Number) known.get("lastModified")).longValue(),
            null == known ? null : (String) known.get("signature"));
      } catch (Exception e) {
        LOG.warn("Could not fetch {}: {}", id, e.toString());
        // A failed fetch is not counted and not retried, and the item's DB entry stays as it was.
        continue;
      }
      fetched++;
      if (null == content) {
        // A null result changes nothing in the DB and follows no links.
        continue;
      }
      if (content == Content.DELETED || null != content.getDeleteByField()) {
        // The DELETED sentinel is matched by identity and removes the queued id; content carrying
        // a delete-by-field removes its own ID instead.
        String deleted = content == Content.DELETED ? id : content.getID();
        db.remove(deleted);
        emitter.delete(deleted);
        continue;
      }
      // The content's own ID is marked seen because it can differ from the queued id, so a later
      // link to it is not queued again.
      seen.add(content.getID());
      // Content discarded as "Unmodified" keeps its old DB entry. Any other result, including
      // other discarded content, overwrites the entry with its current depth.
      if (!"Unmodified".equals(content.getDiscardMessage())) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("lastModified", content.getLastModified());
        entry.put("signature", content.getSignature());
        entry.put("depth", item.getValue());
        db.put(content.getID(), entry);
      }
      // Discarded content is not indexed, but its embedded children below are still emitted and
      // its links are still followed.
      if (!content.isDiscarded()) {
        emitter.index(content);
      }
      for (EmbeddedContent child : content.getEmbeddedContent()) {
        emitter.index(child);
      }
      // With depth 2, items at depths 0 and 1 queue their links and items at depth 2 do not; each
      // child link gets the parent's depth plus one.
      if (maxDepth < 0 || item.getValue() < maxDepth) {
        for (String link : content.getLinks()) {
          // Rejected links are dropped before enqueue, so they never take a place in the seen set.
          if (linkChecker.isLegalLink(link)) {
            enqueue(queue, seen, link, item.getValue() + 1);
          }
        }
      }
    }
    // The DB is written only after a normal end; if the emitter or the loop throws, the file keeps
    // its previous state.
    MAPPER.writeValue(dbFile, db);
    LOG.info("Crawl of {} done: {} items fetched", config.getID(), fetched);
  }

  /**
   * The first enqueue of an id fixes its depth; seen.add returns false for repeats, so later links
   * to the same id are ignored.
   */
  private static void enqueue(Queue<Map.Entry<String, Integer>> queue, Set<String> seen, String id, int depth) {
    if (seen.add(id)) {
      queue.add(Map.entry(id, depth));
    }
  }

  /**
   * Turns values into a sorted set of strings with String.valueOf, so a null value becomes "null".
   */
  private static Set<String> sorted(Iterable<?> values) {
    Set<String> set = new TreeSet<>();
    values.forEach(v -> set.add(String.valueOf(v)));
    return set;
  }
}
