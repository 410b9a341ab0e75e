/* Stand-in for Confluence's ContentPropertyManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * Keeps named text properties on content, in memory with the content. String
 * and text properties share one store.
 */
public class ContentPropertyManager
{
  // ********************************* Methods ********************************

  /**
   * Returns the value of the property, or {@code null} if it is not set.
   */
  public String getStringProperty(final ContentEntityObject entity,
      final String key)
  {
    synchronized (entity)
    {
      return entity.getProperties().get(key);
    }
  }

  public void setStringProperty(final ContentEntityObject entity,
      final String key, final String value)
  {
    setTextProperty(entity, key, value);
  }

  /**
   * Sets the value of the property; {@code null} removes it.
   */
  public void setTextProperty(final ContentEntityObject entity,
      final String key, final String value)
  {
    synchronized (entity)
    {
      if (value == null)
      {
        entity.getProperties().remove(key);
      }
      else
      {
        entity.getProperties().put(key, value);
      }
    }
  }

  public void removeProperty(final ContentEntityObject entity, final String key)
  {
    synchronized (entity)
    {
      entity.getProperties().remove(key);
    }
  }
}
