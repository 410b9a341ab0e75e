/*
 * Names a property on a page by space key and page title, optionally with a property name and the
 * value found for it.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class DocumentPropertyRef
{
  private final String spaceKey;

  private final String pageTitle;

  private final String propertyName;

  @Nullable
  private final String propertyValue;

  public DocumentPropertyRef(final String spaceKey, final String pageTitle)
  {
    // An empty property name stands for the page itself, and toString then leaves out the colon
    // part.
    this(spaceKey, pageTitle, "");
  }

  public DocumentPropertyRef(final String spaceKey, final String pageTitle,
      final String propertyName)
  {
    this(spaceKey, pageTitle, propertyName, null);
  }

  public DocumentPropertyRef(final String spaceKey, final String pageTitle,
      final String propertyName, @Nullable final String propertyValue)
  {
    // A null space key, title or name fails here with NullPointerException; only the value may be
    // null.
    this.spaceKey = Validate.notNull(spaceKey);
    this.pageTitle = Validate.notNull(pageTitle);
    this.propertyName = Validate.notNull(propertyName);
    this.propertyValue = propertyValue;
  }

  // --- get&set --------------------------------------------------------------

  public String getPropertyName()
  {
    return propertyName;
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getPageTitle()
  {
    return pageTitle;
  }

  @Nullable
  public String getPropertyValue()
  {
    return propertyValue;
  }

  // --- object ---------------------------------------------------------------

  @Override
  public int hashCode()
  {
    // The property value is left out of hashing and equality. Two references to the same property
    // with different values therefore count as one entry in a set.
    return Objects.hash(spaceKey, pageTitle, propertyName);
  }

  @Override
  public boolean equals(final Object object)
  {
    if (this == object)
    {
      return true;
    }

    if ((object == null) || (getClass() != object.getClass()))
    {
      return false;
    }

    final DocumentPropertyRef other = (DocumentPropertyRef) object;
    return Objects.equals(spaceKey, other.spaceKey)
        && Objects.equals(pageTitle, other.pageTitle)
        && propertyName.equals(other.propertyName);
  }

  @Override
  public String toString()
  {
    // Example: space DOC, page Home and name Owner give "DOC.Home:Owner"; with a blank name the
    // result is "DOC.Home".
    return spaceKey + '.' + pageTitle
        + (StringUtils.isNotBlank(propertyName) ? ':' + propertyName : "");
  }
}
