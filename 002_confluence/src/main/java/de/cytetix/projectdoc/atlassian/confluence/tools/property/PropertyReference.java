/*
 * Immutable pointer to one named property of one Confluence document that refuses null arguments
 * when it is built.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

public final class PropertyReference
{
  // ********************************* Fields *********************************

  private final ConfluenceDocument confluenceDocument;

  private final String propertyName;

  // ****************************** Constructors ******************************

  public PropertyReference(@Nonnull final ConfluenceDocument confluenceDocument,
      @Nonnull final String propertyName)
  {
    // Validate.notNull throws a NullPointerException for null and otherwise returns its argument,
    // so neither field is ever null.
    this.confluenceDocument = Validate.notNull(confluenceDocument);
    this.propertyName = Validate.notNull(propertyName);
  }

  // ********************************* Methods ********************************

  public ConfluenceDocument getConfluenceDocument()
  {
    return confluenceDocument;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  @Override
  public String toString()
  {
    // Joins the document's string form and the name with a dot, so a property named "Status" is
    // appended as ".Status".
    return confluenceDocument.toString() + '.' + propertyName;
  }

}
