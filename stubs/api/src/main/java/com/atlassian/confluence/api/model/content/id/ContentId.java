/* Stand-in for Confluence's ContentId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content.id;

/**
 * The id of content; ids are equal if their numbers are.
 */
public final class ContentId
{
  // ********************************* Fields *********************************

  private final long id;

  // ****************************** Initializers ******************************

  private ContentId(final long id)
  {
    this.id = id;
  }

  public static ContentId of(final long id)
  {
    return new ContentId(id);
  }

  /**
   * Parses the decimal number.
   *
   * @throws NumberFormatException if it is none.
   */
  public static ContentId valueOf(final String id)
  {
    return new ContentId(Long.parseLong(id.trim()));
  }

  // ********************************* Methods ********************************

  @Override
  public boolean equals(final Object object)
  {
    return object instanceof ContentId && ((ContentId) object).id == id;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(id);
  }

  @Override
  public String toString()
  {
    return String.valueOf(id);
  }
}
