/* Stand-in for Confluence's ContentPropertyService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the JSON properties of content in memory, by content id and key.
 */
public class ContentPropertyService
{
  // ********************************* Fields *********************************

  private final Map<String, JsonContentProperty> properties = new HashMap<>();

  private long lastId;

  // ********************************* Methods ********************************

  /**
   * Starts to find a property; the properties are always returned whole.
   */
  public SingleContentPropertyFetcher find(final Expansion... expansions)
  {
    // The expansions are ignored here. In Confluence they choose which related fields, such as
    // version or content, come back expanded rather than collapsed.
    return new SingleContentPropertyFetcher();
  }

  /**
   * Stores a new property of the content, with a new id and version 1.
   *
   * @throws IllegalStateException if the content has the property already.
   */
  public synchronized JsonContentProperty create(
      final JsonContentProperty property)
  {
    final String key = key(property.getContent().getId(), property.getKey());
    if (properties.containsKey(key))
    {
      throw new IllegalStateException("Property exists already: " + key);
    }
    final JsonContentProperty stored = JsonContentProperty.builder(property)
        .id(++lastId).version(Version.builder().build()).build();
    properties.put(key, stored);
    return stored;
  }

  /**
   * Replaces the stored property of the content by the given one, which
   * carries the id and the next version number.
   *
   * @throws IllegalStateException if the property is not stored or the
   *           version does not follow the stored one.
   */
  public synchronized JsonContentProperty update(
      final JsonContentProperty property)
  {
    final String key = key(property.getContent().getId(), property.getKey());
    final JsonContentProperty old = properties.get(key);
    if (old == null || !old.getId().equals(property.getId())
        || property.getVersion() == null
        || property.getVersion().getNumber() != old.getVersion().getNumber() + 1)
    {
      throw new IllegalStateException("Cannot update property " + key
          + " to version " + (property.getVersion() != null
              ? property.getVersion().getNumber() : null));
    }
    properties.put(key, property);
    return property;
  }

  private static String key(final ContentId contentId, final String key)
  {
    return contentId + "/" + key;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Fetches the property of a key on content.
   */
  public final class SingleContentPropertyFetcher
  {
    private ContentId contentId;

    private String propertyKey;

    private SingleContentPropertyFetcher()
    {
    }

    public SingleContentPropertyFetcher withContentId(final ContentId contentId)
    {
      this.contentId = contentId;
      return this;
    }

    public SingleContentPropertyFetcher withPropertyKey(final String propertyKey)
    {
      this.propertyKey = propertyKey;
      return this;
    }

    /**
     * Returns the property, or {@code null} if the content does not have it.
     */
    public JsonContentProperty fetchOrNull()
    {
      synchronized (ContentPropertyService.this)
      {
        return properties.get(key(contentId, propertyKey));
      }
    }
  }
}
