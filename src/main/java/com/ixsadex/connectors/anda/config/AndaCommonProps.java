/*
 * Declares, as annotated private fields, the filtering, scope, link and diagnostic properties that
 * crawler-based datasources share. Each annotation gives the schema key, the title and, where set,
 * a default or a lower bound. The Java field name and the schema key differ for two fields, so
 * only the annotation's name attribute gives a property's key.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

/**
 * Property declarations that crawler-based datasources refer to.
 */
public class AndaCommonProps {

  @SchemaProperty(name = "includeExtensions", title = "Included file extensions")
  @ArrayProperty
  private List<String> includeExtensions;

  @SchemaProperty(name = "excludeExtensions", title = "Excluded file extensions")
  @ArrayProperty
  private List<String> excludeExtensions;

  /**
   * The descriptions state that matching is against the whole ID, so a pattern meant to hit part
   * of an ID needs wildcards around it, as in .*part.*; excludeRegexes below matches the same way.
   */
  @SchemaProperty(name = "includeRegexes", title = "Inclusive regexes",
      description = "Only items whose whole ID matches one of these are crawled.")
  @ArrayProperty
  private List<String> includeRegexes;

  @SchemaProperty(name = "excludeRegexes", title = "Exclusive regexes",
      description = "Items whose whole ID matches one of these are not crawled.")
  @ArrayProperty
  private List<String> excludeRegexes;

  @SchemaProperty(name = "retainOutlinks", title = "Retain links in the crawl DB", defaultValue = "false")
  @BooleanProperty
  private Boolean retainOutlinks;

  /**
   * The schema lets this be zero, and it defaults to 1.
   */
  @SchemaProperty(name = "aliasExpiration", title = "Alias expiration", defaultValue = "1")
  @IntegerProperty(minimum = 0)
  private Integer aliasExpiration;

  /**
   * restrictToTree defaults to true and its two refinements below default to false, so by default
   * the crawl is held to the start links' hosts without subdomains or paths.
   */
  @SchemaProperty(name = "restrictToTree", title = "Restrict to start links' hosts", defaultValue = "true")
  @BooleanProperty
  private Boolean restrictToTree;

  @SchemaProperty(name = "restrictToTreeAllowSubdomains", title = "Allow subdomains of the start links' hosts",
      defaultValue = "false")
  @BooleanProperty
  private Boolean restrictToTreeAllowSubdomains;

  @SchemaProperty(name = "restrictToTreeUseHostAndPath", title = "Restrict to the start links' hosts and paths",
      defaultValue = "false")
  @BooleanProperty
  private Boolean restrictToTreeUseHostAndPath;

  @SchemaProperty(name = "restrictToTreeIgnoredHostPrefixes", title = "Host prefixes ignored by restrictToTree")
  @ArrayProperty
  private List<String> restrictToTreeIgnoredHostPrefixes;

  @SchemaProperty(name = "fetchDelayMSPerHost", title = "Fetch delay per host", defaultValue = "false")
  @BooleanProperty
  private Boolean fetchDelayMSPerHost;

  /**
   * Unlike the other fields, this one has no type annotation and no default.
   */
  @SchemaProperty(name = "rewriteLinkScript", title = "Link rewriting script")
  private String rewriteLinkScript;

  @SchemaProperty(name = "diagnosticMode", title = "Diagnostic mode", defaultValue = "false")
  @BooleanProperty
  private Boolean diagnosticMode;

  @SchemaProperty(name = "trackEmbeddedIDs", title = "Track embedded IDs", defaultValue = "true")
  @BooleanProperty
  private Boolean trackEmbeddedIDs;

  /**
   * The key sitemap_incremental_crawling differs from the field name, so renaming the field leaves
   * the key unchanged. Per the description, this only takes effect when the start links are
   * unchanged and refreshAll is off.
   */
  @SchemaProperty(name = "sitemap_incremental_crawling", title = "Incremental crawl of sitemaps",
      description = "When the start links are unchanged and refreshAll is off, take only the sitemap URLs modified "
          + "since the last crawl started.", defaultValue = "false")
  @BooleanProperty
  private Boolean enabledSitemapIncrementalCrawling;

  /**
   * This key is the only one here with an f. prefix, and it maps to the field indexDiscardedItems.
   */
  @SchemaProperty(name = "f.index_items_discarded", title = "Index discarded items", defaultValue = "false")
  @BooleanProperty
  private Boolean indexDiscardedItems;
}
