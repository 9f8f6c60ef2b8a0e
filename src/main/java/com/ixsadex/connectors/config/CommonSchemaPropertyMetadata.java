/*
 * Declares two schema properties common to datasources: the parser applied to fetched documents
 * and a nested properties object, typed only as Object.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Schema declarations shared by all datasource types.
 */
public class CommonSchemaPropertyMetadata {

  @SchemaProperty(name = "parserId", title = "Parser", description = "The parser of the fetched documents.")
  private String parserId;

  @SchemaProperty(name = "properties", title = "Datasource properties")
  private Object properties;
}
