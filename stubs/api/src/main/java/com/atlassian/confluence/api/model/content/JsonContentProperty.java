/* Stand-in for Confluence's JsonContentProperty (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

/**
 * A property of content whose value is JSON, with its id and version once
 * stored.
 */
public class JsonContentProperty
{
  // ********************************* Fields *********************************

  private final Long id;

  private final String key;

  private final JsonString value;

  private final Version version;

  private final Content content;

  // ****************************** Initializers ******************************

  private JsonContentProperty(final ContentPropertyBuilder builder)
  {
    this.id = builder.id;
    this.key = builder.key;
    this.value = builder.value;
    this.version = builder.version;
    this.content = builder.content;
  }

  public static ContentPropertyBuilder builder()
  {
    return new ContentPropertyBuilder();
  }

  /**
   * Returns a builder of a property like the given one.
   */
  public static ContentPropertyBuilder builder(final JsonContentProperty property)
  {
    return builder().id(property.id).key(property.key).value(property.value)
        .version(property.version).content(property.content);
  }

  // ********************************* Methods ********************************

  /**
   * Returns the id, {@code null} until the property is stored.
   */
  public Long getId()
  {
    return id;
  }

  public String getKey()
  {
    return key;
  }

  public JsonString getValue()
  {
    return value;
  }

  /**
   * Returns the version, {@code null} until the property is stored.
   */
  public Version getVersion()
  {
    return version;
  }

  public Content getContent()
  {
    return content;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Builds a content property.
   */
  public static final class ContentPropertyBuilder
  {
    private Long id;

    private String key;

    private JsonString value;

    private Version version;

    private Content content;

    private ContentPropertyBuilder()
    {
    }

    public ContentPropertyBuilder id(final Long id)
    {
      this.id = id;
      return this;
    }

    public ContentPropertyBuilder key(final String key)
    {
      this.key = key;
      return this;
    }

    public ContentPropertyBuilder value(final JsonString value)
    {
      this.value = value;
      return this;
    }

    public ContentPropertyBuilder version(final Version version)
    {
      this.version = version;
      return this;
    }

    public ContentPropertyBuilder content(final Content content)
    {
      this.content = content;
      return this;
    }

    public JsonContentProperty build()
    {
      return new JsonContentProperty(this);
    }
  }
}
