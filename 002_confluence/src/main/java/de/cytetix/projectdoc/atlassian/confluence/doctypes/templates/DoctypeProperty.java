package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A property a doctype declares, with the doctype (or comma-separated doctypes) its values refer
 * to. Equality uses key, name and referred doctype.
 */
public class DoctypeProperty implements Serializable
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private final String key;

  private final String name;

  /**
   * Null, or one or more doctype names separated by commas.
   */
  @Nullable
  private final String doctype;

  // ****************************** Constructors ******************************

  public DoctypeProperty(final String key, final String name,
      @Nullable final String doctype)
  {
    this.key = key;
    this.name = name;
    this.doctype = doctype;
  }

  // ********************************* Methods ********************************

  public String getKey()
  {
    return key;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Null when the property refers to no doctype.
   */
  @Nullable
  public String getDoctype()
  {
    return doctype;
  }

  /**
   * Checks whether the given doctype is one of the doctypes the property refers to.
   */
  public boolean hasDoctype(final String doctypeName)
  {
    // Compares whole entries of the list, not substrings; a null doctype name never matches.
    return doctypeName != null
        && Utils.splitByCommaToSet(doctype).contains(doctypeName);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    final DoctypeProperty that = (DoctypeProperty) o;
    return Objects.equals(key, that.key) && Objects.equals(name, that.name)
        && Objects.equals(doctype, that.doctype);
  }

  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals, so equal properties have equal hash codes.
    return Objects.hash(key, name, doctype);
  }

  @Override
  public String toString()
  {
    // For example "Parent (parent) -> topic".
    return name + " (" + key + ") -> " + doctype;
  }
}
