/*
 * Names the three kinds of name reference processing, each with a lower-case id that toString
 * returns and fromString parses back.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

/**
 * The mode of the name reference update.
 */
public enum NameReferenceUpdateMode {

  CREATE("create"),

  UPDATE("update"),

  DELETE("delete");

  private final String id;

  private NameReferenceUpdateMode(final String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /**
   * Matching is exact and case-sensitive: "update" gives UPDATE, while "Update" or null throws
   * IllegalArgumentException.
   */
  public static NameReferenceUpdateMode fromString(final String id)
      throws IllegalArgumentException {
    for (final NameReferenceUpdateMode p : NameReferenceUpdateMode.values()) {
      if (p.getId().equals(id)) {
        return p;
      }
    }
    throw new IllegalArgumentException("Unknown mode: " + id);
  }

  @Override
  public String toString() {
    return id;
  }

}
