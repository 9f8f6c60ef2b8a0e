/*
 * Carries one crawled item through the pipeline. The id, lastModified and signature are fixed at
 * construction; the raw bytes, discard message, fields, links and embedded children can change
 * afterwards. An item counts as discarded exactly when its discard message is non-null, whatever
 * its bytes.
 */
package crawler.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One fetched item: its id, lastModified and signature, its raw bytes or a discard message, its fields,
 * its outlinks and its embedded children.
 */
public class Content {

  /** Marks an item to delete. */
  public static final Content DELETED = new Content(null, 0, "Deleted");

  private final String id;
  private final long lastModified;
  private final String signature;
  /**
   * Not final so nullifyRawContent can drop the bytes once they are no longer needed.
   */
  private byte[] rawContent;
  private String discardMessage;
  private String deleteByField;
  /**
   * Insertion-ordered by field name; setting a name again replaces its Field but keeps its
   * original position.
   */
  private final Map<String, Field> fields = new LinkedHashMap<>();
  /**
   * A set, so a repeated link is stored once, in first-seen order.
   */
  private final Set<String> links = new LinkedHashSet<>();
  /**
   * The default empty list cannot be added to; call setEmbeddedContent with a mutable list before
   * adding children.
   */
  private List<EmbeddedContent> embeddedContent = Collections.emptyList();

  public Content(String id, long lastModified, byte[] rawContent) {
    this(id, lastModified, null, rawContent);
  }

  public Content(String id, long lastModified, String signature, byte[] rawContent) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.rawContent = rawContent;
  }

  public Content(String id, long lastModified, String discardMessage) {
    this(id, lastModified, null, discardMessage);
  }

  public Content(String id, long lastModified, String signature, String discardMessage) {
    // The cast picks the byte[] constructor; a bare null would be ambiguous between the two
    // four-argument constructors.
    this(id, lastModified, signature, (byte[]) null);
    this.discardMessage = discardMessage;
  }

  public static Content createDiscardContent(String id, long lastModified, String signature, String message,
      Map<String, Object> fields) {
    Content content = new Content(id, lastModified, signature, message);
    // Each map entry becomes a field holding one value; a null fields map throws
    // NullPointerException.
    fields.forEach((k, v) -> content.set(k, new Object[] {v}));
    return content;
  }

  public String getID() {
    return id;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getSignature() {
    return signature;
  }

  public byte[] getRawContent() {
    return rawContent;
  }

  public void nullifyRawContent() {
    rawContent = null;
  }

  /**
   * setDiscardMessage(null) turns a discarded item back into a kept one.
   */
  public boolean isDiscarded() {
    return null != discardMessage;
  }

  public String getDiscardMessage() {
    return discardMessage;
  }

  public void setDiscardMessage(String discardMessage) {
    this.discardMessage = discardMessage;
  }

  public String getDeleteByField() {
    return deleteByField;
  }

  public void setDeleteByField(String deleteByField) {
    this.deleteByField = deleteByField;
  }

  public Set<String> getLinks() {
    return links;
  }

  /**
   * Clears before adding, so passing getLinks() itself leaves the set empty.
   */
  public void setLinks(Set<String> links) {
    this.links.clear();
    addLinks(links);
  }

  public void addLinks(Set<String> links) {
    this.links.addAll(links);
  }

  public void set(String name, Object[] values) {
    // Copies the array into a new ArrayList, so later changes to the array do not reach the field
    // and the list can grow.
    fields.put(name, new Field(name, new ArrayList<>(Arrays.asList(values))));
  }

  public void setString(String name, String value) {
    set(name, new Object[] {value});
  }

  public void setStrings(String name, List<String> values) {
    set(name, values.toArray());
  }

  /**
   * Stores the Field object itself under its own name, replacing any field of that name.
   */
  public void setField(Field field) {
    fields.put(field.getName(), field);
  }

  public boolean hasField(String name) {
    return fields.containsKey(name);
  }

  public String getFirstString(String name) {
    Field field = fields.get(name);
    // Null for a missing or empty field; otherwise String.valueOf of the first value, so a stored
    // null comes back as the text "null".
    return null == field || field.getValues().isEmpty() ? null : String.valueOf(field.getValues().get(0));
  }

  /**
   * A live view of the map: later set calls show through it.
   */
  public Collection<Field> getFields() {
    return fields.values();
  }

  public void clearAllFields() {
    fields.clear();
  }

  public List<EmbeddedContent> getEmbeddedContent() {
    return embeddedContent;
  }

  public void setEmbeddedContent(List<EmbeddedContent> embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  /**
   * A named field with its values.
   */
  public static class Field {
    private final String name;
    private final List<Object> values;

    public Field(String name, List<Object> values) {
      this.name = name;
      this.values = values;
    }

    public String getName() {
      return name;
    }

    public List<Object> getValues() {
      return values;
    }
  }
}
