/* Stand-in for Confluence's Content (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * Content named by its type and id.
 */
public class Content
{
  // ********************************* Fields *********************************

  private final ContentType type;

  private final ContentId id;

  // ****************************** Initializers ******************************

  private Content(final ContentType type, final ContentId id)
  {
    this.type = type;
    this.id = id;
  }

  public static ContentBuilder builder(final ContentType type, final long id)
  {
    return new ContentBuilder(type, ContentId.of(id));
  }

  // ********************************* Methods ********************************

  public ContentType getType()
  {
    return type;
  }

  public ContentId getId()
  {
    return id;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Builds content.
   */
  public static final class ContentBuilder
  {
    private final ContentType type;

    private final ContentId id;

    private ContentBuilder(final ContentType type, final ContentId id)
    {
      this.type = type;
      this.id = id;
    }

    public Content build()
    {
      return new Content(type, id);
    }
  }
}
