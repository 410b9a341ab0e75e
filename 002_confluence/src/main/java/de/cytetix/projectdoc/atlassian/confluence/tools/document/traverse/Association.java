package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

/**
 * An association of a document to other documents: the name of the property whose values refer
 * to them.
 */
public class Association {
  private final String name;

  /**
   * The property name is kept as given, without a check for null or blank.
   */
  public Association(final String propertyName) {
    this.name = propertyName;
  }

  public String getName() {
    return name;
  }
}
