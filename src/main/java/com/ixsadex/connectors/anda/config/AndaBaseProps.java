/*
 * Declares the crawl limits and the recrawl and delete behaviour of a crawler-based datasource as
 * annotated private fields. The class holds no logic, and each field's annotations give its schema
 * key, title, default and, for numbers, its lower bound.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

/**
 * The crawl properties of every crawler-based datasource.
 */
public class AndaBaseProps {

  @SchemaProperty(name = "startLinks", title = "Start Links", description = "The items where the crawl starts.")
  @ArrayProperty
  private List<String> startLinks;

  /**
   * The schema's lowest allowed value, -1, is also the default, and the description reads it as no
   * limit; maxItems below follows the same rule.
   */
  @SchemaProperty(name = "depth", title = "Max crawl depth",
      description = "Number of levels of links to follow from the start links (-1: no limit).", defaultValue = "-1")
  @IntegerProperty(minimum = -1)
  private Integer depth;

  @SchemaProperty(name = "maxItems", title = "Max items",
      description = "Maximum number of items to fetch (-1: no limit).", defaultValue = "-1")
  @IntegerProperty(minimum = -1)
  private Integer maxItems;

  /**
   * The schema minimum of 1 rules out zero or negative thread counts, and the default is a single
   * fetch thread.
   */
  @SchemaProperty(name = "fetchThreads", title = "Fetch threads", defaultValue = "1")
  @IntegerProperty(minimum = 1)
  private Integer fetchThreads;

  @SchemaProperty(name = "refreshAll", title = "Recrawl all items",
      description = "Fetch again the items that an earlier crawl found.", defaultValue = "true")
  @BooleanProperty
  private Boolean refreshAll;

  @SchemaProperty(name = "delete", title = "Delete dropped items", defaultValue = "true")
  @BooleanProperty
  private Boolean delete;

  /**
   * The default of -1 equals the lowest value the schema allows.
   */
  @SchemaProperty(name = "deleteErrorsAfter", title = "Delete items that fail this many times", defaultValue = "-1")
  @IntegerProperty(minimum = -1)
  private Integer deleteErrorsAfter;
}
