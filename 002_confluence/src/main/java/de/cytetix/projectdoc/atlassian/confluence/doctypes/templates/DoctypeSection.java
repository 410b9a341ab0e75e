/*
 * Immutable, serializable value that pairs a doctype section's I18N key with its localized title.
 * toString gives "title (key)". Equality is not overridden, so two sections with the same key and
 * title are distinct objects.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import java.io.Serializable;

/**
 * A section a doctype declares: its I18N key and its localized title.
 */
public class DoctypeSection implements Serializable
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private final String key;

  private final String title;

  // ****************************** Constructors ******************************

  public DoctypeSection(final String key, final String title)
  {
    this.key = key;
    this.title = title;
  }

  // ********************************* Methods ********************************

  public String getKey()
  {
    return key;
  }

  public String getTitle()
  {
    return title;
  }

  @Override
  public String toString()
  {
    return title + " (" + key + ')';
  }
}
