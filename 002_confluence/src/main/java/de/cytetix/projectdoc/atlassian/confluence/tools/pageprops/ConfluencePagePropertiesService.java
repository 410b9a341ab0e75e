package de.cytetix.projectdoc.atlassian.confluence.tools.pageprops;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set, get and remove page properties.
 *
 */
public class ConfluencePagePropertiesService
{
  // --- constants ------------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ConfluencePagePropertiesService.class);

  // --- members --------------------------------------------------------------

  /**
   * The service to store data with the pages in Confluence.
   */
  private final ContentPropertyManager contentPropertyManager;

  // --- construction ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param contentPropertyManager
   *          the manager to access and store properties in Confluence.
   */
  public ConfluencePagePropertiesService(final ContentPropertyManager contentPropertyManager)
  {
    this.contentPropertyManager = contentPropertyManager;
  }

  // --- get&set --------------------------------------------------------------

  /**
   * Returns the manager to access and store properties in Confluence.
   * 
   * @return the manager to manage the properties.
   */
  public ContentPropertyManager getContentPropertyManager()
  {
    return contentPropertyManager;
  }

  // --- business -------------------------------------------------------------

  /**
   * Writes the property with the given info to the page. <b>Notice:</b> Equivalent to
   * {@link #setTextProperty(ContentEntityObject, String, String)}, but logs and swallows any
   * {@link IllegalArgumentException}.
   * 
   * @param contentEntityObject
   *          the page accessor.
   * @param propertyName
   *          the qualified property name.
   * @param propertyValue
   *          the property value.
   */
  public void setTextPropertyQuietly(final ContentEntityObject contentEntityObject, final String propertyName,
      final String propertyValue) throws IllegalArgumentException
  {
    try
    {
      setTextProperty(contentEntityObject, propertyName, propertyValue);
    }
    catch (final IllegalArgumentException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot set property", e);
      }
    }
  }

  /**
   * Writes the property with the given info to the page.
   * 
   * @param contentEntityObject
   *          the page accessor.
   * @param propertyName
   *          the qualified property name.
   * @param propertyValue
   *          the property value.
   * @throws IllegalArgumentException
   *           if the property cannot be stored.
   */
  public void setTextProperty(final ContentEntityObject contentEntityObject, final String propertyName,
      final String propertyValue) throws IllegalArgumentException
  {
    try
    {
      // Qualified names are written twice, under their own name and under the control prefix, so
      // both entries must be kept in step.
      if (ConfluencePageProperty.requiresControl(propertyName))
      {
        contentPropertyManager.setTextProperty(contentEntityObject, propertyName, propertyValue);

        // need also to store the info in the control space
        final String controlPropertyName = ConfluencePageProperty.createControlPropertyName(propertyName);
        contentPropertyManager.setTextProperty(contentEntityObject, controlPropertyName, propertyValue);
      }
      else
      {
        // just a projectdoc property under the control of the extension
        final String projectdocPropertyName = ConfluencePageProperty.createProjectdocPropertyName(propertyName);
        // Unqualified names are stored only under the projectdoc prefix, so reading them back
        // requires that prefixed name.
        contentPropertyManager.setTextProperty(contentEntityObject, projectdocPropertyName, propertyValue);
      }
    }
    catch (final RuntimeException e)
    {
      final String message;
      if (contentEntityObject != null)
      {
        message =
            String.format("Cannot store property '%s' with value '%s' to entity '%s' (%s).", propertyName, propertyValue,
                contentEntityObject.getDisplayTitle(), contentEntityObject.getIdAsString());
      }
      else
      {
        message =
            String.format("Cannot store property '%s' with value '%s' without an entity.", propertyName, propertyValue);
      }
      throw new IllegalArgumentException(message, e);
    }
  }

  /**
   * Removes the specified property from the provided Confluence entity.
   * 
   * @param contentEntityObject
   *          the entity to remove the property from.
   * @param propertyName
   *          the qualified name of the property.
   */
  public void removeProperty(final ContentEntityObject contentEntityObject, final String propertyName)
  {
    // The name is used as given, without the prefixes that setTextProperty adds.
    contentPropertyManager.removeProperty(contentEntityObject, propertyName);
  }

  /**
   * Returns the property value under the specified name.
   * 
   * @param contentEntityObject
   *          the page accessor.
   * @param propertyName
   *          the name of the property to read.
   * @return the value of the property.
   */
  @CheckForNull
  public String getTextProperty(final ContentEntityObject contentEntityObject, final String propertyName)
  {
    return contentPropertyManager.getStringProperty(contentEntityObject, propertyName);
  }

  /**
   * Removes one tag from the given page.
   *
   * @param contentEntityObject
   *          the entity to remove the regarding page properties from.
   * @param propertyName
   *          the qualified name of the property remove.
   * @return the number of tags before the removal, or {@code null} if there were none.
   */
  @CheckForNull
  public String removeTag(final ContentEntityObject contentEntityObject, final String propertyName)
  {
    // The property holds a counter; a non-numeric value throws NumberFormatException after the
    // property has already been removed.
    final String countString = contentPropertyManager.getStringProperty(contentEntityObject, propertyName);
    if (null != countString)
    {
      contentPropertyManager.removeProperty(contentEntityObject, propertyName);
      final int count = Integer.parseInt(countString);
      // At a count of 1 the property is left removed instead of being stored as 0, and the old
      // count string is returned.
      if (count > 1)
      {
        contentPropertyManager.setTextProperty(contentEntityObject, propertyName, String.valueOf(count - 1));
      }
    }
    return countString;
  }

  /**
   * Add a tag to the given page as DocumentProperty.
   * 
   * @param page
   *          the entity to add the regarding page properties to.
   * @param propertyName
   *          the qualified name of the property add.
   */
  public void addTag(final Page page, final String propertyName)
  {
    final String tagSpecification = contentPropertyManager.getStringProperty(page, propertyName);
    if (null != tagSpecification)
    {
      // Increments the stored counter; the first tag starts it at 1, and a non-numeric value
      // throws NumberFormatException.
      final int count = Integer.parseInt(tagSpecification);
      contentPropertyManager.setTextProperty(page, propertyName, String.valueOf(count + 1));
    }
    else
    {
      contentPropertyManager.setTextProperty(page, propertyName, String.valueOf(1));
    }
  }
}
