package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

/**
 * One value collected into a compound property: the identifier it is told apart by and its
 * content, which is null if it was already collected before.
 */
final class CompoundPropertyValue
{
  // ********************************* Fields *********************************

  private final String id;

  private final String content;

  // ***************************** Initialization *****************************

  CompoundPropertyValue(final String id, final String content)
  {
    this.id = id;
    // A null content marks a value collected before, so callers check it rather than treat null as
    // empty text.
    this.content = content;
  }

  // ********************************* Methods ********************************

  String getId()
  {
    return id;
  }

  String getContent()
  {
    return content;
  }
}
