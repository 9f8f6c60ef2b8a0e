package com.ixsadex.apollo.pipeline.parse.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's parsed document: an id and its fields.
 */
public class ParsedDocument {

  private final String id;
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();

  public ParsedDocument(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void addField(String name, Object value) {
    fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  public Map<String, List<Object>> getFields() {
    return fields;
  }

  public Object[] getFieldValues(String name) {
    return fields.getOrDefault(name, new ArrayList<>()).toArray();
  }
}
